/*
 * Presents the Bralaro QR share screen on top of the library's ShareActivity, which drives the
 * sharing and calls the hooks overridden here. This subclass supplies the layout and keeps its
 * content invisible until addQrCodeLayoutAndSetQrCode places the QR bitmap. It also offers a
 * plain-text share through the system chooser. The permission hooks are empty, the transfer hooks
 * forward to super, and the negative choice of dialog 1 reopens BralaroPermissionActivity.
 */
package com.jaldarix.ludo.cardinal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.bralaro.aar.QrCodeCreateWorker;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.util.LocaleHelper;

/**
 * Handler Class for Bralaro to Share app
 */

public class ShareActivity extends cn.bralaro.aar.ShareActivity {

    private View container;
    private View loaderView;
    private ImageView qrHolder;
    private View firstInfo;
    private View secondInfo;
    private View thirdInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BralaroPermissionActivity uses the same layout but shows its permission views in place of
        // the QR views.
        setContentView(R.layout.activity_share);

        container = findViewById(R.id.container);
        loaderView = findViewById(R.id.loader);
        qrHolder = (ImageView) findViewById(R.id.qrHolder);
        firstInfo = findViewById(R.id.info1);
        secondInfo = findViewById(R.id.info2);
        thirdInfo = findViewById(R.id.info3);


        // Kept invisible so an empty QR holder is never shown before the bitmap arrives.
        container.setVisibility(View.INVISIBLE);

        setQRSize(250);


        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {

                try {
                    Intent intent = new Intent();
                    // The plain-text share works without a Bralaro connection. Any failure starting
                    // the chooser is only logged.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string
                            .genric_share_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string
                            .genric_share_message) + " https://play.google.com/store/apps/details?id=com.jaldarix.ludo\n\n");
                    intent.setType("text/plain");
                    startActivity(Intent.createChooser(intent, ShareActivity.this
                            .getResources().getText(R.string.share)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Hides the loader, takes the finished bitmap from QrCodeCreateWorker and reveals the
     * container that was hidden in onCreate.
     */
    @Override
    protected void addQrCodeLayoutAndSetQrCode() {
        loaderView.setVisibility(View.GONE);
        qrHolder.setImageBitmap(QrCodeCreateWorker.getQrBitmap());

        container.setVisibility(View.VISIBLE);
    }


    /**
     * The permission callbacks are empty because BralaroPermissionActivity obtains the permissions
     * before it starts this screen.
     */
    @Override
    protected void denyLocationPermi() {

    }

    @Override
    protected void denyStoragePermi() {

    }

    @Override
    protected void denyLocationPermiAndDontAsk() {

    }

    @Override
    protected void denyStoragePermiAndDontAsk() {

    }

    @Override
    protected void grantStoragePermi() {

    }

    @Override
    protected void grantLocationPermi() {

    }

    /**
     * connect and the three file-result hooks only forward to the base class, so its handling of
     * these events is unchanged.
     */
    @Override
    protected void connect() {
        super.connect();
    }

    @Override
    protected void oneFileSucc(String fileKey, String dstPath, String fileName) {
        super.oneFileSucc(fileKey, dstPath, fileName);

    }

    @Override
    protected void allFileSucc(String dstPath, String fileName) {
        super.allFileSucc(dstPath, fileName);
    }

    @Override
    protected void oneFileFail(String oneFile) {
        super.oneFileFail(oneFile);

    }

    /**
     * dialog_1_yes and the dialog 2 to 4 handlers are empty and do not call super, so those
     * choices trigger nothing from this class.
     */
    @Override
    protected void dialog_1_yes() {


    }

    /**
     * Dialog 1 carries the bralaroShareInfo text and allow/no buttons set in
     * BralaroPermissionActivity.startSharing. This handler starts the permission screen again
     * without finishing this one.
     */
    @Override
    protected void dialog_1_no() {
        startActivity(new Intent(ShareActivity.this, BralaroPermissionActivity.class));

    }

    @Override
    protected void dialog_2_yes() {

    }

    @Override
    protected void dialog_2_no() {

    }

    @Override
    protected void dialog_3_yes() {

    }

    @Override
    protected void dialog_3_no() {

    }

    @Override
    protected void dialog_4_yes() {


    }

    @Override
    protected void dialog_4_no() {


    }

    /**
     * attachBaseContext callback to wrap the context with Locale if it has any.
     *
     * @param baseContext
     *      please provide the baseContext
     */
    @Override
    protected void attachBaseContext(Context baseContext) {
        // Keeps the chooser title and share texts read through getResources in the chosen
        // language.
        super.attachBaseContext(LocaleHelper.wrapContext(baseContext));
    }
}
