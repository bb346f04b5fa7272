/*
 * Shows the user's own referral code with share buttons and copy-on-tap, plus an input for
 * entering the code of the person who invited them. On view creation, the code comes from
 * `AppPreferences` or is requested through `ReferralManager.requestShareCode`. The stored invitee
 * code decides whether the input area shows, and a null value makes `ReferralManager.checkInvited`
 * ask the server first. Submitting checks the entered code locally and then calls
 * `ReferralManager.sendInvite`, with a flag blocking a second submit until the reply. Cancelling
 * the dialog notifies the `ReferralListener`.
 */
package com.jaldarix.ludo.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.BaseLudoActivity;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.network.ResultCallback;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.ReferralManager;
import com.jaldarix.ludo.util.ToastManager;

import org.json.JSONObject;

public class ReferralDialog extends DialogFragment {

    private TextView codeText;
    /**
     * Set only through `showReferralCode`; it is "" while a fetch is pending, so the share buttons
     * do nothing until a real code arrives.
     */
    private String referralCode;

    private ReferralListener callback;
    private EditText codeInput;
    private View referralArea;
    /**
     * True from sending an invite until its callback runs, whatever the result, so repeated taps
     * send only one request.
     */
    private boolean submitting;
    private int source;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks on views that are not VISIBLE are ignored.
            if (view.getVisibility() == View.VISIBLE)
                handleClick(view);
        }
    };

    private void handleClick(View view) {
        switch (view.getId()) {
            case R.id.genericInvite_referralDialog:
                // All three share buttons build the same message from the referral reward and this
                // code, and differ only in the share target.
                if (referralCode != null && !referralCode.isEmpty() && getActivity() != null) {
                    String shareMessage = getString(R.string.referralMessage,
                            String.valueOf(AppPreferences.getInstance().getReferralReward()), referralCode);
                    LudoUtils.shareText(getActivity(), shareMessage, "referral");
                }
                break;
            case R.id.whatsApp_referralDialog:
                if (referralCode != null && !referralCode.isEmpty() && getActivity() != null) {
                    String shareMessage = getString(R.string.referralMessage,
                            String.valueOf(AppPreferences.getInstance().getReferralReward()), referralCode);
                    LudoUtils.shareToWhatsApp(getActivity(), shareMessage);
                }
                break;
            case R.id.fbInvite_referralDialog:
                if (referralCode != null && !referralCode.isEmpty() && getActivity() != null) {
                    String shareMessage = getString(R.string.referralMessage,
                            String.valueOf(AppPreferences.getInstance().getReferralReward()), referralCode);
                    LudoUtils.shareToMessenger(getActivity(), shareMessage, true);
                }
                break;
            case R.id.myCode:
                try {
                    // Copies whatever the code view shows, so the pending "" placeholder is never
                    // copied.
                    String code = codeText.getText().toString().trim();
                    if (code != null && !code.isEmpty() && getActivity() != null) {
                        ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context
                                .CLIPBOARD_SERVICE);
                        if (cm != null) {
                            ClipData clipData = ClipData.newPlainText("myReferralCode", codeText.getText()
                                    .toString());
                            cm.setPrimaryClip(clipData);
                            ToastManager.getInstance().showMessage(getString(R.string.copiedToClipBoard), false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.submitReferralCode:
                if (getContext() != null && getActivity() != null && !submitting) {
                    String userId = ((BaseLudoActivity) getActivity()).getUid();
                    String invitedCode = codeInput.getText().toString().trim();
                    // A blank entry or one without "#" is rejected before any request is made.
                    if (invitedCode == null || invitedCode.isEmpty() || !invitedCode.contains("#")) {
                        ToastManager.getInstance().showMessage(getString(R.string.invalidReferral), false);
                        break;
                    } else if (invitedCode.equals(referralCode)) {
                        try {
                            ToastManager.getInstance().showMessage(getString(R.string.ownCodeWarning), false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    } else {
                        submitting = true;
                        // The host activity must be a `MainActivity` here, though only a
                        // `BaseLudoActivity` is needed for the uid.
                        ReferralManager.sendInvite(((MainActivity) getActivity()), userId, invitedCode,
                                new ReferralManager.ReferralCallback() {
                                    @Override
                                    public void onComplete(boolean success, String code) {
                                        // Success hides the input area. A failure whose code
                                        // parses to -2 stores that code as the invitee code and
                                        // also hides the area; other codes, and codes that are not
                                        // numbers, leave it shown.
                                        if (success)
                                            referralArea.setVisibility(View.GONE);
                                        else {
                                            try {
                                                if (code != null && Integer.parseInt(code.trim()) == -2) {
                                                    AppPreferences.getInstance().setInviteeCode(code);
                                                    referralArea.setVisibility(View.GONE);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        submitting = false;
                                    }
                                });
                    }
                }
                break;
        }
    }

    public void setSource(int source) {
        this.source = source;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The title feature must be requested before the dialog gets its content, so this runs
            // before the layout is inflated.
            if (getDialog().getWindow() != null) {
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                getDialog().getWindow().setDimAmount(0.8f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return inflater.inflate(R.layout.dialog_referral, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        codeText = view.findViewById(R.id.myCode);
        TextView rewardCountText = view.findViewById(R.id.referralCoinCount);
        view.findViewById(R.id.fbInvite_referralDialog).setOnClickListener(clickListener);
        view.findViewById(R.id.whatsApp_referralDialog).setOnClickListener(clickListener);
        view.findViewById(R.id.genericInvite_referralDialog).setOnClickListener(clickListener);
        referralArea = view.findViewById(R.id.referralArea);
        codeInput = view.findViewById(R.id.enterReferralField);
        view.findViewById(R.id.submitReferralCode).setOnClickListener(clickListener);
        codeText.setOnClickListener(clickListener);

        TextView rule1 = view.findViewById(R.id.rule1);
        TextView rule2 = view.findViewById(R.id.rule2);
        TextView rule3 = view.findViewById(R.id.rule3);

        // A cached code shows at once; otherwise a fetch starts and the view shows "" meanwhile.
        if (AppPreferences.getInstance().getReferralCode() != null) {
            showReferralCode(AppPreferences.getInstance().getReferralCode());
        } else {
            loadReferralCode();
        }

        // Three cases: a non-empty invitee code hides the input area, an empty one shows it, and
        // null asks the server.
        updateReferralArea(AppPreferences.getInstance().getInviteeCode());

        // The same reward value fills both rule texts and the coin counter, each formatted by
        // `LudoUtils.formatCompactNumber` with the same limit.
        long rCoins = AppPreferences.getInstance().getReferralReward();
        rule2.setText(getString(R.string.yourReferralRewardDesc,
                LudoUtils.formatCompactNumber(rCoins, 100000)));
        rule3.setText(getString(R.string.friendReferralRewardDesc,
                LudoUtils.formatCompactNumber(rCoins, 100000)));
        rewardCountText.setText(LudoUtils.formatCompactNumber(rCoins, 100000));
    }

    /**
     * A non-empty code means an inviter is already recorded, so the input is hidden; "" means the
     * user is known to have no inviter.
     */
    private void updateReferralArea(String inviteeCode) {
        if (inviteeCode != null && !inviteeCode.isEmpty()) {
            referralArea.setVisibility(View.GONE);
        } else if (inviteeCode != null) {
            referralArea.setVisibility(View.VISIBLE);
        } else {
            // Check with server
            claimReferral();
        }
    }

    /**
     * On success the result is saved as the invitee code, "" when the user has no inviter, so
     * later openings skip the server check. A failure changes nothing and leaves the area as the
     * layout set it. The recursive call always gets a non-null value, so it cannot loop.
     */
    private void claimReferral() {
        if (getActivity() != null) {
            final String userId = ((BaseLudoActivity) getActivity()).getUid();
            if (userId != null && !userId.isEmpty()) {
                ReferralManager.checkInvited((BaseLudoActivity) getActivity(), userId,
                        new ReferralManager.ReferralCallback() {
                            @Override
                            public void onComplete(boolean success, String code) {
                                if (success) {
                                    if (code != null) {
                                        if (getContext() != null)
                                            ToastManager.getInstance().showMessage(getString(R.string.alreadyClaimedReferral),
                                                    false);
                                        // Already has an inviter
                                        AppPreferences.getInstance().setInviteeCode(code);
                                    } else {
                                        // Not actually invited
                                        code = "";
                                        AppPreferences.getInstance().setInviteeCode(code);
                                    }
                                    updateReferralArea(code);
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Fills the screen: full width, and a height equal to the display's height in pixels.
            WindowManager.LayoutParams wlp = getDialog().getWindow().getAttributes();
            if (wlp != null) {
                wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                DisplayMetrics metrics = new DisplayMetrics();
                (getActivity().getWindowManager().getDefaultDisplay()).getMetrics(metrics);
                wlp.height = (metrics.heightPixels);
                getDialog().getWindow().setAttributes(wlp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The code is requested with the user's id and `getUserData().getN()`. A result is shown only
     * while the fragment is attached and the JSON has a "code" field; errors are ignored. The
     * fetched code is shown but not saved to `AppPreferences` here.
     */
    private void loadReferralCode() {
        showReferralCode("");
        if (getActivity() != null) {
            String userId = ((BaseLudoActivity) getActivity()).getUid();
            if (userId != null) {
                ReferralManager.requestShareCode(getActivity(), userId,
                        AppPreferences.getInstance().getUserData().getN(),
                        new ResultCallback() {
                            @Override
                            public void onResult(Object v) {
                                if (getContext() != null) {
                                    String code = ((JSONObject) v).optString("code", null);
                                    if (code != null)
                                        showReferralCode(code);
                                }
                            }

                            @Override
                            public void onError(String message) {

                            }
                        });
            }
        }
    }

    /**
     * Null codes are ignored, and so are calls made before `codeText` is bound.
     */
    private void showReferralCode(String code) {
        if (codeText != null && code != null) {
            referralCode = code;
            codeText.setText(code);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Only a cancel, such as back or an outside touch, reaches the listener; a plain dismiss does
     * not.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (callback != null)
            callback.onCancelled();
    }

    public void setCallback(ReferralListener callback) {
        this.callback = callback;
    }

    public interface ReferralListener {
        void onCancelled();
    }
}
