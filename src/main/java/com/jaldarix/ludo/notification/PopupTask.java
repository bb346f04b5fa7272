/*
 * Decides in the background whether to show a popup dialog, then shows it on the UI thread.
 * checkPopup needs four things: a connection, a popup config from NotificationService with is_on
 * set to "1", the target package not installed, and no popup shown yet today. loadPopupParams
 * fills the fields that showPopup later reads, so both steps share this task's state. Choosing Yes
 * opens NotificationClicked with the url or class name and records the popup id; the show date is
 * saved after each display attempt.
 */
package com.jaldarix.ludo.notification;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import com.jaldarix.ludo.cardinal.LudoApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PopupTask extends AsyncTask<String, Void, Integer>
{
	/**
	 * The popup fields start with defaults and are overwritten by loadPopupParams in the
	 * background; isOn must be "1" for the popup to show.
	 */
	String message = "";
	String isOn = "no";
	String activityName = "";
	String url = "";
	String packageCheck = "";
	int popupId = 0;
	/**
	 * This context is used both to build the dialog and to start NotificationClicked.
	 */
	Context context;
	AlertDialog.Builder dialogBuilder;
	AlertDialog dialog;
	
	@Override
	protected Integer doInBackground(String[] params) 
	{
		return checkPopup(params);
	}
	
	@Override
	protected void onPostExecute(Integer result) 
	{
		showPopup(result);
	}

	public PopupTask(Context con) 
	{
		context = con;
	}
	
	protected Integer checkPopup(String ... params)
	{
		int result = 0;
		ConnectivityManager connectivityManager = (ConnectivityManager) LudoApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		boolean connected = networkInfo != null && networkInfo.isConnected();
		
		// Short-circuiting means loadPopupParams only runs when connected; an empty or null
		// packageCheck skips the installed-app test.
		if(connected && loadPopupParams() && "1".equals(isOn) && 
			(packageCheck != null && packageCheck.length() > 0? !isPackageInstalled(packageCheck) : true))
		{
			// Show the popup at most once a day
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String currentDate = dateFormat.format(new Date());
			String lastPopupDate = NotificationService.getPopupDate();

			// Dates are yyyy-MM-dd strings, so equal strings mean the popup already ran today and
			// result stays 0.
			if (lastPopupDate.compareToIgnoreCase(currentDate) != 0) 
			{
				result = 1;
			}
		}
		
		return result;
	}
	
	protected void showPopup(Integer result)
	{
		if(result == 1)
		{
			// The analytics label is the url when one is set, otherwise the activity name.
			if(url != null && url.length() > 0)
				AnalyticsEvents.logEvent("ludo", AnalyticsEvents.popupShown, url);
			else
				AnalyticsEvents.logEvent("ludo", AnalyticsEvents.popupShown, activityName);
			dialogBuilder = new AlertDialog.Builder(context);
			dialogBuilder.setMessage(Html.fromHtml("<font color='#000000'>" + message + "</font>")).setPositiveButton("Yes", new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							Intent intent = new Intent(context, NotificationClicked.class);
							// The url wins over activityName; if both are empty, the intent
							// carries no extra.
							if(url != null && url.length() > 0)
							{
								AnalyticsEvents.logEvent("ludo", AnalyticsEvents.popupClickedYes, url);
								Log.i("GamePopup","Url is : " + url);
								intent.putExtra("url", url);
							}
							else if(activityName != null && activityName.length() > 0)
							{
								AnalyticsEvents.logEvent("ludo", AnalyticsEvents.popupClickedYes, activityName);
								Log.i("GamePopup","classname is : " + activityName);
								intent.putExtra("cn", activityName);
							}
							NotificationService.savePopupMessageId(popupId);
							context.startActivity(intent);
						}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();	
					if(url != null && url.length() > 0)
						AnalyticsEvents.logEvent("ludo", AnalyticsEvents.popupClickedNo, url);
					else if(activityName != null && activityName.length() > 0)
						AnalyticsEvents.logEvent("ludo", AnalyticsEvents.popupClickedNo, activityName);
				}
			}).setTitle(Html.fromHtml("<font color='#000000'>New game!</font>"));
			
			
			dialog = dialogBuilder.create();
			try{
			dialog.show();
			}
			catch(Exception e){}
			// This runs even when show throws, because that exception is swallowed, so a failed
			// display still uses up the day.
			NotificationService.savePopupDate();
		}	
	}
	
	public boolean isPackageInstalled(String packagename) 
	{
	    // Linear scan over every installed application, comparing exact package names.
	    List<ApplicationInfo> packages = LudoApp.getAppContext().getPackageManager().getInstalledApplications(0);
	    Log.i("GamePopup", "No of pckgs : " + packages.size());
	    for (ApplicationInfo packageInfo : packages) {
	        if(packageInfo.packageName.equals(packagename))
	        	return true;
	    }
	    return false;
	}
	
	public void dismissDialog()
	{
		try
		{
			if(dialog!=null && dialog.isShowing())
				dialog.dismiss();
		}
		catch(Exception e){}
	}

	boolean loadPopupParams() 
	{
		Log.i("GamePopup", "Getting popup params");
	    HashMap<String,String> pop = NotificationService.fetchPopup(getVersionName());
	    if(pop != null)
	    	Log.i("GamePopup", "Got map from server of size " + pop.size());
	    else
	    	Log.i("GamePopup", "Got null map");
	    boolean result = false;
	    String packageId ="0";
	    // Needs at least six entries; keys missing from the map still yield null fields, and
	    // result stays true.
	    if(pop!=null && pop.size() >= 6)
	    {
	    	try	
			{
				message = (String) pop.get("message");
				isOn = (String) pop.get("is_on");
				url = (String)pop.get("url");
				packageCheck = (String)pop.get("package_check");
				activityName = (String)pop.get("activity_name");
				packageId = (String)pop.get("id");
				result = true;
			}
			catch(Exception e){}
	    	try
	    	{
	    		// A missing or non-numeric id makes parseInt throw, which leaves popupId at 0.
	    		popupId = Integer.parseInt(packageId);
	    	}
	    	catch(Exception e)
	    	{
	    		popupId = 0;
	    	}
	    }
	    return result;
	}
		
	public static String getVersionName() 
	{
		 // Static version lookup that returns "1.0" when the package is not found.
		 String versionName = "1.0";
		 try
		 {
		     versionName = LudoApp.getAppContext().getPackageManager()
		    		 .getPackageInfo(LudoApp.getAppContext().getPackageName(), 0).versionName;
		 } 
		 catch (PackageManager.NameNotFoundException e) 
		 {
			 e.printStackTrace();
		 }
		 return versionName;
	 }
}
