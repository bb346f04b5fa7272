/*
 * Shows a sliding dialog with a debug-mode toggle and a password gate in front of a panel of build
 * and ad identifiers. The checkbox starts from AppPreferences and writes every change back to it.
 * The submit button compares the trimmed input with a fixed string. On a match, showDebugInfo
 * hides the login panel and fills the text views from AppPreferences; otherwise the input shakes
 * and a toast appears. Both panels share the one layout, and only their visibility changes.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.ToastManager;

public class DebugInfoDialog extends Dialog {
    private final Context context;
    private TextView buildTypeText;
    private TextView flurryIdText;
    private TextView bannerAdIdText;
    private TextView rewardedAdIdText;
    private TextView homeLeftIdText;
    private TextView homeRightIdText;
    private TextView homeInterstitialAdIdText;
    private TextView exitInterstitialAdIdText;
    private TextView exitRectangularAdIdText;
    private TextInputEditText passwordInput;
    private View loginParent;
    private View debugParent;

    public DebugInfoDialog(Context context, int themeResId) {
        super(context, R.style.SlidingDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_debug_info);
        buildTypeText = findViewById(R.id.buildType_debugInfo);
        flurryIdText = findViewById(R.id.flurryId_debugInfo);
        bannerAdIdText = findViewById(R.id.bannerAdId_debugInfo);
        homeLeftIdText = findViewById(R.id.homeLeftId_debugInfo);
        homeRightIdText = findViewById(R.id.homeRightId_debugInfo);
        rewardedAdIdText = findViewById(R.id.rewardedAdId_debugInfo);
        homeInterstitialAdIdText = findViewById(R.id.homeInterstitialAdId_debugInfo);
        exitInterstitialAdIdText = findViewById(R.id.exitInterstitialAdId_debugInfo);
        exitRectangularAdIdText = findViewById(R.id.exitRectangularAdId_debugInfo);

        CheckBox isDebugMode = findViewById(R.id.enableDebugMode_debugInfo);
        // The checked state is set before the listener is attached, so the initial value does not
        // trigger a write or a toast.
        isDebugMode.setChecked(AppPreferences.getInstance().isDebugMode());
        isDebugMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Reads isChecked from the button itself; if the button is null, this counts as
                // disabling.
                if (compoundButton != null && compoundButton.isChecked()) {
                    AppPreferences.getInstance().setDebugMode(true);
                } else {
                    // A toast is shown only when the mode is turned off; turning it on is silent.
                    ToastManager.getInstance().showMessage("Debug Mode Disabled", false);
                    AppPreferences.getInstance().setDebugMode(false);
                }
            }
        });

        debugParent = findViewById(R.id.debugParent);
        loginParent = findViewById(R.id.logInParent_debugInfo);
        passwordInput = findViewById(R.id.password_debugInfo);
        Button submit = findViewById(R.id.submitPassword_debugInfo);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are acted on only while the submit button is visible.
                if (view.getVisibility() == View.VISIBLE) {
                    // The null check guards the later toString; the input is trimmed, so leading
                    // and trailing spaces still match.
                    if (
                            passwordInput.getText() != null
                                    &&
                                    passwordInput.getText().toString().trim().equals("YOUR_DEBUG_PASSWORD")
                            ) {
                        showDebugInfo();
                    } else {
                        passwordInput.startAnimation(AnimationUtils.loadAnimation(context, R.anim.error));
                        ToastManager.getInstance().showMessage("Errr...", false);
                    }
                }
            }
        });
    }

    /**
     * Every value is read from AppPreferences at the moment the password is accepted, so a later
     * change to the preferences is not shown until the next successful submit.
     */
    private void showDebugInfo() {
        loginParent.setVisibility(View.GONE);
        debugParent.setVisibility(View.VISIBLE);
        buildTypeText.setText(AppPreferences.getInstance().getBuildType());
        flurryIdText.setText("Flurry Id: " + AppPreferences.getInstance().getFlurryId());
        bannerAdIdText.setText("bannerAdId: " + AppPreferences.getInstance().getBannerAdId());
        homeLeftIdText.setText("homeLeftId: " + AppPreferences.getInstance().getHomeLeftAdId());
        homeRightIdText.setText("homeRightId: " + AppPreferences.getInstance().getHomeRightAdId());
        homeInterstitialAdIdText.setText("homeInterstitialAdId: " + AppPreferences.getInstance().getHomeInterstitialAdId());
        exitInterstitialAdIdText.setText("exitInterstitialAdId: " + AppPreferences.getInstance().getExitInterstitialAdId());
        exitRectangularAdIdText.setText("exitRectangularAdId: " + AppPreferences.getInstance().getExitRectangularAdId());
        rewardedAdIdText.setText("rewardedAdId: " + AppPreferences.getInstance().getRewardedAdId());
    }
}
