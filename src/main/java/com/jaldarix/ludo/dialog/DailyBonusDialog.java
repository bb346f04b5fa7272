/*
 * Runs a daily-bonus chest with Lottie animations. 100 ms after onCreate a reveal plays once; at
 * 1000 ms, unless the chest is already claimed, a looping shake prompt starts and the description
 * and claim button slide in. Claiming needs a network connection; it disables the button, and
 * openChest asks MainActivity to claim the chest and plays the open animation, waiting for the
 * next loop repeat if a shake is in progress. When showCoinReward is called it shows the amount
 * and turns the claim button into a rewarded-video offer, and notifyCoinsReceived shows a toast
 * and tells the DailyBonusListener. The context is held weakly, and each callback stops once it is
 * gone.
 */
package com.jaldarix.ludo.dialog;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.util.StateListener;
import com.jaldarix.ludo.util.ToastManager;

import java.lang.ref.WeakReference;

public class DailyBonusDialog extends Dialog {

    /**
     * Set through setCoins. onCreate formats it into the coins label once, and showCoinReward
     * shows it with a plus sign, e.g. 50 becomes "+50".
     */
    private int coins;
    /**
     * Passed to claimDailyBonus both on the first open (with false) and from stateListener (with
     * true).
     */
    private String chestId;
    private TextView coinsView, descriptionText;
    private View claimButton, videoIcon;
    private Button doubleButton;
    private LottieAnimationView chestAnimation;
    private final WeakReference<Context> contextRef;
    private DailyBonusListener listener;
    /**
     * True from the start or repeat of a shake cycle until it ends or the chest opens. While it is
     * true, openChest only marks the chest claimed and leaves the opening to onAnimationRepeat.
     */
    private boolean animating;
    /**
     * Set by openChest. It stops the 1000 ms prompt from starting and, during the prompt, triggers
     * the deferred open on the next repeat.
     */
    private boolean claimed;
    /**
     * Set when the prompt starts and cleared by the deferred open, so that open happens only once.
     */
    private boolean promptPlayed;
    private boolean playSounds = true;
    /**
     * Passed to setAdListeners for the doubling offer. Shows the coins dialog, then claims the
     * same chest again with true, where the first open passes false.
     */
    StateListener stateListener = new StateListener() {
        @Override
        public void onStart() {
            Context context = contextRef.get();
            if (context != null) {
                ((MainActivity) context).showCoinsReceivedDialog(coins,() -> ((MainActivity) context).claimDailyBonus(chestId, true));

            }
        }
        @Override
        public void onStop() {

        }
        @Override
        public void onPause() {

        }

        @Override
        public void onResume() {

        }
    };

    /**
     * The context is held in a WeakReference, which does not keep it from being collected. Every
     * use reads it through get().
     */
    DailyBonusDialog(Context context, int themeResId) {
        super(context, R.style.newFullScreenTransparentDialog);
        contextRef = new WeakReference<>(context);
    }

    /**
     * After clearing, every get() returns null, so pending handlers, the claim button and the ad
     * callback all do nothing. detachContext does the same.
     */
    public void releaseContext() {
        if (contextRef != null) {
            contextRef.clear();
        }
    }

    public void setSoundEnabled(boolean enable) {
        this.playSounds = enable;
    }

