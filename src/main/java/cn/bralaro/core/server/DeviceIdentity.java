/*
 * Provides one static lookup of a device identifier string.
 */
package cn.bralaro.core.server;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceIdentity {
    /** The phone's IMEI where the system gives it, else the Android id. */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static String getImei(Context context) {
        // Any exception, such as a SecurityException when the phone-state permission is missing,
        // is swallowed. That case and a null telephony id both fall through to the Android id.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getDeviceId();
            if (imei != null) {
                return imei;
            }
        } catch (Exception ignored) {
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
