/*
 * Runs a daily gold-mode reminder that schedules itself again after each firing.
 * scheduleDailyNotification parses a stored time of day, refuses hours 23 through 6, and books a
 * one-shot alarm for that time today or tomorrow. When the alarm fires, onReceive posts the
 * reminder only while gold mode is active and outside the same quiet hours. It then calls
 * scheduleDailyNotification with newNotification false, so the next alarm is booked even though
 * the PendingIntent that just fired is still registered. Posts count against the per-day
 * date_count cap kept in AppPreferences.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NotificationAlarmReceiver extends BroadcastReceiver {
    /**
     * Held from onReceive for the instance helpers checkForDailyNotification and sendNotification.
     */
    Context context = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NOTIFICATION", "onReceive");
        if (context != null) {
            this.context = context;
            String message = context.getString(R.string.gold_mode_local_notif_msg);
            String title = context.getString(R.string.gold_mode_local_notif_title);
            // Gold mode decides only whether this reminder is posted; the next alarm is booked
            // either way, so the cycle continues while gold mode is off.
            if (AppPreferences.getInstance().isGoldActive())
                sendNotification(message, title);
            checkForDailyNotification();
        }
    }

    private void checkForDailyNotification() {
        Log.d("NOTIFICATION", "checkForDailyNotion ");
        try {
            // The start time is read again on every firing, so a changed value takes effect at the
            // next alarm. A null value makes scheduleDailyNotification return without booking, and
            // the cycle stops there.
            String time = AppPreferences.getInstance().getLocalGoldModeLimitedStartTime();
            scheduleDailyNotification(context, time, false);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }



    /**
     * Request code 0 and the action match isRegistered; getBroadcast returns the existing
     * PendingIntent, and AlarmManager.set then replaces any alarm already pending for it.
     * Exceptions are only printed.
     */
    private static void scheduleAlarm(Context context, Calendar calendar) {
        try {
            Intent intent = new Intent(context, NotificationAlarmReceiver.class);
            intent.setAction("send_daily_notification");

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null)
                alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets an alarm for the time of day given as a 12-hour string such as "02:30:00 PM". It goes
     * today if that time is still ahead, otherwise tomorrow.
     */
    public static void scheduleDailyNotification(Context context, String currentSystemTime, boolean newNotification) throws ParseException {
        // A null time or a null context returns without booking anything.
        if (currentSystemTime == null || context == null) {
            GoldCountdown.log("currentSystemTime is " + currentSystemTime);
            GoldCountdown.log("context is " + context);
            return;
        }

        // Parsing yields a Date on the format's base day, and only its hour, minute and second are
        // used below. The AM/PM marker follows the default locale, and a string that doesn't match
        // the pattern throws ParseException to the caller.
        Date currentTime = new SimpleDateFormat("hh:mm:ss a").parse(currentSystemTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentTime);


        // Quiet hours: a time of 23:xx, or any time from midnight through 06:59, is never
        // scheduled. For example "06:45:00 AM" gives hour 6 and returns, while "07:00:00 AM" goes
        // on.
        if (calendar.get(Calendar.HOUR_OF_DAY) >= 23 || calendar.get(Calendar.HOUR_OF_DAY) <= 6) {
            GoldCountdown.log("not start setting alarm");
            return;
        }

        GoldCountdown.log("start setting alarm");

        // Only a request for a new notification respects an existing booking; with newNotification
        // false, as from onReceive, the && short-circuits and the alarm is always booked again,
        // replacing any pending one.
        if (newNotification && isRegistered(context)) {
            GoldCountdown.log("checkIfAlreayRegistered () already registered");
            return;
        } else {
            GoldCountdown.log("checkIfAlreayRegistered () already not registered");
            GoldCountdown.log("calendar.get(Calendar.DATE) " + calendar.get(Calendar.DATE));
            GoldCountdown.log("calendar.get(Calendar.YEAR) " + calendar.get(Calendar.YEAR));
            GoldCountdown.log("calendar.get(Calendar.MONTH) " + calendar.get(Calendar.MONTH));
            GoldCountdown.log("calendar.get(Calendar.DAY_OF_YEAR) " + calendar.get(Calendar.DAY_OF_YEAR));
            GoldCountdown.log("calendar.get(Calendar.HOUR_OF_DAY) " + calendar.get(Calendar.HOUR_OF_DAY));
            GoldCountdown.log(" calendar.get(Calendar.MINUTE) " + calendar.get(Calendar.MINUTE));
            GoldCountdown.log(" calendar.get(Calendar.SECOND) " + calendar.get(Calendar.SECOND));

            // Starts from the current moment and is then moved onto the target time of day.
            Calendar calendar_1 = Calendar.getInstance();
            // Hours, minutes and seconds are compared. At 14:10 with a start of 14:30 the alarm is
            // set for today at 14:30. At 14:40 it goes to tomorrow at 14:30.
            if (calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND)
                    <= calendar_1.get(Calendar.HOUR_OF_DAY) * 3600 + calendar_1.get(Calendar.MINUTE) * 60 + calendar_1.get(Calendar.SECOND)) {
                GoldCountdown.log("increased by 1 ");
                // A target equal to the current second also goes to tomorrow, because the
                // comparison uses <=.
                calendar_1.add(Calendar.DAY_OF_YEAR, 1);
            }

            // MILLISECOND is not reset, so the trigger keeps the current moment's milliseconds.
            calendar_1.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
            calendar_1.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
            calendar_1.set(Calendar.SECOND, calendar.get(Calendar.SECOND));

            GoldCountdown.log("calendar_1.get(Calendar.DATE) " + calendar_1.get(Calendar.DATE));
            GoldCountdown.log("calendar_1.get(Calendar.YEAR) " + calendar_1.get(Calendar.YEAR));
            GoldCountdown.log("calendar_1.get(Calendar.MONTH) " + calendar_1.get(Calendar.MONTH));
            GoldCountdown.log("calendar_1.get(Calendar.DAY_OF_YEAR) " + calendar_1.get(Calendar.DAY_OF_YEAR));
            GoldCountdown.log("calendar_1.get(Calendar.HOUR_OF_DAY) " + calendar_1.get(Calendar.HOUR_OF_DAY));
            GoldCountdown.log(" calendar_1.get(Calendar.MINUTE) " + calendar_1.get(Calendar.MINUTE));
            GoldCountdown.log(" calendar_1.get(Calendar.SECOND) " + calendar_1.get(Calendar.SECOND));

            scheduleAlarm(context, calendar_1);
        }
    }


    /**
     * Only looks up a PendingIntent, through FLAG_NO_CREATE; the action must match the one in
     * scheduleAlarm for it to be found.
     */
    private static boolean isRegistered(Context context) {
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        intent.setAction("send_daily_notification");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null;
    }


    /**
     * Posting is suppressed during hours 23 through 6 of the device clock, and such a skip returns
     * before the daily counter is touched.
     */
    private void sendNotification(String msg, String title) {
        try {
            GoldCountdown.log("sendNotification msg" + msg);

            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 23 || Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= 6) {
                GoldCountdown.log("sendNotification not start setting alarm");
                return;
            }

            Intent intent = new Intent(context, MainActivity.class);


            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Uri defaultSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.pop);
            // Shares the "default" channel id and the pop sound with the other reminders in this
            // package.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "default")
                    .setSmallIcon(R.drawable.invite_notif_icon)
                    .setContentTitle(Html.fromHtml(title))
                    .setContentText(Html.fromHtml(msg)).setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(contentIntent);
            boolean shouldShowNotification = true;
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel("default", "Channel name", importance);
                notificationChannel.setDescription("Channel description");
                // On API 26 and later a notification must name an existing channel to be shown, so
                // the channel is created before notify.
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
            String currentNotifCount = AppPreferences.getInstance().getCurrentNotifCount();
            String currentDate = LudoUtils.getCurrentDate();
            // Counter format date_count: today's date with a count below the cap is incremented
            // and shown; a count at or above the cap skips the post; any other date, a malformed
            // value or no value restarts at today with count 1.
            if (currentNotifCount != null && !currentNotifCount.isEmpty()) {
                String[] tempArray = currentNotifCount.split("_");
                if (tempArray.length > 1) {
                    if (currentDate.equals(tempArray[0])) {
                        int count = 0;
                        try {
                            // A non-numeric count is treated as 0.
                            count = Integer.parseInt(tempArray[1]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        if (count < AppPreferences.getInstance().getNotificationCap())
                            AppPreferences.getInstance().setCurrentNotifCount(currentDate + "_" + (count + 1));
                        else shouldShowNotification = false;
                    } else {
                        AppPreferences.getInstance().setCurrentNotifCount(currentDate + "_" + 1);
                    }
                } else {
                    AppPreferences.getInstance().setCurrentNotifCount(currentDate + "_" + 1);
                }
            } else {
                AppPreferences.getInstance().setCurrentNotifCount(currentDate + "_" + 1);
            }
            if (shouldShowNotification)
                if (mNotificationManager != null)
                    mNotificationManager.notify(0, mBuilder.build());
        } catch (Exception e) {
            // Any exception ends the attempt after printing it; the counter may already have been
            // updated by then.
            e.printStackTrace();
        }
    }
}
