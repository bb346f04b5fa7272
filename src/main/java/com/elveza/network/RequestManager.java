/*
 * Holds one process-wide Volley request queue, plus an image loader whose bitmap cache lives in
 * memory. getInstance builds both from the application context on first use. addToRequestQueue
 * sets the given tag on each request before queueing it.
 */
package com.elveza.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.g.g;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class RequestManager {

	private static RequestManager instance = null;

	/**
	 * Queue which handles each request
	 */
	private RequestQueue requestQueue;

	/**
	 * Loader with a memory cache for requested pictures
	 */
	private ImageLoader imageLoader;

	private RequestManager(Context context) {
		requestQueue = Volley.newRequestQueue(context);
		imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
			private final g<String, Bitmap> cache = new g<String, Bitmap>(10);

			@Override
			public void putBitmap(String key, Bitmap bitmap) {
				cache.a(key, bitmap);

			}

			@Override
			public Bitmap getBitmap(String key) {
				return cache.a(key);

			}
		});
	}

	/**
	 * Synchronized so that concurrent first calls build only one queue; using the application
	 * context keeps the queue from holding on to an Activity.
	 */
	public static synchronized RequestManager getInstance(Context context) {
		if (instance == null) {
			instance = new RequestManager(context.getApplicationContext());
		}
		return instance;
	}

	public void addToRequestQueue(Request<?> request, String tag) {
		request.setTag(tag);
		add(request);
	}

	/**
	 * Adds the specified request to the global queue.
	 */
	private void add(Request<?> request) {
		requestQueue.add(request);
	}

	/**
	 * Clears the shared reference, and the next getInstance builds a fresh queue and image loader.
	 */
	public static void reset() {
		instance = null;
	}

}
