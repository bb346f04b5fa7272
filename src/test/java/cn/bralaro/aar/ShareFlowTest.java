/*
 * Robolectric tests of the app-sharing screen. setUp turns on the share-my-APK flag and fills in
 * the quit dialog's texts, and start() builds ShareActivity with or without the two needed
 * permissions. waitForQrUrl waits for QrCodeCreateWorker's bitmap and decodes it with ZXing, and
 * get() then downloads that URL, so one test can compare the served bytes with the installed APK.
 * The other tests cover port fallback, permission denial, Wi-Fi turned off, text sharing, the
 * back-key dialog and the permission dialog's negative button. tearDown destroys the activity and
 * resets ServerPortHolder, so each test starts from the default port again.
 */
package cn.bralaro.aar;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jaldarix.ludo.R;
import com.google.firebase.auth.FirebaseAuth;
import com.jaldarix.ludo.cardinal.BralaroPermissionActivity;
import com.jaldarix.ludo.cardinal.MainActivity;
import com.jaldarix.ludo.data.PlayerProfile;
import com.jaldarix.ludo.util.AppPreferences;
import com.jaldarix.ludo.cardinal.ShareActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import cn.bralaro.core.ap.CoreApManager;
import cn.bralaro.core.server.utils.NeedSharedFiles;
import cn.bralaro.core.server.utils.ServerPortHolder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareFlowTest {
    private Application app;
    /**
     * Stays null in tests that never call start(); tearDown checks for that before it destroys
     * anything.
     */
    private ActivityController<ShareActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // As home's share row sets it before it opens the share screen.
        NeedSharedFiles.setShareMyApk(true);
        // These labels are read by the back-key dialog; backAsksToQuitAndExitFinishes clicks the
        // positive button, which gets "Exit" from here.
        ShareActivityContent.getInstance().setDlg_2_msg("quit?");
        ShareActivityContent.getInstance().setDlg_2_positive("Exit");
        ShareActivityContent.getInstance().setDlg_2_negative("No");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Without this reset, a port chosen in one test would carry over to the next test, and the
        // expected 6528 or 6529 would no longer hold.
        ServerPortHolder.resetPort();
    }

    private ShareActivity start(boolean permissionsGranted) {
        if (permissionsGranted) {
            // Only these two permissions are granted. Passing false leaves both missing, so the
            // activity has to request them.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // setup() runs create, start and resume, so the activity is on screen when it is returned.
        controller = Robolectric.buildActivity(ShareActivity.class).setup();
        return controller.get();
    }

    private String waitForQrUrl(ShareActivity activity) throws Exception {
        // Polls every 50 ms, at most 100 times (5 s in all), while the worker has not yet produced
        // a bitmap. If none appears, reading the bitmap below fails the test.
        for (int i = 0; i < 100 && QrCodeCreateWorker.getQrBitmap() == null; i++) {
            Thread.sleep(50);
        }
        // Runs the UI work posted to the main thread, so the container's visibility has been
        // updated before it is asserted.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container).getVisibility());
        Bitmap qr = QrCodeCreateWorker.getQrBitmap();
        // The bitmap's ARGB pixels are copied row by row into one int array. RGBLuminanceSource
        // turns them into grey levels, HybridBinarizer turns those into black and white, and
        // QRCodeReader decodes the encoded text.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the body in chunks of up to 4096 bytes and stops once read returns no more
            // bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void homeShareRowOpensTheShareScreen() {
        // The flag is cleared first, so the final assertion proves that the click on the share row
        // is what set it.
        NeedSharedFiles.setShareMyApk(false);
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class,
                "com.jaldarix.ludo.FacebookInitProvider");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The first launch is built and torn down completely; only the second launch, after
        // sign-in and a stored profile, is checked for the home screen.
        Robolectric.buildActivity(MainActivity.class, launcher).setup().pause().stop().destroy();
        // a signed-in player's later launch shows home
        FirebaseAuth.getInstance().signInAnonymously();
        AppPreferences.getInstance().setUserData(new PlayerProfile("Tester", "IN"));
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // home shows under the splash, which goes once remote config completes
        for (int i = 0; i < 100 && (home.getSupportFragmentManager().findFragmentByTag("home") == null
                || home.getSupportFragmentManager().findFragmentByTag("splashScreen") != null); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        home.getSupportFragmentManager().findFragmentByTag("home").getView()
                .findViewById(R.id.share_game_row).performClick();
        // Returns the intent that the click passed to startActivity; Robolectric does not actually
        // start the activity.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(NeedSharedFiles.isShareMyApk());
    }

    @Test
    public void qrCodeShowsTheUrlThatServesTheApk() throws Exception {
        ShareActivity activity = start(true);
        String url = waitForQrUrl(activity);
        // The server is expected on the default port 6528 at the loopback address.
        assertEquals("http://127.0.0.1:6528/", url);
        // The downloaded body must match, byte for byte, the APK file the application was
        // installed from.
        assertArrayEquals(Files.readAllBytes(Paths.get(app.getApplicationInfo().sourceDir)), get(url));
    }

    @Test
    public void busyPortIsRetriedOnceOnTheNextPort() throws Exception {
        // Keeping 6528 bound for the whole block forces the server onto the next port.
        // try-with-resources releases the socket afterwards.
        try (ServerSocket busy = new ServerSocket(6528)) {
            ShareActivity activity = start(true);
            assertEquals("http://127.0.0.1:6529/", waitForQrUrl(activity));
        }
    }

    @Test
    public void missingPermissionsAreRequestedAndAPermanentDenialOffersSettings() {
        ShareActivity activity = start(false);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        // Delivers a denial for coarse location (-1 is PackageManager.PERMISSION_DENIED) under
        // request code 7. The activity must then show a dialog and must not enable the access
        // point.
        activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{-1});
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(CoreApManager.getInstance().isApEnabled());
    }

    @Test
    public void wifiOffAsksTheUserToTurnItOn() {
        ((android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE))
                .setWifiEnabled(false);
        start(true);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(QrCodeCreateWorker.getQrBitmap());
    }

    @Test
    public void textShareSendsTheStoreLink() {
        ShareActivity activity = start(true);
        activity.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser intent wraps the real send intent in EXTRA_INTENT, so the action and the
        // text are read from that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.jaldarix.ludo"));
    }

    @Test
    public void backAsksToQuitAndExitFinishes() {
        ShareActivity activity = start(true);
        // onKeyDown must return true, which marks the back key as consumed, and it shows the quit
        // dialog instead of finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noInThePermissionDialogOpensThePermissionScreen() {
        ShareActivity activity = start(true);
        // The negative label is set before the dialog is shown, so the dialog is built with a "No"
        // button that can be clicked.
        ShareActivityContent.getInstance().setDlg_1_negative("No");
        cn.bralaro.aar.permission.PermissionUtil.showPermissionDlg(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BralaroPermissionActivity.class.getName(), next.getComponent().getClassName());
    }
}
