/*
 * Base fragment for screens that offer rewarded video ads, tying MainActivity's ad calls to a
 * sign-in flow and a per-day seen count. The count lives in AppPreferences as "date#count";
 * computeRemainingRewards, getCoinCount and incrementAdCount start it afresh when the stored date
 * is not today. requestAd and tryShowRewardAd either use a loaded ad or ask MainActivity to load
 * one. rewardedAdListener's callbacks then set adReady, grant rewards and call the abstract hooks
 * that subclasses implement. A reward arriving while the fragment is detached is kept as a
 * preference flag and granted in onStart.
 */
package com.jaldarix.ludo.screen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.ProfileCallback;
import com.jaldarix.ludo.util.RewardItem2;
import com.jaldarix.ludo.util.StateListener;
import com.jaldarix.ludo.util.ToastManager;
import com.jaldarix.ludo.util.Tracker2;
import com.facebook.AccessToken;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class RewardedAdFragment extends Fragment {
    /**
     * visible guards back-stack pops after state is saved; adReady changes only through
     * computeRemainingRewards; connectionPending marks a sign-in started by requestAd;
     * coinRewardPending sends the next reward to the doubled highest-id reward instead of counting
     * it.
     */
    private boolean visible, adReady, connectionPending, coinRewardPending, adLoadFailed;
    /**
     * 0 means no load has been requested and 1 means one was asked of MainActivity; the value
     * picks between the "not available" and "loading" toasts.
     */
    private int adRequestState;

    private ProfileCallback connectionListener = new ProfileCallback() {
        @Override
        public void onProfileLoaded(PlayerProfile profile) {
            // Dismisses the dialog shown by connectToProvider before handling the result.
            if(getActivity() != null) {
                ((MainActivity) getActivity()).dismissProgressDialog();
            }
            if (getContext() != null && isAdded()) {
                // Only a sign-in started from requestAd continues into the ad flow once the
                // profile loads.
                if (connectionPending) {
                    showAdLimitMessage();
                }
                clearConnectionPending();
            }
        }

        @Override
        public void onNoProfile() {
            if(getActivity() != null) {
                ((MainActivity) getActivity()).dismissProgressDialog();
            }
            clearConnectionPending();
        }
    };

    private StateListener rewardedAdListener = new StateListener() {
        // Used as the reward callback: it grants at once when the fragment is attached, otherwise
        // it sets a preference flag that this fragment's onStart consumes.
        @Override
        public void onStart() {
            Log.d("###", "on Rewarded");
            if (getContext() != null && isAdded()) {
                grantReward();
            } else {
                AppPreferences.getInstance().setNewRewardedAction(true);
            }
        }

        @Override
        public void onStop() {
            if (getContext() != null && isAdded()) {
                adRequestState = 0;
                computeRemainingRewards(false);
                if (!adLoadFailed) {
                    ToastManager.getInstance().showMessage(getString(R.string.adsNotAvailable), false);
                } else {
                    adLoadFailed = false;
                }
                onAdFailed();
            }
        }

        @Override
        public void onPause() {
            if (getContext() != null && isAdded()) {
                adRequestState = 0;
                computeRemainingRewards(true);
                onAdLoaded();
            }
        }

        @Override
        public void onResume() {
            if (getContext() != null && isAdded()) {
                onAdClosed();
            }
        }
    };

    private void clearConnectionPending() {
        this.connectionPending = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears adReady before the view is built, and rolls the daily count over if the date has
        // changed.
        computeRemainingRewards(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        visible = true;
        // Registers only the rewarded-ad listener; the other two slots are set to null.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setAdListeners(rewardedAdListener, null, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Grants a reward that rewardedAdListener deferred while detached; the flag is cleared
        // first so the reward is granted once.
        if (AppPreferences.getInstance().isNewRewardedAction()) {
            AppPreferences.getInstance().setNewRewardedAction(false);
            grantReward();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Once state is saved, showInterstitialIfReady stops popping the back stack, since
        // popBackStack after onSaveInstanceState throws IllegalStateException.
        visible = false;
        super.onSaveInstanceState(outState);
    }

    public List<RewardItem2> getRewardList() {
        return AppPreferences.getInstance().getVideoRewards();
    }

    public void requestAd(int reward) {
        if (getActivity() != null) {
            int loginState = AuthManager.getInstance().getAuthState(((MainActivity) getActivity()).getCurrentUser());
            // Auth states 4 and 5 go straight to the ad logic; any other state first runs
            // connectToProvider and resumes through connectionListener.
            if (loginState == 4 || loginState == 5) {
                if (getContext() != null) {
                    if (LudoUtils.isNetworkConnected(getContext())) {
                        // Only a reward of 0 acts; other values fall through with no effect.
                        if (reward == 0) {
                            if (adReady) {
                                showAdLimitMessage();
                            } else {
                                // A first request toasts that ads are not available and a repeat
                                // while loading toasts that they are loading; each call asks
                                // MainActivity to load again.
                                if (adRequestState == 0) {
                                    ToastManager.getInstance().showMessage(getString(R.string.adsNotAvailable), false);
                                } else {
                                    ToastManager.getInstance().showMessage(getString(R.string.loadingAds), false);
                                }
                                if (getActivity() != null) {
                                    adRequestState = 1;
                                    ((MainActivity) getActivity()).loadRewardedAd();
                                }
                            }
                        }
                    } else {
                        ToastManager.getInstance().showMessage(getString(R.string.noInternetTitle), false);
                    }
                }
            } else {
                connectionPending = true;
                connectToProvider(loginState);
            }
        }
    }

    private void showCoinRewardPopup(int coinState, boolean force, int count) {
        try {
            if (getContext() != null) {
                Log.d("###", "now showing coin reward pop up");
                // Only coinState 0 stores count and shows the ad; grantReward passes 1, so for it
                // this method only logs, and force is never read.
                if (getActivity() != null && getContext() != null && coinState == 0) {
                    AppPreferences.getInstance().setRewardedActionCount(count);
                    refreshAfterReward();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public int getCoinCount() {
        String currentDate = LudoUtils.getCurrentDate();
        String prefs = AppPreferences.getInstance().getNewRewardedAdSeenCount();
        int adSeenCount = 0;
        if (prefs != null) {
            String[] parts = prefs.split("#");
            // If the entry holds today's date followed by "#3", this returns 3; any other date
            // resets it to today with 0, clears the deferred-reward flag, sets attempt state 0 and
            // returns 0; with no entry it returns 0 and writes nothing.
            if (parts[0].equals(currentDate)) {
                adSeenCount = Integer.parseInt(parts[1]);
            } else {
                AppPreferences.getInstance().setNewRewardedAdSeenCount(currentDate + "#" + 0);
                AppPreferences.getInstance().setNewRewardedAction(false);
                setRewardState(0);
            }
        }
        return adSeenCount;
    }

    private void refreshAfterReward() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showRewardedAd();
            computeRemainingRewards(false);
        }
    }

    private void showAdLimitMessage() {
        int rewardCount = 0;
        List<RewardItem2> list = AppPreferences.getInstance().getVideoRewards();
        if (list != null) {
            rewardCount = list.size();
        }
        String prefs = AppPreferences.getInstance().getNewRewardedAdSeenCount();
        if (prefs != null) {
            String[] parts = prefs.split("#");
            // With 5 rewards and 3 seen, 2 remain, so the ad is shown through showCoinRewardPopup;
            // with 5 seen, the limit toast appears; with no stored entry, neither happens.
            int remaining = rewardCount - Integer.parseInt(parts[1]);
            if (rewardCount > 0 && remaining > 0) {
                showCoinRewardPopup(0, false, 0);
            } else {
                ToastManager.getInstance().showMessage(getString(R.string.adSeenLimitMsg), false);
            }
        }
    }

    public int computeRemainingRewards(boolean adState) {
        // Every call overwrites adReady, so passing false also marks any loaded ad as not ready.
        this.adReady = adState;
        int rewardCount = 0;
        List<RewardItem2> list = AppPreferences.getInstance().getVideoRewards();
        if (list != null) {
            rewardCount = list.size();
        }
        String currentDate = LudoUtils.getCurrentDate();
        String prefs = AppPreferences.getInstance().getNewRewardedAdSeenCount();
        int remaining, adSeenCount = 0;
        if (prefs != null) {
            String[] parts = prefs.split("#");
            // With 4 rewards and today's entry ending in "#1", this returns 3; a stale date resets
            // the entry and returns 4; no entry returns 0.
            if (parts[0].equals(currentDate)) {
                adSeenCount = Integer.parseInt(parts[1]);
            } else {
                AppPreferences.getInstance().setNewRewardedAdSeenCount(currentDate + "#" + 0);
                AppPreferences.getInstance().setNewRewardedAction(false);
                setRewardState(0);
            }
            remaining = rewardCount - adSeenCount;
        } else {
            remaining = 0;
        }
        return remaining;
    }

    private void incrementAdCount() {
        String currentDate = LudoUtils.getCurrentDate();
        String prefs = AppPreferences.getInstance().getNewRewardedAdSeenCount();
        if (prefs != null) {
            String[] parts = prefs.split("#");
            int adSeenCount = 0;
            // A same-day entry goes up by one, so today's "#2" becomes "#3"; an entry from an
            // earlier day restarts at 1, and nothing is written if no entry exists.
            if (currentDate.equals(parts[0])) {
                adSeenCount = Integer.parseInt(parts[1]);
            }
            AppPreferences.getInstance().setNewRewardedAdSeenCount(currentDate + "#" + (++adSeenCount));
        }
    }

    private void grantReward() {
        Log.d("###", "now rewarding coins");
        // Only tryShowRewardAd sets coinRewardPending, and that path requests the doubled reward
        // without counting; any other reward is counted, given attempt state 1, logged with
        // today's count and passed to onAdShown.
        if (coinRewardPending) {
            coinRewardPending = false;
            RewardItem2 reward = pickHighestReward();
            if (reward != null && getActivity() != null) {
                ((MainActivity) getActivity()).requestDoubleReward(reward.getReward(), reward.getType().ordinal());
            }
        } else {
            incrementAdCount();
            setRewardState(1);
            Tracker2.logRewardAd(getCoinCount());
            onAdShown();
            showCoinRewardPopup(1, false, 0);
        }
    }

    private RewardItem2 pickHighestReward() {
        List<RewardItem2> list = getRewardList();
        if (list != null && list.size() > 0) {
            // Sorts the stored list in place by ascending id, so the last element has the largest
            // id; a null or empty list returns null.
            Collections.sort(list, new Comparator<RewardItem2>() {
                @Override
                public int compare(RewardItem2 lhs, RewardItem2 rhs) {
                    int id = 1;
                    if (lhs.getId() < rhs.getId()) {
                        id = -1;
                    }
                    return id;
                }
            });
            return list.get(list.size() - 1);
        }
        return null;
    }

    private void connectToProvider(int loginState) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setLoginCallback(connectionListener);
            ((MainActivity) getActivity()).showLoadingDialog();
            // Auth states 3 and 6 link the current user, 7 signs in with the current Facebook
            // access token, 2 signs out first, and the rest go to requestSignIn; the callback and
            // dialog are set beforehand so connectionListener can dismiss it.
            if (loginState == 3 || loginState == 6) {
                ((MainActivity) getActivity()).linkCurrentUser();
            } else if (loginState == 7) {
                ((MainActivity) getActivity()).signInWithFacebookToken(AccessToken.getCurrentAccessToken());
            } else {
                if (loginState == 2) {
                    ((MainActivity) getActivity()).signOut();
                }
                ((MainActivity) getActivity()).requestSignIn();
            }
        }
    }

    public void handleAdResult(int resultCode) {
        // Codes 200 and 201 both store attempt state 2; only 200 calls onConnectionEstablished,
        // and any other code calls onConnectionFailed.
        switch (resultCode) {
            case 200:
                setRewardState(2);
                onConnectionEstablished();
                break;
            case 201:
                setRewardState(2);
                break;
            default:
                onConnectionFailed();
                break;
        }
    }

    private void setRewardState(int state) {
        AppPreferences.getInstance().setNewRewardedAdAttemptState(state);
    }

    /**
     * Returns the stored attempt state (0, 1 or 2 as written by this class), not a count.
     */
    public int getAdCount() {
        return AppPreferences.getInstance().getNewRewardedAdAttemptState();
    }

    /**
     * onAdLoaded follows the listener's onPause, onAdFailed its onStop, onAdClosed its onResume;
     * onAdShown follows a counted reward, and the connection hooks come from handleAdResult.
     */
    protected abstract void onAdLoaded();

    protected abstract void onAdFailed();

    protected abstract void onAdClosed();

    protected abstract void onAdShown();

    protected abstract void onConnectionEstablished();

    protected abstract void onConnectionFailed();

    public void notifyCoinCount() {
        // Sends 0 with today's seen count, which getCoinCount may first reset on a new day.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).reportRewardedAdSeen(0, getCoinCount());
        }
    }

    public void showInterstitialIfReady() {
        // Clears all ad listeners and pops the back stack, but only while the fragment is visible
        // and FragmentNavigator allows commits.
        if (getActivity() != null && getActivity() != null && visible && FragmentNavigator.getInstance().getCanCommit()) {
            ((MainActivity) getActivity()).setAdListeners(null, null, null);
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    protected boolean tryShowRewardAd() {
        if (adReady) {
            if (getActivity() != null) {
                // The reward callback decides between a doubled and a counted reward only through
                // this flag, so it is set before showRewardedAd and cleared if no ad was shown.
                coinRewardPending = true;
                boolean shown = ((MainActivity) getActivity()).showRewardedAd();
                if (!shown) {
                    coinRewardPending = false;
                }
                return shown;
            }
        } else {
            // Uses the same toast-and-reload as requestAd and returns false; it also returns false
            // when adReady is set but there is no activity.
            if (adRequestState == 0) {
                ToastManager.getInstance().showMessage(getString(R.string.adsNotAvailable), false);
            } else {
                ToastManager.getInstance().showMessage(getString(R.string.loadingAds), false);
            }
            if (getActivity() != null) {
                adRequestState = 1;
                ((MainActivity) getActivity()).loadRewardedAd();
            }
        }
        return false;
    }
}
