/*
 * Shows a vertical timeline of rewards earned by watching rewarded videos, with a progress bar
 * whose height marks how many have been earned. showRewards sorts the list from the base class
 * and, once the container has been laid out, builds one milestone row per reward and sizes the bar
 * to coinCount rows. Showing an ad sets animating. On return, onResume starts progressRunnable,
 * which grows the bar by one row in small steps, then plays sparkles and may reveal the claim
 * button. Claiming plays coin or gem particles for the newest milestone and, on the last one,
 * offers a dialog to double the bonus.
 */
package com.jaldarix.ludo.screen;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.dialog.ExitDialog;
import com.jaldarix.ludo.particle.utils.ParticleEffect;
import com.jaldarix.ludo.util.RewardItem2;
import com.jaldarix.ludo.util.SoundManager;
import com.jaldarix.ludo.util.ToastManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RewardedVideoTimeLine extends RewardedAdFragment {

    @BindView(R.id.actionButtonBack)
    ImageView actionButtonBack;
    @BindView(R.id.actionWatchVideo)
    Button actionWatchVideo;
    @BindView(R.id.actionClaim)
    Button actionClaim;
    @BindView(R.id.rewardProgressParrent)
    RelativeLayout rewardProgressParrent;
    @BindView(R.id.progressCount)
    View progressCount;
    @BindView(R.id.progressIndex)
    LinearLayout progressIndex;
    @BindView(R.id.rewardMileStones)
    LinearLayout rewardMileStones;
    private Unbinder unbinder;
    /**
     * The sorted reward list, kept by showRewards so the claim handler can look up the reward for
     * the current coin count.
     */
    private List<RewardItem2> rewards;
    private ParticleEffect coinParticles;
    private ParticleEffect sparkleParticles;
    private ParticleEffect gemParticles;
    /**
     * Height in pixels of one milestone row, set in showRewards. progressRunnable adds exactly
     * this much to the bar.
     */
    private int milestoneHeight = 0;
    /**
     * True from the moment an ad is shown until progressRunnable finishes. onResume only starts
     * the animation while it is set.
     */
    private boolean animating = false;
    /**
     * Pixels added so far in the current animation. It goes back to 0 when the animation ends.
     */
    private int animatedHeightOffset = 0;
    /**
     * The double-bonus dialog, kept so incrementAdCount can dismiss it.
     */
    private ExitDialog rewardDialog;

    // Grows the progress bar in steps of 8px until one milestone height has been added.
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                ViewGroup.LayoutParams layoutParams = progressCount.getLayoutParams();
                layoutParams.height += 8;
                progressCount.setLayoutParams(layoutParams);
                animatedHeightOffset += 8;
                // Keeps stepping while under one row and still animating. With milestoneHeight 50,
                // the steps reach 8, 16, ..., 48, and the seventh step reaches 56, which ends the
                // loop.
                if (animatedHeightOffset < milestoneHeight && animating) {
                    refreshAfterReward();
                } else {
                    // Corrects any overshoot so the net growth is exactly one row. In the example
                    // above, 50 - 56 = -6 brings the added height back to 50.
                    layoutParams.height += milestoneHeight - animatedHeightOffset;
                    progressCount.setLayoutParams(layoutParams);
                    animatedHeightOffset = 0;
                    animating = false;
                    progressCount.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getContext() != null && progressCount != null) {
                                playSparkles(progressCount);
                            }
                        }
                    }, 100);

                    // The claim button appears only while the base class's coin count has not
                    // passed the number of rewards.
                    if (getCoinCount() <= getRewardList().size()) {
                        showAdLimitMessage();
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Calls the base class first, then inflates the timeline and binds the annotated views.
        // unbinder is released in onDestroyView.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.rewarded_ad_timeline, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        List<RewardItem2> items = getRewardList();
        // A null or empty list builds nothing here, which also keeps the container height from
        // being divided by zero below.
        if (items != null && items.size() > 0) {
            showRewards(items, getCoinCount());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // ButterKnife's unbind throws if the bindings were already cleared. The catch logs the
            // error and carries on.
            unbinder.unbind();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment is resuming after an ad was shown, so the newly earned row is animated in.
        if (animating) {
            clearConnectionPending();
        }
    }

    @Override
    protected void onAdLoaded() {

    }

    @Override
    protected void onAdFailed() {

    }

    @Override
    protected void onAdShown() {
        // Marks that the next resume should animate one more row onto the progress bar.
        animating = true;
    }

    @Override
    protected void onAdClosed() {

    }

    @OnClick({R.id.actionButtonBack, R.id.actionWatchVideo})
    public void handleClick(View v) {
        if (v.getId() == R.id.actionButtonBack) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        } else if (v.getId() == R.id.actionWatchVideo) {
            // Passes 0 to the base class's ad request. The result arrives through the onAd
            // callbacks.
            requestAd(0);
        }
    }

    @Override
    protected void onConnectionFailed() {

    }

    @Override
    protected void onConnectionEstablished() {
        // Rebuilds the whole timeline from the base class's current list and coin count.
        showRewards(getRewardList(), getCoinCount());
    }

    private void showRewards(List<RewardItem2> items, int coinCount) {
        // Sorts the caller's list in place by ascending id, so index i is the i-th reward on the
        // timeline.
        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareRewards((RewardItem2) o1, (RewardItem2) o2);
            }

            public int compareRewards(RewardItem2 first, RewardItem2 second) {
                return first.getId() < second.getId() ? -1 : 1;
            }
        });

        rewards = items;
        final int count = items.size();
        if (rewardProgressParrent != null) {
            // Posted so it runs after layout, when the container's measured height is known.
            // Measuring earlier can give 0.
            rewardProgressParrent.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (getContext() != null) {
                            // Integer division splits the container evenly. For example, 600 px
                            // over 8 rewards gives rows of 75 px.
                            final int rowHeight = rewardProgressParrent.getHeight() / count;

                            milestoneHeight = rowHeight;
                            if (getActivity() != null && progressIndex != null && rewardMileStones != null) {
                                // Both containers are cleared first so a rebuild does not stack a
                                // second set of rows on the old ones.
                                rewardMileStones.removeAllViews();
                                progressIndex.removeAllViews();
                                LinearLayout.LayoutParams layoutParamsIndex = new LinearLayout.LayoutParams(progressIndex.getLayoutParams().width, rowHeight);
                                LinearLayout.LayoutParams layoutParamsMilestone = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
                                layoutParamsIndex.weight = 1f;
                                layoutParamsMilestone.weight = 1f;
                                LayoutInflater mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                // Milestones are added top-down, so the last reward ends up at the top.
                                for (int i = count - 1; i >= 0; i--) {
                                    // j counts up from 0 as i counts down, so inserting at j
                                    // appends. With 8 rewards, i = 7 goes to view index 0.
                                    int j = count - 1 - i;

                                    ImageView span = new ImageView(getActivity());
                                    span.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.reward_index));
                                    span.setLayoutParams(layoutParamsIndex);
                                    // The top marker is hidden; every other row shows its marker.
                                    if (i == count - 1) {
                                        span.setVisibility(View.INVISIBLE);
                                    } else {
                                        span.setVisibility(View.VISIBLE);
                                    }
                                    progressIndex.addView(span, j);

                                    View milestone = mLayoutInflater.inflate(R.layout.reward_mile_stone, null);

                                    TextView valueLeft = (TextView) milestone.findViewById(R.id.valueLeft);
                                    TextView valueRight = (TextView) milestone.findViewById(R.id.valueRight);
                                    ImageView iconLeft = (ImageView) milestone.findViewById(R.id.iconLeft);
                                    ImageView iconRight = (ImageView) milestone.findViewById(R.id.iconRight);
                                    ImageView tickLeft = (ImageView) milestone.findViewById(R.id.tickLeft);
                                    ImageView tickRight = (ImageView) milestone.findViewById(R.id.tickRight);


                                    valueLeft.setText("" + items.get(i).getReward());
                                    valueRight.setText("" + items.get(i).getReward());

                                    // Gem rewards get one text color and all other types get
                                    // another.
                                    if (items.get(i).getType() == RewardItem2.RewardType.GEM) {
                                        valueLeft.setTextColor(Color.parseColor("#82FBFF"));
                                        valueRight.setTextColor(Color.parseColor("#82FBFF"));
                                    } else {
                                        valueLeft.setTextColor(Color.parseColor("#FFC601"));
                                        valueRight.setTextColor(Color.parseColor("#FFC601"));
                                    }
                                    // connectToProvider maps the reward's image id to a drawable.
                                    iconRight.setImageResource(connectToProvider(items.get(i).getImageId()));
                                    iconLeft.setImageResource(connectToProvider(items.get(i).getImageId()));

                                    // Rows alternate sides: odd positions show their value and
                                    // icon on the left, even positions on the right.
                                    if (i%2 != 0) {
                                        valueLeft.setVisibility(View.VISIBLE);
                                        iconLeft.setVisibility(View.VISIBLE);
                                        valueRight.setVisibility(View.GONE);
                                        iconRight.setVisibility(View.GONE);

                                        // A tick marks rewards already earned, which are those
                                        // whose index is below coinCount. With 3 coins, indices 0,
                                        // 1 and 2 are ticked.
                                        if (i < coinCount) {
                                            tickLeft.setVisibility(View.VISIBLE);
                                        } else {
                                            tickLeft.setVisibility(View.GONE);
                                            tickRight.setVisibility(View.GONE);
                                        }
                                    } else {
                                        valueLeft.setVisibility(View.GONE);
                                        iconLeft.setVisibility(View.GONE);
                                        valueRight.setVisibility(View.VISIBLE);
                                        iconRight.setVisibility(View.VISIBLE);

                                        if (i < coinCount) {
                                            tickRight.setVisibility(View.VISIBLE);
                                        } else {
                                            tickLeft.setVisibility(View.GONE);
                                            tickRight.setVisibility(View.GONE);
                                        }
                                    }
                                    milestone.setLayoutParams(layoutParamsMilestone);

                                    rewardMileStones.addView(milestone, j);

                                }
                            }

                            if (getActivity() != null && progressCount != null) {
                                ViewGroup.LayoutParams layoutParams = progressCount.getLayoutParams();

                                // A coin count of zero or less still gives the bar a height of 1
                                // px. Otherwise it spans one row per coin; for example, 3 coins
                                // with 75 px rows gives 225 px.
                                if (coinCount <= 0) {
                                    layoutParams.height = 1;
                                } else {
                                    layoutParams.height = coinCount * rowHeight;
                                }
                                progressCount.setLayoutParams(layoutParams);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
        if (getAdCount() == 1) {
            notifyCoinCount();
        }
    }

    private void clearConnectionPending() {
        // Waits half a second after resume before the animation starts.
        progressCount.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAfterReward();
            }
        }, 500);

    }

    private void refreshAfterReward() {
        if (progressCount != null && getContext() != null) {
            // Removing the pending step first keeps only one step queued, so repeated calls never
            // run two growth loops at once.
            progressCount.removeCallbacks(progressRunnable);
            progressCount.postDelayed(progressRunnable, 10);
        }
    }

    private void showAdLimitMessage() {
        if (actionClaim != null) {
            if (getAdCount() == 1) {
                notifyCoinCount();
            }
            // Swaps the watch button for the claim button.
            actionClaim.setVisibility(View.VISIBLE);
            actionWatchVideo.setVisibility(View.INVISIBLE);
            actionClaim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (rewardMileStones != null) {
                            int milestones = rewardMileStones.getChildCount();
                            int coins = getCoinCount();
                            // A claim needs at least one coin and no more coins than there are
                            // milestone rows.
                            if (milestones >= coins && coins > 0) {
                                if (((RelativeLayout) rewardMileStones.getChildAt(coins - 1)).getChildCount() >= 7) {
                                    List<RewardItem2> items = rewards;

                                    // Milestone views are stored in reverse order of the reward list.
                                    RelativeLayout layout = (RelativeLayout) rewardMileStones.getChildAt(milestones - coins);
                                    // Index coins - 1 in the sorted list is the reward at view
                                    // index milestones - coins. For example, 8 rows and 3 coins
                                    // give view 5, which was built for i = 2. Child 1 or child 4
                                    // of the row, whichever is visible, is where the particles
                                    // start.
                                    if (layout.getChildAt(1).getVisibility() == View.VISIBLE) {
                                        if (items != null && items.size() > (coins - 1)) {
                                            RewardItem2 reward = items.get(coins - 1);
                                            if (reward.getType() != RewardItem2.RewardType.GEM) {
                                                playCoinParticles(layout.getChildAt(1));
                                                ToastManager.getInstance().showMessage(getString(R.string.coinsReceieved,
                                                        String.valueOf(reward.getReward())), false);
                                            } else {
                                                playGemParticles(layout.getChildAt(1));
                                                ToastManager.getInstance().showMessage(getString(R.string.gemsReceieved,
                                                        String.valueOf(reward.getReward())), false);
                                            }
                                            // The dialog itself appears only when this was the
                                            // last reward.
                                            showDoubleBonusDialog(reward, coins, items.size());
                                        }
                                    } else if (layout.getChildAt(4).getVisibility() == View.VISIBLE) {
                                        if (items != null && items.size() > (coins - 1)) {
                                            RewardItem2 reward = items.get(coins - 1);
                                            if (reward.getType() != RewardItem2.RewardType.GEM) {
                                                playCoinParticles(layout.getChildAt(4));
                                                ToastManager.getInstance().showMessage(getString(R.string.coinsReceieved,
                                                        String.valueOf(reward.getReward())), false);
                                            } else {
                                                playGemParticles(layout.getChildAt(4));
                                                ToastManager.getInstance().showMessage(getString(R.string.gemsReceieved,
                                                        String.valueOf(reward.getReward())), false);
                                            }
                                            showDoubleBonusDialog(reward, coins, items.size());
                                        }
                                    }
                                }
                            }
                        }
                        // Removing the listener means each showing of the button can claim only
                        // once. Two seconds later the watch button returns and the claim button is
                        // hidden.
                        actionClaim.setOnClickListener(null);
                        actionClaim.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getContext() != null) {
                                    if (actionWatchVideo != null) {
                                        actionWatchVideo.setVisibility(View.VISIBLE);
                                    }
                                    if (actionClaim != null) {
                                        actionClaim.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }, 2000);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    private void showDoubleBonusDialog(final RewardItem2 reward, int coins, int total) {
        try {
            if (getContext() != null) {
                if (reward != null) {
                    // Only runs when the claimed reward is the last one, that is, when coins
                    // equals the list size.
                    if (total == coins) {
                        incrementAdCount();
                        String type;
                        if (reward.getType().equals(RewardItem2.RewardType.GEM)) {
                            type = " gems";
                        } else {
                            type = " coins";
                        }
                        rewardDialog = new ExitDialog(getContext(), 1);
                        rewardDialog.setTitle("Double Your Bonus");
                        // The doubled amount is computed as a long so it cannot overflow an int. A
                        // reward of 500 coins reads "Get 1000 coins instead of 500 coins", with
                        // the old amount struck through by the del tag.
                        rewardDialog.setMessage(Html.fromHtml("Get " + (2 * (long) reward.getReward()) + type + " instead of <del>" + (reward.getReward()) + type + "</del>."));
                        rewardDialog.setNoHidden(true);
                        rewardDialog.setCloseVisible(true);
                        rewardDialog.setYesText("WATCH A VIDEO");

                        rewardDialog.setListener(new ExitDialog.ExitDialogListener() {
                            @Override
                            public void onYes() {
                                if (getContext() != null) {
                                    // The dialog is closed only when the base class reports that a
                                    // rewarded ad could be shown.
                                    if (tryShowRewardAd()) {
                                        incrementAdCount();
                                    }
                                }
                            }

                            @Override
                            public void onNo() {

                            }
                        });

                        // Cancelling the dialog, for example with the back key, also dismisses it
                        // through incrementAdCount.
                        rewardDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                try {
                                    incrementAdCount();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        rewardDialog.show();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the double-bonus dialog if it is showing. A failure during dismiss is caught and
     * logged.
     */
    private void incrementAdCount() {
        try {
            if (rewardDialog != null && rewardDialog.isShowing()) {
                rewardDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playSparkles(View view) {
        // Earned rewards raise the particle count: 3 coins give 3 * 19 + 50 = 107 particles.
        int count = getCoinCount() * 19 + 50;
        sparkleParticles = new ParticleEffect(getActivity(), count, R.drawable.particle, 1500, 30);
        sparkleParticles.setScaleRange(0.7f, 1.3f);
        sparkleParticles.setSpeedRange(0.1f, 0.25f);
        sparkleParticles.setAcceleration(0.0001f, 90);
        sparkleParticles.setRotationRange(90, 180);
        sparkleParticles.setFadeOut(400, new AccelerateInterpolator());
        // Emits all the particles at once from the given view, then plays the reward sound if the
        // fragment is still attached.
        sparkleParticles.oneShot(view, count);
        if (getContext() != null) {
            SoundManager.getInstance().playRewardParticle(getContext());
        }
    }

    private void playCoinParticles(View view) {
        // Emits 100 coin particles from the claimed milestone and plays the coin sound.
        coinParticles = new ParticleEffect(getActivity(), 100, R.drawable.coin_particle, 2000, 60)
                .setAcceleration(0.0009f, 90)
                .setFadeOut(200, new AccelerateInterpolator())
                .setSpeedRange(0.1f, 0.25f);
        coinParticles.emit(view, 100);
        if (getContext() != null) {
            SoundManager.getInstance().playCoin(getContext());
        }
    }

    private void playGemParticles(View view) {
        // Works like playCoinParticles but with 200 gem particles, and it plays the same coin
        // sound.
        gemParticles = new ParticleEffect(getActivity(), 200, R.drawable.gem_particle, 2000, 60)
                .setAcceleration(0.0009f, 90)
                .setFadeOut(200, new AccelerateInterpolator())
                .setSpeedRange(0.1f, 0.25f);
        gemParticles.emit(view, 200);
        if (getContext() != null) {
            SoundManager.getInstance().playCoin(getContext());
        }
    }

    @Override
    public void onStop() {
        // Cancels every particle effect that has been created, so none keeps running after the
        // screen is stopped.
        super.onStop();
        if (coinParticles != null) {
            coinParticles.cancel();
        }

        if (gemParticles != null) {
            gemParticles.cancel();
        }

        if (sparkleParticles != null) {
            sparkleParticles.cancel();
        }
    }

    /**
     * Maps a reward's image id from 1 to 8 to its drawable. Any other id falls back to the first
     * coin drawable.
     */
    private int connectToProvider(int imageId) {
        switch (imageId) {
            case 1:
                return R.drawable.coins100;
            case 2:
                return R.drawable.coins200;
            case 3:
                return R.drawable.gems5;
            case 4:
                return R.drawable.coins400;
            case 5:
                return R.drawable.gems10;
            case 6:
                return R.drawable.coins500;
            case 7:
                return R.drawable.coins600;
            case 8:
                return R.drawable.gems15;
            default:
                return R.drawable.coins100;
        }
    }
}
