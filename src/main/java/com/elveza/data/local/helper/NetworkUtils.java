/*
 * Reports whether the device has at least one network in the CONNECTED state, asking the system
 * connectivity service through the API suited to the running platform level; a null context, no
 * connected network or a caught exception all give false.
 */
package com.elveza.data.local.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.b.a.a.a.a.a_2;

public class NetworkUtils {

	public static boolean isNetworkAvailable(Context context){
		try {
			if(context != null) {
				final ConnectivityManager connectivityManager = ((ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));
				// From Lollipop on, each Network is looked up on its own, and the first one
				// reporting CONNECTED ends the search.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if(connectivityManager != null) {
						Network[] networks = connectivityManager.getAllNetworks();
						for (Network network : networks) {
							NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
							if(networkInfo != null && networkInfo.getState() != null) {
								if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
									return true;
								}
							}
						}
					}
				} else {
					// Older platforms return every NetworkInfo in one array, and null entries or
					// null states are skipped.
					if(connectivityManager != null) {
						NetworkInfo[] networkInfoArray = connectivityManager.getAllNetworkInfo();
						if(networkInfoArray != null) {
							for (int i = 0; i < networkInfoArray.length; i++) {
								if(networkInfoArray[i] != null && networkInfoArray[i].getState() != null) {
									if (networkInfoArray[i].getState() == NetworkInfo.State.CONNECTED) {
										return true;
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			a_2.a(ex);
		}
		return false;
	}
}
