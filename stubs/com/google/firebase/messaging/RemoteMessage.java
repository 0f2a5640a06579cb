// Stand-in for Firebase Cloud Messaging's message (com.google.firebase.messaging.RemoteMessage): the
// version this code was written against (firebase-messaging 23.4.1) is not served, and it needs
// Google's messaging server. Keeps the callers' shrunk names: Builder.b() = build, p() = getData,
// q() = getNotification; Notification a() = getBody, b() = getChannelId, d() = getTitle.
// A push arrives as the extras of the service's start intent; a message whose data holds a
// "title" or "body" entry (and optionally "channel_id") is a notification message, any other is
// data-only.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String to;
    private final Map<String, String> data;
    private final Notification notification;

    private RemoteMessage(String to, Map<String, String> data, Notification notification) {
        this.to = to;
        this.data = data;
        this.notification = notification;
    }

    public Map<String, String> p() {
        return data;
    }

    /** Null for a data-only message. */
    public Notification q() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final String channelId;

        Notification(String title, String body, String channelId) {
            this.title = title;
            this.body = body;
            this.channelId = channelId;
        }

        public String a() {
            return body;
        }

        public String b() {
            return channelId;
        }

        public String d() {
            return title;
        }
    }

    public static class Builder {
        private final String to;
        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) {
            this.to = to;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage b() {
            Notification notification = null;
            if (data.containsKey("title") || data.containsKey("body")) {
                notification = new Notification(data.get("title"), data.get("body"), data.get("channel_id"));
            }
            return new RemoteMessage(to, new HashMap<>(data), notification);
        }
    }
}
