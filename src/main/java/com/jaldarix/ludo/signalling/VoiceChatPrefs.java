/*
 * Stores and reads the voice-chat server, the ICE server JSON and the voice-chat switch in the
 * app's private "ludo_preferences" store, through the application context from LudoApp. When that
 * context is null, setters do nothing and getters return fixed fallbacks.
 */
package com.jaldarix.ludo.signalling;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaldarix.ludo.cardinal.LudoApp;

public class VoiceChatPrefs {
    public static void setVoiceChatServer(String voiceChatServerUrl) {
        Context context = LudoApp.getAppContext();
        if (context != null) {
            SharedPreferences.Editor c = context.getSharedPreferences("ludo_preferences", Context.MODE_PRIVATE).edit();
            // apply() writes to disk in the background, so a read straight after this call already
            // sees the new value in memory.
            c.putString("voice_chat_server", voiceChatServerUrl).apply();
        }
    }

    public static String getVoiceChatServer() {
        Context context = LudoApp.getAppContext();
        if (context != null) {
            SharedPreferences c = context.getSharedPreferences("ludo_preferences", Context.MODE_PRIVATE);
            // "1" is returned both when the key was never written and when there is no context, so
            // callers cannot tell these cases apart.
            return c.getString("voice_chat_server", "1");
        } else {
            return "1";
        }
    }

    public static void setTurnData(String turnData) {
        Context context = LudoApp.getAppContext();
        if (context != null) {
            SharedPreferences.Editor c = context.getSharedPreferences("ludo_preferences", Context.MODE_PRIVATE).edit();
            c.putString("sturn_turn_data", turnData).apply();
        }
    }

    public static String getTurnData() {
        Context context = LudoApp.getAppContext();
        if (context != null) {
            SharedPreferences c = context.getSharedPreferences("ludo_preferences", Context.MODE_PRIVATE);
            // A missing key gives "", but a missing context gives null below;
            // WebRtcCallClient.loadIceServers checks for both.
            return c.getString("sturn_turn_data", "");
        } else {
            return null;
        }
    }

    public static void setVoiceChatEnabled(boolean enabled) {
        Context context = LudoApp.getAppContext();
        if (context != null) {
            SharedPreferences.Editor c = context.getSharedPreferences("ludo_preferences", Context.MODE_PRIVATE).edit();
            c.putBoolean("voice_chat", enabled).apply();
        }
    }

    public static boolean isVoiceChatEnabled() {
        Context context = LudoApp.getAppContext();
        if (context != null) {
            SharedPreferences c = context.getSharedPreferences("ludo_preferences", Context.MODE_PRIVATE);
            // Voice chat counts as on until it is turned off, but reads as off when there is no
            // context.
            return c.getBoolean("voice_chat", true);
        } else {
            return false;
        }
    }
}
