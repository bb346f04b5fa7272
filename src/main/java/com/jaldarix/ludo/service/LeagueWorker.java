/*
 * Runs as a background WorkManager job that fetches a league leaderboard for one week, tier and
 * cohort, works out the user's dense rank by coins, and posts a league notification. doWork reads
 * the input data and picks the end or start handler; both call fetchLeagueResponse, which builds
 * the request body and sends it gzip-compressed through postJson. computeRank then parses the
 * reply with Gson, keeps and sorts players with coins, and numbers them with assignRanks.
 * showNotification keeps a daily "date_count" counter in AppPreferences and issues a notification
 * only while that counter is under the configured cap.
 */
package com.jaldarix.ludo.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.league.LeaderboardResponse;
import com.jaldarix.ludo.league.UserProfile;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.LudoUtils;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LeagueWorker extends Worker {
    public LeagueWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // A missing WORKER_TYPE defaults to 1, so the end handler runs unless another type is
        // given; any value other than 1 selects the start handler.
        int wType = getInputData().getInt("WORKER_TYPE", 1);
        String workerData = getInputData().getString("WORKER_DATA");
        String uId = getInputData().getString("uId");
        // Without league data or a user id nothing is fetched, and a JSON parse failure is only
        // logged; success is returned in every case, so WorkManager does not retry the job.
        if (workerData != null && !workerData.isEmpty() && uId != null) {
            try {
                JSONObject obj = new JSONObject(workerData);
                if (wType == 1) {
                    handleEndIntimation(obj, uId);
                } else {
                    handleStartIntimation(obj, uId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return Result.success();
    }


    private void handleStartIntimation(JSONObject dataJson, String uId) {
        String responseString = fetchLeagueResponse(dataJson);
        Log.d("###", "handleStartIntimation response: " + responseString);
        // computeRank gives -1 when the response is empty or the user is not among the players
        // with positive coins.
        int rank = computeRank(responseString, uId);
        // Only ranked users are notified here; rank 1 gets the winner title, every other rank gets
        // the check-your-rank message.
        if(rank > 0) {
            String body;
            String title;
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // Passed on as the notification id, so a later start notification replaces an earlier
            // one but not the one from the end handler, which uses 100.
            int requestCode = 101;
            if(rank == 1) {
                title = getApplicationContext().getString(R.string.leagueRank_1_msg);
                body = getApplicationContext().getString(R.string.congratulations);
            } else {
                title = getApplicationContext().getString(R.string.checkLeagueRank);
                body = getApplicationContext().getString(R.string.resultsOut);
            }
            showNotification(intent, title, body, requestCode);
        }
    }

    private void handleEndIntimation(JSONObject dataJson, String uId) {
        String responseString = fetchLeagueResponse(dataJson);
        Log.d("###", "handleEndIntimation response: " + responseString);
        int rank = computeRank(responseString, uId);
        String body;
        String title;
        // Unlike the start handler, this one always tries to notify; unranked users (rank -1) get
        // the badge prompt instead of being skipped.
        if(rank > 0) {
            if(rank == 1) {
                title = getApplicationContext().getString(R.string.leagueWinnerAnticipation);
                body = getApplicationContext().getString(R.string.whoWin);
            } else {
                title = getApplicationContext().getString(R.string.leaguePlayInvite);
                body = getApplicationContext().getString(R.string.fewHoursLeft);
            }
        } else {
            title = getApplicationContext().getString(R.string.secureLeagueBadge);
            body = getApplicationContext().getString(R.string.onlyFewHours);
        }

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        int requestCode = 100;
        showNotification(intent, title, body, requestCode);
    }

    /**
     * Example: stored "D_2" with today D and a cap of 3 gives count 2 < 3, so it shows and stores
     * "D_3"; the next call finds 3 not below 3 and shows nothing. A counter from another day
     * resets to today plus "_1".
     */
    private void showNotification(Intent intent, String title, String body, int requestCode) {
        try {
            boolean showNotif = false;
            String notifCountStr = AppPreferences.getInstance().getCurrentNotifCount();
            String currentDate = LudoUtils.getCurrentDate();
            // A missing or empty counter, or one without an underscore, is treated like a new day
            // and starts at 1.
            if(notifCountStr != null && !notifCountStr.isEmpty()) {
                String[] split = notifCountStr.split("_");
                if(split.length > 1) {
                    String dateStr = split[0];
                    if(currentDate.equals(dateStr)) {
                        String countStr = split[1];
                        int count = 0;
                        try {
                            // An unparsable count stays 0, so the notification is allowed and the
                            // counter restarts at 1.
                            count = Integer.parseInt(countStr);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        if(count < AppPreferences.getInstance().getNotificationCap()) {
                            showNotif = true;
                            // The counter is written before the notification is built, so a
                            // failure further down still uses up one of the day's slots.
                            AppPreferences.getInstance().setCurrentNotifCount(currentDate + "_" + (count + 1));
                        }
                    } else {
                        showNotif = true;
                        AppPreferences.getInstance().setCurrentNotifCount(currentDate +"_"+1);
                    }
                }else {
                    showNotif=true;
                    AppPreferences.getInstance().setCurrentNotifCount(currentDate +"_"+1);
                }
            } else {
                showNotif = true;
                AppPreferences.getInstance().setCurrentNotifCount(currentDate +"_"+1);
            }


            if(showNotif) {
                // Request code 0 is shared by both handlers, so they reuse one PendingIntent;
                // FLAG_UPDATE_CURRENT keeps it and replaces its extras with this intent's.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                //get the Uri for the notification sound bundled in the app's raw resources
                String uri = "android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.tap_sound;
                Uri defaultSoundUri = Uri.parse(uri);
                // The builder's channel id "default" must match the channel created below for the
                // notification to appear on API 26 and later.
                NotificationCompat.Builder notification =
                        new NotificationCompat.Builder(getApplicationContext(), "default")
                                .setSmallIcon(R.drawable.invite_notif_icon)
                                .setContentTitle(title)
                                .setContentText(body)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                                .setAutoCancel(true)
                                .setSound(defaultSoundUri)
                                .setContentIntent(pendingIntent);

                //get your NotificationManager
                NotificationManager notificationManager =
                        (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                //create the notification channel for APIs >= 26
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel with an id that already exists does not add a second one,
                    // so running this on every notification is harmless.
                    NotificationChannel channel =
                            new NotificationChannel("default", "Channel name",
                                    NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setDescription("Channel description");
                    notificationManager.createNotificationChannel(channel);
                }

                //issue the notification
                if (notificationManager != null)
                    notificationManager.notify(requestCode, notification.build());
            }
        } catch (Exception e) {
            // Any failure while checking the counter or posting is logged and swallowed, so doWork
            // still reports success.
            e.printStackTrace();
        }
    }

    /**
     * Returns null when weekId, tierId or cohortId is absent or not an int; computeRank then finds
     * no leaderboard and gives -1.
     */
    private String fetchLeagueResponse(JSONObject dataJson) {
        String responseString = null;
        try {
            JSONObject request = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("weekId", dataJson.getInt("weekId"));
            data.put("tierId", dataJson.getInt("tierId"));
            data.put("cohortId", dataJson.getInt("cohortId"));
            data.put("v", String.valueOf(920));
            request.put("data", data);
            // The body sent is {"data":{weekId, tierId, cohortId, v}}, with v as a string rather
            // than a number.
            responseString = postJson(getApplicationContext().getString(R.string.ldbLeagueService),
                    request.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * Returns the response lines joined without separators; on an IOException it returns whatever
     * was read so far, which may be an empty string.
     */
    private String postJson(String dest, String json) {
        StringBuilder response = new StringBuilder();
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(dest);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Both timeouts are 7 seconds, which caps how long a stalled server can hold the
            // worker.
            urlConnection.setConnectTimeout(7000);
            urlConnection.setReadTimeout(7000);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type",
                    "application/json");
            // The header tells the server the body is gzip-compressed, which matches the
            // GZIPOutputStream wrapping below.
            urlConnection.setRequestProperty("Content-Encoding", "gzip");

            OutputStream os = urlConnection.getOutputStream();
            byte[] input = json.getBytes();
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(
                    new BufferedOutputStream(os));
            // Closing the gzip stream writes the gzip trailer and closes the connection's output
            // stream; it has to finish before the response is read, or the server gets a truncated
            // body.
            try {
                gzipOutputStream.write(input);
            } finally {
                try {
                    gzipOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            os.flush();
            /*reading responses*/
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    urlConnection.getInputStream()));
            String responseLine;
            // readLine strips line endings, so a multi-line reply comes back as one unbroken
            // string.
            while ((responseLine = br.readLine()) != null) {
                response.append(responseLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Disconnecting in finally releases the connection whether the request worked or
            // threw.
            if (null != urlConnection)
                urlConnection.disconnect();
        }
        return response.toString();
    }

    /**
     * Players with zero or negative coins are dropped, and the rest are sorted by coins from high
     * to low; Collections.sort is stable, so tied players keep the server's order.
     */
    private List<UserProfile> filterAndSortByCoins(List<UserProfile> initialList) {
        List<UserProfile> filteredList = new ArrayList<>();
        for (UserProfile userProfile : initialList) {
            if (userProfile.getCoins() > 0) {
                filteredList.add(userProfile);
            }
        }

        Collections.sort(filteredList, new Comparator<UserProfile>() {
            public int compare(UserProfile a, UserProfile b) {
                if (a.getCoins() > b.getCoins())
                    return -1;
                else if (a.getCoins() < b.getCoins())
                    return 1;
                return 0;
            }
        });

        return filteredList;
    }

    private int computeRank(String responseString, String uId) {
        int rank = -1;
        final Gson gson = new Gson();
        // A null or empty response parses to null, which leads to -1 below.
        LeaderboardResponse leaderboardResponse = gson.fromJson(responseString, LeaderboardResponse.class);
        if(leaderboardResponse != null && leaderboardResponse.getList() != null && !leaderboardResponse.getList().isEmpty()) {
            List<UserProfile> users = filterAndSortByCoins(leaderboardResponse.getList());
            if(!users.isEmpty()) {
                rank = assignRanks(users, uId);
            }
        }

        return rank;
    }

    /**
     * Dense ranking: coins 50, 50, 30, 10 get ranks 1, 1, 2, 3. Starting previousScore at -1 is
     * enough because the filtered list holds only positive coin counts.
     */
    private int assignRanks(List<UserProfile> list, String uId) {
        int rank = 0;
        int userRank = -1;
        long previousScore = -1;
        if (list != null) {
            for (UserProfile data : list) {
                if (data.getCoins() != previousScore) {
                    previousScore = data.getCoins();
                    rank++;
                }
                // If the same uid appears more than once, the last match's rank is the one
                // returned.
                if (uId != null && uId.equals(data.getUid())) {
                    userRank = rank;
                }
                // Each profile in the list is given its rank, so the caller's list is changed as
                // well.
                data.setRank(rank);
            }
        }
        return userRank;
    }
}
