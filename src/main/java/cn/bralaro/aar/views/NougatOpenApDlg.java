package cn.bralaro.aar.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import cn.bralaro.aar.permission.PermissionUtil;

/**
 * Dialog 3: the hotspot (Wi-Fi) must be turned on by hand; yes opens the settings (result 8).
 */
public class NougatOpenApDlg {
    private final Activity activity;
    private AlertDialog dialog;

    public NougatOpenApDlg(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = PermissionUtil.show(activity, 3, new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 8);
            }
        });
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /** Brings the named activity of this app back to the front. */
    public static void goBack(Activity activity, String className) {
        Intent intent = new Intent();
        intent.setClassName(activity, className);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }
}
