/*
 * Builds and controls two popups for one Activity: a sliding dialog showing a player's stats and a
 * daily-bonus wait dialog. Each show method returns early when the activity is null or finishing,
 * dismisses the instance already held in its field, builds a new one and stores it, so later
 * dismiss and forwarding calls act on that stored instance. showPlayerStats fills a two-page
 * flipper (computer and multiplayer) from an Account, picks which controls appear by whether the
 * stats are the viewer's own, and passes profile, chat and buddy taps to a StatsActionListener.
 * release clears the activity, after which show calls return at once and the activity-guarded
 * callbacks do nothing. Most steps sit in try/catch blocks that print and swallow exceptions, so a
 * failure before show() leaves that dialog unshown instead of crashing.
 */
package com.jaldarix.ludo.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.LudoApp;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.screen.HomeFragment;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AssetDataLoader;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.ToastManager;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Shows the player stats dialog and manages the wait dialog
 **/
public class PlayerStatsDialog {

    /**
     * The stats dialog now on screen, or null; dismissStatsDialog nulls it, so each
     * showPlayerStats call builds a fresh Dialog.
     */
    private Dialog statsDialog;
    /**
     * The wait dialog now held, or null; the forwarding methods at the end act on it only while it
     * is non-null and showing.
     */
    private DailyBonusDialog waitDialog;

    private Activity activity = null;
    /**
     * Dismissed by release when set.
     */
    Dialog messageDialog = null;

    /**
     * The activity is the context for building dialogs, looking up colours and flag drawables, and
     * the cast in the wait dialog's cancel handler.
     */
    public PlayerStatsDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Points this helper at another Activity, for example after release; dialogs already built
     * keep the context they were created with.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Dismisses only messageDialog; clearing activity makes both show methods return early and
     * turns the activity-guarded click and cancel callbacks into no-ops.
     */
    public void release() {
        if(messageDialog != null)
            messageDialog.dismiss();

        activity = null;
    }

