// Stand-in for Google Cloud Messaging (not served here): the host delivers messages by calling the service; tokens are made on this device.
package com.google.android.gms.gcm;

/**
 * Holds the token scope for {@link com.google.android.gms.iid.InstanceID#getToken}.
 */
public final class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
