package com.jaldarix.ludo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.league.LeagueService;
import com.jaldarix.ludo.util.AppPreferences;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * LeagueWorker against a leaderboard server on loopback (the ldbLeagueService setting), with the
 * JSON shape the code reads: {"code":200,"list":[{"uid","coins",...}]}.
 */
@RunWith(RobolectricTestRunner.class)
public class LeagueWorkerTest {
    /**
     * Passed as WORKER_DATA. The ranking test expects weekId 12 and cohortId 5 to reappear inside
     * the request's "data" object.
     */
    private static final String LEAGUE = "{\"weekId\":12,\"tierId\":2,\"cohortId\":5}";
    private Context context;
    private HttpServer server;
    /**
     * Written on the server's handler thread and read by the test afterwards. It is never cleared,
     * so a call that sends nothing matching leaves the earlier body in place.
     */
    private String lastRequest;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Resets the stored notification count before each test, so a value left by an earlier
        // test in the same JVM does not carry over.
        AppPreferences.getInstance().setCurrentNotifCount("");
    }

    @After
    public void tearDown() {
        // Null when a test never served, or when it already stopped the server and set the field
        // to null itself.
        if (server != null) server.stop(0);
    }

    private void serve(final String path, final String body, final boolean gzipped) throws Exception {
        URL url = new URL(context.getString(R.string.ldbLeagueService));
        // Only the port is taken from the resource URL and the host is fixed to loopback. A
        // backlog of 0 lets the system choose its default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext(path, exchange -> {
            InputStream in = exchange.getRequestBody();
            // The worker's posts are read as gzip and LeagueService's posts as plain text. With
            // the wrong flag, GZIPInputStream throws on the missing gzip header and the handler
            // sends no reply.
            if (gzipped) in = new GZIPInputStream(in);
            ByteArrayOutputStream req = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Copies the body 1 KB at a time until read returns -1.
            for (int n; (n = in.read(buf)) > 0; ) req.write(buf, 0, n);
            // Screens of earlier tests in this JVM may still post their logs to the same port.
            if (req.toString("UTF-8").contains("\"data\"")) lastRequest = req.toString("UTF-8");
            byte[] out = body.getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // For HttpServer a length of -1 means no body at all, while 0 would mean a chunked
            // reply of unknown length. The empty-response test relies on the -1 case.
            exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        });
        server.start();
    }

    /**
     * In these tests, type 2 leads to the start notice (id 101) and type 1 to the end notice (id
     * 100). uId "me" matches the uid the canned lists use for the player.
     */
    private ListenableWorker.Result run(int type) {
        Data input = new Data.Builder().putInt("WORKER_TYPE", type).putString("WORKER_DATA", LEAGUE)
                .putString("uId", "me").build();
        // Uses run attempt 0 and Runnable::run as the background executor, so any work handed to
        // it runs inline on the test thread. The remaining collaborators are left null.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null,
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        // Calls doWork directly, bypassing WorkManager, so the test blocks until the worker
        // returns its Result.
        return new LeagueWorker(context, params).doWork();
    }

    private Notification posted(int id) {
        // Returns null when nothing was posted under that id, which the unranked test asserts.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String title(Notification n) {
        // Throws NullPointerException if the notification has no title extra.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void ranksComeFromCoinsAndTitleIsTheTitle() throws Exception {
        // Sorted by coins, the list is me 50, b 30, a 10, z 0, which puts "me" first. The start
        // notice therefore carries the rank-1 message and the congratulations text.
        serve("/", "{\"code\":200,\"list\":[{\"uid\":\"a\",\"coins\":10},{\"uid\":\"me\",\"coins\":50},"
                + "{\"uid\":\"b\",\"coins\":30},{\"uid\":\"z\",\"coins\":0}]}", true);
        assertEquals(ListenableWorker.Result.success(), run(2));
        JSONObject sent = new JSONObject(lastRequest).getJSONObject("data");
        assertEquals(12, sent.getInt("weekId"));
        assertEquals(5, sent.getInt("cohortId"));
        // Id 101 is where the type-2 run posts its notice, on the "default" channel.
        Notification start = posted(101);
        assertEquals("default", start.getChannelId());
        assertEquals(context.getString(R.string.leagueRank_1_msg), title(start));
        assertEquals(context.getString(R.string.congratulations), text(start));

        // second by coins: the end notice invites to play
        server.stop(0);
        // Here "me" has 30 coins against x with 50, which makes it rank 2.
        serve("/", "{\"code\":200,\"list\":[{\"uid\":\"me\",\"coins\":30},{\"uid\":\"x\",\"coins\":50}]}", true);
        assertEquals(ListenableWorker.Result.success(), run(1));
        Notification end = posted(100);
        assertEquals(context.getString(R.string.leaguePlayInvite), title(end));
        assertEquals(context.getString(R.string.fewHoursLeft), text(end));
    }

    @Test
    public void emptyResponseAndNoServerLeaveTheUserUnranked() throws Exception {
        // An empty body is sent with length -1. The worker still reports success but posts no
        // start notice.
        serve("/", "", true);
        assertEquals(ListenableWorker.Result.success(), run(2));
        assertNull(posted(101));
        assertEquals(ListenableWorker.Result.success(), run(1));
        // With no rank, the end notice falls back to the secureLeagueBadge title.
        assertEquals(context.getString(R.string.secureLeagueBadge), title(posted(100)));

        server.stop(0);
        // Set to null so tearDown does not stop the server a second time. The run that follows
        // finds nothing listening on the port.
        server = null;
        assertEquals(ListenableWorker.Result.success(), run(2));
        assertNull(posted(101));
    }

    @Test
    public void leagueServiceJoinsThroughVolleyAndReportsFailures() throws Exception {
        // Not gzipped, because this request goes through Volley rather than the worker. The reply
        // carries status true, which the callback accepts.
        serve("/", "{\"status\":true,\"code\":200,\"weekId\":\"12\"}", false);
        final JSONObject[] ok = new JSONObject[1];
        final boolean[] failed = new boolean[1];
        LeagueService.LeagueCallback callback = new LeagueService.LeagueCallback() {
            public void onSuccess(JSONObject jsonObject) { ok[0] = jsonObject; }
            public void onFailure() { failed[0] = true; }
        };
        new LeagueService().joinLeague(context, "me", "IN", "1", "Ann", callback);
        // Polls for up to 5 seconds (100 × 50 ms). Each pass idles the main looper, because Volley
        // delivers its callbacks on the main thread.
        for (int i = 0; i < 100 && ok[0] == null; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        assertEquals(200, ok[0].getInt("code"));
        JSONObject data = new JSONObject(lastRequest).getJSONObject("data");
        assertEquals("Ann", data.getString("name"));
        // Pins the name and version field that joinLeague places in its "data" payload.
        assertEquals(920, data.getInt("v"));

        // a reply without status is a failure
        server.stop(0);
        serve("/", "{\"code\":200}", false);
        new LeagueService().getLeaderboard(context, 12, 2, 5, callback);
        for (int i = 0; i < 100 && !failed[0]; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        assertTrue(failed[0]);
        // The leaderboard request is built from week, tier and cohort only, with no uid.
        assertFalse(new JSONObject(lastRequest).getJSONObject("data").has("uid"));
    }

    @Test
    public void joiningSchedulesBothLeagueNotices() throws Exception {
        // An end time 48 hours ahead keeps both scheduled notices in the future.
        long endAt = System.currentTimeMillis() + 48L * 3600 * 1000;
        AppPreferences.getInstance().setLeagueData("{\"code\":200,\"weekId\":\"12\",\"tierId\":2,\"cohortId\":5,\"endAt\":" + endAt + "}");
        // what the app's androidx.startup provider does at start
        WorkManager.initialize(context, new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor()).build());
        new LeagueService().scheduleLeagueNotifications("me");
        WorkManager wm = WorkManager.getInstance(context);
        // The .get() calls block on WorkManager's futures. Exactly one request per tag must be
        // queued.
        List<WorkInfo> end = wm.getWorkInfosByTag("LEAGUE_END_INTIMATION").get();
        List<WorkInfo> start = wm.getWorkInfosByTag("LEAGUE_START_INTIMATION").get();
        assertEquals(1, end.size());
        assertEquals(1, start.size());
        // The end notice waits out its delay, so it is still ENQUEUED. The start notice's state is
        // not checked.
        assertEquals(WorkInfo.State.ENQUEUED, end.get(0).getState());
    }
}
