package cn.bralaro.aar;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Message 1987 (QR code cached) shows the code on the share screen.
 */
class ShareHandler extends Handler {
    private final ShareActivity activity;

    ShareHandler(ShareActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1987 && !activity.isStop) {
            activity.addQrCodeLayoutAndSetQrCode();
        }
    }
}
