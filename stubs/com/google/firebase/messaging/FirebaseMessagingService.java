// Stand-in for Firebase Cloud Messaging's service base (com.google.firebase.messaging.FirebaseMessagingService):
// the version this code was written against (firebase-messaging 23.4.1) is not served, and it needs
// Google's messaging server. A plain started Service: each start intent goes to f(Intent)
// (handleIntent, shrunk). No messaging server exists here, so the base f(Intent) has no message to
// deliver; subclasses build their own from the intent, as MyFcmService does.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            f(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void f(Intent intent) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
