/*
 * Screen that sets up a device access point and shows its URL as a QR code. onCreate initialises
 * CoreApManager and registers an ActionProtocol listener, then either hands the app's APK and
 * pending files to an external app or calls createAp. createAp requests missing permissions or
 * starts AP creation, and the creation callbacks post their results through the main-looper
 * handler into handleCreateResult. That method starts QR generation, shows or dismisses the
 * manual-open dialog, retries or finishes. Permission and activity results feed back into
 * createAp, and onDestroy clears QR work, shuts down the AP and unregisters the listener.
 */
package cn.bralaro.aar;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;

import cn.bralaro.aar.permission.PermissionUtil;
import cn.bralaro.aar.views.NougatOpenApDlg;
import cn.bralaro.core.ap.CoreApManager;
import cn.bralaro.core.ap.CreateApEvent;
import cn.bralaro.core.server.utils.ActionProtocol;
import cn.bralaro.core.server.utils.NeedSharedFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends BaseActivity {
    private NougatOpenApDlg dlg;
    /**
     * Set when the manual-open dialog is shown; onResume uses it to show the dialog again while
     * the AP stays off.
     */
    private boolean manualOpenShown = false;
    /**
     * True from finish until the next onStart; RetryResultTask checks it to drop results that
     * arrive after finish.
     */
    boolean isStop;
    private ActionProtocol protocol;

    /**
     * Dip size that RetryResultTask passes to handleCreateResult; subclasses change it through
     * setQRSize.
     */
    int size = 200;

    private void registerListener() {
        	protocol = new ActionProtocol();
        	protocol.setActionListener(new UnfriendCallback(this));
        	protocol.register(this);

    }


    /**
     * Built on the main looper; AP callbacks post result tasks here and QR tasks send message 1987
     * here.
     */
    Handler handler = new ShareHandler(this, Looper.getMainLooper());

    private void dismissManualOpenDialog() {

        if (dlg != null) {
            dlg.dismiss();
        }

    }


    /**
     * Events are checked in order: a usable URL, then a manual-open request, then manual-open
     * success, then the opened-but-unusable state. A usable URL starts a square QR code for it and
     * sends the AP-created action. When the AP is not in the opened-but-unusable state, an error
     * restarts createAp, an off state finishes, and any other event is ignored.
     */
    final void handleCreateResult(CreateApEvent event, boolean isRetryResult,int dipSize) {
        if (event.isOk() && !TextUtils.isEmpty(event.getUrl())) {
            // This local shadows the size field; the same pixel value is passed as both width and
            // height.
            int size = PhonePxConversion.dip2px(this, dipSize);
            new QrCodeCreateWorker().startWork(this, handler, event.getUrl(), size, size, -1, true);
            ActionProtocol.sendApCreatedAction(this);
        } else if (event.isNeedUserManualOpen()) {
            showManualOpenDialog();
        } else if (event.isManualOpenSuccess()) {
            dismissManualOpenDialog();
            NougatOpenApDlg.goBack(this, getClass().getName());
        } else if (!event.isOpendButWeCannotUseAndNeedRetry()) {
            if (event.isError()) {
                createAp();
            } else if (event.isOff()) {
                finish();
            }
        } else if (isRetryResult) {
            // The retry reports through ShareApCallback, which delivers with isRetryResult false,
            // so a second unusable result finishes the screen.
            CoreApManager.getInstance().retryCreateAp("", "", 30000L, 12, new ShareApCallback(this,dipSize));
        } else {
            finish();
        }
    }

    /**
     * AP creation starts only when every needed permission is held. Otherwise API 26 and up, or 22
     * and below, request the permissions at once. API 23 to 25 first shows the explanation dialog
     * and sets dialogOut, so the next attempt requests directly.
     */
    private void createAp() {
        if (PermissionUtil.checkAllNeededPermission(this)) {
            CoreApManager.getInstance().createAp("", "", 30000L, 12, new CreateApCallback(this));
        } else if (Build.VERSION.SDK_INT >= 26 || Build.VERSION.SDK_INT <= 22) {
            PermissionUtil.requestAllNeededPermission(this);
        } else if (!dialogOut) {
            dialogOut = true;
            PermissionUtil.showPermissionDlg(this);
        } else {
            PermissionUtil.requestAllNeededPermission(this);
        }
    }

    /**
     * Cleared in onActivityResult for request code 2, which lets the explanation dialog appear
     * again.
     */
    private boolean dialogOut = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty or null permissions array ignores the result entirely.
        if (permissions != null && permissions.length != 0) {


            // Only the first grant result is checked, even when several permissions were requested
            // together.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                switch (requestCode) {
                    case 7:
                        // A location denial that can still be asked again reports a plain denial
                        // and falls through to createAp. A permanent denial opens the settings
                        // dialog and returns without retrying.
                        if (Build.VERSION.SDK_INT < 23 || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            ActionProtocol.sendDenyLocationPermissionAction(this);
                        } else {
                            ActionProtocol.sendDenyLocationPermissionAndDontAskAction(this);
                            PermissionUtil.showSettingPermissionDlg(this);
                            return;
                        }
                        break;
                    default:
                       // Storage mirrors location but calls createAp itself, since this branch
                       // always returns; denials with codes other than 7 and 1 do nothing.
                       if(requestCode==1){
                            System.out.println("---Rayn storage");
                            if (Build.VERSION.SDK_INT >= 23 && !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                ActionProtocol.sendDenyStoragePermissionAndDontAskAction(this);
                                PermissionUtil.showSettingPermissionDlg(this);
                            } else {
                                ActionProtocol.sendDenyStoragePermissionAction(this);
                                createAp();
                            }
                       }
                        return;
                }
            } else {
                switch (requestCode) {
                    case 7:
                        ActionProtocol.sendLocatioinPermissionGrantedAction(this);
                        break;
                    default:
                       // Grants with codes other than 7 and 1 return without restarting creation.
                       if (requestCode == 1) {
                           ActionProtocol.sendStoragePermissionGrantedAction(this);
                       }
                       else {
                           return;
                       }
                }

            }
            // Reached only after a location denial that can be asked again, or after a location or
            // storage grant.
            createAp();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStop = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is the back key; it opens the quit dialog instead of leaving, and returning
        // true consumes the event.
        if (keyCode == 4) {
            PermissionUtil.showQuitDlg(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        super.finish();
        isStop = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the manual-open dialog again on return when it was shown before and the AP is
        // still disabled.
        if (manualOpenShown && !CoreApManager.getInstance().isApEnabled()) {
            showManualOpenDialog();
        }
    }

    private void showManualOpenDialog() {

        // The dialog is created once and reused.
        if (dlg == null) {
            dlg = new NougatOpenApDlg(this);
        }
        manualOpenShown = true;
        dlg.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 1 and 2 reach createAp after the switch, and code 2 also clears dialogOut. Code 7
        // retries only on RESULT_OK, codes 8 and 9 always retry, and other codes only reach super.
        switch (requestCode) {
            case 1:
                break;
            case 2:
                dialogOut = false;
                break;
            default:
                switch (requestCode) {
                    case 7:
                        if (resultCode == RESULT_OK) {
                            createAp();
                        }
                        break;
                    case 8:
                    case 9:
                        createAp();
                        break;
                }

                super.onActivityResult(requestCode, resultCode, data);
                return;
        }

        createAp();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    void onTitleHomeClick() {
    	PermissionUtil.showQuitDlg(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CoreApManager.getInstance().initApplicationContext(getApplicationContext());

        registerListener();

        // The files are handed to the external app and this screen closes. If that app is not
        // installed, the ActivityNotFoundException is swallowed and AP creation goes ahead.
        if (NeedSharedFiles.needOpenBralaro) {
            List<NeedSharedFiles.FileItem> needShareFiles = NeedSharedFiles.getNeedShared();
            try {
                openBralaro(needShareFiles);
                finish();
                return;
            } catch (ActivityNotFoundException e) {
            }

        }

        createAp();

    }

    /**
     * The app's own APK is always first in the stream list, followed by one file URI per pending
     * item; a null list sends only the APK.
     */
    private void openBralaro(List<NeedSharedFiles.FileItem> fileItemes) {
        ApplicationInfo applicationInfo = getApplicationInfo();
        File baseFile = new File(applicationInfo.sourceDir);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        Uri apkUri = Uri.fromFile(baseFile);
        uris.add(apkUri);
        if (fileItemes != null) {
            for (NeedSharedFiles.FileItem fileItem : fileItemes) {
                File file = new File(fileItem.getPath());
                Uri fileUri = Uri.fromFile(file);
                uris.add(fileUri);
            }

        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        // The explicit component targets one activity in another package; when it is absent,
        // startActivity throws the exception that onCreate catches.
        intent.setComponent(new ComponentName("cn.bralaro", "cn.bralaro.ui.activity.SplashActivity"));
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setType("application/vnd.android.package-archive");
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops QR work, then shuts down the AP, then unregisters the listener registered in
        // onCreate.
        QrCodeCreateWorker.clear();
        CoreApManager.getInstance().shutdownAp();
        protocol.unregister(this);
    }

	/**
	 * These empty hooks do nothing here and are meant to be overridden; setQRSize alone changes
	 * state.
	 */
	protected void oneFileSucc(String url, String filePath, String fileChannel){}
	protected void allFileSucc(String fileChannel,String needFiles){}
	protected void oneFileFail(String url){}
	protected void setQRSize(int qrSize){
		this.size=qrSize;
	}
	protected void addQrCodeLayoutAndSetQrCode(){}
    protected void connect(){}
    protected void grantStoragePermi(){}
    protected void denyStoragePermi(){}
    protected void denyStoragePermiAndDontAsk(){}
    protected void grantLocationPermi(){}
    protected void denyLocationPermi(){}
    protected void denyLocationPermiAndDontAsk(){}
    protected void dialog_1_yes(){}
    protected void dialog_1_no(){}
    protected void dialog_2_yes(){}
    protected void dialog_2_no(){}
    protected void dialog_3_yes(){}
    protected void dialog_3_no(){}
    protected void dialog_4_yes(){}
    protected void dialog_4_no(){}

}
