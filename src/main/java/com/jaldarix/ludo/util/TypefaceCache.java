/*
 * Caches Typeface objects loaded from app assets, keyed by asset path, in a process-wide
 * singleton. applyTypeface and loadTypeface check the cache, load from the AssetManager on a miss
 * and store the result, so a font file is read once until evicted or reset.
 */
package com.jaldarix.ludo.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.TextView;

public class TypefaceCache {

    private static TypefaceCache instance;
    private final android.support.v4.util.LruCache<String, Typeface> cache;

    private TypefaceCache() {
        // The size counts entries, so loading a ninth distinct font evicts the least recently used
        // one.
        cache = new android.support.v4.util.LruCache<String, Typeface>(8);
    }

    public static TypefaceCache getInstance() {
        if (instance == null) {
            instance = new TypefaceCache();
        }
        return instance;
    }

    public Typeface getCachedTypeface(String font) {
        return cache.get(font);
    }

    public void cacheTypeface(String font, Typeface typeface) {
        cache.put(font, typeface);
    }

    /**
     * Clears only the static reference; the next getInstance call builds a fresh, empty cache.
     */
    public void resetInstance() {
        instance = null;
    }

    public void applyTypeface(TextView view, String font) {
        if (!TextUtils.isEmpty(font)) {
            Typeface typeface = getInstance().getCachedTypeface(font);
            if (typeface == null && view.getResources() != null) {
                AssetManager assetManager = view.getResources().getAssets();
                if (assetManager != null) {
                    typeface = Typeface.createFromAsset(assetManager, font);
                    getInstance().cacheTypeface(font, typeface);
                }
            }
            // When resources or assets are unavailable on a miss, typeface stays null and null is
            // passed on; an empty or null font leaves the view untouched.
            view.setTypeface(typeface);
        }
    }

    public Typeface loadTypeface(Context context, String font) {
        if (!TextUtils.isEmpty(font)) {
            Typeface typeface = getInstance().getCachedTypeface(font);
            if (typeface == null && context.getResources() != null) {
                AssetManager assetManager = context.getResources().getAssets();
                if (assetManager != null) {
                    typeface = Typeface.createFromAsset(assetManager, font);
                    getInstance().cacheTypeface(font, typeface);
                }
            }
            // Null here when assets could not be reached.
            return typeface;
        } else {
            return null;
        }
    }
}
