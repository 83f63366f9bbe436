// Stand-in for Firebase Cloud Messaging (not served here): the host delivers messages by calling the service; the token is made on this device.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message, made by the host: sender, id, a data map and an optional notification body.
 */
public class RemoteMessage {

    /** The notification part of a message. */
    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    private final String from;
    private final String messageId;
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * @param data             may be null, which gives an empty map
     * @param notificationBody null for a message without a notification part
     */
    public RemoteMessage(String from, String messageId, Map<String, String> data,
            String notificationBody) {
        this.from = from;
        this.messageId = messageId;
        this.data = data != null ? new HashMap<>(data) : new HashMap<String, String>();
        this.notification = notificationBody != null ? new Notification(notificationBody) : null;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }
}
