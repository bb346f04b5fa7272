/*
 * Background job that encodes a URL as a QR bitmap with one of two encoders and stores it in the
 * worker's shared static cache under a fixed key. It then sends message 1987 to the given handler
 * so the receiver can read the bitmap back.
 */
package cn.bralaro.aar;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

class QrCodeCreateTask implements Runnable {

  private boolean useAltEncoder;

  final QrCodeCreateWorker worker;

  private int height;

  private String url;

  private int width;

  private Handler handler;

  private Context context;

  QrCodeCreateTask(QrCodeCreateWorker worker,Context context, Handler handler, String url, int width, int height, boolean useAltEncoder) {
    this.worker = worker;
    this.url = url;
    this.width = width;
    this.height = height;
    this.handler = handler;
    this.useAltEncoder=useAltEncoder;
    this.context=context;
  }

  @Override
  public void run() {
    if (TextUtils.isEmpty(url)) {
      return;
    }
    System.out.println("---Rayn url:" + url);
    // The shared cache is cleared before encoding.
    QrCodeCreateWorker.cache.clearCache();
    Bitmap bitmap;
    if(useAltEncoder){
      // The alternate encoder is given only the width, so height is unused on this path.
      bitmap=QrCodeCreateWorker.createQRCode(url,width);
    }else{
      bitmap = worker.encodeAsBitmap(url, width, height);
    }

    // An empty url, a null bitmap or a recycled bitmap ends the task without sending any message.
    if (bitmap != null && !bitmap.isRecycled()) {
      QrCodeCreateWorker.cache.addBitmapToCache("hotsopt_qrcode", bitmap);
      handler.sendEmptyMessage(1987);
    }
  }
}
