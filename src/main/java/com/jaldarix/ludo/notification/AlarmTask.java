/*
 * Runs off the UI thread to choose a time setting and schedule the game notification alarm through
 * MyAlarm. When a network is connected, the setting comes from NotificationService using the app's
 * version name; otherwise it falls back to 17.
 */
package com.jaldarix.ludo.notification;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.jaldarix.ludo.cardinal.LudoApp;

public class AlarmTask extends AsyncTask<String, Void, Long>
{ 

@Override
protected Long doInBackground(String[] params) 
{
	return scheduleAlarm(params);
}

protected Long scheduleAlarm(String... params)
{
	MyAlarm alarm = new MyAlarm();
	ConnectivityManager connectivityManager = (ConnectivityManager) LudoApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	// A null NetworkInfo means there is no active network, so it counts as disconnected.
	boolean connected = networkInfo != null && networkInfo.isConnected();
	int timeSetting;
	// Without a connection the default setting is used
	if(connected)
		timeSetting = NotificationService.fetchTimeSetting(getVersionName());
	else
		timeSetting = 17;
	Log.i("GameNotification","Setting Alarm: In AlarmTask");
	alarm.scheduleAlarm(timeSetting, false);
	// The result is always null; the only work done is the scheduling side effect.
	return null;
}

public String getVersionName() 
{
	 // Falls back to "1.0" when the package lookup fails.
	 String versionName = "1.0";
	 try
	 {
	     versionName = LudoApp.getAppContext().getPackageManager()
	    		 .getPackageInfo(LudoApp.getAppContext().getPackageName(), 0).versionName;
	 } 
	 catch (PackageManager.NameNotFoundException e) 
	 {
		 Log.i("GameNotification", "Err in gettting config file name : " + e.getMessage());
		 e.printStackTrace();
	 }
	 return versionName;
}
}
