/*
 * Holds fixed strings for the application name, package name and a service account, with a private
 * constructor so no instances exist.
 */
package com.valtano.googleplay;

public final class ApplicationConfig {

    private ApplicationConfig() {
    }

    public static final String APPLICATION_NAME = "Sample-Application";

    public static final String PACKAGE_NAME = "com.quaronex.smarttown";

    public static final String SERVICE_ACCOUNT_EMAIL = "service-account@project-id.iam.gserviceaccount.com";
}
