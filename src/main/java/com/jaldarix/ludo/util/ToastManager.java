/*
 * Shows messages in one reused Toast with a custom layout, built once from the application context
 * by a lazily created singleton. showMessage sets the position and text on that shared toast
 * before each show, so a new message replaces the previous one's text. showToast instead makes a
 * plain system toast, and only while debug mode is on.
 */
package com.jaldarix.ludo.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.LudoApp;

public class ToastManager {
    private static ToastManager instance;

    private Toast toast;
    private TextView messageView;

    private ToastManager(Context context) {
        toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.custom_toast, null);
        messageView = (TextView) layout.findViewById(R.id.text_toast);
        toast.setView(layout);
    }

    public static ToastManager getInstance() {
        if (instance == null) {
            instance = new ToastManager(LudoApp.getAppContext());
        }
        return instance;
    }

    public void showMessage(String message, boolean centered) {
        // Gravity is set on every call because the toast is shared; the other branch places it
        // top-centre, 50 px down.
        if (centered) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
        }
        messageView.setText(message);
        toast.show();
    }

    public void clearMessage(String message) {

    }

    public void showToast(String message) {
        if (AppPreferences.getInstance().isDebugMode()) {
            Toast.makeText(LudoApp.getAppContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
