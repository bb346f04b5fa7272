/*
 * Builds and shows the game's daily-bonus popup and the player-stats sheet on a held Activity,
 * which callers swap with setActivity and drop with release. Both show methods return at once when
 * the activity is null or finishing, and the click handlers re-check it before acting, so clearing
 * it turns later callbacks off. The bonus flow reports collection to MainActivity, then plays a
 * frame animation before the dialog dismisses itself. The stats flow keeps one sheet in
 * statsDialog, replacing any earlier one, and forwards edit, report and unblock taps to a
 * StatsActionListener.
 */
package com.jaldarix.ludo.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.core.PlayerProfile;
import com.jaldarix.ludo.util.AssetDataLoader;
import com.jaldarix.ludo.util.MediaUtils;

import java.util.Map;

public class DialogManager {

    /**
     * Host for every dialog. It is null after release, and each show method and most click
     * handlers check it before doing work.
     */
    private Activity activity = null;

    /**
     * Assigned in the Yes handler, not when the dialog is created, and never cleared, so it can
     * still point at a dialog that has already dismissed itself.
     */
    Dialog bonusDialog = null;

    /**
     * Holds at most one sheet. showPlayerStats replaces it and dismissStats clears it.
     */
    private Dialog statsDialog;

    public DialogManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Later dialogs use the new activity. Dialogs already built keep the one they were created
     * with, but their handlers read this field when they run.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }



    /**
     * Clearing the activity also stops the delayed dismiss in showDailyBonus, because that
     * runnable checks the activity before dismissing, so a collected bonus dialog is dismissed
     * here.
     */
    public void release() {
        if (bonusDialog != null)
            bonusDialog.dismiss();
        activity = null;
    }

    /**
     * Shows a non-cancelable bonus popup with the chip count. date is passed back untouched to
     * MainActivity.collectDailyBonus when the player accepts. Any exception while building the
     * dialog ends the call without showing it.
     */
    public void showDailyBonus(int chips, final String date) {
        try {
            if (activity == null || activity.isFinishing()) return;

            final Dialog dialog = new Dialog(activity, R.style.newFullScreenTransparentDialog) {
                @Override
                protected void onCreate(final Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                }
            };
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Back and outside taps do nothing, so only Yes (collect) or the close button end the
            // dialog.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_daily_bonus);
            final View rays = dialog.findViewById(R.id.dailyBonusRays);
            spinRays(rays);
            final View dailyBonusView = dialog.findViewById(R.id.dailyBonusView);
            final TextView chipView = (TextView) dialog.findViewById(R.id.coins);
            // getString formats the chip count into the R.string.coins pattern.
            chipView.setText(activity.getString(R.string.coins, chips));
            final Button yesButton = (Button) dialog.findViewById(R.id.yes_exitDialog);
            Animation emphasis = AnimationUtils.loadAnimation(activity, R.anim.button_emphasis);
            yesButton.startAnimation(emphasis);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is hidden on the first tap, so this guard keeps a second tap from
                    // collecting twice.
                    if (yesButton.getVisibility() != View.VISIBLE) return;
                    yesButton.clearAnimation();
                    yesButton.setVisibility(View.INVISIBLE);
                    // The cast requires the held activity to be a MainActivity. With no activity
                    // the bonus is not reported, but the animation still plays.
                    if (activity != null)
                        ((MainActivity) activity).collectDailyBonus(date);
                    // Remembered so that release can dismiss it during the 2000 ms animation.
                    bonusDialog = dialog;
                    // Setting the background to the frame animation and then reading it back
                    // yields the AnimationDrawable to start.
                    dailyBonusView.setBackgroundResource(R.drawable.daily_bonus_animation);
                    final AnimationDrawable animation = (AnimationDrawable) dailyBonusView.getBackground();
                    if (animation != null)
                        animation.start();
                    // After 2000 ms the dialog closes itself, unless release has cleared the
                    // activity; in that case release has already dismissed it through bonusDialog.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activity != null)
                                dialog.dismiss();
                        }
                    }, 2000);
                }
            });

            final Button buySubscription = (Button) dialog.findViewById(R.id.buy_subscription);
            // The subscription offer is always hidden in this dialog.
            buySubscription.setVisibility(View.GONE);

            final View closeButton = dialog.findViewById(R.id.close_bonusDialog);
            // Dismisses without calling collectDailyBonus, so the bonus stays uncollected.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Rotates the rays view one full turn per 10000 ms. The 0.5 pivots and the -1 repeat count are
     * handed to MediaUtils.startRotateAnimation unchanged.
     */
    private void spinRays(final View rays) {
        final float initialAngle = 0;
        final float finalAngle = 360;
        final float fromX = 0.5f;
        final float fromY = 0.5f;
        final int duration = 10000;
        final int repeatCount = -1;
        MediaUtils.startRotateAnimation(rays, initialAngle, finalAngle, fromX, fromY, duration, repeatCount);
    }


    /**
     * Receives actions from the stats sheet. onEditRequested comes from the edit control or the
     * picture on the player's own stats. onActionClicked gets 1 when the shown player is blocked
     * (unblock) and 0 otherwise (report).
     */
    public interface StatsActionListener {
        void onEditRequested();
        void onActionClicked(int type);
    }

    /**
     * Fills and shows the stats sheet for one player. profile may be null, which hides the level
     * and both stat blocks. allowChat must equal 1 for the chat controls to appear. url,
     * countryCode and listener may be null. An exception while filling the views is printed and
     * the sheet is not shown, though statsDialog then holds the new, unshown dialog.
     */
    public void showPlayerStats(String url,
                                String name,
                                String countryCode,
                                PlayerProfile profile,
                                final boolean isOwnStats,
                                int allowChat,
                                final boolean blocked,
                                final StatsActionListener listener) {
        try {
            if (activity == null || activity.isFinishing()) return;

            // Closes any sheet still open, so only one exists at a time.
            dismissStats();

            statsDialog = new Dialog(activity, R.style.SlidingDialog) {
                @Override
                protected void onCreate(final Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);

                    // onCreate runs when the dialog is first shown, so the full-width,
                    // content-high window size is applied then.
                    try {
                        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                        if (layoutParams != null) {
                            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            getWindow().setAttributes(layoutParams);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            statsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            statsDialog.setContentView(R.layout.dialog_player_stats);

            // Flipper child 0 is the computer-mode page and child 1 the multiplayer page, matching
            // the indexes each tab handler checks.
            final ViewFlipper statsFlipper = (ViewFlipper) statsDialog.findViewById(R.id.statsFlipper);
            final TextView computerTab = (TextView) statsDialog.findViewById(R.id.computerTab);
            final TextView multiplayerTab = (TextView) statsDialog.findViewById(R.id.multiplayerTab);

            computerTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity == null) return;
                    if (statsFlipper == null) return;

                    if (statsFlipper.getDisplayedChild() != 0) {
                        statsFlipper.showPrevious();
                        selectTab(computerTab, multiplayerTab, 0);
                    }
                }
            });

            multiplayerTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity == null) return;
                    if (statsFlipper == null) return;

                    if (statsFlipper.getDisplayedChild() != 1) {
                        statsFlipper.showNext();
                        selectTab(computerTab, multiplayerTab, 1);
                    }
                }
            });

            // The sheet opens on the multiplayer page with its tab highlighted.
            if (statsFlipper.getDisplayedChild() != 1) {
                statsFlipper.showNext();
                selectTab(computerTab, multiplayerTab, 1);
            }

            final TextView chatIndicatorMessage = (TextView) statsDialog.findViewById(R.id.chatIndicatorMessage);

            final Button chatButton = (Button) statsDialog.findViewById(R.id.chatActionButton_stats);
            // The same button unblocks a blocked player or reports an unblocked one. Its click
            // passes 1 or 0 accordingly.
            if (blocked) {
                chatButton.setText("UNBLOCK");
            } else {
                chatButton.setText(R.string.report);
            }
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps while the button is not visible, because the chat rules below
                    // may hide it.
                    if (chatButton.getVisibility() == View.VISIBLE) {
                        if (listener != null)
                            listener.onActionClicked(blocked ? 1 : 0);
                    }
                }
            });
            // Chat controls appear only for another player who allows chat (allowChat == 1).
            if (allowChat == 1 && !isOwnStats) {
                chatIndicatorMessage.setVisibility(View.VISIBLE);
                chatButton.setVisibility(View.VISIBLE);
                // Chat counts as enabled only with a profile whose getE() is 0, whose version has
                // a major number of at least 3, and whose isG() is false.
                if (profile != null &&
                        profile.getE() == 0 &&
                        isVersionAtLeastThree(profile.getV()) && !profile.isG()) {
                    chatIndicatorMessage.setText("Chat Enabled");
                } else {
                    chatIndicatorMessage.setText("Chat Disabled");
                    // The action button is hidden only when there is no profile or its version is
                    // below 3. For example, "2.9" hides it, while "3.1" with getE() of 1 shows
                    // "Chat Disabled" but keeps the report/unblock button.
                    if (profile == null || !isVersionAtLeastThree(profile.getV())) {
                        chatButton.setVisibility(View.GONE);
                    }
                }
            } else {
                chatIndicatorMessage.setVisibility(View.GONE);
                chatButton.setVisibility(View.GONE);
            }

            View editInfo = statsDialog.findViewById(R.id.editInfo);
            // The edit control shows only on the player's own stats. Its listener is set either
            // way, but a GONE view gets no taps.
            if (isOwnStats) {
                editInfo.setVisibility(View.VISIBLE);
            } else {
                editInfo.setVisibility(View.GONE);
            }
            editInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onEditRequested();
                }
            });
            final ImageView playerImageView = (ImageView) statsDialog.findViewById(R.id.img_player_picture);
            // Without a url the layout's default picture stays.
            if (url != null)
                MediaUtils.loadProfileImage(activity, playerImageView, url);
            playerImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the picture starts an edit only on the player's own stats.
                    if (isOwnStats && listener != null)
                        listener.onEditRequested();
                }
            });

            final TextView playerNameTextView = (TextView) statsDialog.findViewById(R.id.tv_player_name);
            playerNameTextView.setText(name);

            final TextView playerCountryView = (TextView) statsDialog.findViewById(R.id.tv_player_country);
            ImageView flag = (ImageView) statsDialog.findViewById(R.id.flag_userStats);
            // The country name comes from AssetDataLoader's map keyed by code, and a code missing
            // from the map is shown as the code itself. With no code the flag hides and the
            // country text is left as the layout sets it.
            if (countryCode != null && !countryCode.isEmpty()) {
                final AssetDataLoader dataLoader = AssetDataLoader.getInstance();
                Map<?, ?> map = dataLoader.getData();
                String country = (String) map.get(countryCode);
                if (country == null) {
                    country = countryCode;
                }
                playerCountryView.setText(country);
                // The flag is a drawable named after the code. An id that is not above 0 hides the
                // flag.
                int flagId = MediaUtils.getDrawableIdByName(activity, countryCode);
                if (flagId > 0) {
                    flag.setVisibility(View.VISIBLE);
                    flag.setImageResource(flagId);
                } else {
                    flag.setVisibility(View.GONE);
                }
            } else {
                flag.setVisibility(View.GONE);
            }

            final TextView playerAppVersionView = (TextView) statsDialog.findViewById(R.id.playerAppVersion_stats);
            if (profile != null && profile.getV() != null && !profile.getV().isEmpty()) {
                playerAppVersionView.setVisibility(View.VISIBLE);
                playerAppVersionView.setText("App Version: " + profile.getV());
            } else {
                // INVISIBLE keeps the line's space in the layout, unlike GONE.
                playerAppVersionView.setVisibility(View.INVISIBLE);
                playerAppVersionView.setText("App Version: -");
            }

            View closeButton = statsDialog.findViewById(R.id.close_statsDialog);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissStats();
                }
            });

            View multiPlayerParent = statsDialog.findViewById(R.id.multiPlayerStatsParent);
            View computerModeParent = statsDialog.findViewById(R.id.computerModeStatsParent);

            final TextView multiPlayerNotPlayed = (TextView) statsDialog.findViewById(R.id.multiPlayerNotPlayed);
            final TextView computerModeNotPlayed = (TextView) statsDialog.findViewById(R.id.computerModeNotPlayed);

            TextView level = (TextView) statsDialog.findViewById(R.id.userLevel_statsDialog);
            if (profile != null) {
                level.setVisibility(View.VISIBLE);
                level.setText(String.valueOf(profile.getL()));
            } else {
                level.setVisibility(View.GONE);
            }

            // The multiplayer block is hidden when there is no profile, no getM() data, or a
            // played count of 0 or less. A "not played" message then shows for the player's own
            // stats and a "no stats" message for anyone else.
            if (profile == null || profile.getM() == null) {
                multiPlayerParent.setVisibility(View.GONE);
                if (isOwnStats) {
                    multiPlayerNotPlayed.setText(R.string.haveNotPlayed);
                } else {
                    multiPlayerNotPlayed.setText(R.string.noStatsAvailable);
                }
                multiPlayerNotPlayed.setVisibility(View.VISIBLE);
            } else {
                if (profile.getM().getP() <= 0) {
                    multiPlayerParent.setVisibility(View.GONE);
                    if (isOwnStats) {
                        multiPlayerNotPlayed.setText(R.string.haveNotPlayed);
                    } else {
                        multiPlayerNotPlayed.setText(R.string.noStatsAvailable);
                    }
                    multiPlayerNotPlayed.setVisibility(View.VISIBLE);
                } else {
                    multiPlayerParent.setVisibility(View.VISIBLE);
                    multiPlayerNotPlayed.setVisibility(View.GONE);

                    TextView totalWon = (TextView) statsDialog.findViewById(R.id.totalWon);
                    // Shows wins over games played, for example 7/9.
                    totalWon.setText(profile.getM().getW() + "/" + profile.getM().getP());

                    int totalWonPercentage = 0;
                    // Integer division truncates, so 7 wins out of 9 gives 700 / 9 = 77%.
                    if (profile.getM().getP() > 0)
                        totalWonPercentage = profile.getM().getW() * 100 / profile.getM().getP();
                    TextView totalWonPercentageView = (TextView) statsDialog.findViewById(R.id.totalWonPercentage);
                    totalWonPercentageView.setText(totalWonPercentage + "%");

                    TextView bestStreak = (TextView) statsDialog.findViewById(R.id.bestStreak);
                    bestStreak.setText(String.valueOf(profile.getM().getBs()));
                }
            }

            // The computer-mode block follows the same rules, using getCM() and its own views.
            if (profile == null || profile.getCM() == null) {
                computerModeParent.setVisibility(View.GONE);
                if (isOwnStats) {
                    computerModeNotPlayed.setText(R.string.haveNotPlayed);
                } else {
                    computerModeNotPlayed.setText(R.string.noStatsAvailable);
                }
                computerModeNotPlayed.setVisibility(View.VISIBLE);
            } else {
                if (profile.getCM().getP() <= 0) {
                    computerModeParent.setVisibility(View.GONE);
                    if (isOwnStats) {
                        computerModeNotPlayed.setText(R.string.haveNotPlayed);
                    } else {
                        computerModeNotPlayed.setText(R.string.noStatsAvailable);
                    }
                    computerModeNotPlayed.setVisibility(View.VISIBLE);
                } else {
                    computerModeParent.setVisibility(View.VISIBLE);
                    computerModeNotPlayed.setVisibility(View.GONE);

                    TextView totalWonComputer = (TextView) statsDialog.findViewById(R.id.totalWonComputer);
                    totalWonComputer.setText(profile.getCM().getW() + "/" + profile.getCM().getP());

                    int totalWonPercentage = 0;
                    if (profile.getCM().getP() > 0)
                        totalWonPercentage = profile.getCM().getW() * 100 / profile.getCM().getP();
                    TextView totalWonPercentageView = (TextView) statsDialog.findViewById(R.id.totalWonPercentageComputer);
                    totalWonPercentageView.setText(totalWonPercentage + "%");

                    TextView bestStreak = (TextView) statsDialog.findViewById(R.id.bestStreakComputer);
                    bestStreak.setText(String.valueOf(profile.getCM().getBs()));
                }
            }

            statsDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Colors one tab active and the other inactive. Index 0 gives the first argument the title
     * color, and any other index gives it to the second. Callers pass computerTab first, so 1
     * highlights multiplayerTab. It needs a non-null activity, which the tab handlers check first.
     */
    private void selectTab(final TextView selectedTextView, final TextView otherTextView, int index) {
        if (selectedTextView == null || otherTextView == null) return;
        if (index == 0) {
            selectedTextView.setTextColor(ContextCompat.getColor(activity, R.color.dialogTitleColor));
            otherTextView.setTextColor(ContextCompat.getColor(activity, R.color.inactiveTabText));
        } else {
            selectedTextView.setTextColor(ContextCompat.getColor(activity, R.color.inactiveTabText));
            otherTextView.setTextColor(ContextCompat.getColor(activity, R.color.dialogTitleColor));
        }
    }

    /**
     * Reads the number before the first dot: "3.0.1" and "10.2" give true, while "2.9", null or
     * blank give false. A non-numeric first part such as "v3" makes parseInt throw
     * NumberFormatException.
     */
    private boolean isVersionAtLeastThree(String v) {
        if (v == null || v.trim().isEmpty()) {
            return false;
        }
        final String[] split = v.split("\\.");
        if (Integer.parseInt(split[0]) >= 3) {
            return true;
        }
        return false;
    }

    /**
     * Dismisses only a showing sheet and always clears the field. A second call therefore does
     * nothing, which lets showPlayerStats call it before building a new sheet.
     */
    public void dismissStats() {
        if (statsDialog != null) {
            if (statsDialog.isShowing())
                statsDialog.dismiss();
            statsDialog = null;
        }
    }
}
