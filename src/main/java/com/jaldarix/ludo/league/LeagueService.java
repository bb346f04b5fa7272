/*
 * Talks to league endpoints over Volley and schedules league reminder jobs with WorkManager.
 * joinLeague, submitScore and getLeaderboard each wrap their fields in a JSON object under the key
 * "data" and hand it to makeCall, which sends it once and reports through a LeagueCallback.
 * submitScore and scheduleLeagueNotifications depend on league data cached as a JSON string in
 * AppPreferences, and proceed only when its "code" is 200. scheduleLeagueNotifications replaces
 * all pending WorkManager work with two LeagueWorker jobs timed around the cached end time.
 */
package com.jaldarix.ludo.league;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.network.RequestManager;
import com.jaldarix.ludo.service.LeagueWorker;
import com.jaldarix.ludo.util.AppPreferences;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LeagueService {
    /**
     * Incremented once per joinLeague call and not reset anywhere in this class.
     */
    private int callCount = 0;

    /**
     * A null country is sent as an empty string and v as the integer 920; a JSONException is only
     * printed, so the callback is never called on that path.
     */
    public void joinLeague(Context context, String uid, String country, String avtaar, String name, final LeagueCallback callback){

        callCount++;
        try {
            JSONObject body = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("uid",uid);
            data.put("name",name);
            data.put("avtaar",avtaar);
            data.put("country",country == null?"":country);
            data.put("v",920);
            body.put("data",data);
            makeCall(context,body,context.getString(R.string.joinLeagueService),"join_league", callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void submitScore(Context context,String uid, String country, String avtaar, String name,long score, final LeagueCallback callback) {

        Log.e("Main","submitScore called");
        // Without cached league data there is nothing to take the week, tier and cohort from, so
        // the call fails at once.
        String data = AppPreferences.getInstance().getLeagueData();
        if (data == null){
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            // Only a cached code of 200 proceeds; a missing key or wrong type throws
            // JSONException, which also ends in onFailure. Note v is sent here as the string
            // "920", not the integer used by joinLeague.
            if (jsonObject.getInt("code") == 200) {
                JSONObject body = new JSONObject();
                JSONObject dataObj = new JSONObject();
                dataObj.put("weekId",jsonObject.getString("weekId"));
                dataObj.put("tierId",jsonObject.getInt("tierId"));
                dataObj.put("cohortId",jsonObject.getInt("cohortId"));
                dataObj.put("coins",score);
                dataObj.put("name",name);
                dataObj.put("avtaar",avtaar);
                dataObj.put("country",country);
                dataObj.put("uid",uid);
                dataObj.put("v",String.valueOf(920));
                body.put("data",dataObj);
                makeCall(context,body,context.getString(R.string.submitScoreLeagueService),"submit_league",callback);
            } else if (callback != null) {
                callback.onFailure();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Builds a JsonObjectRequest with a non-null body, which Volley sends as POST, and delivers at
     * most one callback per request.
     */
    private void makeCall(Context context, JSONObject body, String url, final String type, final LeagueCallback callback) {
        JsonObjectRequest mJsonRequest = new JsonObjectRequest(
                url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // onSuccess fires whenever the response has a boolean "status", whether
                        // true or false; a missing or non-boolean status throws and gives
                        // onFailure, and a null response calls neither.
                        if (response != null){
                            try {
                                Log.e("Main", "Response : makeCall0 response = " + response.getBoolean("status"));
                                if (callback != null) {
                                    callback.onSuccess(response);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (callback != null) {
                                    callback.onFailure();
                                }
                            }
                        }
                        Log.e("Main", "Response : makeCall0 response = " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Main", "Response : makeCall0 error = " + error);
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                });
        // Caching is off and the policy allows 0 retries with a 15000 ms timeout, so a slow or
        // failed attempt goes straight to onErrorResponse.
        mJsonRequest.setShouldCache(false);
        mJsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance().addRequest(mJsonRequest,"");
    }

    /**
     * leagueId is sent under the key weekId; a JSONException is only printed and no callback runs.
     */
    public void getLeaderboard(Context context, int leagueId, int tierId, int cohortId, final LeagueCallback callback){
        try {
            JSONObject body = new JSONObject();
            JSONObject dataObj = new JSONObject();
            dataObj.put("weekId",leagueId);
            dataObj.put("tierId",tierId);
            dataObj.put("cohortId",cohortId);
            dataObj.put("v",String.valueOf(920));
            body.put("data",dataObj);
            makeCall(context,body,context.getString(R.string.ldbLeagueService),"ldb_league",callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting a time zone on these Calendars does not change getTimeInMillis, so both delays
     * depend only on the cached endAt and the device clock, and a missing endAt of 0 makes both
     * negative.
     */
    public void scheduleLeagueNotifications(String uid){
        Log.e("Main","submitScore called");
        String data = AppPreferences.getInstance().getLeagueData();
        if (data == null){
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject.getInt("code") == 200) {
                JSONObject dataObj = new JSONObject();
                dataObj.put("weekId",jsonObject.getString("weekId"));
                dataObj.put("tierId",jsonObject.getInt("tierId"));
                dataObj.put("cohortId",jsonObject.getInt("cohortId"));

                long endAt = jsonObject.optLong("endAt",0);
                Calendar end = Calendar.getInstance();
                end.setTimeZone(TimeZone.getTimeZone(jsonObject.optString("timeZone","UTC")));
                end.setTimeInMillis(endAt);

                Calendar current = Calendar.getInstance();
                current.setTimeZone(TimeZone.getTimeZone(jsonObject.optString("timeZone","UTC")));

                long startAt = jsonObject.optLong("startAt",0);
                Calendar start = Calendar.getInstance();
                start.setTimeZone(TimeZone.getTimeZone(jsonObject.optString("timeZone","UTC")));
                start.setTimeInMillis(startAt);

                Random random = new Random();
                // nextInt(23)+1 picks 1 to 23 hours before the end; example: end 30 hours away and
                // a pick of 5 gives a 25-hour delay, while startDelay is end plus 24 hours, so 54
                // hours.
                long delay = end.getTimeInMillis() - (random.nextInt(24-1)+1)*60*60*1000 - System.currentTimeMillis();
                long startDelay = end.getTimeInMillis() + (24*60*60*1000) - System.currentTimeMillis();
                Log.d("###","league notif: setting work manager for end: " + delay + ", ended: " + startDelay);
                // cancelAllWork cancels every job of the app, not just these tags, so calling
                // again replaces the earlier pair along with any other queued work.
                WorkManagerHolder.getInstance().getWorkManager().cancelAllWork();
                Constraints mConstraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED) // Add Network constraints
                        .build();
                // Worker type 1 is the end reminder; both jobs wait for a connected network before
                // running.
                OneTimeWorkRequest mWorkRequest = new OneTimeWorkRequest.Builder(LeagueWorker.class)
                        .setInputData(buildWorkData(jsonObject,uid,1))
                        .setConstraints(mConstraints)
                        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                        .addTag("LEAGUE_END_INTIMATION")
                        .build();
                WorkManagerHolder.getInstance().getWorkManager().enqueue(mWorkRequest);
                // Worker type 2 runs a day after the end time.
                OneTimeWorkRequest mWorkRequest2 = new OneTimeWorkRequest.Builder(LeagueWorker.class)
                        .setInputData(buildWorkData(jsonObject,uid,2))
                        .setConstraints(mConstraints)
                        .setInitialDelay(startDelay, TimeUnit.MILLISECONDS)
                        .addTag("LEAGUE_START_INTIMATION")
                        .build();
                WorkManagerHolder.getInstance().getWorkManager().enqueue(mWorkRequest2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the whole cached league JSON as a string along with the type and uid; a null JSON
     * object yields empty Data.
     */
    private Data buildWorkData(JSONObject jsonWorkData, String uid, int workerType){
        Data.Builder builder = new Data.Builder();
        if (jsonWorkData!=null) {
            builder.putString("WORKER_DATA",jsonWorkData.toString());
            builder.putInt("WORKER_TYPE",workerType);
            builder.putString("uId",uid);
        }
        return builder.build();
    }

    /**
     * Each request reaches at most one of these methods, and some failure paths reach neither.
     */
    public interface LeagueCallback {
        void onSuccess(JSONObject jsonObject);
        void onFailure();
    }
}
