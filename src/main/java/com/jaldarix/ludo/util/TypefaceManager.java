/*
 * Caches Typefaces created from asset font paths in an LRU cache of up to eight entries behind a
 * lazily created singleton. applyFont looks the path up in the cache. On a miss it creates the
 * typeface from the TextView's assets and stores it, then sets it on the view. A null or empty
 * font name leaves the view unchanged.
 */
package com.jaldarix.ludo.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.TextView;

public class TypefaceManager {
    private static TypefaceManager instance = null;
    private final LruCache<String, Typeface> cache;

    private TypefaceManager() {
        cache = new LruCache<>(8);
    }

    public static TypefaceManager getInstance() {
        if (instance == null) {
            instance = new TypefaceManager();
        }
        return instance;
    }

    public Typeface getTypeface(String path) {
        return cache.get(path);
    }

    public void putTypeface(String path, Typeface typeface) {
        cache.put(path, typeface);
    }

    public void reset() {
        instance = null;
    }

    public void applyFont(TextView textView, String fontName) {
        if (!TextUtils.isEmpty(fontName)) {
            // Goes through getInstance rather than this, so after reset even an old instance reads
            // and fills the new singleton's cache.
            Typeface typeface = TypefaceManager.getInstance()
                    .getTypeface(fontName);

            if (typeface == null && textView.getResources() != null) {
                AssetManager assets = textView.getResources().getAssets();

                if (assets != null) {
                    typeface = Typeface.createFromAsset(assets, fontName);
                    TypefaceManager.getInstance().putTypeface(fontName, typeface);
                }
            }

            textView.setTypeface(typeface);
        }
    }
}
