/*
 * Reminds the player about the daily bonus through a one-shot alarm. scheduleNotification books a
 * broadcast for the top of the next hour unless a matching PendingIntent already exists. When the
 * alarm fires, onReceive posts a reminder only if a bonus date is stored and it differs from
 * today, then cancels that PendingIntent so a later scheduleNotification call can book again. Each
 * post is checked against a per-day counter kept in AppPreferences as date_count, which caps how
 * many notifications appear each day.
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

import java.util.Calendar;

public class DailyBonusReminderNotification extends BroadcastReceiver {

    /**
     * Set by onReceive before sendNotification runs, and sendNotification depends on it being
     * non-null.
     */
    Context context = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NOTIFICATION", "dailyBonusNotification");
        if (context != null) {
            this.context = context;
            String lastDailyCoins = AppPreferences.getInstance().getLastBonusDate();
            String currentDate = LudoUtils.formatDate(Calendar.getInstance().getTimeInMillis());
            // No reminder when no bonus date has been stored yet, or when the stored date equals
            // today's formatted date.
            if (lastDailyCoins != null && !lastDailyCoins.isEmpty() && !lastDailyCoins.equals(currentDate)) {
                String message = context.getString(R.string.daily_bonus_reminder_noti_msg);
                String title = context.getString(R.string.daily_bonus_reminder_noti_title);
                sendNotification(message, title);
            }
            // The delivered alarm's PendingIntent is released so the next one can be booked.
            PendingIntent delivered = PendingIntent.getBroadcast(context, 0,
                    new Intent(context, DailyBonusReminderNotification.class).setAction("dailyBonusNotification"),
                    PendingIntent.FLAG_NO_CREATE);
            if (delivered != null) delivered.cancel();
        }
    }

    /**
     * Returns without doing anything if context is null or an alarm is still pending. Otherwise it
     * books the top of the next hour: a call at 14:37 fires at 15:00, and at 23:37 the hour 24
     * rolls over to 00:00 the next day, because Calendar is lenient by default.
     */
    public static void scheduleNotification(Context context) {
        if (context == null)
            return;
        try {
            // A PendingIntent is found only until onReceive cancels it, so repeated calls don't
            // rebook while an alarm is waiting.
            if (isRegistered(context)) {
                GoldCountdown.log("checkIfAlreayRegistered () already registered dailyBonusNotification");
                return;
            } else {
                GoldCountdown.log("checkIfAlreayRegistered () already not registered dailyBonusNotification");
                Intent alarmIntent = new Intent(context, DailyBonusReminderNotification.class);
                alarmIntent.setAction("dailyBonusNotification");
                // Request code 0 and this action must match isRegistered and onReceive, so that
                // all three refer to the same PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
                Calendar alarmCalendar = Calendar.getInstance();
                alarmCalendar.set(Calendar.HOUR_OF_DAY, alarmCalendar.get(Calendar.HOUR_OF_DAY) + 1);
                alarmCalendar.set(Calendar.MINUTE, 0);
                alarmCalendar.set(Calendar.SECOND, 0);
                alarmCalendar.set(Calendar.MILLISECOND, 0);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // RTC does not wake the device; the broadcast is delivered the next time the
                // device wakes.
                if (alarmManager != null)
                    alarmManager.set(AlarmManager.RTC, alarmCalendar.getTimeInMillis(), pendingIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * FLAG_NO_CREATE only looks up an existing PendingIntent and never creates one; null means
     * none is pending.
     */
    private static boolean isRegistered(Context context) {
        Intent intent = new Intent(context, DailyBonusReminderNotification.class);
        intent.setAction("dailyBonusNotification");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null;
    }

    /**
     * Builds the reminder, makes sure the "default" channel exists on Android O and later, then
     * checks and updates the daily counter before posting. Any exception is printed and the
     * notification is dropped.
     */
    private void sendNotification(String msg, String title) {
        try {
            GoldCountdown.log("sendNotification msg" + msg);
            Intent intent = new Intent(context, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Points at the bundled pop sound through its raw resource id.
            Uri defaultSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.pop);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "default")
                    .setSmallIcon(R.drawable.invite_notif_icon)
                    .setContentTitle(Html.fromHtml(title))
                    .setContentText(Html.fromHtml(msg)).setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(contentIntent);
            boolean shouldShowNotification = true;
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from API 26; creating the channel again with an existing id is
            // allowed on every post.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel("default", "Channel name", importance);
                notificationChannel.setDescription("Channel description");
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
            // The counter has the form date_count. If it holds today's date with count 2 and the
            // cap is above 2, it becomes count 3 and the notification is shown; if the count has
            // reached the cap, the value stays as it is and nothing is shown.
            String currentNotifCount = AppPreferences.getInstance().getCurrentNotifCount();
            String currentDate = LudoUtils.getCurrentDate();
            if (currentNotifCount != null && !currentNotifCount.isEmpty()) {
                String[] tempArray = currentNotifCount.split("_");
                if (tempArray.length > 1) {
                    if (currentDate.equals(tempArray[0])) {
                        int count = 0;
                        try {
                            // A count that can't be parsed falls back to 0, so that day's count
                            // restarts at 1.
                            count = Integer.parseInt(tempArray[1]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        if (count < AppPreferences.getInstance().getNotificationCap())
                            AppPreferences.getInstance().setCurrentNotifCount(currentDate + "_" + (count + 1));
                        else shouldShowNotification = false;
                    } else {
                        // Another date, a value without an underscore, or no value at all resets
                        // the counter to today with count 1, and the notification is shown.
                        AppPreferences.getInstance().setCurrentNotifCount(currentDate + "_" + 1);
                    }
                } else {
                    AppPreferences.getInstance().setCurrentNotifCount(currentDate + "_" + 1);
                }
            } else {
                AppPreferences.getInstance().setCurrentNotifCount(currentDate + "_" + 1);
            }
            // Id 0 is used, so each post replaces this app's earlier notification with that id.
            if (shouldShowNotification)
                if (mNotificationManager != null)
                    mNotificationManager.notify(0, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
