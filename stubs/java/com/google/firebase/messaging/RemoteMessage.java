// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage: a push message built
// from its Bundle as FCM delivers it: data keys as they are, the notification part under
// "gcm.notification.*" (or "gcm.n.*") keys.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        if (find("title") == null && find("body") == null) return null;
        return new Notification(find("title"), find("body"));
    }

    private String find(String key) {
        String value = bundle.getString("gcm.n." + key);
        return value != null ? value : bundle.getString("gcm.notification." + key);
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
