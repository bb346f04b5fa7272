/*
 * A singleton that must receive a context through initApplicationContext before createAp or
 * retryCreateAp, because createAp reads it unchecked. One createAp call can reach the callback
 * twice: first with MANUAL_OPEN_SUCCESS when Wi-Fi was off on an earlier call and is now on, then
 * with the final outcome. apOn and waitingForManualOpen carry state between calls, and shutdownAp
 * stops the server and restores the port.
 */
package cn.bralaro.core.ap;

import android.content.Context;
import android.net.wifi.WifiManager;

import cn.bralaro.core.ap.utils.ApIpResolver;
import cn.bralaro.core.server.service.HttpServerService;
import cn.bralaro.core.server.utils.ServerPortHolder;

/**
 * Opens the share point: the phone's Wi-Fi (hotspot) network through WifiManager, with the file
 * server on ServerPortHolder's port. Wi-Fi that is off must be turned on by the user; a port that
 * can't be bound asks for one retry on the next port.
 */
public class CoreApManager {
    private static final CoreApManager instance = new CoreApManager();
    private Context context;
    private boolean apOn;
    private boolean waitingForManualOpen;

    public static CoreApManager getInstance() {
        return instance;
    }

    public void initApplicationContext(Context context) {
        // The application context is kept, so the singleton never holds an activity.
        this.context = context.getApplicationContext();
    }

    public void createAp(String ssid, String password, long timeoutMillis, int type, CoreCreateApCallback callback) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            callback.callback(new CreateApEvent(CreateApEvent.ERROR, null));
            return;
        }
        if (!wifi.isWifiEnabled()) {
            // Remembered so that the next call finding Wi-Fi on first reports MANUAL_OPEN_SUCCESS.
            waitingForManualOpen = true;
            callback.callback(new CreateApEvent(CreateApEvent.NEED_USER_MANUAL_OPEN, null));
            return;
        }
        if (waitingForManualOpen) {
            waitingForManualOpen = false;
            callback.callback(new CreateApEvent(CreateApEvent.MANUAL_OPEN_SUCCESS, null));
        }
        // start returns true at once when a server is already running, so a repeated createAp
        // reuses that server on its old port.
        if (!HttpServerService.start(context)) {
            callback.callback(new CreateApEvent(CreateApEvent.NEED_RETRY, null));
            return;
        }
        apOn = true;
        callback.callback(new CreateApEvent(CreateApEvent.OK,
                "http://" + ApIpResolver.getIpAddress(context) + ":" + ServerPortHolder.getPort() + "/"));
    }

    public void retryCreateAp(String ssid, String password, long timeoutMillis, int type, CoreCreateApCallback callback) {
        // Each retry moves up one port, for example from 8080 to 8081, and the port stays raised
        // until shutdownAp resets it.
        ServerPortHolder.setPort(ServerPortHolder.getPort() + 1);
        createAp(ssid, password, timeoutMillis, type, callback);
    }

    public boolean isApEnabled() {
        WifiManager wifi = context == null ? null : (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // This stays false before initApplicationContext and after shutdownAp.
        return apOn && wifi != null && wifi.isWifiEnabled();
    }

    public void shutdownAp() {
        HttpServerService.stop();
        ServerPortHolder.resetPort();
        apOn = false;
    }
}
