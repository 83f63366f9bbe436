// Stand-in for Firebase Cloud Messaging (not served here): the host delivers messages by calling the service; the token is made on this device.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Gives a token: a random UUID made once per process and kept in memory.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
