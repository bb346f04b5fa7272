/*
 * Receives push messages and turns them into preference changes, listener events or system
 * notifications. onNewToken hands new tokens to UpdateFcmService. onMessageReceived sends data
 * payloads to handleDataPayload, which applies the disable flags and dispatches on the numeric
 * "type" to the invite, friend and blocked handlers, and it sends notification payloads to
 * showNotification. When AuthManager has a listener, the handlers forward to its logEvent
 * overloads. Otherwise an invite downloads the sender's avatar with AvatarDownloadTask, rounds it
 * with toRoundBitmap and posts a custom notification, and a blocked message updates the stored
 * Account.
 */
package com.jaldarix.ludo.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.LudoApp;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.Account;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.AuthManager;
import com.jaldarix.ludo.util.LudoUtils;
import com.jaldarix.ludo.util.MediaUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Map;

public class LudoFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        // The token is not uploaded here; it is passed as the "fcmToken" extra to
        // UpdateFcmService.enqueueFcmUpdate.
        UpdateFcmService.enqueueFcmUpdate(this, new Intent().putExtra("fcmToken", token));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("###", "Message data payload: " + remoteMessage.getData());
            handleDataPayload(remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification());
        }
    }

    private void handleDataPayload(Map<String, String> data) {
        Log.d("###", "fcm: " + data);
        String disableApp = data.get("disableApp");
        // Only non-empty values change a preference; Boolean.parseBoolean gives true for "true" in
        // any letter case and false for anything else, so "1" stores false.
        if(disableApp != null && !disableApp.isEmpty()) {
            AppPreferences.getInstance().setDisableApp(Boolean.parseBoolean(disableApp));
        }

        String disableShop = data.get("disableShop");
        if(disableShop != null && !disableShop.isEmpty()) {
            AppPreferences.getInstance().setDisableShop(Boolean.parseBoolean(disableShop));
        }

        String type = data.get("type");
        if(type != null && !type.isEmpty()) {
            // A non-numeric type such as "x" throws NumberFormatException; a number other than 1,
            // 2 or 3 is ignored.
            switch (Integer.parseInt(type)) {
                case 1:
                    handleInviteNotification(data);
                    break;
                case 2:
                    handleFriendNotification(data);
                    break;
                case 3:
                    handleBlockedNotification(data);
                    break;
            }
        }
    }

    private void handleBlockedNotification(Map<String, String> data) {
        Log.d("###", "blocked fcm: " + data);
        String uid = data.get("uid");
        // Both values are parsed before the listener check, so a missing "blocked" or "time" key
        // throws even when nothing would be stored.
        int blocked = Integer.parseInt(data.get("blocked"));
        long time = Long.parseLong(data.get("time"));
        if(AuthManager.getInstance().getListener() != null) {
            AuthManager.getInstance().getListener().logEvent(uid, blocked, time);
        } else {
            // Without a listener, the message changes stored stats only if the app context exists
            // and the signed-in user's uid equals the message's uid; a null stored Account leaves
            // preferences unchanged.
            if(LudoApp.getAppContext() != null) {
                FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if(user != null && user.getUid().equals(uid)) {
                    Account userStats = AppPreferences.getInstance().getUserStats();
                    if(userStats != null) {
                        userStats.setF(time);
                        userStats.setB(blocked);
                        AppPreferences.getInstance().setUserStats(userStats);
                    }
                }
            }
        }
    }

    private void handleFriendNotification(Map<String, String> data) {
        // With no listener, a friend message is dropped and nothing is stored or shown.
        if(AuthManager.getInstance().getListener() != null) {
            final String sId = data.get("sId");
            final String sName = data.get("sName");
            final String sAvatar = data.get("sAvatar");
            AuthManager.getInstance().getListener().logEvent(sId, sName, sAvatar);
        }
    }

    private void handleInviteNotification(Map<String, String> data) {
        final String roomId = data.get("roomId");
        final String sName = data.get("sName");
        final String sAvatar = data.get("sAvatar");
        final String entryFee = data.get("entryFee");
        // An invite missing any of the four fields is dropped before either path runs.
        if(roomId == null || sName == null || sAvatar == null || entryFee == null) return;

        if(AuthManager.getInstance().getListener() != null) {
            AuthManager.getInstance().getListener().logEvent(roomId, sName, sAvatar, entryFee);
        } else {
            // With no listener, the avatar is fetched off the main thread and the notification is
            // posted from onAvatarLoaded once the download finishes.
            AvatarDownloadTask task = new AvatarDownloadTask();
            task.setCallback(new AvatarCallback() {
                @Override
                public void onAvatarLoaded(Bitmap bitmap) {
                    Log.d("###", "userAvtar downloaded");
                    if(bitmap != null) {
                        showInviteNotification(sAvatar, bitmap, roomId, sName, entryFee);
                    }
                }
            });
            task.execute(sAvatar);
        }
    }

    private void showInviteNotification(String sAvatar, Bitmap avatar, String roomId, String sName, String entryFee) {
        Log.d("###", "now creating notification");

        Intent mainActIntent = new Intent(this, MainActivity.class);
        mainActIntent.putExtra("type", 1);
        mainActIntent.putExtra("sName", sName);
        mainActIntent.putExtra("sAvatar", sAvatar);
        mainActIntent.putExtra("roomId", roomId);
        // entryFee is parsed as a long here and twice more below; a non-numeric fee throws before
        // anything is posted.
        mainActIntent.putExtra("entryFee", Long.parseLong(entryFee));

        // The request code is the current millisecond count cast to int, so invites posted at
        // different milliseconds get separate PendingIntents instead of matching an earlier
        // invite's PendingIntent and its extras; FLAG_ONE_SHOT lets each one fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                (int) Calendar.getInstance().getTimeInMillis(), mainActIntent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The text passes the fee through LudoUtils.formatCompactNumber with 10000 as the second
        // argument and strips every space from the result; the custom view below repeats the same
        // text.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(LudoFirebaseMessagingService.this, "default")
                .setSmallIcon(R.drawable.invite_notif_icon)
                .setContentTitle("Ludo Challenge")
                .setContentText(sName + " challenged you to a match for " +
                        LudoUtils.formatCompactNumber(Long.parseLong(entryFee),
                                10000L).replace(" ", "") + " coins.")
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setGroup("com.jaldarix.ludo.invitegroup")
                .setGroupSummary(true)
                .setContentIntent(pendingIntent);

        // The custom layout shows the rounded avatar with the same title and text, and
        // setCustomContentView puts it in place of the standard collapsed content.
        RemoteViews notificationContent = new RemoteViews(getPackageName(), R.layout.notification_invite);
        notificationContent.setImageViewBitmap(R.id.icon_inviteNotification, avatar);
        notificationContent.setTextViewText(R.id.title_inviteNotification, "Ludo Challenge");
        notificationContent.setTextViewText(R.id.desc_inviteNotification, sName + " challenged you to a match for " +
                LudoUtils.formatCompactNumber(Long.parseLong(entryFee),
                        10000L).replace(" ", "") + " coins.");

        notificationBuilder.setCustomContentView(notificationContent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            // From Android O a notification needs a channel; creating the "default" channel again
            // with the same id does not add a second one.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("default", "Channel name", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("Channel description");
                notificationManager.createNotificationChannel(notificationChannel);
            }
            Log.d("###", "now posting notification");
            // An id taken from the clock keeps each invite as its own notification rather than
            // replacing the previous one.
            int timeId = (int) Calendar.getInstance().getTimeInMillis();
            notificationManager.notify(timeId, notificationBuilder.build());
        }
    }

    private void showNotification(RemoteMessage.Notification notification) {
        Intent mainActIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainActIntent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.drawable.invite_notif_icon)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("default", "Channel name", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Channel description");
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The fixed id 0 means each plain notification replaces the one posted before it.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Masks the bitmap to a rounded rectangle with corner radius width/2; for a square 150x150
     * avatar the radius is 75, which makes the mask a circle.
     */
    private Bitmap toRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Under SRC_IN only the mask's alpha matters, so this opaque grey never shows in the
        // output.
        final int color = 0xFF424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);
        final float roundPx = width/2;

        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(output);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN draws the avatar only where the mask already has alpha, taking the avatar's
        // colours there, so everything outside the mask stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * As an inner class it uses the service's getResources and toRoundBitmap; the callback has to
     * be set before execute, because deliverResult does nothing while it is null.
     */
    class AvatarDownloadTask extends AsyncTask<String, Void, Bitmap> {
        private AvatarCallback callback;

        public void setCallback(AvatarCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            // Runs on a background thread, where the network reads in downloadAvatar are allowed.
            return downloadAvatar(strings);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread, so the callback can build and post notifications directly.
            deliverResult(result);
        }

            protected Bitmap downloadAvatar(String... params) {
            Bitmap userAvtar = null;
            try {
                // Only the first argument is read. An avatar id loads a bundled resource, a
                // Facebook id loads a 150x150 profile picture, and any other non-empty string is
                // opened as a URL; null or empty loads the resource MediaUtils maps "" to.
                String avatarUrl = params[0];
                Log.d("###", "userAvtar downloading : " + avatarUrl);
                if (avatarUrl != null && !avatarUrl.isEmpty()) {
                    if (MediaUtils.isAvatarId(avatarUrl)) {
                        userAvtar = BitmapFactory.decodeResource(getResources(), MediaUtils.getAvatarResource(avatarUrl));
                    } else if (MediaUtils.isFacebookId(avatarUrl)) {
                        // The "fb_" prefix is removed, so an id such as fb_123 requests the
                        // picture of profile 123.
                        String fbPic = "https://graph.facebook.com/" + avatarUrl.replace("fb_", "") + "/picture?width=150&height=150";
                        InputStream in = FirebasePerfUrlConnection.openStream(new URL(fbPic));
                        try {
                            userAvtar = BitmapFactory.decodeStream(in);
                        } finally {
                            // Closing in finally releases the stream even if decoding throws.
                            in.close();
                        }
                    } else {
                        InputStream in = FirebasePerfUrlConnection.openStream(new URL(avatarUrl));
                        try {
                            userAvtar = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                    }
                } else {
                    userAvtar = BitmapFactory.decodeResource(getResources(),
                            MediaUtils.getAvatarResource(""));
                }
            } catch (IOException e) {
                // MalformedURLException is also an IOException, so a bad URL ends here too and the
                // task returns null.
                e.printStackTrace();
            }
            return userAvtar;
        }

        protected void deliverResult(Bitmap result) {
            if(callback != null) {
                if(result == null) {
                    // A failed download still yields an image, because null is replaced by the
                    // launcher icon before rounding.
                    result = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                }
                Bitmap roundAvatar = toRoundBitmap(result);
                callback.onAvatarLoaded(roundAvatar);
            }
        }
    }

    /**
     * Receives the rounded avatar on the main thread from deliverResult.
     */
    interface AvatarCallback {
        void onAvatarLoaded(Bitmap bitmap);
    }
}
