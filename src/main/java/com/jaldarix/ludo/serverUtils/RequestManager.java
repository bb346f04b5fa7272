/*
 * Lazily created singleton that owns the one Volley request queue, built from the application
 * context, and an ImageLoader backed by an in-memory LRU bitmap cache. Requests are tagged when
 * queued, so cancelAll can drop every request that shares a tag.
 */
package com.jaldarix.ludo.serverUtils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.jaldarix.ludo.cardinal.LudoApp;

public class RequestManager {
    private static RequestManager instance = null;

    private RequestQueue requestQueue = Volley.newRequestQueue (LudoApp.getAppContext ());

    private ImageLoader imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
        // Capacity is maxMemory/1024/8; a 256 MB heap gives 268435456/1024/8 = 32768.
        private final LruCache<String, Bitmap> cache = new LruCache<>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            cache.put(url, bitmap);
        }

        @Override
        public Bitmap getBitmap(String url) {
            return cache.get(url);
        }
    });


    private RequestManager () {}

    /**
     * synchronized keeps two threads from each creating an instance and a second queue.
     */
    public static synchronized RequestManager getInstance () {
        if ( instance == null ) {
            instance = new RequestManager();
        }
        return instance;
    }

    public void addToRequestQueue(Request<?> req, String tag) {
        req.setTag(tag);
        addToQueue(req);
    }

    private <T> void addToQueue(Request<T> req) {
        requestQueue.add(req);
    }

    public void cancelAll(String tag) {
        requestQueue.cancelAll(tag);
    }
}
