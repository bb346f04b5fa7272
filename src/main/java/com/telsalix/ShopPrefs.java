/*
 * Static helpers that read and write one private SharedPreferences file. BswElveZa keys the
 * entries by its config id, plus suffixed keys for hours, level and header link. Writes use apply,
 * which updates the in-memory values at once and writes to disk in the background.
 */
package com.telsalix;

import android.content.Context;
import android.content.SharedPreferences;

public class ShopPrefs {
    static void saveInt(String key, int value, Context context){
        SharedPreferences.Editor editor =
        context.getSharedPreferences("com.telsalix.shop_store", Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Returns -1 for a missing key; BswElveZa treats that as no saved config number.
     */
    static int getInt2(String key, Context context){
        SharedPreferences prefs =
                context.getSharedPreferences("com.telsalix.shop_store", Context.MODE_PRIVATE);
         return prefs.getInt(key, -1);
    }

    /**
     * Stores an int just as saveInt does, in the same file.
     */
    static void saveHours(String key, int value, Context context){
        SharedPreferences.Editor editor =
                context.getSharedPreferences("com.telsalix.shop_store", Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    static void saveString(String key, String value, Context context){
        SharedPreferences.Editor editor =
                context.getSharedPreferences("com.telsalix.shop_store", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }
}
