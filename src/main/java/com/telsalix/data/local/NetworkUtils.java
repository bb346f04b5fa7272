/*
 * Reports whether any network the system knows of is in the CONNECTED state, using the per-Network
 * query on API 21 and later and the older NetworkInfo array below it.
 */
package com.telsalix.data.local;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {
        boolean isConnected = false;
        ConnectivityManager mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Each Network is mapped to its NetworkInfo, a null info is skipped and the first
        // connected one ends the search, so an empty array yields false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] mNetworkInfos = mConnMgr.getAllNetworks();

            for (Network network : mNetworkInfos) {
                NetworkInfo networkInfo = mConnMgr.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    isConnected = true;
                    return isConnected;
                }
            }
            return isConnected;
        }
        if (mConnMgr != null) {
            NetworkInfo[] mNetworkInfos = mConnMgr.getAllNetworkInfo();
            if (mNetworkInfos != null) {
                for (int i = 0; i < mNetworkInfos.length; i++) {
                    if (mNetworkInfos[i].getState () == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        return isConnected;
    }
}
