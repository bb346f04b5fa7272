package com.jaldarix.ludo.cardinal;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.data.PlayerStats;
import com.jaldarix.ludo.dialog.FacebookReferralDialog;
import com.jaldarix.ludo.dialog.PlayerStatsDialog;
import com.jaldarix.ludo.dialog.ProgressDialog;
import com.jaldarix.ludo.league.LeagueService;
import com.jaldarix.ludo.receiver.NetworkStateReceiver;
import com.jaldarix.ludo.screen.HomeFragment;
import com.jaldarix.ludo.signalling.VoiceChatPrefs;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.DebugLog;
import com.jaldarix.ludo.util.GoldCountdown;
import com.jaldarix.ludo.util.ItemSelectedListener;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.RefreshHandler;
import com.jaldarix.ludo.util.ToastManager;
import com.google.ads.consent.ConsentForm;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.gson.Gson;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity holding the league, cloud function and analytics helpers. Its home refresh methods
 * act only while HomeFragment is the top screen.
 */
public abstract class BaseLudoActivity extends AppCompatActivity {
    private NetworkStateReceiver networkStateReceiver;
    ProgressDialog gameHelper;
    private ConsentForm consentForm;
    private com.google.firebase.functions.a_2 cloudFunctions;
    private FirebaseAnalytics analytics;
    private int attemptCount;
    private boolean connected;
    private PlayerStatsDialog bonusManager;

    private int retryCount = 0;

    private ItemSelectedListener permissionHelper;
    private RefreshHandler configHelper;
    private FacebookReferralDialog gameSession;
    private int roomStatus = 0;
    private String cachedUserId;

    private void handleNetworkError(FirebaseNetworkException exception, int splashStatus) {
        switch (splashStatus) {
            // Status 7 hands off to permissionHelper with (0, null) and shows no toast. With no
            // listener nothing happens.
            case 7:
                if (permissionHelper != null) permissionHelper.onItemSelected(0, null);
                break;
            default:
                if (exception != null && exception.getMessage() != null)
                    ToastManager.getInstance().showToast(exception.getMessage(), false);
                else
                    ToastManager.getInstance().showToast(getString(R.string.tryAgainLater), false);
                switch (splashStatus) {
                    // Status 10 also reports the claim result as -1 after the toast.
                    case 10:
                        showClaimResult(-1);
                        break;
                }
                break;
        }
    }

    private void handleFunctionsError(FirebaseFunctionsException exception,
                                      FirebaseFunctionsException.Code code, int splashStatus) {
        switch (splashStatus) {
            case 7:
                if (permissionHelper != null) permissionHelper.onItemSelected(0, null);
                break;
            default:
                // FAILED_PRECONDITION shows the not-authenticated message; every other code shows
                // the generic one.
                if (code == FirebaseFunctionsException.Code.FAILED_PRECONDITION)
                    ToastManager.getInstance()
                            .showToast(getString(R.string.notAuthenticated), false);
                else
                    ToastManager.getInstance().showToast(getString(R.string.tryAgainLater), false);
                break;
        }
    }

