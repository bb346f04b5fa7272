/*
 * Finds an IPv4 address to put in the share URL. It tries the connected Wi-Fi's address first,
 * then scans network interfaces by name.
 */
package cn.bralaro.core.ap.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The address other phones reach this one at: the Wi-Fi address, else a hotspot interface's,
 * else the loopback address.
 */
public class ApIpResolver {
    public static String getIpAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A value of 0 means no manager, no connection info or no address, and the code moves on
        // to the interface scan.
        int ip = wifi == null || wifi.getConnectionInfo() == null ? 0 : wifi.getConnectionInfo().getIpAddress();
        if (ip != 0) {
            // WifiManager gives the address little-endian, so the low byte is the first octet:
            // 0x0101A8C0 gives 192.168.1.1.
            return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
        }
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // An interface matches if its name starts with ap or contains wlan. The first IPv4
                // address of the first match wins, and IPv6 addresses are skipped.
                if (nif.getName().startsWith("ap") || nif.getName().contains("wlan")) {
                    for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure during the scan falls through to the loopback address.
            e.printStackTrace();
        }
        return "127.0.0.1";
    }
}
