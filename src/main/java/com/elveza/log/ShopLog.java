/*
 * Logs messages at error level under one tag while enabled is true.
 */
package com.elveza.log;

import android.util.Log;

public class ShopLog {
	public static boolean enabled = true;
	public static void log(String message){
		if(enabled)
			Log.e("shop_detail", message);
	}

}
