/*
 * Static helpers that talk to the notification server and keep notification state in the
 * "notif_prefs" SharedPreferences file. The three fetch methods build a GET URL from the
 * notificationServiceUrl resource plus call name, app version and next message id, read one
 * serialized HashMap through openMapStream, and return it or a default. The preference helpers
 * store the last notification and popup ids, the last popup date and an alarm minute picked once
 * at random. The fetches block on the network, so they must run off the main thread, as MyAlarm's
 * task does.
 */
package com.jaldarix.ludo.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaldarix.ludo.R;
import com.jaldarix.ludo.cardinal.LudoApp;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

class NotificationService {

    /**
     * Deserializes with an allow-list: only HashMap and String may appear in the stream, and any
     * other class name throws InvalidClassException before that class is resolved.
     */
    private static ObjectInputStream openMapStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                // Example: a HashMap of String to String passes; a map holding an Integer value
                // fails on the Integer class.
                if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name)) {
                    throw new InvalidClassException(name, "Unexpected class in notification data");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Returns hour 17 unless the response map has a numeric time entry; any failure, including a
     * non-numeric value, keeps 17.
     */
    static int fetchTimeSetting(String version)
    {
        int timeSet = 17;
        HttpURLConnection urlConnection = null;
        String url =LudoApp.getAppContext().getString(R.string.notificationServiceUrl);
        // Asks for the id after the last one saved: saved id 4 requests id=5, and with nothing
        // saved it requests id=1.
        int id = getMessageId()+1;
        url+="NotificationClientInteraction?appName="+"ludo"+"&callName=time&version="+version+"&id="+id;
        try {
            URL netUrl = new URL(url);
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(netUrl.openConnection());
            // 7-second connect and read timeouts bound how long a fetch can block the calling
            // thread.
            urlConnection.setConnectTimeout(7000);
            urlConnection.setReadTimeout(7000);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("GET");
            // getInputStream throws for an HTTP error status, which the outer catch turns into the
            // default.
            ObjectInputStream mapStream = openMapStream(urlConnection.getInputStream());
            HashMap<String, String> map = null;
            try {
                map = (HashMap<String, String>)mapStream.readObject();
                if(map.containsKey("time"))
                {
                    timeSet = Integer.parseInt(map.get("time"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            return timeSet;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return timeSet;
    }
    static HashMap<String, String> fetchNotification(String version)
    {
        HashMap<String, String> map = null;
        HttpURLConnection urlConnection = null;
        String url =LudoApp.getAppContext().getString(R.string.notificationServiceUrl);
        int id = getMessageId()+1;
        url+="NotificationClientInteraction?appName="+"ludo"+"&callName=notification&version="+version+"&id="+id;
        try {
            URL netUrl = new URL(url);
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(netUrl.openConnection());
            urlConnection.setConnectTimeout(7000);
            urlConnection.setReadTimeout(7000);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("GET");
            ObjectInputStream mapStream = openMapStream(urlConnection.getInputStream());
            try {
                // A readObject failure is only printed, leaving map null, so callers get null for
                // both network errors and unreadable data.
                map = (HashMap<String, String>)mapStream.readObject();

            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Network or URL errors return null, which MyAlarm treats like a map with too few
            // entries.
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return map;
    }
    /**
     * Same request as fetchNotification with callName=popup, keyed by the popup id rather than the
     * notification id; errors return null without printing.
     */
    static HashMap<String, String> fetchPopup(String version)
    {
        HashMap<String, String> map = null;
        HttpURLConnection urlConnection = null;
        String url =LudoApp.getAppContext().getString(R.string.notificationServiceUrl);
        int id = getPopupMessageId()+1;
        url+="NotificationClientInteraction?appName="+"ludo"+"&callName=popup&version="+version+"&id="+id;
        try {
            URL netUrl = new URL(url);
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(netUrl.openConnection());
            urlConnection.setConnectTimeout(7000);
            urlConnection.setReadTimeout(7000);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("GET");
            ObjectInputStream mapStream = openMapStream(urlConnection.getInputStream());
            try {
                map = (HashMap<String, String>)mapStream.readObject();

            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return map;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so the next
     * getMessageId already sees this id.
     */
    static void saveMessageId(int id)
    {
        Context context = LudoApp.getAppContext();

        SharedPreferences mPreferences = context.getSharedPreferences(
                "notif_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("msgId", id);
        editor.apply();
    }

    /**
     * Returns 0 when nothing was saved, which is why the first request asks for id 1.
     */
    private static int getMessageId()
    {
        Context context = LudoApp.getAppContext();

        int ret = 0;
        SharedPreferences mPreferences = context.getSharedPreferences(
                "notif_prefs", Context.MODE_PRIVATE);
        if(mPreferences.contains("msgId"))
        {
            ret = mPreferences.getInt("msgId", 0);
        }
        return ret;
    }

    /**
     * Picks a minute in 0..59 on the first call and stores it, so every later call and every alarm
     * uses that minute until the preferences are cleared.
     */
    static int getAlarmMinute()
    {
        Context context = LudoApp.getAppContext();

        int randomMinute = 0;
        SharedPreferences mPreferences = context.getSharedPreferences(
                "notif_prefs", Context.MODE_PRIVATE);
        if(mPreferences.contains("minute"))
        {
            randomMinute = mPreferences.getInt("minute", 0);
        }
        else
        {
            randomMinute = new Random().nextInt(60);
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt("minute", randomMinute);
            editor.apply();
        }
        return randomMinute;

    }

    /**
     * Stored under its own key, so notification and popup ids advance independently.
     */
    static void savePopupMessageId(int id)
    {
        Context context = LudoApp.getAppContext();

        SharedPreferences mPreferences = context.getSharedPreferences(
                "notif_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("popup_msgId", id);
        editor.apply();
    }
    /**
     * Stores today's date as a yyyy-MM-dd string in the device's default time zone; getPopupDate
     * returns it as stored.
     */
    static void savePopupDate()
    {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        String cdate = format.format(new Date());
        Context context = LudoApp.getAppContext();
        SharedPreferences mPreferences = context.getSharedPreferences(
                "notif_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("popup_date", cdate);
        editor.apply();
    }
    /**
     * Used only by fetchPopup; returns 0 when unset, so the first popup request asks for id 1.
     */
    private static int getPopupMessageId()
    {
        Context context = LudoApp.getAppContext();

        int ret = 0;
        SharedPreferences mPreferences = context.getSharedPreferences(
                "notif_prefs", Context.MODE_PRIVATE);
        if(mPreferences.contains("popup_msgId"))
        {
            ret = mPreferences.getInt("popup_msgId", 0);
        }
        return ret;
    }
    /**
     * Returns an empty string when no popup date has been saved.
     */
    static String getPopupDate()
    {
        Context context = LudoApp.getAppContext();

        String dateStr = "";
        SharedPreferences mPreferences = context.getSharedPreferences(
                "notif_prefs", Context.MODE_PRIVATE);
        if(mPreferences.contains("popup_date"))
        {
            dateStr = mPreferences.getString( "popup_date", "");
        }
        return dateStr;
    }

}
