/*
 * Robolectric tests for the notification paths: each schedules an alarm, sends a broadcast or push
 * message, drives it through ShadowAlarmManager and ShadowLooper, then checks the posted
 * notification and the intent it opens. Tests that need a server start a local HttpServer, on port
 * 8090 for server time or on the port in R.string.notificationServiceUrl, serving JSON or a
 * Java-serialized HashMap. tearDown stops it so the port is free for the next test. Background
 * work is awaited by polling up to 100 times at 50 ms, idling the main looper each time.
 */
package com.jaldarix.ludo.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.notification.AlarmTask;
import com.jaldarix.ludo.notification.MyAlarm;
import com.jaldarix.ludo.notification.NotificationClicked;
import com.jaldarix.ludo.service.LudoFirebaseMessagingService;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.util.GoldCountdown;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Each alarm is scheduled by the code, fired through AlarmManager, and must post its notification on
 * channel "default" with a content intent that opens the screen the code names.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Context context;
    private NotificationManager notificationManager;
    /**
     * Set only by tests that serve data; tearDown stops it when present.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Blanks the notification count kept in preferences so one left by a previous test can't
        // carry over.
        AppPreferences.getInstance().setCurrentNotifCount("");
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the only scheduled alarm and returns the notification it posted with the given id. */
    private Notification fireAndGet(int id) {
        // Peeks the earliest pending alarm, fires it, then idles the main looper so the receiver
        // has run and posted before the notification is looked up.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull("no alarm scheduled", alarm);
        alarms().fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        return shadowOf(notificationManager).getNotification(id);
    }

    /**
     * Fails unless the notification uses channel "default" and that channel exists, then returns
     * the Intent wrapped in its PendingIntent.
     */
    private Intent contentIntentOf(Notification n) {
        assertEquals("default", n.getChannelId());
        assertNotNull(notificationManager.getNotificationChannel("default"));
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void dailyBonusAndRewardVideoAlarmsPostOnDefaultChannel() {
        // An old last-bonus date gives the reminder a reason to post when its alarm fires.
        AppPreferences.getInstance().setLastBonusDate("01-01-2000");
        DailyBonusReminderNotification.scheduleNotification(context);
        Notification daily = fireAndGet(0);
        assertNotNull(daily);
        assertEquals(context.getString(R.string.daily_bonus_reminder_noti_title),
                daily.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MainActivity.class.getName(), contentIntentOf(daily).getComponent().getClassName());

        // Clears the daily notification so the lookup of id 0 below can only find the reward video
        // one.
        notificationManager.cancelAll();
        // Gives the reward video reminder a reward list and an old watched record before it is
        // scheduled.
        AppPreferences.getInstance().setVideoRewards("[{\"id\":1,\"reward\":50},{\"id\":2,\"reward\":100}]");
        AppPreferences.getInstance().setWatchedRewardVideosRecord("01-01-2000#0");
        RewardVideoDailyNotification.scheduleDailyAlarm(context);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The reward video alarm is booked for hour 20 local time.
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
        Notification video = fireAndGet(0);
        assertNotNull(video);
        assertEquals(MainActivity.class.getName(), contentIntentOf(video).getComponent().getClassName());
    }

    @Test
    public void deliveredReminderAlarmsAreBookedAgain() {
        // the reward video alarm books its next one on delivery; home books the daily bonus one again
        RewardVideoDailyNotification.scheduleDailyAlarm(context);
        fireAndGet(0);
        ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
        assertNotNull(next);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(next.operation);
        DailyBonusReminderNotification.scheduleNotification(context);
        fireAndGet(0);
        DailyBonusReminderNotification.scheduleNotification(context);
        assertNotNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void holiAndLimitedSaleOpenMainActivityWithTheirExtras() {
        // Broadcasts straight to the receiver without an alarm; it posts id 0 opening MainActivity
        // with type extra 13.
        context.sendBroadcast(new Intent(context, ReceiverForHoliLdb.class));
        ShadowLooper.idleMainLooper();
        Intent holi = contentIntentOf(shadowOf(notificationManager).getNotification(0));
        assertEquals(MainActivity.class.getName(), holi.getComponent().getClassName());
        assertEquals(13, holi.getIntExtra("type", 0));

        context.sendBroadcast(new Intent(context, ReceiverForLimitedSale.class));
        ShadowLooper.idleMainLooper();
        // Only the custom contentView is checked for the limited sale notification.
        assertNotNull(shadowOf(notificationManager).getNotification(0).contentView);
    }

    @Test
    public void goldModeAlarmIsBookedForItsStartTime() throws Exception {
        // "02:30:00 PM" is parsed to a 14:30 trigger.
        NotificationAlarmReceiver.scheduleDailyNotification(context, "02:30:00 PM", true);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(14, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // night start times book nothing
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels the first booking so the null check below reflects only the second call.
        am.cancel(alarms().peekNextScheduledAlarm().operation);
        NotificationAlarmReceiver.scheduleDailyNotification(context, "11:30:00 PM", true);
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void goldWindowOverMidnightCountsDownToItsEndAfterMidnight() throws Exception {
        // server time 01:00 (India) inside a 22:00 to 02:00 window
        final long serverNow = java.time.ZonedDateTime.now(java.time.ZoneId.of("Asia/Kolkata"))
                .withHour(1).withMinute(0).withSecond(0).toInstant().toEpochMilli();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
        server.createContext("/serverTime", exchange -> {
            byte[] out = ("{\"status\":true,\"c_time\":" + serverNow + "}").getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        // The window runs from 22:00 to 02:00 across midnight; a server time of 01:00 falls inside
        // it, one hour before its end, so the countdown must report that the window is ending.
        AppPreferences.getInstance().setGoldModeLimitedStartTime("22:00:00");
        AppPreferences.getInstance().setGoldModeLimitedEndTime("02:00:00");
        GoldCountdown countdown = GoldCountdown.getInstance();
        countdown.syncWithServer(context);
        // syncWithServer completes in the background; the offset stays null until the server reply
        // is applied.
        for (int i = 0; i < 100 && countdown.getOffsetMillis() == null; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        String text = countdown.computeCountdownText(context);
        assertTrue(text, countdown.isEnding());
        assertTrue(text, text.startsWith(context.getString(R.string.gold_ending_in).toUpperCase()));
    }

    private void serveNotification(final HashMap<String, String> map) throws Exception {
        URL url = new URL(context.getString(R.string.notificationServiceUrl));
        // Binds to the port taken from the configured notification URL and answers any path, with
        // length 0 meaning the body is streamed until the stream closes.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            // The map is written with Java serialization, so the client has to read it back as an
            // object stream.
            ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody());
            out.writeObject(map);
            out.close();
        });
        server.start();
    }

    private static HashMap<String, String> servedNotification(String id) {
        HashMap<String, String> map = new HashMap<>();
        map.put("title", "New game");
        map.put("message", "Try it");
        map.put("is_on", "1");
        // "time" is the hour the alarm is booked again for, checked as 18 further down.
        map.put("time", "18");
        map.put("url", "");
        map.put("activity_name", MainActivity.class.getName());
        map.put("id", id);
        return map;
    }

    private Notification waitForNotification(int id) throws InterruptedException {
        // Waits up to about 5 seconds for the background fetch to post the notification.
        for (int i = 0; i < 100 && shadowOf(notificationManager).getNotification(id) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return shadowOf(notificationManager).getNotification(id);
    }

    @Test
    public void serverNotificationOpensTheNamedActivityThroughNotificationClicked() throws Exception {
        HashMap<String, String> map = servedNotification("7");
        map.put("package_check", "");
        serveNotification(map);

        // Calls the receiver directly; the server fetch and the post finish off the calling
        // thread, hence the wait.
        new MyAlarm().onReceive(context, new Intent(context, MyAlarm.class));
        Notification n = waitForNotification(0);
        assertNotNull(n);
        Intent clicked = contentIntentOf(n);
        assertEquals(NotificationClicked.class.getName(), clicked.getComponent().getClassName());
        // The click goes to NotificationClicked, with the target activity's class name carried in
        // the "cn" extra.
        assertEquals(MainActivity.class.getName(), clicked.getStringExtra("cn"));

        NotificationClicked activity = Robolectric.buildActivity(NotificationClicked.class, clicked).setup().get();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // NotificationClicked starts the named activity and finishes itself.
        assertTrue(activity.isFinishing());

        // the alarm is booked again for the hour the server gave
        Thread.sleep(200);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void aServedNotificationWithoutItsPackageCheckIsStillPosted() throws Exception {
        HashMap<String, String> map = servedNotification("8");
        // This map has no package_check key at all, and an empty image, yet the notification must
        // still be posted.
        map.put("image", "");
        serveNotification(map);
        new MyAlarm().onReceive(context, new Intent(context, MyAlarm.class));
        assertNotNull(waitForNotification(0));
    }

    @Test
    public void theAlarmBroadcastEndsOnlyAfterItsNotificationIsPosted() throws Exception {
        HashMap<String, String> map = servedNotification("9");
        map.put("package_check", "");
        serveNotification(map);
        final Notification[] atEnd = new Notification[1];
        final boolean[] ended = new boolean[1];
        // The final receiver of an ordered broadcast runs only after MyAlarm is done with it, so
        // capturing notification 0 there proves it was posted before the broadcast ended.
        context.sendOrderedBroadcast(new Intent(context, MyAlarm.class), null, new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { ended[0] = true; atEnd[0] = shadowOf(notificationManager).getNotification(0); }
        }, null, 0, null, null);
        for (int i = 0; i < 100 && !ended[0]; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        assertNotNull(atEnd[0]);
    }

    @Test
    public void withoutItsServerTheDailyAlarmFallsBackTo17() throws Exception {
        // Nothing listens on the notification server port in this test, so the task must book its
        // alarm for the fallback hour 17.
        new AlarmTask().execute("");
        for (int i = 0; i < 100 && alarms().peekNextScheduledAlarm() == null; i++) Thread.sleep(50);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(17, at.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void pushMessagesPostNotificationsAndSetSwitches() throws Exception {
        LudoFirebaseMessagingService service = Robolectric.setupService(LudoFirebaseMessagingService.class);
        // an invite without its room and a friend-online event without its fields are dropped; a full invite
        // becomes a notification opening the room
        service.onMessageReceived(new RemoteMessage.Builder("me").addData("type", "1").addData("sName", "Ann").build());
        service.onMessageReceived(new RemoteMessage.Builder("me").addData("type", "2").build());
        assertEquals(0, shadowOf(notificationManager).size());
        service.onMessageReceived(new RemoteMessage.Builder("me").addData("type", "1").addData("sName", "Ann")
                .addData("sAvatar", "1").addData("roomId", "room42").addData("entryFee", "500").build());
        Notification invite = null;
        for (int i = 0; i < 100 && invite == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            if (shadowOf(notificationManager).size() > 0) invite = shadowOf(notificationManager).getAllNotifications().get(0);
        }
        assertNotNull(invite);
        Intent open = contentIntentOf(invite);
        assertEquals(1, open.getIntExtra("type", 0));
        assertEquals("room42", open.getStringExtra("roomId"));
        // entryFee arrives as a string and must reach the intent as a long extra.
        assertEquals(500L, open.getLongExtra("entryFee", 0));

        // a notification payload becomes a plain notification
        Bundle plain = new Bundle();
        plain.putString("gcm.notification.title", "Hello");
        plain.putString("gcm.notification.body", "World");
        plain.putString("disableApp", "true");
        service.onMessageReceived(new RemoteMessage(plain));
        // Read back under id 0 right after the call, with no wait, so this path posts within
        // onMessageReceived.
        Notification n = shadowOf(notificationManager).getNotification(0);
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MainActivity.class.getName(), contentIntentOf(n).getComponent().getClassName());
        assertTrue(AppPreferences.getInstance().isDisableApp());
    }

    @Test
    public void networkStateReachesListeners() {
        // Index 0 records onConnected and index 1 onDisconnected.
        final boolean[] state = new boolean[2];
        NetworkStateReceiver receiver = new NetworkStateReceiver();
        receiver.addListener(new NetworkStateReceiver.NetworkListener() {
            public void onConnected() { state[0] = true; }
            public void onDisconnected() { state[1] = true; }
        });
        context.registerReceiver(receiver, new android.content.IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network plus the no-connectivity extra must reach only onDisconnected.
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        ShadowLooper.idleMainLooper();
        assertTrue(state[1]);
        assertFalse(state[0]);
    }
}