    /**
     * Replaces any current wait dialog with a new one primed with the coin count and chest id,
     * then shows it; cancelling it resumes the home screen's bonus animation.
     */
    public void showWaitDialog(int currentCoins, String chestId) {
        try {
            if(activity == null || activity.isFinishing()) {
                return;
            }

            // Dismissing first keeps a single wait dialog; without it the old one would stay on
            // screen with no field pointing at it.
            dismissWaitDialog();

            waitDialog = new DailyBonusDialog(activity, 1);
            waitDialog.setChestId(chestId);
            waitDialog.setCoins(currentCoins);
            // Claiming the bonus closes the dialog through dismissWaitDialog, which also detaches
            // its context and clears the field.
            waitDialog.setListener(new DailyBonusDialog.DailyBonusListener() {
                @Override
                public void onBonusClaimed() {
                    if(activity != null) {
                        dismissWaitDialog();
                    }
                }
            });
            // Runs when the user cancels, for example with the back key; it releases the dialog's
            // context, then checks the fragment at the top of the back stack.
            waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        if(waitDialog != null) {
                            waitDialog.releaseContext();
                        }
                        if(activity != null) {
                            // The activity must be a MainActivity; any other type throws here and
                            // the catch below swallows it, skipping the dismiss.
                            FragmentManager fm = ((MainActivity) activity).getSupportFragmentManager();
                            // The last back-stack entry is the most recent one; its name is used
                            // as the tag to find the visible fragment.
                            int index = fm.getBackStackEntryCount() - 1;
                            FragmentManager.BackStackEntry backEntry = fm.getBackStackEntryAt(index);
                            String tag = backEntry.getName();
                            Fragment homeFragment = fm.findFragmentByTag(tag);

                            // Only a HomeFragment gets its daily bonus animation resumed; any
                            // other top fragment is left alone.
                            if(homeFragment != null && homeFragment instanceof HomeFragment) {
                                ((HomeFragment)homeFragment).resumeDailyBonusAnimation();
                            }

                            dismissWaitDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            waitDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches the context and dismisses only when showing, but drops the reference either way, so
     * isWaitDialogShowing reports false afterwards.
     */
    public void dismissWaitDialog() {
        try {
            if(waitDialog != null) {
                if(waitDialog.isShowing()) {
                    if(waitDialog != null) {
                        // The context is detached before dismiss so the dialog stops using the
                        // activity before it closes.
                        waitDialog.detachContext();
                    }
                    waitDialog.dismiss();
                }
                waitDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the context is still detached; waitDialog may remain non-null here if
            // dismiss threw before the field was cleared.
            if(waitDialog != null) {
                waitDialog.detachContext();
            }
        }
    }

    /**
     * Builds and shows the stats dialog; isPlayerStats marks the viewer's own stats, which enables
     * the profile, ID, league and edit controls and hides chat and buddy actions.
     */
    public void showPlayerStats(final String playerPictureUrl, final String playerName,
                                String country, Account userStats, final boolean isPlayerStats, int broundPlayerStatus,
                                final boolean shouldAllowChatEnable, final boolean isBuddy, final boolean isBuddyUpdating,
                                boolean allowUpdateBuddy, final StatsActionListener listener) {
        try {
            if(activity == null || activity.isFinishing()) {
                return;
            }

            // Only one stats dialog is kept; the previous one is closed before its field is
            // overwritten.
            dismissStatsDialog();


            // Overriding onCreate lets the window be sized once it exists: full width and content
            // height, with the SlidingDialog style applied.
            statsDialog = new Dialog(activity, R.style.SlidingDialog) {
                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);

                    try {
                        // getAttributes returns WindowManager.LayoutParams, so the cast back in
                        // setAttributes holds.
                        ViewGroup.LayoutParams params = getWindow().getAttributes();
                        if (params != null) {
                            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            getWindow().setAttributes((WindowManager.LayoutParams) params);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // The no-title feature must be requested before setContentView; Android rejects
            // feature requests once content is added.
            statsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            statsDialog.setContentView(R.layout.dialog_player_stats);

            // The flipper holds two pages: child 0 is computer mode stats, child 1 is multiplayer
            // stats, matching the positions passed to highlightTab.
            final ViewFlipper statsFlipper = (ViewFlipper) statsDialog.findViewById(R.id.statsFlipper);
            final TextView computerTab = (TextView) statsDialog.findViewById(R.id.computerTab);
            final TextView multiplayerTab = (TextView) statsDialog.findViewById(R.id.multiplayerTab);

            computerTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With only two children, showPrevious from child 1 lands on child 0; the
                    // displayed-child check stops a tap on the active tab from flipping away from
                    // it.
                    if(activity != null && statsFlipper != null && statsFlipper.getDisplayedChild() != 0) {
                        statsFlipper.showPrevious();
                        highlightTab(computerTab, multiplayerTab, 0);
                    }
                }
            });

            multiplayerTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(activity != null && statsFlipper != null && statsFlipper.getDisplayedChild() != 1) {
                        statsFlipper.showNext();
                        highlightTab(computerTab, multiplayerTab, 1);
                    }
                }
            });

            //multi player is default
            if(statsFlipper.getDisplayedChild() != 1) {
                // A fresh layout starts on child 0, so one showNext moves to the multiplayer page,
                // and its tab is coloured to match.
                statsFlipper.showNext();
                highlightTab(computerTab, multiplayerTab, 1);
            }

            final TextView chatIndicatorMessage = (TextView) statsDialog.findViewById(R.id.chatIndicatorMessage);
            final ImageView chatActionButton = (ImageView) statsDialog.findViewById(R.id.chatActionButton_stats);
            final ImageView buddyAction = (ImageView) statsDialog.findViewById(R.id.buddyAction);

            // The icon reflects shouldAllowChatEnable, and the same flag decides the status sent
            // on tap.
            if(shouldAllowChatEnable) {
                chatActionButton.setImageResource(R.drawable.chat_enabled);
            } else {
                chatActionButton.setImageResource(R.drawable.chat_disabled);
            }

            chatActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getVisibility() == View.VISIBLE) {
                        if (listener != null) {
                            // Sends 1 when chat is allowed and 0 otherwise; the listener decides
                            // what each status means.
                            listener.onChatClick(shouldAllowChatEnable ? 1 : 0);
                        }
                    }
                }
            });

            buddyAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getVisibility() == View.VISIBLE) {
                        if (listener != null) {
                            // Sends 0 for a current buddy and 1 otherwise, so the status names the
                            // wanted action: 0 to remove, 1 to add.
                            listener.onBuddyClick(isBuddy ? 0 : 1);
                        }
                    }
                }
            });

            // Chat controls appear only when broundPlayerStatus is 1 and the stats belong to
            // another player; in every other case both views are gone.
            if (broundPlayerStatus != 1  || isPlayerStats) {
                chatIndicatorMessage.setVisibility(View.GONE);
                chatActionButton.setVisibility(View.GONE);
            } else {
                chatIndicatorMessage.setVisibility(View.VISIBLE);
                chatActionButton.setVisibility(View.VISIBLE);

                // A null Account counts as unsupported, so the button is hidden in that case too.
                boolean isVersionSupported = userStats != null && isVersionSupported(userStats.getV());
                // Chat shows as disabled when there are no stats, getE() is nonzero, the app
                // version is below 3, or isG() is true; only the version case also hides the
                // button.
                if (userStats == null || userStats.getE()!= 0 || !isVersionSupported || userStats.isG()) {
                    chatIndicatorMessage.setText(R.string.chatDisabled);
                    if(!isVersionSupported) {
                        chatActionButton.setVisibility(View.GONE);
                    }
                } else {
                    chatIndicatorMessage.setText(R.string.chatEnabled);
                }
            }
            buddyAction.setVisibility(View.GONE);
            // The buddy button starts gone and appears only for another player's stats when the
            // caller allows buddy changes.
            if(!isPlayerStats && allowUpdateBuddy) {

                buddyAction.setVisibility(View.VISIBLE);
                //set buddy
                if(isBuddy && !isBuddyUpdating) {
                    // The remove icon needs a settled buddy state; while an update is in progress
                    // the add icon shows even for a buddy, though a tap still sends 0.
                    buddyAction.setImageResource(R.drawable.remove_buddy);
                } else {
                    buddyAction.setImageResource(R.drawable.add_buddy);
                }
            }


            View editInfo = statsDialog.findViewById(R.id.editInfo);
            // INVISIBLE keeps the edit control's space in the layout for other players, so the
            // header keeps the same shape.
            if (isPlayerStats) {
                editInfo.setVisibility(View.VISIBLE);
            } else {
                editInfo.setVisibility(View.INVISIBLE);
            }
            editInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The visibility check means the profile callback fires only while the edit
                    // control is shown, that is, for the player's own stats.
                    if (v.getVisibility() == View.VISIBLE) {
                        if (listener != null) {
                            listener.onProfileClick();
                        }
                    }
                }
            });

            ImageView playerPicture = (ImageView) statsDialog.findViewById(R.id.img_player_picture);
            // With no URL the image view keeps its layout default.
            if (playerPictureUrl != null) {
                GameImageUtils.loadAvatar(activity, playerPicture, playerPictureUrl);
            }

            playerPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the picture opens the profile only for the viewer's own stats.
                    if (isPlayerStats) {
                        if (listener != null) {
                            listener.onProfileClick();
                        }
                    }
                }
            });

            ((TextView) statsDialog.findViewById(R.id.tv_player_name)).setText(playerName);

            TextView playerCountry = (TextView) statsDialog.findViewById(R.id.tv_player_country);
            ImageView playerFlag = (ImageView) statsDialog.findViewById(R.id.flag_userStats);
            // For an empty or null country the flag is hidden and the country text keeps its
            // layout default.
            if (country != null && !country.isEmpty()) {
                // The loaded map turns a country key into a display name; an unknown key shows the
                // raw value instead.
                String countryName = AssetDataLoader.getInstance().getData().get(country);
                playerCountry.setText(countryName != null ? countryName : country);

                // A positive id means a drawable named after the country exists; otherwise the
                // flag is hidden.
                int resourceId = GameImageUtils.getDrawableIdByName(activity, country);
                if(resourceId > 0) {
                    playerFlag.setVisibility(View.VISIBLE);
                    playerFlag.setImageResource(resourceId);
                } else {
                    playerFlag.setVisibility(View.GONE);
                }
            } else {
                playerFlag.setVisibility(View.GONE);
            }

            TextView playerAppVersion = (TextView)statsDialog.findViewById(R.id.playerAppVersion_stats);
            // The version line shows only for a non-empty getV(); otherwise it becomes INVISIBLE
            // with a placeholder, keeping its space.
            if (userStats != null && userStats.getV() != null && !userStats.getV().isEmpty()) {
                playerAppVersion.setVisibility(View.VISIBLE);
                playerAppVersion.setText("App Version: " + userStats.getV());
            } else {
                playerAppVersion.setVisibility(View.INVISIBLE);
                playerAppVersion.setText("App Version: -");
            }

            //player id
            final ImageView copyIdButton = (ImageView)statsDialog.findViewById(R.id.copy_id);
            TextView playerIdText = (TextView)statsDialog.findViewById(R.id.playerId_stats);
            playerIdText.setVisibility(View.GONE);
            copyIdButton.setVisibility(View.GONE);
            // The ID row is shown only for the viewer's own stats and only when FirebaseAuth has a
            // signed-in uid.
            if(isPlayerStats) {
                try {
                    final String userId = FirebaseAuth.getInstance().getUid();
                    if(userId != null && !userId.isEmpty()) {
                        playerIdText.setText("ID: " + userId);
                        playerIdText.setVisibility(View.VISIBLE);
                        copyIdButton.setVisibility(View.VISIBLE);

                        playerIdText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The application context is used for the clipboard and toast
                                    // text, so the copy does not depend on the dialog's activity.
                                    ClipboardManager clipboard = (ClipboardManager) LudoApp.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                    if(clipboard != null) {
                                        ClipData clip = ClipData.newPlainText("Id", userId);
                                        clipboard.setPrimaryClip(clip);
                                        ToastManager.getInstance().showMessage(LudoApp.getAppContext().getString(R.string.copiedToClipBoard), false);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Closing goes through dismissStatsDialog so the field is cleared along with the
            // window.
            statsDialog.findViewById(R.id.close_statsDialog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissStatsDialog();
                }
            });

            View multiPlayerStatsParent = statsDialog.findViewById(R.id.multiPlayerStatsParent);
            View computerStatsParent = statsDialog.findViewById(R.id.computerModeStatsParent);

            TextView multiPlayerNotPlayed = (TextView) statsDialog.findViewById(R.id.multiPlayerNotPlayed);
            TextView computerNotPlayed = (TextView) statsDialog.findViewById(R.id.computerModeNotPlayed);

            TextView userLevelText = (TextView) statsDialog.findViewById(R.id.userLevel_statsDialog);
            // The level is shown only when an Account is present; with none it is removed from the
            // layout.
            if (userStats != null) {
                userLevelText.setVisibility(View.VISIBLE);
                userLevelText.setText(String.valueOf(userStats.getL()));
            } else {
                userLevelText.setVisibility(View.GONE);
            }

            TextView currentCoinsText = (TextView) statsDialog.findViewById(R.id.currentCoins);
            TextView totalEarningsText = (TextView) statsDialog.findViewById(R.id.totalEarnings);
            ImageView topLeagueBadge = (ImageView) statsDialog.findViewById(R.id.topLeague);
            ImageView currentLeagueBadge = (ImageView) statsDialog.findViewById(R.id.currentLeague);
            View topLeagueParent = statsDialog.findViewById(R.id.topLeagueParent);
            TextView currentLeagueNameText = (TextView) statsDialog.findViewById(R.id.currentLeagueText);
            View earningParent = statsDialog.findViewById(R.id.earningParent);


            TextView crystalBadgesText = (TextView) statsDialog.findViewById(R.id.crystalBadges);

            // The current league badge is shown only for the viewer's own stats; a league of 0 or
            // less shows the empty badge.
            if (userStats != null && isPlayerStats) {
                int currentLeague = userStats.getCl();

                currentLeagueBadge.setVisibility(View.VISIBLE);
                currentLeagueNameText.setVisibility(View.VISIBLE);

                if (currentLeague > 0) {
                    currentLeagueBadge.setImageResource(GameImageUtils.getRankBadgeResource(currentLeague));
                } else {
                    currentLeagueBadge.setImageResource(R.drawable.empty_badge);
                }
            } else {
                currentLeagueBadge.setVisibility(View.GONE);
                currentLeagueNameText.setVisibility(View.GONE);
            }


            // Without an Account the crystal count keeps its layout default.
            if (userStats != null) {
                crystalBadgesText.setText(String.valueOf(userStats.getCr()));
            }


            //check for multi player stats
            if (userStats != null && userStats.getM() != null) {
                // getP() is the number of multiplayer games played; at zero the stats block is
                // hidden and a not-played message shows instead.
                if (userStats.getM().getP() > 0) {
                    multiPlayerStatsParent.setVisibility(View.VISIBLE);
                    multiPlayerNotPlayed.setVisibility(View.GONE);


                    TextView totalWonTextView = (TextView) statsDialog.findViewById(R.id.totalWon);
                    // Shown as wins over played, for example 7/9.
                    totalWonTextView.setText(userStats.getM().getW() + "/" + userStats.getM().getP());


                    TextView totalWonPercentageTextView = (TextView) statsDialog.findViewById(R.id.totalWonPercentage);
                    int wonPercentage = 0;
                    if (userStats.getM().getP() > 0) {
                        // Integer division drops the fraction: 7 wins of 9 played gives 700 / 9 =
                        // 77, shown as 77%.
                        wonPercentage = (userStats.getM().getW() * 100) / userStats.getM().getP();
                    }

                    totalWonPercentageTextView.setText(wonPercentage + "%");

                    TextView bestStreakTextView = (TextView) statsDialog.findViewById(R.id.bestStreak);
                    bestStreakTextView.setText(String.valueOf(userStats.getM().getBs()));

                    //for top league
                    if(isPlayerStats) {
                        // The top league row is set only here, so it depends on both own stats and
                        // at least one multiplayer game.
                        topLeagueParent.setVisibility(View.VISIBLE);

                        int topLeague = userStats.getTl();
                        if (topLeague > 0) {
                            topLeagueBadge.setImageResource(GameImageUtils.getRankBadgeResource(topLeague));
                        } else {
                            topLeagueBadge.setImageResource(R.drawable.empty_badge);
                        }
                    } else {
                        topLeagueParent.setVisibility(View.GONE);
                    }

                    // Coins and earnings are filled only when multiplayer games exist; otherwise
                    // those views keep their layout defaults.
                    currentCoinsText.setText(LudoUtils.formatCompactNumber(userStats.getC(), 10000L));
                    // The preference decides whether the earnings row appears at all.
                    if(AppPreferences.getInstance().isShowEarnings()) {
                        totalEarningsText.setText(LudoUtils.formatCompactNumber(userStats.getM().getEr(), 10000L));
                        earningParent.setVisibility(View.VISIBLE);
                    } else {
                        earningParent.setVisibility(View.GONE);
                    }
                } else {
                    //userStats.m is not null but multi player played is zero
                    multiPlayerStatsParent.setVisibility(View.GONE);
                    // The wording depends on whose stats are shown: haveNotPlayed for the viewer,
                    // noStatsAvailable for another player.
                    if (isPlayerStats) {
                        multiPlayerNotPlayed.setText(R.string.haveNotPlayed);
                    } else {
                        multiPlayerNotPlayed.setText(R.string.noStatsAvailable);
                    }
                    multiPlayerNotPlayed.setVisibility(View.VISIBLE);
                }
            } else {
                //userStats or userStats.m is null, no multi player stats to show
                multiPlayerStatsParent.setVisibility(View.GONE);
                // Same message choice as above, used when the Account or its multiplayer record is
                // null.
                if (isPlayerStats) {
                    multiPlayerNotPlayed.setText(R.string.haveNotPlayed);
                } else {
                    multiPlayerNotPlayed.setText(R.string.noStatsAvailable);
                }
                multiPlayerNotPlayed.setVisibility(View.VISIBLE);
            }


            //check for computer mode
            if (userStats != null && userStats.getCM() != null ) {
                // Computer mode follows the multiplayer logic with getCM(), without league, coin
                // or earnings rows.
                if (userStats.getCM().getP() > 0) {
                    computerStatsParent.setVisibility(View.VISIBLE);
                    computerNotPlayed.setVisibility(View.GONE);

                    //computer tab
                    TextView totalWonTextView2 = (TextView) statsDialog.findViewById(R.id.totalWonComputer);
                    totalWonTextView2.setText(userStats.getCM().getW() + "/" + userStats.getCM().getP());

                    TextView totalWonPercentageTextView2 = (TextView) statsDialog.findViewById(R.id.totalWonPercentageComputer);
                    int wonPercentage2 = 0;
                    if (userStats.getCM().getP() > 0) {
                        // Same truncating formula: 2 wins of 3 played gives 200 / 3 = 66, shown as
                        // 66%.
                        wonPercentage2 = (userStats.getCM().getW() * 100) / userStats.getCM().getP();
                    }
                    totalWonPercentageTextView2.setText(wonPercentage2 + "%");

                    TextView bestStreakTextView2 = (TextView) statsDialog.findViewById(R.id.bestStreakComputer);
                    bestStreakTextView2.setText(String.valueOf(userStats.getCM().getBs()));

                } else {
                    //userStats.CM is not null but computer played is zero
                    computerStatsParent.setVisibility(View.GONE);
                    // Played count of zero: hide the block and show the message matching whose
                    // stats these are.
                    if (isPlayerStats) {
                        computerNotPlayed.setText(R.string.haveNotPlayed);
                    } else {
                        computerNotPlayed.setText(R.string.noStatsAvailable);
                    }
                    computerNotPlayed.setVisibility(View.VISIBLE);
                }
            } else {
                //userStats or userStats.CM is null, no computer mode stats to show
                computerStatsParent.setVisibility(View.GONE);
                // No Account or no computer mode record: same hidden block and message choice.
                if (isPlayerStats) {
                    computerNotPlayed.setText(R.string.haveNotPlayed);
                } else {
                    computerNotPlayed.setText(R.string.noStatsAvailable);
                }
                computerNotPlayed.setVisibility(View.VISIBLE);
            }


            statsDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Colours the active tab with the title colour and the other as inactive; position 0 is the
     * computer tab, any other value the multiplayer tab.
     */
    private void highlightTab(TextView computerTab, TextView multiplayerTab, int position) {
        if(computerTab == null || multiplayerTab == null) {
            return;
        }

        // Colours come from the activity, so callers check it is non-null before calling.
        if(position == 0) {
            computerTab.setTextColor(ContextCompat.getColor(activity, R.color.dialogTitleColor));
            multiplayerTab.setTextColor(ContextCompat.getColor(activity, R.color.inactiveTabText));
        } else {
            multiplayerTab.setTextColor(ContextCompat.getColor(activity, R.color.dialogTitleColor));
            computerTab.setTextColor(ContextCompat.getColor(activity, R.color.inactiveTabText));
        }
    }

    /**
     * Returns true when the major version, the part before the first dot, is at least 3; null or
     * blank input is false.
     */
    private boolean isVersionSupported(String version) {
        if(version == null || version.trim().isEmpty()) {
            return false;
        }

        String[] parts = version.split("\\.");
        // Example: "3.2.1" splits into 3, 2 and 1 and passes; "2.9" gives 2 and fails; "4" without
        // a dot gives 4 and passes.
        int majorVersion = Integer.parseInt(parts[0]);

        return majorVersion >= 3;
    }

    /**
     * Dismisses only when showing but always drops the reference, so the next showPlayerStats
     * starts clean.
     */
    public void dismissStatsDialog() {
        try {
            if(statsDialog != null) {
                if(statsDialog.isShowing()) {
                    statsDialog.dismiss();
                }
                statsDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to the wait dialog only while it is shown; otherwise the call does nothing.
     */
    public void resetWaitDialog() {
        if(waitDialog != null && waitDialog.isShowing()) {
            waitDialog.showCoinReward();
        }
    }

    /**
     * Passes the coins received to the showing wait dialog; ignored when none is shown.
     */
    public void setWaitDialogProgress(int coinsReceived) {
        if(waitDialog != null && waitDialog.isShowing()) {
            waitDialog.notifyCoinsReceived(coinsReceived);
        }
    }

    /**
     * True only while a wait dialog is held and on screen; dismissWaitDialog makes this false by
     * clearing the field.
     */
    public boolean isWaitDialogShowing() {
        return waitDialog != null && waitDialog.isShowing();
    }

    /**
     * Changes cancelability only of a showing wait dialog; a later showWaitDialog builds a new
     * dialog without this setting.
     */
    public void setWaitDialogCancelable(boolean cancelable) {
        if(waitDialog != null && waitDialog.isShowing()) {
            waitDialog.setCancelable(cancelable);
        }
    }

    /**
     * Receives taps from the stats dialog; it is called only when passed non-null.
     */
    public interface StatsActionListener {
        public void onProfileClick();
        /**
         * Gets 1 when chat was allowed for this player and 0 otherwise.
         */
        public void onChatClick(int status);
        /**
         * Gets 0 when the player is already a buddy and 1 otherwise.
         */
        public void onBuddyClick(int status);
    }
}
