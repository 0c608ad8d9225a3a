/*
 * Stand-in for Firebase Cloud Messaging's service, a push service that is not served here and
 * needs Google's servers. It is a plain Service: the host side hands a push message in by calling
 * onMessageReceived, and a new registration token by calling onNewToken.
 */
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
