/*
 * Exposes a static showToast call whose empty body ignores its arguments, so AuthManager's toasts
 * show nothing.
 */
package com.jaldarix.ludo.util;

import android.content.Context;

public class ToastHelper {

    public static void showToast(Context context, String msg, boolean showInDebug) {
    }
}
