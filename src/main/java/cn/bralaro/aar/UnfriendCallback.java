/*
 * Adapts the ActionListener that ActionProtocol calls for each decoded broadcast onto the share
 * screen. Most event methods forward straight to the matching ShareActivity method, so the screen
 * reacts to permission results, dialog answers, a device coming online and transfer outcomes. The
 * activity is held for the life of this object.
 */
package cn.bralaro.aar;

import cn.bralaro.core.server.utils.ActionListener;

/**
 * Hands the protocol's events to the share screen's hooks.
 */
class UnfriendCallback implements ActionListener {
    private final ShareActivity activity;

    UnfriendCallback(ShareActivity activity) {
        this.activity = activity;
    }

    @Override public void denyLocationPermission() { activity.denyLocationPermi(); }
    @Override public void denyLocationPermissionAndDontAsk() { activity.denyLocationPermiAndDontAsk(); }
    @Override public void denyStoragePermission() { activity.denyStoragePermi(); }
    @Override public void denyStoragePermissionAndDontAsk() { activity.denyStoragePermiAndDontAsk(); }
    @Override public void dlg_1_no() { activity.dialog_1_no(); }
    @Override public void dlg_1_yes() { activity.dialog_1_yes(); }
    @Override public void dlg_2_no() { activity.dialog_2_no(); }
    @Override public void dlg_2_yes() { activity.dialog_2_yes(); }
    @Override public void dlg_3_no() { activity.dialog_3_no(); }
    @Override public void dlg_3_yes() { activity.dialog_3_yes(); }
    @Override public void dlg_4_no() { activity.dialog_4_no(); }
    @Override public void dlg_4_yes() { activity.dialog_4_yes(); }
    @Override public void grantLocationPermission() { activity.grantLocationPermi(); }
    /**
     * Left empty, so this event has no effect on the screen.
     */
    @Override public void grantPermissionSuccess() { }
    @Override public void grantStoragePermission() { activity.grantStoragePermi(); }
    /**
     * Left empty, so the apCreated broadcast, which ActionProtocol maps to this method, changes
     * nothing on the screen.
     */
    @Override public void qrCodeShowed() { }
    /**
     * Another device coming online starts the screen's connect step.
     */
    @Override public void someoneOnline() { activity.connect(); }
    /**
     * The count arrives as a string and is passed on unparsed.
     */
    @Override public void transferAll(String from, String count) { activity.allFileSucc(from, count); }
    @Override public void transferFailure(String taskId) { activity.oneFileFail(taskId); }
    /**
     * The argument order changes here: the screen's method takes the path before the file name.
     */
    @Override public void transferSuccess(String taskId, String fileName, String filePath) {
        activity.oneFileSucc(taskId, filePath, fileName);
    }
}
