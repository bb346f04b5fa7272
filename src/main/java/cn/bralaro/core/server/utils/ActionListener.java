/*
 * Callback contract for the file-sharing flow: permission grant and denial results, yes/no answers
 * for four dialogs, QR code display, a peer coming online, per-task transfer success or failure,
 * and an overall transfer report.
 */
package cn.bralaro.core.server.utils;

public interface ActionListener {
    void denyLocationPermission();

    void denyLocationPermissionAndDontAsk();

    void denyStoragePermission();

    void denyStoragePermissionAndDontAsk();

    void dlg_1_no();

    void dlg_1_yes();

    void dlg_2_no();

    void dlg_2_yes();

    void dlg_3_no();

    void dlg_3_yes();

    void dlg_4_no();

    void dlg_4_yes();

    void grantLocationPermission();

    void grantPermissionSuccess();

    void grantStoragePermission();

    void qrCodeShowed();

    void someoneOnline();

    void transferAll(String from, String count);

    void transferFailure(String taskId);

    void transferSuccess(String taskId, String fileName, String filePath);
}
