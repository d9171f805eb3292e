/*
 * Stand-in for Firebase Cloud Messaging's message (stubs/), read from the push Intent's extras:
 * "from", "gcm.notification.title" / "gcm.notification.body" for a notification, any other key is data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : extras.keySet()) {
            if (!key.equals("from") && !key.startsWith("gcm.")) {
                data.put(key, extras.getString(key));
            }
        }
        return data;
    }

    public Notification getNotification() {
        return extras.containsKey("gcm.notification.title") || extras.containsKey("gcm.notification.body") ? new Notification() : null;
    }

    public class Notification {
        public String getTitle() {
            return extras.getString("gcm.notification.title");
        }

        public String getBody() {
            return extras.getString("gcm.notification.body");
        }
    }
}