    public void fetchGameConst() {
        String uId = getUserId();
        // Nothing is called without a user id. The result is handled with status 5.
        if (uId != null) {
            Map<String, Object> data = new HashMap<>();
            // The version goes as the string "920", the same literal the other calls send.
            data.put("v", String.valueOf(920));
            callCloudFunction("fetchGameConst", data).addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
                @Override
                public void onComplete(Task<Map<String, Object>> task) {
                    handleFunctionResult(task, 5);
                }
            });
        }
    }

    public int getPendingRequestCode() {
        return attemptCount;
    }

    public void setPendingRequestCode(int requestCode) {
        attemptCount = requestCode;
    }

    /**
     * Refreshes HomeFragment after a purchase. An empty back stack or any other screen leaves
     * everything untouched.
     */
    private void refreshHomeScreen() {
        FragmentManager fm = e();
        if (fm.e() > 0) {
            String screen = fm.a(fm.e() - 1).i();
            String tag = screen;
            // only act when the home screen is on top of the back stack
            switch (screen.hashCode()) {
                case 3208415:
                    // The hash case only narrows the match and equals decides. Any other name
                    // falls to "-1", which matches no case.
                    if (tag.equals("home")) {
                        tag = "0";
                    }
                    break;
                default:
                    tag = "-1";
            }
            switch (tag) {
                case "0":
                    Fragment fragment = e().a(screen);
                    if (fragment != null &&
                            fragment instanceof HomeFragment) {
                        ((HomeFragment) fragment).refreshAfterPurchase();
                    }
                    break;
            }
        }
    }

    /**
     * Joins the league when the user qualifies; every refusal reports onFailure to a non-null
     * callback.
     */
    public void joinLeague(boolean manualJoin, final LeagueService.LeagueCallback callback) {
        final String uId = getUserId();
        Account stats = AppPreferences.getInstance().getUserStats();
        // The reset flag is handled before the status and date checks, so a pending reset clears
        // stored data even when the join is then refused.
        if (AppPreferences.getInstance().isResetLeague()) {
            AppPreferences.getInstance().setLeagueData(null);
            AppPreferences.getInstance().clearResetLeague();
        }
        final int status = AppPreferences.getInstance().getLeagueStatus();
        // Requires a user id, cached stats at or above the required level, and league status 1 or
        // 3.
        if (uId != null && stats != null &&
                stats.getL() >= AppPreferences.getInstance().getRequiredLeagueLevel() &&
                (status == 1 || status == 3)) {
            int loginStatus = AuthManager.getInstance().getLoginState(getCurrentUser());
            // date check
            boolean dateValid = true;
            String jsonData = AppPreferences.getInstance().getLeagueData();
            // No stored league data leaves dateValid true, so only the other conditions decide.
            if (jsonData != null && !jsonData.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeZone(TimeZone.getTimeZone(jsonObject.optString("timeZone",
                            "UTC")));
                    // With a current league (code 200) a new join waits until its endAt has
                    // passed; with any other code it waits for startAt. Missing times default to
                    // 0, which any current time is after.
                    if (jsonObject.optInt("code") == 200) {
                        long endAt = jsonObject.optLong("endAt", 0);
                        Calendar serverDate = Calendar.getInstance();
                        serverDate.setTimeZone(TimeZone.getTimeZone(jsonObject.optString("timeZone",
                                "UTC")));
                        serverDate.setTimeInMillis(endAt);
                        // after() compares instants, so the time zones set above do not change the
                        // outcome. It is strict: with endAt 1000 and now 1000 the join is refused.
                        if (!calendar.after(serverDate)) {
                            dateValid = false;
                        }
                    } else {
                        long startAt = jsonObject.optLong("startAt", 0);
                        Calendar serverDate = Calendar.getInstance();
                        serverDate.setTimeZone(TimeZone.getTimeZone(jsonObject.optString("timeZone",
                                "UTC")));
                        serverDate.setTimeInMillis(startAt);
                        if (!calendar.after(serverDate)) {
                            dateValid = false;
                        }
                    }
                } catch (Exception e) {
                    com.google.b.a.a.a.a.a_2.a(e);
                    // Unreadable stored data blocks the join rather than allowing it.
                    dateValid = false;
                }
            }
            if (dateValid &&
                    (loginStatus == 4 || loginStatus == 5)) {
                DebugLog.log("###", "League: join, now sending request.");
                final LeagueService service = new LeagueService();
                // Stored league data is cleared before the request, so if it fails the next call
                // finds no data and passes the date check.
                AppPreferences.getInstance().setLeagueData(null);
                final PlayerProfile profile = AppPreferences.getInstance().getUserData();
                service.joinLeague(this, uId, profile.getC(), profile.getA(),
                        profile.getN(), new LeagueService.LeagueCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                if (response != null) {
                                    try {
                                        if (response.getBoolean("status")) {
                                            if (response.getInt("code") == 200) {
                                                // A response for another uid counts as a failure and
                                                // nothing is stored.
                                                if (response.getString("uid").equals(uId)) {
                                                    DebugLog.log("###", "League: join, response-> "
                                                            + response.toString());
                                                    cancelLeagueTimer();
                                                    AppPreferences.getInstance()
                                                            .setLeagueData(response.toString());
                                                    // Must be cleared before syncTierId, which returns
                                                    // at once while the saved flag is set; otherwise the
                                                    // new tier would never be written.
                                                    AppPreferences.getInstance()
                                                            .setSavedLeagueState(false);
                                                    syncTierId();
                                                    checkLastWeekResult();
                                                    refreshHomeState();
                                                    // Notifications are scheduled only for status 1, not
                                                    // for 3.
                                                    if (status == 1) {
                                                        service.scheduleLeagueNotifications(
                                                                getUserId());
                                                    }
                                                    // The caller gets null, not the response; the
                                                    // response is already in stored league data.
                                                    if (callback != null) callback.onSuccess(null);
                                                } else if (callback != null) callback.onFailure();
                                            } else {
                                                // The response is stored before scheduleLeagueTimer
                                                // runs because the timer reads startAt from stored
                                                // league data, and it arms only when that stored
                                                // code is -1.
                                                DebugLog.log("###", "League: join, response-> " +
                                                        response.toString());
                                                // update next period
                                                AppPreferences.getInstance()
                                                        .setLeagueData(response.toString());
                                                // set timer for next period
                                                scheduleLeagueTimer();
                                                if (callback != null) callback.onFailure();
                                            }
                                        } else {
                                            if (callback != null) callback.onFailure();
                                        }
                                    } catch (JSONException e) {
                                        com.google.b.a.a.a.a.a_2.a(e);
                                        if (callback != null) callback.onFailure();
                                    }
                                }
                            }

                            @Override
                            public void onFailure() {
                                if (callback != null) callback.onFailure();
                            }
                        });
            } else {
                DebugLog.log("###", "League: join, user conditions not met. date & login");
                if (callback != null) callback.onFailure();
            }
        } else {
            DebugLog.log("###", "League: join, user conditions not met.");
            if (callback != null) callback.onFailure();
        }
    }

    /**
     * Pushes the current tier to the S node once per joined league, only for status 1 and code
     * 200; parse errors are ignored.
     */
    private void syncTierId() {
        if (!AppPreferences.getInstance().isSavedLeagueState()) {
            int status = AppPreferences.getInstance().getLeagueStatus();
            if (status == 1) {
                String leagueData = AppPreferences.getInstance().getLeagueData();
                if (leagueData != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(leagueData);
                        int severCode = jsonObject.getInt("code");
                        if (severCode == 200) {
                            final int tierId = jsonObject.optInt("tierId", 0);
                            final String userId = getUserId();
                            final Account stats = AppPreferences.getInstance().getUserStats();
                            final DatabaseReference db = getDatabase();
                            if (tierId > 0 && userId != null && db != null) {
                                final Map<String, Object> map = new HashMap<>();
                                map.put("cl", tierId);
                                // tl is only ever raised. Tier 3 over a stored tl of 2 writes cl
                                // and tl; over a stored tl of 5 it writes only cl. With no cached
                                // stats tl is not written.
                                final boolean canUpdateTl = stats != null &&
                                        tierId > stats.getTl();
                                if (canUpdateTl) map.put("tl", tierId);
                                db.child("S").child(userId).
                                        a(map, new DatabaseReference.CompletionListener() {
                                            @Override
                                            public void onComplete(DatabaseError dbError,
                                                                   DatabaseReference reference) {
                                                // The local copy and the saved flag change only
                                                // after the write succeeds, so a failed write is
                                                // tried again on the next sync.
                                                if (dbError == null) {
                                                    Account myData =
                                                            AppPreferences.getInstance().
                                                            getUserStats();
                                                    if (myData != null) {
                                                        myData.setCl(tierId);
                                                        if (canUpdateTl) myData.setTl(tierId);
                                                        AppPreferences.getInstance().
                                                                setUserStats(myData);
                                                        AppPreferences.getInstance().
                                                                setSavedLeagueState(true);
                                                    }
                                                }
                                            }
                                        });
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    public void sendLeagueScore(long value) {
        final String userId = getUserId();
        final int status = AuthManager.getInstance().getLoginState(getCurrentUser());
        final int leagueStatus = AppPreferences.getInstance().getLeagueStatus();
        if (userId != null && (status == 4 || status == 5) &&
                (leagueStatus == 1 || leagueStatus == 3)) {
            PlayerProfile profile = AppPreferences.getInstance().getUserData();
            // The score sent is the running total. With 40 pending and value 10 it sends 50; a
            // failure stores 50, and the next call with 5 sends 55.
            final long leagueScore = getStoredLeagueScore() + value;
            DebugLog.log("###", "League: now sending score- " + leagueScore);
            new LeagueService().submitScore(this, userId, profile.getC(), profile.getA(),
                    profile.getN(), leagueScore, new LeagueService.LeagueCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            if (getApplicationContext() != null) {
                                // A successful send zeroes the pending total, so later calls start
                                // from value alone.
                                AppPreferences.getInstance().setLeagueScoreToBeSent(0);
                                DebugLog.log("###", "League: now sent score- " + leagueScore);
                                ToastManager.getInstance().showMessage("League: now sent score- " +
                                        leagueScore);
                            }
                        }

                        @Override
                        public void onFailure() {
                            if (getApplicationContext() != null) {
                                storeLeagueScore(leagueScore);
                                DebugLog.log("###", "League: failed to send score- " + leagueScore);
                            }
                        }
                    });
        }
    }

    /**
     * Pending score counts only if it was stored under the same league key,
     * weekId###tierId###cohortId (week "w1", tier 2, cohort 5 gives "w1###2###5"). A different key
     * discards the old score. Any other code or unreadable data returns 0 without clearing.
     */
    private long getStoredLeagueScore() {
        String jsonData = AppPreferences.getInstance().getLeagueData();
        long score = 0;
        if (jsonData != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                int code = jsonObject.getInt("code");
                if (code == 200) {
                    String myLeagueId = jsonObject.getString("weekId") + "###" +
                            jsonObject.getInt("tierId") + "###" + jsonObject.getInt("cohortId");
                    if (myLeagueId.equals(AppPreferences.getInstance().getPreviousScoreData())) {
                        score = AppPreferences.getInstance().getLeagueScoreToBeSent();
                    } else {
                        AppPreferences.getInstance().setLeagueScoreToBeSent(0);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return score;
    }

    /**
     * Stores the total together with its league key so getStoredLeagueScore can reject it after a
     * league change. Nothing is stored unless code is 200.
     */
    private void storeLeagueScore(long value) {
        String jsonData = AppPreferences.getInstance().getLeagueData();
        if (jsonData != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                int code = jsonObject.getInt("code");
                if (code == 200) {
                    String myLeagueId = jsonObject.getString("weekId") + "###" +
                            jsonObject.getInt("tierId") + "###" + jsonObject.getInt("cohortId");
                    AppPreferences.getInstance().setPreviousScoreData(myLeagueId);
                    AppPreferences.getInstance().setLeagueScoreToBeSent(value);
                }
            } catch (Exception ignored) {
            }
        }
    }


    private void setAnalyticsUserId() {
        String userId = getUserId();
        if (userId != null) analytics.setUserProperty("user_Id", userId);
    }

    private void trackDaysSinceInstall() {
        String savedDate = AppPreferences.getInstance().getSavedDateForLogs();
        if (savedDate != null) {
            long daysSince = daysSince(savedDate);
            // Only the exact days 1, 7, 15 and 30 log an event, so a day without a launch is
            // skipped for good. The saved day stops later launches on the same day from logging
            // again.
            if ((daysSince == 1 || daysSince == 7 || daysSince == 15 || daysSince == 30)
                    && AppPreferences.getInstance().getSavedDayForLogs() != daysSince) {
                AppPreferences.getInstance().setSavedDayForLogs(daysSince);
                logAnalyticsEvent("D"+daysSince);
            }
            Log.d("Day", "" + daysSince);
        } else {
            String currentDate = LudoUtils.formatDateWithPattern(System.currentTimeMillis(),
                    "yyyy/MM/dd");
            AppPreferences.getInstance().setSavedDateForLogs(currentDate);
            Log.d("Day", "" + 0);
        }
    }

    private void logAnalyticsEvent(String type) {
        Bundle params = new Bundle();
        logEvent(type, params);
    }

    private long daysSince(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
        Date d1 = null;
        try {
            d1 = format.parse(date);
        } catch (ParseException e) {
            com.google.b.a.a.a.a.a_2.a(e);
        }
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        long diff = c2.getTimeInMillis() - c1.getTimeInMillis();
        // Integer division counts whole 24-hour periods since local midnight of the saved date: 47
        // hours gives 1.
        return (diff / (1000 * 60 * 60 * 24));
    }

    private void logReturningUser() {
        String savedDate = AppPreferences.getInstance().getFirstInstallDate();
        String currentDate = LudoUtils.getCurrentDate();
        if (savedDate == null) {
            AppPreferences.getInstance().setFirstInstallDate(currentDate);
            savedDate = currentDate;
        }
        int purchaseSate = AppPreferences.getInstance().getPurchaseState();
        if (analytics != null) {
            // "Returning" stays "0" for the whole install day and becomes "1" on any later date.
            analytics.setUserProperty("Returning",
                    savedDate.equalsIgnoreCase(currentDate) ? "0" : "1");
            analytics.setUserProperty("Purchased", String.valueOf(purchaseSate));
        }
    }

    public com.google.firebase.functions.a_2 getFunctions() {
        return cloudFunctions;
    }

    public void deductGiftCoins(String giftId, int amount) {
        Map<String, Object> data = new HashMap<>();
        data.put("giftId", giftId);
        data.put("no", amount);
        callCloudFunction("giftCoinsDeduction", data).addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
            @Override
            public void onComplete(Task<Map<String, Object>> task) {
                handleFunctionResult(task, 6);
            }
        });
    }

    /**
     * Adds one win or loss to the Ai node and caches the resulting node as JSON.
     */
    public void updateWinLossRecord(final boolean success) {
        final DatabaseReference db = getDatabase();
        if (db != null) {
            db.child("Ai").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    PlayerStats aiData = mutableData.getValue(PlayerStats.class);
                    if (aiData == null) {
                        // Firebase may call doTransaction first with no value and rerun it with
                        // the server's, so this must stay free of side effects. Returning
                        // unchanged data when empty creates no node.
                        return Transaction.success(mutableData);
                    }
                    if (success) aiData.setW(aiData.getW() + 1);
                    else aiData.setL(aiData.getL() + 1);
                    mutableData.a(aiData);
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError dbError, boolean committed,
                                       DataSnapshot currentData) {
                    if (dbError == null && currentData != null) {
                        PlayerStats post = currentData.getValue(PlayerStats.class);
                        if (post != null) {
                            AppPreferences.getInstance()
                                    .setAiMatchData(new Gson().toJson(post));
                        }
                    }
                }
            });
        }
    }

    /**
     * Same screen check as refreshHomeScreen, then rebinds the home listeners.
     */
    public void refreshHomeView() {
        FragmentManager fm = e();
        if (fm != null && fm.e() > 0) {
            String screen = fm.a(fm.e() - 1).i();
            String tag = screen;
            switch (screen.hashCode()) {
                case 3208415:
                    if (tag.equals("home")) {
                        tag = "0";
                    }
                    break;
                default:
                    tag = "-1";
            }
            switch (tag) {
                case "0":
                    Fragment fragment = e().a(screen);
                    if (fragment != null &&
                            fragment instanceof HomeFragment) {
                        ((HomeFragment) fragment).rebindMainListeners();
                    }
                    break;
            }
        }
    }

    private void checkLastWeekResult() {
        String jsonData = AppPreferences.getInstance().getLeagueData();
        if (jsonData != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                // For lastWeek "12_3" the compared week is "12". An empty or missing value returns
                // without change.
                String weekInfo = jsonObject.optString("lastWeek", null);
                if (weekInfo == null || weekInfo.isEmpty()) return;
                String[] weekData = weekInfo.split("_");
                String weekId = AppPreferences.getInstance().getClaimedRewardLeague();
                // With no locally known claimed week the answer is read from the database. Once
                // found, the fetch re-enters this method, which then takes the compare branch and
                // does not fetch again.
                if (weekId == null) fetchLastWeekFromDb();
                else if (!weekId.equalsIgnoreCase(weekData[0])) {
                    AppPreferences.getInstance().setCanClaimLeagueData(true);
                    refreshHomeData();
                }
            } catch (JSONException e) {
                com.google.b.a.a.a.a.a_2.a(e);
            }
        }
    }

    private void fetchLastWeekFromDb() {
        try {
            DatabaseReference firebaseDatabase = FirebaseDatabase.getInstance(getString(
                    R.string.realTimeDbEconomyInstance)).getReference();
            String userID = (getUserId());
            if (userID != null && !TextUtils.isEmpty(userID)) {
                firebaseDatabase.child("L")
                        .child((userID))
                        .b(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.b() != null) {
                                    String value = dataSnapshot.getValue(String.class);
                                    // A null or empty value changes nothing and does not re-enter
                                    // checkLastWeekResult.
                                    if (value != null && !TextUtils.isEmpty(value)) {
                                        AppPreferences.getInstance()
                                                .setClaimedRewardLeague(value);
                                        checkLastWeekResult();
                                    }
                                } else {
                                    AppPreferences.getInstance().setCanClaimLeagueData(true);
                                    refreshHomeData();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError error) {
                            }
                        });
            }
        } catch (Exception e) {
            com.google.b.a.a.a.a.a_2.a(e);
        }
    }

    public void claimLeagueReward(int rank, int league, int weekId, int currentLeagueId) {
        String uId = getUserId();
        if (uId != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("rank", String.valueOf(rank));
            data.put("league", String.valueOf(league));
            data.put("week", String.valueOf(weekId));
            data.put("currentLeague", String.valueOf(currentLeagueId));
            data.put("v", String.valueOf(920));
            // The claiming week is saved before the call, so it is set even if the call fails.
            AppPreferences.getInstance().setClaimingWeekId(String.valueOf(weekId));
            callCloudFunction("leagueRewardClaim", data).addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
                @Override
                public void onComplete(Task<Map<String, Object>> task) {
                    handleFunctionResult(task, 8);
                }
            });
        }
    }

    public void claimGemsReward(int level) {
        Map<String, Object> data = new HashMap<>();
        data.put("x", 1);
        data.put("premium", false);
        data.put("v", "920");
        // Sends the device's default time zone id.
        data.put("z", TimeZone.getDefault() != null ? TimeZone.getDefault().getID() : null);
        callCloudFunction("onGemsRewardFunc", data).addOnCompleteListener(new OnCompleteListener<Map<String, Object>>() {
            @Override
            public void onComplete(Task<Map<String, Object>> task) {
                handleFunctionResult(task, 9);
            }
        });
    }

    private void scheduleLeagueTimer() {
        final String uId = getUserId();
        final int status = AppPreferences.getInstance().getLeagueStatus();
        // Only league status 1 or 3 with a user id can arm the timer, and only when the stored
        // code is -1.
        if ((status == 3 || status == 1) && uId != null) {
            String jsonData = AppPreferences.getInstance().getLeagueData();
            if (jsonData != null && !jsonData.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    int code = jsonObject.optInt("code");
                    if (code == -1) {
                        long startAt = jsonObject.optLong("startAt", 0);
                        long timeSince = startAt - System.currentTimeMillis();
                        // The delay is startAt minus now. A start 60000 ms ahead fires in 60 s, a
                        // start already past gives a negative delay and nothing is scheduled, and
                        // exactly now (0) fires at once.
                        if (timeSince > -1) {
                            // Cancelling first keeps at most one pending start timer.
                            cancelLeagueTimer();
                            configHelper = new RefreshHandler(this);
                            Message message = configHelper.obtainMessage(10);
                            // The what set by obtainMessage is overwritten here, and
                            // cancelLeagueTimer removes messages by 15, so both places must keep
                            // the same value.
                            message.what = 15;
                            Bundle args = new Bundle();
                            args.putString("uid", uId);
                            message.setData(args);
                            configHelper.sendMessageDelayed(message, timeSince);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void cancelLeagueTimer() {
        // Clearing the field lets scheduleLeagueTimer build a fresh handler next time.
        if (configHelper != null) {
            configHelper.removeMessages(15);
            configHelper = null;
        }
    }

    public boolean isFeatureEnabled() {
        String vcFeature = VoiceChatPrefs.getVoiceChatServer();
        // Only the exact value "1" enables it; null or anything else disables it.
        return vcFeature != null && vcFeature.equals("1");
    }

    private void onLeagueValueChanged(Integer newValue) {
        if (newValue == null) newValue = 0;
        int lastSavedValue = AppPreferences.getInstance().getLastRemovedLeagueAt();
        // Only a strictly larger value resets, so a repeat of the same value does not force
        // another rejoin. Null counts as 0.
        if (newValue > lastSavedValue) {
            // perform reset and join operation
            AppPreferences.getInstance().setLeagueData(null);
            AppPreferences.getInstance().setLastRemovedLeagueAt(newValue);
            // Clearing the claimed week makes checkLastWeekResult read it from the database again
            // after the join.
            AppPreferences.getInstance().setClaimedRewardLeague(null);
            joinLeague(false, null);
        }
    }

    /**
     * Same screen check as refreshHomeScreen, then shows the weekly result.
     */
    private void refreshHomeData() {
        FragmentManager fm = e();
        if (fm.e() > 0) {
            String screen = fm.a(fm.e() - 1).i();
            String tag = screen;
            switch (screen.hashCode()) {
                case 3208415:
                    if (tag.equals("home")) {
                        tag = "0";
                    }
                    break;
                default:
                    tag = "-1";
            }
            switch (tag) {
                case "0":
                    Fragment fragment = e().a(screen);
                    if (fragment != null &&
                            fragment instanceof HomeFragment) {
                        ((HomeFragment) fragment).showWeeklyResult();
                    }
                    break;
            }
        }
    }

    /**
     * Same screen check as refreshHomeScreen, then refreshes the league badge.
     */
    private void refreshHomeState() {
        FragmentManager fm = e();
        if (fm.e() > 0) {
            String screen = fm.a(fm.e() - 1).i();
            String tag = screen;
            switch (screen.hashCode()) {
                case 3208415:
                    if (tag.equals("home")) {
                        tag = "0";
                    }
                    break;
                default:
                    tag = "-1";
            }
            switch (tag) {
                case "0":
                    Fragment fragment = e().a(screen);
                    if (fragment != null &&
                            fragment instanceof HomeFragment) {
                        ((HomeFragment) fragment).refreshLeagueBadge();
                    }
                    break;
            }
        }
    }

    /**
     * Same screen check as refreshHomeScreen; on any other screen the callback is never handed on.
     */
    private void notifyLoginRequired(final HomeFragment.AuthCallback callback) {
        FragmentManager fm = e();
        if (fm.e() > 0) {
            String screen = fm.a(fm.e() - 1).i();
            String tag = screen;
            switch (screen.hashCode()) {
                case 3208415:
                    if (tag.equals("home")) {
                        tag = "0";
                    }
                    break;
                default:
                    tag = "-1";
            }
            switch (tag) {
                case "0":
                    Fragment fragment = e().a(screen);
                    if (fragment != null &&
                            fragment instanceof HomeFragment) {
                        ((HomeFragment) fragment).showLoginRequired(callback);
                    }
                    break;
            }
        }
    }

    public void signOut() {
        try {
            FirebaseAuth auth = getFirebaseAuth();
            // Cached stats and profile are cleared only when an auth instance exists. Exceptions
            // are logged and not rethrown.
            if (auth != null) {
                auth.f();
                AppPreferences.getInstance().setUserStats((Account) null);
                AppPreferences.getInstance().setUserData((PlayerProfile) null);
            }
        } catch (Exception e) {
            com.google.b.a.a.a.a.a_2.a(e);
        }
    }

    private void detachHomeListener() {
        // The countdown is computed on every call, before and regardless of the screen check.
        GoldCountdown.getInstance().computeCountdownText(this);
        FragmentManager fm = e();
        if (fm.e() > 0) {
            String screen = fm.a(fm.e() - 1).i();
            String tag = screen;
            switch (screen.hashCode()) {
                case 3208415:
                    if (tag.equals("home")) {
                        tag = "0";
                    }
                    break;
                default:
                    tag = "-1";
            }
            switch (tag) {
                case "0":
                    Fragment fragment = e().a(screen);
                    if (fragment != null &&
                            fragment instanceof HomeFragment) {
                        ((HomeFragment) fragment).startOnlineCountPolling();
                    }
                    break;
            }
        }
    }

    public interface ResultCallback {
        void onResult(String value);
    }
}
