/*
 * Wires the three buttons, the close button and the container itself to this one click handler,
 * and shows the container as soon as it is built. close() hides it again, and onClick maps the id
 * of the clicked view to a listener method.
 */
package com.jaldarix.ludo.customView;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.jaldarix.ludo.R;

/**
 * The in-game side menu: shows its container and sends the taps on its buttons to the listener.
 */
public class DialogHolder implements View.OnClickListener {

    public interface MenuListener {
        void onExitClicked();

        void onSettingsClicked();

        void onCloseClicked();

        void onHelpClicked();
    }

    private final ViewGroup container;
    private MenuListener listener;

    public DialogHolder(Activity activity, ViewGroup container) {
        this.container = container;
        container.findViewById(R.id.exit_sideMenu).setOnClickListener(this);
        container.findViewById(R.id.settings_sideMenu).setOnClickListener(this);
        container.findViewById(R.id.help_sideMenu).setOnClickListener(this);
        container.findViewById(R.id.close_sideMenu).setOnClickListener(this);
        // The container is wired too, so a tap on its backdrop reaches onClick. Any id other than
        // exit, settings or help falls to onCloseClicked, which makes backdrop and close taps the
        // same.
        container.setOnClickListener(this);
        container.setVisibility(View.VISIBLE);
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    public void close() {
        container.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Clicks before setListener are dropped. onClick never hides the container itself; hiding
        // needs a close() call.
        if (listener == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.exit_sideMenu) {
            listener.onExitClicked();
        } else if (id == R.id.settings_sideMenu) {
            listener.onSettingsClicked();
        } else if (id == R.id.help_sideMenu) {
            listener.onHelpClicked();
        } else {
            listener.onCloseClicked();
        }
    }
}
