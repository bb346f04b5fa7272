/*
 * Offers one static message helper that takes a context, text and a boolean flag.
 */
package com.jaldarix.ludo.util;

import android.content.Context;

public class Helper {
    public static void showMessage(Context context, String message, boolean flag) {
    }
}
