// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging): the service the
// messaging SDK hands incoming messages and new tokens to. Nothing arrives from a server here; a test (or
// other code) calls onMessageReceived with a RemoteMessage it builds.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
