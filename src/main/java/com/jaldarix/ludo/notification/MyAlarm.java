/*
 * BroadcastReceiver that, each time its alarm fires, fetches notification settings from the
 * notification server in the background, shows a notification when the server turns one on, and
 * then arms the next alarm. onReceive takes a PendingResult through goAsync and starts
 * NotificationTask. doInBackground checks the network, calls loadNotificationParams to fill the
 * fields, builds and posts the notification, saves the message id through NotificationService, and
 * calls scheduleAlarm with the fetched hour. onPostExecute or onCancelled then finishes the
 * PendingResult so the broadcast is released.
 */
package com.jaldarix.ludo.notification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.LudoApp;

import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MyAlarm extends BroadcastReceiver
{
    /**
     * These fields start at defaults that apply when the fetch fails or is skipped, and are
     * overwritten by loadNotificationParams.
     */
    String title= "";
    String message="";
    /**
     * Default "no" keeps the notification off, since only "1" turns it on.
     */
    String isOn="no";
    /**
     * Hour of day for the next alarm, parsed in doInBackground; the default gives hour 17.
     */
    String time= "17";
    String activityName="";
    String url="";
    String packageCheck="";
    /**
     * Server id of the current notification; it is saved once shown, so the next fetch asks for
     * this id plus one.
     */
    int notificationId = 0;
    // Held open while NotificationTask runs; null when onReceive is called directly.
    PendingResult pendingResult;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.e("AppNotification", "On alarm ring tring tring");
        // Must run before the task starts, since the task finishes whatever pendingResult holds
        // when it ends.
        pendingResult = goAsync();
        new NotificationTask().execute();
    }

    /**
     * Scans every installed application for an exact package name match; returns false when
     * nothing matches.
     */
    public boolean isPackageInstalled(String packagename) {
        Context context = LudoApp.getAppContext();
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(packagename)) return true;
        }
        return false;
    }


    public class NotificationTask extends AsyncTask<URL, Void, Long> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("AppNotification", "0.0000");


        }

        /**
         * The urls argument is ignored; the task is started with no arguments and returns null.
         */
        protected Long doInBackground(URL... urls) {
            Context context = LudoApp.getAppContext();
            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // With no active network, or one not connected, the fetch and notification are skipped
            // but the next alarm is still armed below.
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();

            // Because of the short-circuit, loadNotificationParams runs only when connected; it
            // fetches, overwrites the fields, and returns false for a missing or short map.
            if(isConnected && loadNotificationParams()) {
                Log.i("AppNotification", "3");
                // Only the exact string "1" shows a notification; the default "no" or any other
                // value skips it.
                if("1".equals(isOn)) {
                    boolean showNotification = true;
                    // A non-empty package_check names an app whose presence suppresses the
                    // notification.
                    if(packageCheck != null && packageCheck.length()>0){
                        showNotification = !isPackageInstalled(packageCheck);
                    }

                    if(showNotification) {
                        // NotificationClicked reads the url and cn extras; NEW_TASK is required to
                        // start an activity from a non-activity context, and CLEAR_TASK empties
                        // that task first.
                        Intent intent = new Intent(context , NotificationClicked.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        if(url.length()>0)
                        {
                            Log.i("AppNotification", "Url is : "+url);
                            intent.putExtra("url", url);
                        }
                        if(activityName.length()>0)
                        {
                            Log.i("AppNotification", "classname is : "+activityName);
                            intent.putExtra("cn",activityName);
                        }
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses any earlier PendingIntent
                        // for this intent and replaces its extras, so only the latest url and cn
                        // reach the activity.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        // The "default" channel id must match the channel created below on Android
                        // O and later, or the notification is not shown there.
                        NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(context, "default")
                                        .setSmallIcon(R.drawable.notification_icon)
                                        .setContentTitle(title)
                                        .setContentText(message)
                                        .setAutoCancel(true);
                        mBuilder.setContentIntent(pendingIntent);
                        NotificationManager mNotificationManager =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            // Creating a channel whose id already exists does not add a second
                            // one, so doing it on each alarm keeps a single channel.
                            NotificationChannel notificationChannel = new NotificationChannel("default", "Channel name", NotificationManager.IMPORTANCE_DEFAULT);
                            notificationChannel.setDescription("Channel description");
                            mNotificationManager.createNotificationChannel(notificationChannel);
                        }
                        // Fixed id 0 makes each new notification replace the previous one instead
                        // of stacking.
                        mNotificationManager.notify(0, mBuilder.build());
                        Log.i("AppNotification", "Notification shown!!!");
                        // Saved only after showing, so a notification skipped by is_on or
                        // package_check leaves the stored id as it was and the next fetch asks for
                        // the same id again.
                        NotificationService.saveMessageId(notificationId);
                        // One event is logged per non-empty target, so a notification with both a
                        // url and an activity logs twice.
                        if(url.length()>0){
                            AnalyticsEvents.logEvent("ludo", AnalyticsEvents.notificationShown  , url);

                        }
                        if(activityName.length()>0){
                            AnalyticsEvents.logEvent("ludo", AnalyticsEvents.notificationShown, activityName);

                        }
                    }
                }
            }

            int alarmTime;

            // A null or non-numeric time, such as "5pm", falls back to hour 17.
            try
            {
                alarmTime =  Integer.parseInt(time);
            }
            catch(Exception e)
            {
                alarmTime =17;

            }
            // With forceTime false a passed hour moves to the next day, so the receiver arms
            // itself again about once a day.
            scheduleAlarm(alarmTime, false);

            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            if(pendingResult != null) pendingResult.finish();
        }

        // AsyncTask calls this instead when doInBackground throws.
        @Override
        protected void onCancelled(Long result) {
            if(pendingResult != null) pendingResult.finish();
        }

    }
    /**
     * Falls back to "1.0" only on NameNotFoundException; this version is sent to the server with
     * each fetch.
     */
    public String getAppVersion()
    {
        String version = "1.0";
        try {
            Context context = LudoApp.getAppContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Returns true only when the server map has at least 8 entries and reading them did not throw.
     */
    boolean loadNotificationParams()
    {
        Log.i("AppNotification", "Getting notification params");
        boolean ret = true;
        // Null here covers both network failures and unreadable responses from
        // NotificationService.
        HashMap<String, String> notifParamsMap = NotificationService.fetchNotification(getAppVersion());
        if(notifParamsMap!=null)
        {
            Log.i("AppNotification", "Got map from server of size "+notifParamsMap.size());
        }
        else
        {
            Log.i("AppNotification", "Got null map");
        }
        // A null or smaller map leaves every field at its previous value and returns false.
        if(notifParamsMap !=null && notifParamsMap.size()>=8){
            String temp = "0";
            try{
                title = notifParamsMap.get("title");
                message = notifParamsMap.get("message");
                isOn = notifParamsMap.get("is_on");
                time = notifParamsMap.get("time");
                url = notifParamsMap.get("url");
                packageCheck = notifParamsMap.get("package_check");
                activityName = notifParamsMap.get("activity_name");
                temp = notifParamsMap.get("id");

            }
            catch(Exception e)
            {
                ret = false;
            }
            // A missing or non-numeric id becomes 0 without changing the return value.
            try{
                notificationId = Integer.parseInt(temp);
            }
            catch(Exception e)
            {
                notificationId = 0;
            }
            Log.i("AppNotification", "Parameters rcvd  ");

        }
        else
        {
            ret = false;
        }
        return ret;
    }
    /**
     * Arms a one-shot alarm at alarmHour and the stored minute: today, or tomorrow if that moment
     * has passed and forceTime is false.
     */
    public void scheduleAlarm(int alarmHour, boolean forceTime) {
        Log.i("AppNotification", "Set alarm at "+alarmHour);

        Context context = LudoApp.getAppContext();
        // With no application context no alarm is set, so the daily chain stops until something
        // schedules it again.
        if(context == null)
        {
            return;
        }
        // The minute is picked once at random in 0..59 and then reused, so each install fires at
        // its own fixed minute.
        int alarmMinute = NotificationService.getAlarmMinute();
        AlarmManager am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(am == null)
        {
            return;
        }
        Intent intent = new Intent(context, MyAlarm.class);
        // The same request code and explicit intent give the same PendingIntent each time, so
        // am.set replaces any pending alarm rather than adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        if(pendingIntent == null)
        {
            return;
        }
        Date curDate =  new Date();
        Calendar cc  = Calendar.getInstance();
        cc.setTime(curDate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime( curDate );

        calendar.set(Calendar.HOUR_OF_DAY, alarmHour);
        calendar.set(Calendar.MINUTE, alarmMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // With forceTime true a moment already passed is kept, and the alarm manager fires it
        // right away.
        if(!forceTime) {
            if (calendar.before(cc)) {
                // Field 6 is Calendar.DAY_OF_YEAR. Example: at 18:30 with alarmHour 17 the time is
                // before now, so it moves to 17:mm the next day; a lenient Calendar carries the
                // last day of a year into the next one.
                calendar.set(6, calendar.get(6) + 1);
                Log.i("AppNotification", "Alarm time before current time");

            }
        }
        // RTC_WAKEUP uses wall-clock time and wakes the device when it fires.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        Log.i("AppNotification", "Alarm Set at " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));
    }

}
