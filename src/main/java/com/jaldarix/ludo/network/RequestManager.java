/*
 * Lazily creates one process-wide RequestQueue on the application context, plus an ImageLoader
 * backed by an in-memory LRU bitmap cache. addRequest tags each request before adding it to the
 * queue, which lets cancelAll remove every request with a given tag.
 */
package com.jaldarix.ludo.network;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.jaldarix.ludo.cardinal.LudoApp;

public class RequestManager {

    private static RequestManager instance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private RequestManager() {
        requestQueue = Volley.newRequestQueue(LudoApp.getAppContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // LruCache counts entries by default, so the limit is a number of bitmaps: a 256 MiB
            // heap gives 262144 KiB / 8 = 32768 entries.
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
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    public void addRequest(Request<?> request, String tag) {
        request.setTag(tag);
        enqueue(request);
    }

    private void enqueue(Request<?> request) {
        requestQueue.add(request);
    }

    public void cancelAll(String tag) {
        requestQueue.cancelAll(tag);
    }
}
