package com.valtano.googleplay;

import android.content.Context;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.androidpublisher.AndroidPublisher;
import com.quaronex.smarttown.R;

import java.security.GeneralSecurityException;

/**
 * Builds the Google Play Developer API client used to read the published version.
 */
public final class AndroidPublisherHelper {

    private AndroidPublisherHelper() {
    }

    /**
     * Returns a client for the publisher API at the root URL of the play_publisher_root_url
     * setting.
     * <p>
     * The requests carry no credential: the service account's key cannot be obtained here, so
     * serviceAccountEmail is not used and no HttpRequestInitializer is set.
     *
     * @throws GeneralSecurityException declared for loading a credential; not thrown while no
     *                                  credential is used
     */
    public static AndroidPublisher init(String appName, String serviceAccountEmail, Context context)
            throws GeneralSecurityException {
        HttpRequestInitializer noCredential = null;
        return new AndroidPublisher.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), noCredential)
                .setRootUrl(context.getString(R.string.play_publisher_root_url))
                .setApplicationName(appName)
                .build();
    }
}