    public void setListener(DailyBonusListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Sounds are on by default, and a setSoundEnabled call made before onCreate holds.
        setContentView(R.layout.dialog_daily_bonus);

        setupRays(findViewById(R.id.dailyBonusRays));

        chestAnimation = findViewById(R.id.dailyBonusView);
        descriptionText = findViewById(R.id.dbDesc);
        claimButton = findViewById(R.id.claim_dailyBonus);
        doubleButton = findViewById(R.id.claim);
        videoIcon = findViewById(R.id.video_icon);

        descriptionText.setVisibility(View.INVISIBLE);
        claimButton.setVisibility(View.INVISIBLE);


        // A repeat count of 0 makes the reveal play once, 100 ms after onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                chestAnimation.setRepeatCount(0);
                Context context = contextRef.get();
                if (context != null) {
                    playChestAnimation(chestAnimation, context, "treasure_chest_reveal.json", 0);
                    if (playSounds) SoundManager.getInstance().playChestAppear(context);
                }
            }
        }, 100);

        // If the chest was claimed within the first 1000 ms, no prompt plays and the buttons never
        // slide in.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!claimed) {
                    Context context = contextRef.get();
                    if (context != null) {
                        // A repeat count of -1 makes Lottie loop the prompt until it is cancelled.
                        playChestAnimation(chestAnimation, context, "treasure_chest_prompt.json", -1);
                        promptPlayed = true;
                        chestAnimation.addAnimatorListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                animating = true;
                                Context context = contextRef.get();
                                if (context != null && playSounds) SoundManager.getInstance().playChestShake(context);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                animating = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                                // A claim tapped during a shake arrives here. The loop is stopped,
                                // its listeners are removed and animating is cleared first, so
                                // openChest passes its check and opens the chest. Without a claim,
                                // each repeat marks a new shake and replays its sound.
                                if (claimed && promptPlayed) {
                                    promptPlayed = false;
                                    animating = false;
                                    chestAnimation.setRepeatCount(0);
                                    chestAnimation.cancelAnimation();
                                    chestAnimation.removeAllAnimatorListeners();
                                    openChest();
                                } else {
                                    animating = true;
                                    Context context = contextRef.get();
                                    if (context != null && playSounds) SoundManager.getInstance().playChestShake(context);
                                }
                            }
                        });
                    }
                    // Called even when the context is gone; animateButtons checks the context
                    // itself.
                    animateButtons();
                }
            }
        }, 1000);

        TextView coins = findViewById(R.id.coins);
        final Context context = contextRef.get();
        if (context != null) {
            // Formatted only here, so setCoins must come before onCreate for this label to show
            // the amount.
            coins.setText(context.getString(R.string.coins, this.coins));
        }
        coinsView = findViewById(R.id.coinTextView);
        claimButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClaimClicked();
            }
        });

        Button subscriptionButton = findViewById(R.id.buy_subscription);
        // The subscription button is always hidden.
        subscriptionButton.setVisibility(View.GONE);

        findViewById(R.id.close_bonusDialog).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DailyBonusDialog.this.dismiss();
            }
        });
    }

    private void animateButtons() {
        Context context = contextRef.get();
        if (context != null) {
            descriptionText.startAnimation(AnimationUtils.loadAnimation(context, R.anim.enter_daily_bonus_buttons));
            claimButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.enter_daily_bonus_buttons));

            descriptionText.setVisibility(View.VISIBLE);
            claimButton.setVisibility(View.VISIBLE);

            //Set basic animation
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (claimButton != null) {
                        Context context = contextRef.get();
                        if (context != null) claimButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.button_emphasis));
                    }
                }
            }, 500);
        }
    }

    private void onClaimClicked() {
        // Taps are ignored while the button is hidden or disabled, which blocks a second claim
        // while the first is in progress.
        if (claimButton != null && claimButton.getVisibility() == View.VISIBLE && claimButton.isEnabled()) {
            Context context = contextRef.get();
            if (context != null) {
                if (LudoUtils.isNetworkConnected(context)) {
                    // The button is greyed out and disabled here, and stays so until
                    // showDoubleOption enables it again.
                    claimButton.clearAnimation();
                    claimButton.setEnabled(false);
                    claimButton.setBackgroundResource(R.drawable.inactive_button_bg);
                    openChest();
                } else {
                    ToastManager.getInstance().showMessage(context.getString(R.string.noInternetTitle), false);
                }
            }
        }
    }

    private void openChest() {
        Context context = contextRef.get();
        if (claimButton != null && context != null) {
            claimed = true;
            // When no shake is playing, the chest opens at once; otherwise onAnimationRepeat calls
            // this again later.
            if (!animating) {
                descriptionText.setVisibility(View.INVISIBLE);
                ((MainActivity) context).claimDailyBonus(chestId, false);
                chestAnimation.setRepeatCount(0);
                chestAnimation.cancelAnimation();
                playChestAnimation(chestAnimation, context, "treasure_chest_open.json", 0);
                if (playSounds) SoundManager.getInstance().playDailyBonusChest(context);
            }
        }
    }

    /**
     * Loads the named asset asynchronously. When the composition is null, nothing plays and the
     * view keeps its current animation.
     */
    private void playChestAnimation(final LottieAnimationView animation, final Context context, String name, final int repeatCount) {
        LottieComposition.Factory.fromAssetFileName(context, name, new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                if (composition != null) {
                    applyComposition(animation, composition, repeatCount);
                }
            }
        });
    }

    private void applyComposition(final LottieAnimationView animation, LottieComposition composition, int repeatCount) {
        animation.setComposition(composition);
        // The repeat count takes effect on the running animation: 0 plays once, -1 loops.
        animation.playAnimation();
        animation.setRepeatCount(repeatCount);
    }

    /**
     * Does nothing until onCreate has found coinsView. Once it shows the amount, it switches the
     * claim button to the doubling offer.
     */
    public void showCoinReward() {
        if (coinsView != null) {
            coinsView.setText("+" + coins);
            Context context = contextRef.get();
            if (context != null) {
                coinsView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.daily_bonus_coin_animation));
                coinsView.setVisibility(View.VISIBLE);
                showDoubleOption();
            }
        }
    }

    /**
     * The argument is used only in the toast text. Both the toast and onBonusClaimed need a
     * listener to be set.
     */
    public void notifyCoinsReceived(int coins) {
        if (listener != null) {
            Context context = contextRef.get();
            if (context != null)
                ToastManager.getInstance().showMessage(context.getString(R.string.coinsReceieved, "" + coins), false);
            listener.onBonusClaimed();
        }
    }

    private void showDoubleOption() {
        if (descriptionText != null && claimButton != null && contextRef.get() != null) {
            if (videoIcon != null) videoIcon.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setText(getContext().getString(R.string.double_my_bonus_msg));

            claimButton.setBackgroundResource(R.drawable.green_button_bg);
            // The label is set on doubleButton, while the background, enabled state and click
            // handler change on claimButton.
            doubleButton.setText(getContext().getString(R.string.double_my_bonus_btn_txt));
            claimButton.setEnabled(true);

            // Replaces the claim handler. With a rewarded video loaded it is shown; otherwise a
            // loading toast, and offline users a no-internet toast.
            claimButton.setOnClickListener(v -> {
                Context context = contextRef.get();
                if (context != null) {
                    if (LudoUtils.isNetworkConnected(context)) {
                        MainActivity apiContext = (MainActivity) context;

                        if (apiContext.isRewardedAdLoaded()) {
                            // stateListener's onStart shows the coins dialog and then claims the
                            // chest again.
                            apiContext.setAdListeners(stateListener, null,null);
                            apiContext.showRewardedAd();
                        } else {
                            ToastManager.getInstance().showMessage(context.getString(R.string.loadingAds), false);
                        }
                    } else {
                        ToastManager.getInstance().showMessage(context.getString(R.string.noInternetTitle), false);
                    }
                }
            });
        }
    }

    /**
     * Must be set before the claim, since openChest and stateListener both read it.
     */
    public void setChestId(String id) {
        this.chestId = id;
    }

    /**
     * Should be set before the dialog is shown, so the label in onCreate shows the amount.
     */
    public void setCoins(int coins) {
        this.coins = coins;
    }

    public void detachContext() {
        if (contextRef != null) {
            contextRef.clear();
        }
    }

    private void setupRays(View view) {

    }

    /**
     * onBonusClaimed is called only from notifyCoinsReceived.
     */
    public interface DailyBonusListener {
        void onBonusClaimed();
    }
}
