/*
 * Shows a full-screen league leaderboard dialog, either for the current week or, when dialogMode
 * is 2, for the previous week. onCreate binds the views and then calls showCurrentLeague or
 * showPreviousLeague. Each of these parses the league JSON cached in AppPreferences, shows the
 * tier badge and name, and asks LeagueService for the leaderboard; bindLeaderboard then filters
 * and sorts the returned players into the adapter. If no league data is cached and the account
 * meets the level check, the dialog asks its listener to join and passes loadCallback, which runs
 * showCurrentLeague again. The joinRequested flag stops a second join attempt. The context is held
 * weakly and cleared on dismiss, and bindLeaderboard and loadCallback do nothing once it is gone.
 */
package com.jaldarix.ludo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.adapter.LeaderBoardAdapter;
import com.jaldarix.ludo.league.LeaderboardResponse;
import com.jaldarix.ludo.league.LeagueService;
import com.jaldarix.ludo.league.LeagueService.LeagueCallback;
import com.jaldarix.ludo.league.UserProfile;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.util.DebugLog;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.GameImageUtils;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.ToastManager;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LeagueDialog extends Dialog {

    /**
     * Callbacks the host implements. The dialog refreshes after a join only when the host invokes
     * the loadCallback it receives in onJoinRequested.
     */
    public interface LeagueListener {
        void onLeagueTapped();
        /**
         * The snapshot is parentView, the root of the dialog layout. The rank is whatever
         * lastWeekRank holds at the moment of the tap.
         */
        void onShareRequested(View snapshot, int lastWeekRank);

        void onJoinRequested(LeagueCallback loadCallback);

        void onLastWeekRequested();

    }

    private LeaderBoardAdapter adapter;
    private TextView lastRankView;
    /**
     * In mode 2 this comes from lastWeekRank in the cached JSON; in mode 1 it is read from
     * adapter.getPlayerRank() after a bind. In any other mode it stays 0, and a value of 0 keeps
     * the share view hidden.
     */
    private int lastWeekRank;
    /**
     * getWeakContext returns null after clearContext, and the load paths check for that before
     * touching resources.
     */
    private final WeakReference<Context> contextRef;
    /**
     * 2 shows the previous week. 1 shows the current week and also offers sharing based on the
     * player's rank. Any other value shows the current week without the share update.
     */
    private final int dialogMode;
    private TextView titleView;
    private View leagueInfoView;
    private ImageView badgeView;
    private TextView leagueNameView;
    private TextView nextTimeView;
    private View leagueContentView;
    private TextView lockedView;
    private View inactiveView;
    private View previousParentView;
    private View shareView;
    private LeagueListener listener;
    private View currentTimeView;
    private final String userId;
    private View parentView;
    /**
     * Set once a join is handed to the listener. If showCurrentLeague still finds no cached data
     * afterwards, it shows unableToJoinLeague instead of asking again, so a failed join cannot
     * repeat endlessly.
     */
    private boolean joinRequested;
    /**
     * Shared by the four tappable views. A tap is forwarded only while the view is VISIBLE, so a
     * view hidden by an error state does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getVisibility() == View.VISIBLE) {
                onItemClicked(v);
            }
        }
    };

    public LeagueDialog(Context context, int dialogMode, String playerId) {
        super(context, R.style.SlidingDialog);
        this.contextRef = new WeakReference<>(context);
        this.userId = playerId;
        this.dialogMode = dialogMode;
        // Clears the context on every kind of dismiss, including a host-triggered dismiss, not
        // only the close button.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                clearContext();
            }
        });
    }

    public void clearContext(){
        contextRef.clear();
    }

    public void setListener(LeagueListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_league_ldb);
        // Stretches the window to fill the screen in both directions. A failure here is only
        // printed, and the dialog still opens at its default size.
        try {
            // Get the window's layout parameters
            ViewGroup.LayoutParams layoutParams = getWindow().getAttributes();

            // Set some layout parameters
            if (layoutParams != null) {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

                // Apply the newly adjusted layout parameters to the dialog
                getWindow().setAttributes((android.view.WindowManager.LayoutParams) layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Root view that is handed to onShareRequested as the snapshot to share.
        parentView = findViewById(R.id.parent);
        RecyclerView leaguesView = (RecyclerView) findViewById(R.id.league_leaderboard);
        leaguesView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts with an empty list; bindLeaderboard fills it once the request returns.
        adapter = new LeaderBoardAdapter(getContext(), new ArrayList<UserProfile>(), userId);
        leaguesView.setAdapter(adapter);
        titleView = (TextView) findViewById(R.id.leagueInfoTitle);
        badgeView = (ImageView) findViewById(R.id.league_badge);
        leagueNameView = (TextView) findViewById(R.id.leagueName);
        nextTimeView = (TextView) findViewById(R.id.nextLeagueTime);
        // Both time labels stay hidden until bindLeaderboard decides which one applies.
        nextTimeView.setVisibility(View.INVISIBLE);
        leagueContentView = findViewById(R.id.leagueView);
        lockedView = (TextView) findViewById(R.id.leagueLocked);
        inactiveView = findViewById(R.id.leagueInfo_inactive);
        currentTimeView = findViewById(R.id.currentLeagueTime);
        currentTimeView.setVisibility(View.INVISIBLE);
        previousParentView = findViewById(R.id.previousLeageParent);
        lastRankView = (TextView) findViewById(R.id.lastLeagueRank);
        // Mode 2 shows the previous league
        if (dialogMode == 2) {
            // In this mode the link would only reopen the week that is already on screen.
            previousParentView.setVisibility(View.INVISIBLE);
        }
        shareView = findViewById(R.id.leagueShare);
        leagueInfoView = findViewById(R.id.leagueInfo);
        leagueInfoView.setOnClickListener(clickListener);
        shareView.setOnClickListener(clickListener);
        inactiveView.setOnClickListener(clickListener);
        previousParentView.setOnClickListener(clickListener);
        findViewById(R.id.close_Dialog).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    dismiss();
                    if(contextRef != null)
                        contextRef.clear();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
        // The title changes only for the previous-week view; other modes keep the layout's default
        // title.
        if (dialogMode == 2) {
            titleView.setText(R.string.previousLeague);
            showPreviousLeague();
        } else {
            showCurrentLeague();
        }
    }

    /**
     * Reads the cached league JSON. With code 200 it takes the rank and lastWeek; for example,
     * "41_3_7" requests week 41, tier 3, cohort 7. Any other code shows a locked message: under
     * maintenance if getL of the account is at least getRequiredLeagueLevel, and the level
     * requirement otherwise. Missing data or a missing context uses the same level check but shows
     * noLeagueData.
     */
    private void showPreviousLeague() {
        String leagueInfo = AppPreferences.getInstance().getLeagueData();
        Context ctx = getWeakContext();
        if (ctx != null && leagueInfo != null) {
            try {
                JSONObject json = new JSONObject(leagueInfo);
                if (json.getInt("code") == 200) {
                    leagueContentView.setVisibility(View.VISIBLE);
                    lockedView.setVisibility(View.GONE);
                    inactiveView.setVisibility(View.GONE);
                    // A missing rank defaults to 0, which shows "-" and hides the share view.
                    lastWeekRank = json.optInt("lastWeekRank", 0);
                    if (lastWeekRank > 0) {
                        shareView.setVisibility(View.VISIBLE);
                        lastRankView.setText(String.valueOf(lastWeekRank));
                    } else {
                        shareView.setVisibility(View.INVISIBLE);
                        lastRankView.setText("-");
                    }
                    String lastWeek = json.optString("lastWeek", null);
                    // A missing or empty lastWeek leaves the badge, name and list unchanged and
                    // sends no request.
                    if (lastWeek != null && !lastWeek.isEmpty()) {
                        try {
                            // Format: weekId_tierId_cohortId
                            String[] data = lastWeek.split("_");
                            // A malformed value is caught below without any request. With "41_3",
                            // the badge and tier name are set first, and reading data[2] then
                            // throws before getLeaderboard runs. With "41" or a non-numeric part,
                            // it fails before anything is shown.
                            int tierId = Integer.parseInt(data[1].trim());
                            GameImageUtils.loadResourceInto(ctx, GameImageUtils.getRankBadgeResource(tierId), badgeView);
                            leagueNameView.setText(LudoUtils.getTierNameRes(tierId));
                            new LeagueService().getLeaderboard(getContext(), Integer.parseInt(data[0].trim()), tierId, Integer.parseInt(data[2].trim()), new LeagueCallback() {
                                @Override
                                public void onSuccess(JSONObject league) {
                                    bindLeaderboard(league);
                                }

                                @Override
                                public void onFailure() {
                                    // Replaces the content with the loadingFailed message and
                                    // hides the share and info views.
                                    DebugLog.log("###", "League: leader board load failed");
                                    if (leagueContentView != null) {
                                        leagueContentView.setVisibility(View.INVISIBLE);
                                        lockedView.setVisibility(View.VISIBLE);
                                        lockedView.setText(R.string.loadingFailed);
                                        inactiveView.setVisibility(View.VISIBLE);
                                        shareView.setVisibility(View.INVISIBLE);
                                        leagueInfoView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // The cache holds a response whose code is not 200.
                    DebugLog.log("###", "League: leader board load failed: no league data");
                    leagueContentView.setVisibility(View.INVISIBLE);
                    lockedView.setVisibility(View.VISIBLE);
                    Account userData = AppPreferences.getInstance().getUserStats();
                    if (userData != null && userData.getL() >= AppPreferences.getInstance().getRequiredLeagueLevel()) {
                        lockedView.setText(R.string.leagueUnderMaintenance);
                    } else {
                        lockedView.setText(ctx.getString(R.string.leagueLevelRequsit, String.valueOf(AppPreferences.getInstance().getRequiredLeagueLevel())));
                    }
                    inactiveView.setVisibility(View.VISIBLE);
                    shareView.setVisibility(View.INVISIBLE);
                    leagueInfoView.setVisibility(View.INVISIBLE);
                }
            } catch (JSONException e) {
                // Reached when the cached string is not valid JSON or lacks "code".
                e.printStackTrace();
                DebugLog.log("###", "League: leader board load failed: invalid league data");
                if (leagueContentView != null) {
                    leagueContentView.setVisibility(View.INVISIBLE);
                    lockedView.setVisibility(View.VISIBLE);
                    lockedView.setText(R.string.invalidLeagueData);
                    inactiveView.setVisibility(View.VISIBLE);
                    shareView.setVisibility(View.INVISIBLE);
                    leagueInfoView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // Reached when there is no context or nothing is cached.
            DebugLog.log("###", "League: leader board load failed: no league data");
            leagueContentView.setVisibility(View.INVISIBLE);
            lockedView.setVisibility(View.VISIBLE);
            Account userData = AppPreferences.getInstance().getUserStats();
            if (userData != null && userData.getL() >= AppPreferences.getInstance().getRequiredLeagueLevel()) {
                lockedView.setText(R.string.noLeagueData);
            } else {
                Context c = getWeakContext();
                if (c != null)
                    lockedView.setText(c.getString(R.string.leagueLevelRequsit, String.valueOf(AppPreferences.getInstance().getRequiredLeagueLevel())));
            }
            inactiveView.setVisibility(View.VISIBLE);
            shareView.setVisibility(View.INVISIBLE);
            leagueInfoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Works like showPreviousLeague, but reads tierId, weekId and cohortId directly from the
     * cached JSON. If any of the last three is missing, getInt throws after the content is already
     * visible, and the invalidLeagueData state replaces it.
     */
    private void showCurrentLeague() {
        String leagueInfo = AppPreferences.getInstance().getLeagueData();
        Context ctx = getWeakContext();
        if (ctx != null && leagueInfo != null) {
            try {
                JSONObject json = new JSONObject(leagueInfo);
                if (json.getInt("code") == 200) {
                    // The rank is only displayed here. The share view stays hidden until
                    // bindLeaderboard runs in mode 1.
                    int localLastWeekRank = json.optInt("lastWeekRank", 0);
                    if (localLastWeekRank > 0) {
                        lastRankView.setText(String.valueOf(localLastWeekRank));
                    } else {
                        lastRankView.setText("-");
                    }
                    shareView.setVisibility(View.INVISIBLE);
                    leagueContentView.setVisibility(View.VISIBLE);
                    lockedView.setVisibility(View.GONE);
                    inactiveView.setVisibility(View.GONE);
                    // A missing tierId gives -1 for the badge and name lookups, and
                    // getInt("tierId") below then throws.
                    int tierId = json.optInt("tierId", -1);
                    GameImageUtils.loadResourceInto(ctx, GameImageUtils.getRankBadgeResource(tierId), badgeView);
                    leagueNameView.setText(LudoUtils.getTierNameRes(tierId));
                    long endAtSeconds = json.optLong("endAt", 0);
                    Calendar endAt = Calendar.getInstance();
                    // The league's own time zone is used, falling back to UTC when the JSON has
                    // none.
                    endAt.setTimeZone(TimeZone.getTimeZone(json.optString("timeZone","UTC")));
                    endAt.setTimeInMillis(endAtSeconds);
                    Calendar current = Calendar.getInstance();
                    current.setTimeZone(TimeZone.getTimeZone(json.optString("timeZone","UTC")));
                    current.before(endAt);
                    new LeagueService().getLeaderboard(getContext(), json.getInt("weekId"), json.getInt("tierId"), json.getInt("cohortId"), new LeagueCallback() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            bindLeaderboard(data);
                        }

                        @Override
                        public void onFailure() {
                            DebugLog.log("###", "League: leader board load failed");
                            if (leagueContentView != null) {
                                leagueContentView.setVisibility(View.INVISIBLE);
                                lockedView.setVisibility(View.VISIBLE);
                                lockedView.setText(R.string.loadingFailed);
                                inactiveView.setVisibility(View.VISIBLE);
                                shareView.setVisibility(View.INVISIBLE);
                                leagueInfoView.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                } else {
                    DebugLog.log("###", "League: leader board load failed: no league data");
                    leagueContentView.setVisibility(View.INVISIBLE);
                    lockedView.setVisibility(View.VISIBLE);
                    Account userData = AppPreferences.getInstance().getUserStats();
                    if (userData != null && userData.getL() >= AppPreferences.getInstance().getRequiredLeagueLevel()) {
                        lockedView.setText(R.string.leagueUnderMaintenance);
                    } else {
                        lockedView.setText(ctx.getString(R.string.leagueLevelRequsit, String.valueOf(AppPreferences.getInstance().getRequiredLeagueLevel())));
                    }
                    inactiveView.setVisibility(View.VISIBLE);
                    shareView.setVisibility(View.INVISIBLE);
                    leagueInfoView.setVisibility(View.INVISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DebugLog.log("###", "League: leader board load failed: invalid league data");
                if (leagueContentView != null) {
                    leagueContentView.setVisibility(View.INVISIBLE);
                    lockedView.setVisibility(View.VISIBLE);
                    lockedView.setText(R.string.invalidLeagueData);
                    inactiveView.setVisibility(View.VISIBLE);
                    shareView.setVisibility(View.INVISIBLE);
                    leagueInfoView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            DebugLog.log("###", "League: leader board load failed: no league data");
            leagueContentView.setVisibility(View.INVISIBLE);
            lockedView.setVisibility(View.VISIBLE);
            Account userData = AppPreferences.getInstance().getUserStats();
            if (userData != null && userData.getL() >= AppPreferences.getInstance().getRequiredLeagueLevel()) {
                // The first pass with no data starts a join. After loadCallback triggers a second
                // pass, still finding no data shows unableToJoinLeague. The views below are set to
                // the locked layout in either case.
                if (joinRequested) {
                    lockedView.setText(R.string.unableToJoinLeague);
                } else {
                    requestJoinLeague();
                }
            } else {
                Context c = getWeakContext();
                if (c != null)
                    lockedView.setText(c.getString(R.string.leagueLevelRequsit, String.valueOf(AppPreferences.getInstance().getRequiredLeagueLevel())));
            }
            inactiveView.setVisibility(View.VISIBLE);
            shareView.setVisibility(View.INVISIBLE);
            leagueInfoView.setVisibility(View.INVISIBLE);
        }
    }

    private Context getWeakContext() {
        return contextRef.get();
    }

    /**
     * Success and failure both run showCurrentLeague again, which then shows whatever league data
     * is cached by that time. Nothing happens if the context has been cleared.
     */
    private LeagueCallback loadCallback = new LeagueCallback() {
        @Override
        public void onSuccess(JSONObject data) {
            if (getWeakContext() != null) {
                showCurrentLeague();
            }
        }

        @Override
        public void onFailure() {
            if (getWeakContext() != null) {
                showCurrentLeague();
            }
        }
    };

    /**
     * Parses the response with Gson. Code 200 shows the time left from currentAt to endAt, and any
     * other code shows the time until startAt. Mode 2 shows currentTimeView instead of either
     * countdown. A null list shows leagueReset, an empty list shows noScoresSubmitted, and a
     * non-empty list is cached and then filtered into the adapter.
     */
    private void bindLeaderboard(JSONObject json) {
        Context ctx = getWeakContext();
        if (ctx == null || adapter == null)
            return;
        LeaderboardResponse response = (new Gson()).fromJson(json.toString(), LeaderboardResponse.class);
        long endAt = response.getEndAt();
        long startAt = response.getStartAt();
        long currentAt = response.getCurrentAt();
        nextTimeView.setVisibility(View.VISIBLE);
        if (response.getCode() == 200) {
            if (dialogMode != 2) {
                nextTimeView.setText(getContext().getString(R.string.leagueEndingIn, LudoUtils.getTimeLeft(currentAt, endAt)));
            } else {
                nextTimeView.setVisibility(View.INVISIBLE);
                currentTimeView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dialogMode != 2) {
                nextTimeView.setText(getContext().getString(R.string.leagueStartsAt, LudoUtils.getTimeLeft(currentAt, startAt)));
            } else {
                currentTimeView.setVisibility(View.VISIBLE);
                nextTimeView.setVisibility(View.INVISIBLE);
            }
        }
        if (response.getList() != null) {
            if (!response.getList().isEmpty()) {
                // The whole response is stored before filtering, even when every player then turns
                // out to have zero coins.
                AppPreferences.getInstance().setCLeagueData(json.toString());
                List<UserProfile> filtered = filterAndSortScores(response.getList());
                if (!filtered.isEmpty()) {
                    adapter.setPlayers(filtered);
                } else {
                    if (lockedView != null) {
                        inactiveView.setVisibility(View.INVISIBLE);
                        lockedView.setVisibility(View.VISIBLE);
                        lockedView.setText(R.string.noScoresSubmitted);
                    }
                }
                // The rank is read from the adapter after setPlayers. A positive rank lets the
                // user share it.
                if (dialogMode == 1) {
                    lastWeekRank = adapter.getPlayerRank();
                    if (lastWeekRank > 0) {
                        shareView.setVisibility(View.VISIBLE);
                    } else {
                        shareView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                if (lockedView != null) {
                    inactiveView.setVisibility(View.INVISIBLE);
                    lockedView.setVisibility(View.VISIBLE);
                    lockedView.setText(R.string.noScoresSubmitted);
                }
            }
        } else {
            inactiveView.setVisibility(View.INVISIBLE);
            lockedView.setVisibility(View.VISIBLE);
            lockedView.setText(R.string.leagueReset);
        }
    }

    /**
     * Drops players with zero or fewer coins and sorts the rest by coins, highest first. For
     * example, coins 5, 0, 12, 5 become 12, 5, 5. Collections.sort is stable, so players with
     * equal coins keep the order in which they arrived.
     */
    private List<UserProfile> filterAndSortScores(List<UserProfile> list) {
        List<UserProfile> data = new ArrayList<>();
        for (UserProfile i : list) {
            if (i.getCoins() > 0) {
                data.add(i);
            }
        }
        Collections.sort(data, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                UserProfile left = (UserProfile) o1;
                UserProfile right = (UserProfile) o2;
                return compareScores(left, right);
            }

            public int compareScores(UserProfile left, UserProfile right) {
                //sorted in descending order
                if (left.getCoins() > right.getCoins())
                    return -1;
                if (left.getCoins() < right.getCoins())
                    return 1;
                return 0;
            }
        });
        return data;
    }

    private void onItemClicked(View view) {
        // The active info view and the inactive view both lead to onLeagueTapped. Sharing also
        // needs parentView to have been found in onCreate.
        switch (view.getId()) {
            case R.id.leagueInfo:
                if (listener != null)
                    listener.onLeagueTapped();
                break;
            case R.id.leagueShare:
                if (listener != null && parentView != null) {
                    listener.onShareRequested(parentView, lastWeekRank);
                }
                break;
            case R.id.previousLeageParent:
                openLastWeekLeaderboard();
                break;
            case R.id.leagueInfo_inactive:
                if (listener != null) {
                    listener.onLeagueTapped();
                }
                break;
        }
    }

    /**
     * Without a listener, no join can happen. joinRequested stays false, and the locked view is
     * shown with whatever text it already had.
     */
    private void requestJoinLeague() {
        if (listener != null) {
            joinRequested = true;
            listener.onJoinRequested(loadCallback);
        } else {
            leagueContentView.setVisibility(View.INVISIBLE);
            lockedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Calls onLastWeekRequested only when the cached code is 200, the rank is positive and
     * lastWeek splits into at least three parts. A rank of 0, or a value such as "41_3", shows the
     * notPlayedLastWeek toast instead. An empty lastWeek returns silently. Another code, or a
     * parse error, does nothing.
     */
    private void openLastWeekLeaderboard() {
        String leagueInfo = AppPreferences.getInstance().getLeagueData();
        if (getWeakContext() != null && leagueInfo != null) {
            try {
                JSONObject json = new JSONObject(leagueInfo);
                if (json.getInt("code") == 200) {
                    int localLastWeekRank = json.optInt("lastWeekRank", 0);
                    if (localLastWeekRank > 0) {
                        String lastWeek = json.optString("lastWeek", null);
                        if (lastWeek == null || lastWeek.isEmpty()) {
                            return;
                        }
                        String[] data = lastWeek.split("_");
                        if(data.length > 2){
                            if ((listener != null)) {
                                listener.onLastWeekRequested();
                            }
                        }else{
                            try{
                                ToastManager.getInstance().showMessage(getContext().getString(R.string.notPlayedLastWeek),false);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }else{
                        try{
                            ToastManager.getInstance().showMessage(getContext().getString(R.string.notPlayedLastWeek),false);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    }
}
