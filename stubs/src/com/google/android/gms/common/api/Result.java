// Stand-in for Google Play services (not served here): this machine has no Play services; the stand-in answers as if they were present.
package com.google.android.gms.common.api;

/**
 * The answer of an API call.
 */
public interface Result {
    Status getStatus();
}
