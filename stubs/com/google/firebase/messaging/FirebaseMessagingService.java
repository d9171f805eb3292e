/*
 * Stand-in for Firebase Cloud Messaging's push service, which can't be had here (stubs/).
 * A push arrives as an Intent (action com.google.firebase.MESSAGING_EVENT) whose extras are the message;
 * onMessageReceived runs on a background thread, never the main one, that has a Looper of its own (so Handlers,
 * an Activity's among them, can be made there), and the service stops itself after it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    onMessageReceived(new RemoteMessage(intent.getExtras()));
                } finally {
                    stopSelf(startId);
                }
            }
        }).start();
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
