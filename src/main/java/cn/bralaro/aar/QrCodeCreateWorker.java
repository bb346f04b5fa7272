/*
 * Encodes text as a black-on-white QR bitmap with ZXing, either on a new thread through startWork
 * or on the caller's thread through createQRCode. encodeAsBitmap does the drawing and returns null
 * when encoding fails, so callers must check for null. The static cache is shared by every
 * instance and is emptied or read by clear and getQrBitmap.
 */
package cn.bralaro.aar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a URL as a QR code off the UI thread; the bitmap is kept in the shared cache under
 * "hotsopt_qrcode".
 */
public class QrCodeCreateWorker {
    /**
     * Static, so all workers and both static accessors share one cache.
     */
    static final BitmapCache cache = new BitmapCache();

    public void startWork(Context context, Handler handler, String url, int width, int height,
                          int unused, boolean useAltEncoder) {
        new Thread(new QrCodeCreateTask(this, context, handler, url, width, height, useAltEncoder)).start();
    }

    static Bitmap createQRCode(String url, int size) {
        return new QrCodeCreateWorker().encodeAsBitmap(url, size, size);
    }

    Bitmap encodeAsBitmap(String contents, int width, int height) {
        // UTF-8 lets non-ASCII text encode, and a margin of 1 keeps a one-module quiet zone,
        // narrower than ZXing's default.
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            // Bad input, such as empty contents, gives null rather than an exception.
            return null;
        }
        // The matrix can be bigger than asked when the code needs more modules, so its own size is
        // used.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Row-major order: with w = 200, pixel (3, 2) is at index 2 * 200 + 3 = 403.
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    public static void clear() {
        cache.clearCache();
    }

    public static Bitmap getQrBitmap() {
        return cache.getBitmapFromCache("hotsopt_qrcode");
    }
}
