/*
 * Puts the audio system into communication mode on each received broadcast, routing voice to the
 * earpiece when a wired headset is on and to the speakerphone otherwise.
 */
package com.jaldarix.ludo.signalling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.jaldarix.ludo.util.LudoUtils;

public class AudioRouteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Any exception is caught and only printed, so a failure leaves the audio route as it
            // was.
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (null != audioManager) {
                if (LudoUtils.isWiredHeadsetOn(context)) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(false);
                } else {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(true);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
