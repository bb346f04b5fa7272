/*
 * Gates the Bralaro app-sharing screen behind storage and location permissions. onCreate reuses
 * the share layout, hides its QR views and shows a permission prompt whose button starts the
 * request chain in checkPermissions. Each permission is requested on its own, storage first under
 * request code 1 and location under code 7. onRequestPermissionsResult re-runs checkPermissions
 * after each grant, so the next missing permission is requested. Once both are held, startSharing
 * fills in the Bralaro dialog texts, opens ShareActivity and finishes this screen, while a
 * separate button offers a plain-text share through the system chooser regardless of permissions.
 */
package com.jaldarix.ludo.cardinal;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bralaro.aar.ShareActivityContent;
import cn.bralaro.core.server.utils.NeedSharedFiles;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Bralaro To Share APP Permission Activity
 *
 * Asks for the storage and location permissions needed to share the app through Bralaro,
 * hiding the QR code UI, and opens the share screen once they are granted.
 */

public class BralaroPermissionActivity extends AppCompatActivity {


    /**
     * Root of the layout, made visible at the end of onCreate once the permission views are
     * arranged.
     */
    private View container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);

        container = findViewById(R.id.container);
        View loaderView = findViewById(R.id.loader);
        ImageView qrHolder = (ImageView) findViewById(R.id.qrHolder);
        View firstInfo = findViewById(R.id.info1);
        View secondInfo = findViewById(R.id.info2);
        View thirdInfo = findViewById(R.id.info3);


        // The loader, QR image and info texts serve ShareActivity's use of this layout, so they
        // stay hidden here.
        loaderView.setVisibility(View.GONE);
        qrHolder.setVisibility(View.GONE);
        firstInfo.setVisibility(View.GONE);
        secondInfo.setVisibility(View.GONE);
        thirdInfo.setVisibility(View.GONE);

        TextView info = (TextView) findViewById(R.id.permissionInfo);
        info.setVisibility(View.VISIBLE);

        View permissionButton = findViewById(R.id.permissionButton);
        permissionButton.setVisibility(View.VISIBLE);
        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // This only requests whatever is missing and its result is not used, so sharing is
                // reached from onRequestPermissionsResult after a grant.
                checkPermissions();


            }
        });

        container.setVisibility(View.VISIBLE);

        // The store link is appended after the localized message; if the chooser cannot start, the
        // exception is logged and nothing else happens.
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {


                try {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string
                            .genric_share_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string
                            .genric_share_message) + " https://play.google.com/store/apps/details?id=com.jaldarix.ludo\n\n");
                    intent.setType("text/plain");
                    startActivity(Intent.createChooser(intent, BralaroPermissionActivity.this
                            .getResources().getText(R.string.share)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The codes match the requests below: 1 from checkStoragePermission and 7 from
        // checkLocationPermission. Only the first result is read because each request carries a
        // single permission.
        switch (requestCode) {
            // A denied location request leads to no action; pressing the permission button asks
            // again.
            case 7: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    // Example on a fresh install: storage is granted under code 1, then
                    // checkPermissions requests location and returns false. Location is granted
                    // under code 7, checkPermissions returns true and sharing starts.
                    if (checkPermissions()) {
                        startSharing();
                    }
                }
            }
            break;

            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    if (checkPermissions()) {
                        startSharing();

                    }
                } else {

                    // Runtime denials only happen from API 23 (M), so older versions never reach
                    // the settings redirect.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        // Permanently denied: send the user to the app's settings page
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                                .WRITE_EXTERNAL_STORAGE)) {


                            try {
                                Intent intent = new Intent();
                                intent.setAction(Settings
                                        .ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The package URI points the details screen at this app's own
                                // entry in system settings.
                                Uri uri = Uri.fromParts("package",
                                        getPackageName(),
                                        null);
                                intent.setData(uri);
                                startActivity(intent);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Sets up the Bralaro share dialogs and opens the share screen.
     */
    private void startSharing() {
        // Any exception from the library setup or the launch is logged, and the user stays on the
        // permission screen.
        try {
            NeedSharedFiles.confirmStart();
            NeedSharedFiles.setForceShareApk(true);
            NeedSharedFiles.setShareMyApk(true);

            // Texts for the four Bralaro dialogs are stored in the shared ShareActivityContent
            // instance before ShareActivity starts; its dialog_1 to dialog_4 handlers respond to
            // the choices.
            ShareActivityContent activityContent = ShareActivityContent.getInstance();

            activityContent.setDlg_1_msg(getString(R.string.bralaroShareInfo));
            activityContent.setDlg_1_positive(getString(R.string.allow));
            activityContent.setDlg_1_negative(getString(R.string.no));
            activityContent.setDlg_2_msg(getString(R.string.confirmExit));
            activityContent.setDlg_2_positive(getString(R.string.exit));
            activityContent.setDlg_2_negative(getString(R.string.no));
            activityContent.setDlg_3_msg(getString(R.string.nogutHotSpotWarning));
            activityContent.setDlg_3_positive(getString(R.string.settings));
            activityContent.setDlg_3_negative(getString(R.string.no));
            activityContent.setDlg_4_msg(getString(R.string.manualPermissionChange));
            activityContent.setDlg_4_positive(getString(R.string.settings));
            activityContent.setDlg_4_negative(getString(R.string.no));


            Intent i = new Intent(BralaroPermissionActivity.this, ShareActivity.class);
            startActivity(i);

            // Finishing keeps back navigation from returning to the prompt; ShareActivity's
            // dialog_1_no starts it again.
            BralaroPermissionActivity.this.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns true below API 23 or when both permissions are held. The && short-circuits, so a
     * missing storage permission is requested alone and location is checked only on the next call.
     */
    private boolean checkPermissions() {

        if (Build.VERSION.SDK_INT >= 23) {

            if (!(checkStoragePermission(BralaroPermissionActivity.this)
                    && checkLocationPermission(BralaroPermissionActivity.this))) {
                return false;
            }
        }

        return true;
    }


    private boolean checkLocationPermission(Activity context) {

        if (Build.VERSION.SDK_INT >= 23) {
            // When coarse location is missing, it is requested under code 7 and false is returned;
            // the answer arrives in onRequestPermissionsResult.
            if (!hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                context.requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        7
                );
                return false;
            }
        }

        return true;
    }

    private static boolean checkStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        List<String> permissionsNeeded = new ArrayList<>();
        if (!hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionsNeeded.size() < 1) {
            return true;
        }

        // Exceptions from the request are ignored, and false is returned whenever write storage
        // was missing.
        try {
            activity.requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded
                    .size()]), 1);
        } catch (Exception e) {
        }
        return false;
    }

    private static boolean hasPermission(Context context, String permission) {
        // && binds tighter than ||, so this is true on API 23+ when the check is not
        // PERMISSION_DENIED (-1), or on any older API where permissions are granted at install.
        return Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission(permission) != -1
                || Build.VERSION.SDK_INT < 23;
    }


    /**
     * attachBaseContext callback to wrap the context with Locale if it has any.
     *
     * @param baseContext
     *      please provide the baseContext
     */
    @Override
    protected void attachBaseContext(Context baseContext) {
        // This makes the strings fetched here, including those passed to ShareActivityContent,
        // come out in the app's chosen language.
        super.attachBaseContext(LocaleHelper.wrapContext(baseContext));
    }


}
