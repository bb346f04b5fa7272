/*
 * Checks and requests the runtime permissions the share screen needs, and builds the modal dialogs
 * around them. Requests go one group at a time: location first, and storage only once location is
 * granted, so a second request is needed to reach storage. Every dialog goes through show, which
 * reports the chosen answer as a local broadcast before any follow-up action runs.
 */
package cn.bralaro.aar.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import cn.bralaro.aar.ShareActivityContent;
import cn.bralaro.core.server.utils.ActionProtocol;

/**
 * Location (request code 7) and storage (request code 1) permissions of the share screen, and its
 * dialogs: 1 explains the permissions, 2 asks to quit, 4 leads to the app's settings (result 2).
 */
public class PermissionUtil {

    public static boolean checkAllNeededPermission(Activity activity) {
        // Both permissions must be granted for this to be true.
        return granted(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                && granted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestAllNeededPermission(Activity activity) {
        // When both permissions are already granted, neither branch runs and nothing is requested.
        if (!granted(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 7);
        } else if (!granted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    public static void showPermissionDlg(final Activity activity) {
        show(activity, 1, new Runnable() {
            @Override
            public void run() {
                // Yes on the explanation dialog runs the request again, and the request asks for
                // whichever permission is still missing.
                requestAllNeededPermission(activity);
            }
        });
    }

    public static void showSettingPermissionDlg(final Activity activity) {
        show(activity, 4, new Runnable() {
            @Override
            public void run() {
                // The package URI selects this app's page in the system settings.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                // The outcome comes back to the activity's onActivityResult, not here.
                activity.startActivityForResult(intent, 2);
            }
        });
    }

    public static void showQuitDlg(final Activity activity) {
        show(activity, 2, new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }

    /**
     * Shows dialog n with its texts; either answer is reported through ActionProtocol, and yes
     * also runs onYes.
     */
    public static AlertDialog show(final Activity activity, final int n, final Runnable onYes) {
        ShareActivityContent content = ShareActivityContent.getInstance();
        // Not cancelable, so back presses and outside taps don't dismiss it; the user has to pick
        // one of the two buttons.
        return new AlertDialog.Builder(activity)
                .setMessage(content.getMsg(n))
                .setCancelable(false)
                .setPositiveButton(content.getPositive(n), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The answer is broadcast before onYes runs, so for dialog 2 it is
                        // reported before the activity starts finishing.
                        ActionProtocol.sendDialogAction(activity, n, true);
                        onYes.run();
                    }
                })
                .setNegativeButton(content.getNegative(n), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A no answer does nothing beyond the broadcast.
                        ActionProtocol.sendDialogAction(activity, n, false);
                    }
                })
                .show();
    }

    private static boolean granted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
