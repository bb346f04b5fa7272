/*
 * Posts a tournament notification whenever this receiver gets a broadcast, without checking the
 * intent's action. Tapping it opens MainActivity with the extra "type" set to 13. Like the other
 * reminders, it creates the "default" channel on Android O and later, counts against the per-day
 * date_count cap in AppPreferences, and posts with id 0.
 */
package com.jaldarix.ludo.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.LudoUtils;

public class ReceiverForHoliLdb extends BroadcastReceiver {

    /**
     * Set in onReceive before sendHoliTournamentNotification reads it.
     */
    Context context = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NOTIFICATION", "onReceive");
        if (context != null) {
            this.context = context;
            sendHoliTournamentNotification();
        }
    }

    /**
     * Unlike the send methods of the gold and bonus receivers, nothing here catches exceptions, so
     * a failure propagates out of onReceive.
     */
    private void sendHoliTournamentNotification() {
        Intent intent = new Intent(context, MainActivity.class);
        // MainActivity decides what type 13 means. FLAG_UPDATE_CURRENT below replaces the extras
        // of any existing PendingIntent with request code 0 for MainActivity, so this value is the
        // one delivered.
        intent.putExtra("type", 13);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.pop);
        // The title and message come from string resources; the message is also the big-text body
        // shown when the notification is expanded.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "default")
                .setSmallIcon(R.drawable.notification_icon_new)
                .setContentTitle((CharSequence) context.getString(R.string.ludo_holi_tournament))
                .setContentText((CharSequence) context.getString(R.string.ludo_holi_tournament_msg))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.ludo_holi_tournament_msg)))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(contentIntent);
        boolean shouldShowNotification = true;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel("default", "Channel name", importance);
            notificationChannel.setDescription("Channel description");
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        // With the cap at 3 and a stored value of today's date with count 3, this post is
        // suppressed; a stored value with an earlier date resets to today with count 1, and the
        // post is shown.
        String currentNotifCount = AppPreferences.getInstance().getCurrentNotifCount();
        String currentDate = LudoUtils.getCurrentDate();
        if (currentNotifCount != null && !currentNotifCount.isEmpty()) {
            String[] tempArray = currentNotifCount.split("_");
            if (tempArray.length > 1) {
                if (currentDate.equals(tempArray[0])) {
                    int count = 0;
                    try {
                        // A non-numeric count falls back to 0, so today's count becomes 1.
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
        // The counter is updated before this check, so below API 26 a post skipped because the
        // manager is null still uses up one of the day's slots.
        if (shouldShowNotification)
            if (mNotificationManager != null) mNotificationManager.notify(0, mBuilder.build());
    }
}
