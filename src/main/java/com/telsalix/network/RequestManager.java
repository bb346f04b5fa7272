/*
 * Keeps one process-wide Volley request queue and an image loader over it, both created lazily on
 * the first getInstance.
 */
package com.telsalix.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * volley request call and ImageLoader class.
 */

public class RequestManager {
    private static RequestManager instance = null;
    private ImageLoader imageLoader;
    private RequestQueue requestQueue;

    private RequestManager(Context context) {
        requestQueue = Volley.newRequestQueue(context);
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {

            // The support LruCache counts entries by default, so at most ten bitmaps are held and
            // the least recently used is evicted first.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(10);

            @Override
            public void putBitmap(String key, Bitmap bitmap) {

                cache.put(key, bitmap);
            }

            @Override
            public Bitmap getBitmap(String key) {

                return cache.get(key);
            }

        });

    }

    /**
     * synchronized so concurrent first calls build one instance; the queue uses the first caller's
     * context and later contexts are ignored.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    /**
     * The tag lets queued requests be cancelled as a group through RequestQueue.cancelAll.
     */
    public void addToRequestQueue(Request<?> req, String tag) {
        req.setTag(tag);
        addToQueue(req);
    }

    private void addToQueue(Request<?> req) {
        requestQueue.add(req);
    }

}
