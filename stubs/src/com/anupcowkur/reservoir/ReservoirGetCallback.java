// Stand-in for the Reservoir disk cache (not served here): a small working cache of JSON files under the app cache folder.
package com.anupcowkur.reservoir;

/**
 * Gets, on the main thread, the object read by {@link Reservoir#getAsync}, or why it failed.
 */
public interface ReservoirGetCallback<T> {
    void onSuccess(T object);

    void onFailure(Exception e);
}
