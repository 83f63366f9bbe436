// Stand-in for Google Play services (not served here): this machine has no Play services; the stand-in answers as if they were present.
package com.google.android.gms.common.api;

/**
 * Receives the result of a {@link PendingResult} on the main thread.
 */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
