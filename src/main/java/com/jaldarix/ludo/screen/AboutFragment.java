/*
 * Shows the about screen: it inflates the layout, fills in the app version, links the privacy text
 * to an external page and turns taps on the logo into a hidden gesture. Logo taps are counted in
 * tapCount, and a Handler created in onViewCreated runs resetTapsTask, so the tap logic depends on
 * the view having been created first. Five taps within the reset window open one debug dialog. In
 * debug mode, a window that ends with exactly two taps opens another.
 */
package com.jaldarix.ludo.screen;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.dialog.DebugDialog;
import com.jaldarix.ludo.dialog.DebugInfoDialog;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.LudoUtils;

public class AboutFragment extends Fragment {

    /**
     * Taps on the logo in the current window. resetTapsTask sets it back to 0, and so does opening
     * the secret dialog.
     */
    private int tapCount;
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.about, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        v.findViewById(R.id.privacyLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getContext() != null) {
                    openPrivacyPolicy();
                }
            }
        });
        v.findViewById(R.id.about_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLogoTapped();
            }
        });

        TextView version = (TextView)v.findViewById(R.id.appVersion);
        version.setText("v " + LudoUtils.getAppVersion(getContext()));

        // Created here, on the main thread, so it posts to that thread's looper. onLogoTapped
        // needs it, so taps are handled only once this line has run.
        handler = new Handler();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tells the host activity, cast to MainActivity, each time this screen starts. The null
        // check skips the call when the fragment is detached.
        if (getActivity() != null) {
            ((MainActivity)getActivity()).onGameStarted();
        }
    }

    // Five taps open the secret dialog; the tap count is reset three seconds after the first tap.
    private void onLogoTapped() {
        tapCount ++;
        // On the fifth tap the pending reset is cancelled, so it cannot fire later and touch the
        // fresh count.
        if (tapCount > 4) {
            handler.removeCallbacks(resetTapsTask);
            showSecretDialog();
            tapCount = 0;
        } else if(tapCount == 1) {
            // Only the first tap starts the window, so the three seconds run from that tap and not
            // from the latest one. For example, taps at 0s and 2.5s both fall in one window.
            handler.removeCallbacks(resetTapsTask);
            handler.postDelayed(resetTapsTask, 3000);
        }
    }

    Runnable resetTapsTask = new Runnable() {
        @Override
        public void run() {
            // Runs when the window ends without five taps. A window that saw exactly two taps
            // opens the info dialog, but only in debug mode.
            if (getContext() != null && AppPreferences.getInstance().isDebugMode() && tapCount == 2) {
                showInfoDialog();
            }
            tapCount = 0;
        }
    };

    private void showSecretDialog() {
        try {
            if (getActivity() != null) {
                DebugInfoDialog logDialog = new DebugInfoDialog((MainActivity)getActivity(), 1);
                logDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showInfoDialog() {
        try {
            if (getContext() != null) {
                DebugDialog dialog = new DebugDialog(getContext(), 1);
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openPrivacyPolicy() {
        if (getContext() != null) {
            // The URL comes from a string resource and is opened through the activity.
            LudoUtils.openUrl(getActivity(), getString(R.string.ludoPrivacyPolicy));
        }
    }
}
