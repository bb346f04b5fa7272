/*
 * Writes messages to the error log under shop_detail while enabled.
 */
package com.telsalix.log;

import android.util.Log;

public class Logger2 {

    public static boolean enabled = true ;


    public static void log(String s) {
        if(enabled) {
            Log.e("shop_detail", s);
        }
    }

}
