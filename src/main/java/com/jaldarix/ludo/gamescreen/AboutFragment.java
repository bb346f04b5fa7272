/*
 * Hosts the about screen: a privacy link that opens a web page, the app version label, and a logo
 * that reacts to tap counts. Logo taps are counted in clickCount, and a Handler-delayed runnable
 * ends each counting window. Five quick taps open DebugInfoDialog, while exactly two taps inside
 * the window open DebugDialog if debug mode is on. The smart banner is resumed each time the
 * fragment starts.
 */
package com.jaldarix.ludo.gamescreen;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.ads.AdManager2;
import com.jaldarix.ludo.dialog.DebugDialog;
import com.jaldarix.ludo.dialog.DebugInfoDialog;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AppUtils;

public class AboutFragment extends Fragment {
    private int clickCount;
    private Handler handler;

    /**
     * Runs 3000 ms after the first tap of a window. It checks the count before zeroing it, so two
     * taps with debug mode on show DebugDialog, while one, three or four taps just reset.
     */
    Runnable resetRunnable = new Runnable() {
        public void run() {
            if(getContext() != null && AppPreferences.getInstance().isDebugMode() && clickCount == 2) {
                showRateDialog();
            }
            clickCount = 0;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.privacyLink).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(getContext() != null) {
                    openPrivacyPolicy();
                }
            }
        });

        view.findViewById(R.id.about_logo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onLogoClicked();
            }
        });
        TextView versionLabel = (TextView) view.findViewById(R.id.appVersion);
        versionLabel.setText("v " + AppUtils.getAppVersion(getContext()));
        // The handler is created here on the main thread, and onLogoClicked relies on it. Taps can
        // only arrive after the view exists.
        handler = new Handler();
    }

    public void onStart() {
        super.onStart();
        AdManager2.getInstance(getActivity()).resumeSmartBanner();
    }

    private void onLogoClicked() {
        // Example: five taps within three seconds. Tap 1 schedules the reset, taps 2 to 4 only
        // count, and tap 5 pushes the count past 4, cancels the pending reset and shows
        // DebugInfoDialog. Only the first tap schedules, so the window is measured from it rather
        // than from the latest tap.
        clickCount++;
        if (clickCount > 4) {
            handler.removeCallbacks(resetRunnable);
            showThanksDialog();
            clickCount = 0;
        } else if (clickCount == 1){
            handler.removeCallbacks(resetRunnable);
            handler.postDelayed(resetRunnable, 3000);
        }
    }

    private void showThanksDialog() {
        DebugInfoDialog dialog = new DebugInfoDialog(getContext(), 1);
        dialog.show();
    }

    private void showRateDialog() {
        DebugDialog dialog = new DebugDialog(getContext(), 1);
        dialog.show();
    }

    private void openPrivacyPolicy() {
        String url = "http://www.company.example/privacy-policy.html";
        AppUtils.openUrl(getActivity(), url);
    }
}
