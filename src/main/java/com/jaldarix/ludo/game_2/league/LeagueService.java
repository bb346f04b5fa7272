/*
 * Sends three kinds of JSON requests through a shared request queue: joining a league, submitting
 * a coin score and loading a leaderboard. Each public method wraps its fields in an outer object
 * under the key "data", takes the endpoint URL from string resources and passes both to
 * sendRequest, which reports back through a LeagueCallback. submitScore relies on league data
 * already saved in preferences and reports onError until that data exists.
 */
package com.jaldarix.ludo.game_2.league;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jaldarix.ludo.R;
import com.jaldarix.ludo.serverUtils.RequestManager;
import com.jaldarix.ludo.util.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * League service for joining leagues, submitting scores and loading the league leaderboard.
 */
public class LeagueService {

    /**
     * Counts joinLeague calls on this instance; no other shown method changes it.
     */
    private int requestCount;

    /**
     * Sends {"data":{"uid","name","avtaar","country"}}; a JSONException while building it only
     * prints its stack trace.
     */
    public void joinLeague(Context context, String uid, String countryCode, String avtaar, String playerName, LeagueCallback callback) {
        requestCount++;
        try {
            JSONObject reqObj = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("uid", uid);
            data.put("name", playerName);
            data.put("avtaar", avtaar);
            data.put("country", countryCode);
            reqObj.put("data", data);
            sendRequest(context, reqObj, context.getString(R.string.joinLeagueService), "join_league", callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void submitScore(Context context, String uid, String countryCode, String avtaar, String playerName, long coins, LeagueCallback callback) {
        Log.e("Main", "submitScore called");
        // The stored JSON must hold weekId as a string and tierId and cohortId as ints, e.g.
        // stored {"weekId":"w7","tierId":2,"cohortId":5} with 300 coins sends those three values
        // plus coins 300 and the player fields.
        String leagueDataJson = PreferenceManager.getInstance().getLeagueData();
        if (leagueDataJson != null) {
            try {
                JSONObject leagueObj = new JSONObject(leagueDataJson);
                JSONObject reqObj = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("weekId", leagueObj.getString("weekId"));
                data.put("tierId", leagueObj.getInt("tierId"));
                data.put("cohortId", leagueObj.getInt("cohortId"));
                data.put("coins", coins);
                data.put("name", playerName);
                data.put("avtaar", avtaar);
                data.put("country", countryCode);
                data.put("uid", uid);
                reqObj.put("data", data);
                sendRequest(context, reqObj, context.getString(R.string.submitScoreLeagueService), "submit_league", callback);
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onError();
                }
            }
        } else if (callback != null) {
            callback.onError();
        }
    }

    /**
     * Volley sends a request with a non-null JSON body as POST, so every call here posts the given
     * object.
     */
    private void sendRequest(Context context, JSONObject rule, String url, String tag, LeagueCallback callback) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, rule,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                // getBoolean throws if "status" is absent or not a boolean, so
                                // such a reply goes to onError. Either true or false counts as
                                // success, and the whole response goes to onSuccess.
                                Log.e("Main", "Response : makeCall0 response = " + response.getBoolean("status"));
                                if (callback != null) {
                                    callback.onSuccess(response);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (callback != null) {
                                    callback.onError();
                                }
                            }
                        }
                        Log.e("Main", "Response : makeCall0 response = " + response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Main", "Response : makeCall0 error = " + error);
                if (callback != null) {
                    callback.onError();
                }

            }
        });

        // Caching is turned off, so every call reaches the server.
        jsonObjectRequest.setShouldCache(false);
        // The timeout is 15000 ms with 0 retries, so a reply slower than 15 s fails once and goes
        // straight to onErrorResponse without being sent again.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestManager.getInstance().addToRequestQueue(jsonObjectRequest, "");
    }

    /**
     * Here weekId is sent as an int, while submitScore copies it from the stored data as a string.
     */
    public void loadLeaderboard(Context context, int weekId, int tierId, int cohortId, LeagueCallback callback) {
        try {
            JSONObject reqObj = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("weekId", weekId);
            data.put("tierId", tierId);
            data.put("cohortId", cohortId);
            reqObj.put("data", data);
            sendRequest(context, reqObj, context.getString(R.string.ldbLeagueService), "ldb_league", callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * onError carries no detail, so callers cannot tell a network failure from a bad or missing
     * payload.
     */
    public interface LeagueCallback {
        void onSuccess(JSONObject response);
        void onError();
    }
}
