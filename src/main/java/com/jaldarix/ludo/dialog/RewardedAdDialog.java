/*
 * A rewarded-video dialog that runs in two modes picked in the constructor. In mode 0 it offers to
 * play a video. In any other mode it reports the reward and offers a collect button, plus an
 * optional double-reward button. The text comes from the GameConfig held by AppPreferences. When
 * that config is missing, the dialog falls back to wording with no coin amount. The watch and
 * double buttons forward to RewardedAdListener, passing the mode so one listener can tell the two
 * stages apart, while the close button cancels the dialog.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.data.GameConfig;
import com.jaldarix.ludo.util.AppPreferences;

public class RewardedAdDialog extends Dialog {

    private final Context context;
    private final int mode; //mode 0 , then this is for watch rewarded ads ; any other mode means user watched rewarded ads and ask for collect or double

    private RewardedAdListener listener;
    /**
     * Only read in onCreate and only outside mode 0. The default of false keeps the double button
     * hidden, so setDoubleRewardEnabled must be called before the dialog is shown.
     */
    private boolean doubleRewardEnabled;

    public RewardedAdDialog(Context context, int mode) {
        super(context, R.style.SlidingDialog);
        this.context = context;
        this.mode = mode;
    }

    public void setListener(RewardedAdListener listener) {
        this.listener = listener;
    }

    public void setDoubleRewardEnabled(boolean isEnabled) {
        this.doubleRewardEnabled = isEnabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rewarded_ads);

        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (lp != null) {
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView title = (TextView)findViewById(R.id.title_rewardedAds);
        TextView desc = (TextView)findViewById(R.id.desc_rewardedAdsDialog);
        ImageView coinStack = (ImageView)findViewById(R.id.coinStack_rewardedAds);
        Button twoX = (Button)findViewById(R.id.twoX_rewardedAds);
        // This null check decides whether the coin amount can appear in the text. Both branches
        // hide the double button in mode 0 and show the coin stack in any other mode.
        GameConfig gameConfig = AppPreferences.getInstance().getConfigData();
        if (gameConfig != null) {
            if (mode == 0) {
                twoX.setVisibility(View.GONE);
                coinStack.setVisibility(View.GONE);
                // Html.fromHtml is used so the font tag colours only the amount. For example, if
                // getrAd() returns 50, the text reads the watchAVideoToGet string, a coloured 50,
                // the upper-cased free string, and then coins2.
                desc.setText(Html.fromHtml(context.getString(R.string.watchAVideoToGet) + " <font color='#f9c61d'>" + gameConfig.getrAd() + "</font> " +
                        context.getString(R.string.free).toUpperCase() + " " + context.getString(R.string.coins2)));
            }
            else {
                coinStack.setVisibility(View.VISIBLE);
                // This text also goes through Html.fromHtml, but it has no colour tag, so the
                // amount appears in the normal text colour followed by an exclamation mark.
                desc.setText(Html.fromHtml(context.getString(R.string.youGot) + " " +
                        gameConfig.getrAd() + " " + context.getString(R.string.coins2)+"!"));
                if (doubleRewardEnabled) {
                    twoX.setVisibility(View.VISIBLE);
                }
                else {
                    twoX.setVisibility(View.GONE);
                }
            }
        }
        else {
            if (mode == 0) {
                twoX.setVisibility(View.GONE);
                coinStack.setVisibility(View.GONE);
                // Without a config there is no amount, so the upper-cased free string takes its
                // place. The text is set as plain text with no HTML parsing.
                desc.setText(context.getString(R.string.watchAVideoToGet) + " " + context.getString(R.string.free)
                        .toUpperCase() + " " + context.getString(R.string.coins2));
            }
            else {
                coinStack.setVisibility(View.VISIBLE);
                desc.setText(context.getString(R.string.youGot) + " " + context.getString(R.string.free)
                        .toUpperCase() + " " + context.getString(R.string.coins2)+"!");
                if (doubleRewardEnabled) {
                    twoX.setVisibility(View.VISIBLE);
                }
                else {
                    twoX.setVisibility(View.GONE);
                }
            }
        }

        Button watch = (Button)findViewById(R.id.watch_rewardedAds);
        // The emphasis animation is loaded and started in both modes. Only the label changes
        // between mode 0 and the other modes.
        Animation buttonAnim = AnimationUtils.loadAnimation(context, R.anim.button_emphasis);
        watch.startAnimation(buttonAnim);
        if (mode == 0) {
            watch.setText(R.string.watchRewardedAd);
        }
        else {
            watch.setText(R.string.collect);
        }
        watch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Passing mode lets the same callback either start a video (mode 0) or collect
                    // the reward (other modes).
                    listener.onWatchClicked(mode);
                }
            }
        });

        findViewById(R.id.close_rewardedAds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss() means any cancel listener set by the owner also
                // runs.
                cancel();
            }
        });

        twoX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks visibility before forwarding, so a double button hidden for mode 0 or for
                // a disabled double reward never triggers onDoubleClicked.
                if (v.getVisibility() == View.VISIBLE && listener != null) {
                    listener.onDoubleClicked();
                }
            }
        });
    }

    public interface RewardedAdListener {
        void onWatchClicked(int mode);
        void onDoubleClicked();
    }
}
