/*
 * Shows a daily evening reminder about reward videos and keeps re-booking itself.
 * scheduleDailyAlarm books a one-shot broadcast for the next 20:00. When it fires, onReceive
 * counts the unwatched reward videos from saved preferences and posts a notification if any remain
 * and today's cap allows it. It then releases the fired PendingIntent and books the next alarm.
 * Both the unwatched count and the cap use date-stamped strings in AppPreferences, which are reset
 * when the stored date differs from the current one.
 */
package com.jaldarix.ludo.receiver;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.GoldCountdown;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.RewardItem2;

import java.util.Calendar;
import java.util.List;

public class RewardVideoDailyNotification extends BroadcastReceiver {
    /**
     * Set by onReceive and read by sendNotification, so sendNotification works only on an instance
     * whose onReceive has already run.
     */
    Context appContext = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NOTIFICATION", "rewardVideoNotification");
        // With a null context nothing runs, not even the re-booking, so the daily chain stops
        // there.
        if (context != null) {

            String noti_message="",noti_title="";
            appContext = context;
            noti_message = context.getString(R.string.reward_videos_reminder_noti_msg);
            noti_title = context.getString(R.string.reward_videos_reminder_noti_title);

            // Besides counting, this call resets the stored watched-video record and the daily
            // bonus flag when the day has changed.
            int unwatchedVideoCount = getUnwatchedVideoCount();

            // Only a positive count posts the reminder; the alarm is re-booked either way.
            if(unwatchedVideoCount>0)
                sendNotification(noti_message,noti_title);

            // The delivered alarm's PendingIntent is released first so the next one can be booked.
            PendingIntent delivered = PendingIntent.getBroadcast(context, 0,
                    new Intent(context, RewardVideoDailyNotification.class).setAction("rewardVideoNotification"),
                    PendingIntent.FLAG_NO_CREATE);
            // FLAG_NO_CREATE returns null instead of creating an intent when none matches, so
            // cancel runs only on one that exists.
            if (delivered != null) delivered.cancel();
            RewardVideoDailyNotification.scheduleDailyAlarm(context);
        }
        ;
    }

    /**
     * Books at most one pending reminder. isAlarmScheduled reports whether a matching
     * PendingIntent already exists, and if it does nothing is booked. Any exception is printed and
     * swallowed.
     */
    public static void scheduleDailyAlarm(Context context) {
        try {

            if( (null!=context) && (!isAlarmScheduled(context))) {
                GoldCountdown.log("checkIfAlreayRegistered () already not registered rewardVideoNotification");

                Intent trigger = new Intent(context, RewardVideoDailyNotification.class);
                trigger.setAction("rewardVideoNotification");

                // The PendingIntent created here stays in existence until it is cancelled, and
                // that is what isAlarmScheduled detects.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, trigger, 0);
                // Next 20:00, today if it has not passed yet, otherwise tomorrow
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 20);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // At 21:30 the hour 21 is at least 20, so the alarm moves to 20:00 tomorrow; at
                // 19:59 it stays today. At exactly 20:00 the hour is 20, so tomorrow is chosen.
                if (20 <= Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    // RTC does not wake the device, so delivery waits until the device is awake.
                    // set books a single shot, so only onReceive keeps the daily cycle going.
                    alarmManager.set(AlarmManager.RTC,calendar.getTimeInMillis(), pendingIntent);
                }

            }else{
                GoldCountdown.log("checkIfAlreayRegistered () already registered rewardVideoNotification");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Matches on the receiver class, the action and request code 0. These must stay the same as in
     * scheduleDailyAlarm and onReceive, or this check stops finding the booked alarm.
     */
    private static boolean isAlarmScheduled(Context context){
        Intent trigger = new Intent(context, RewardVideoDailyNotification.class);
        trigger.setAction("rewardVideoNotification");

        return null != PendingIntent.getBroadcast(context, 0, trigger, PendingIntent.FLAG_NO_CREATE);

    }


    /**
     * Shows the reward video reminder, at most the configured number of times per day.
     */
    private void  sendNotification(String msg, String title) {

        try {
            GoldCountdown.log("sendNotification msg" + msg);
            Intent contentIntent = new Intent(appContext, MainActivity.class);
            PendingIntent contentPendingIntent = PendingIntent.getActivity(appContext, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Uri soundUri = Uri.parse("android.resource://" + appContext.getPackageName() + "/2131623956");

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(appContext, "default")
                            .setSmallIcon(R.drawable.invite_notif_icon)
                            .setContentTitle(Html.fromHtml(title))
                            .setContentText(Html.fromHtml(msg))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                            .setAutoCancel(true)
                            .setSound(soundUri)
                            .setContentIntent(contentPendingIntent);

            NotificationManager notificationManager = (NotificationManager) appContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // Android 8.0 and later require a channel, and its id "default" must match the one
            // given to the builder above. Creating a channel whose id already exists does not add
            // a second one.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel("default", "Channel name", importance);
                notificationChannel.setDescription("Channel description");
                // Register the channel with the system

                notificationManager.createNotificationChannel(notificationChannel);
            }

            // Saved as "date_count"; the count starts again on a new day
            boolean isNotificationEnabled = false;
            String noti = AppPreferences.getInstance().getRewardVideoNotificationRecord();
            String currentDate = LudoUtils.getCurrentDate();
            // With a cap of 2 and a stored "D_1" for today D, 1 is below 2, so the reminder shows
            // and "D_2" is saved. The next call reads 2, which is not below 2, so nothing shows.
            // An unparsable count is treated as 0.
            if (null != noti && !noti.isEmpty()) {
                String[] noti_arr = noti.split("_");
                if (noti_arr.length > 1) {
                    if (currentDate.equals(noti_arr[0])) {
                        int countOfNoti = 0;
                        try {
                            countOfNoti = Integer.parseInt(noti_arr[1]);
                        } catch (NumberFormatException e) {
                           e.printStackTrace();
                        }
                        if (countOfNoti < AppPreferences.getInstance().getMaxRewardVideoNotificationsPerDay()) {
                            isNotificationEnabled = true;
                            AppPreferences.getInstance().setRewardVideoNotificationRecord(currentDate+"_"+(countOfNoti + 1));
                        }
                    } else {
                        // A record from another day, a record without an underscore, or no record
                        // at all each start today's count at 1 and show the reminder.
                        isNotificationEnabled = true;
                        AppPreferences.getInstance().setRewardVideoNotificationRecord(currentDate+"_1");
                    }
                }else{
                    isNotificationEnabled = true;
                    AppPreferences.getInstance().setRewardVideoNotificationRecord(currentDate+"_1");
                }
            } else {
                isNotificationEnabled = true;
                AppPreferences.getInstance().setRewardVideoNotificationRecord(currentDate+"_1");
            }

            // The record is updated before posting, so it counts against today's cap even if
            // posting does not happen. Id 0 makes each reminder replace an earlier one still on
            // screen.
            if(isNotificationEnabled){
                if (null != notificationManager) {
                    notificationManager.notify(0, mBuilder.build());
                }
            }
        }catch(Exception localException){
            localException.printStackTrace();
        }


    }
    /**
     * Returns today's unwatched count as the stored video list size minus today's watched count;
     * with 5 videos and "D#2" for today D it returns 3. A record from an earlier day is reset to
     * today with 0 watched, the daily bonus claimed flag is cleared, and the full list size is
     * returned. With no record it returns 0. On a number-format failure it returns the value
     * computed so far.
     */
    public  int getUnwatchedVideoCount() {
        int unwatchedVideos = 0;
        try {
            List<RewardItem2> videoAdlist = AppPreferences.getInstance().getVideoRewards();
            int totalVideos = 0;
            if (null != videoAdlist) totalVideos = videoAdlist.size();

            // Saved as "date#watchedCount"; reset when the date has changed
            String currentDate = LudoUtils.getCurrentDate();
            String dailySavedBonus = AppPreferences.getInstance().getWatchedRewardVideosRecord();
            if (null != dailySavedBonus) {
                String[] vals = dailySavedBonus.split("#");
                String lastDate = vals[0];
                if (lastDate.equals(currentDate)) {
                    unwatchedVideos = totalVideos - Integer.parseInt(vals[1]);
                } else {
                    unwatchedVideos = totalVideos;
                    AppPreferences.getInstance().setWatchedRewardVideosRecord(currentDate + "#" + 0);
                    AppPreferences.getInstance().setDailyVideoBonusClaimed(false);
                }

            }

            return unwatchedVideos;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return unwatchedVideos;
        }
    }




}
