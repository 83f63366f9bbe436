// Stand-in for the Reservoir disk cache (not served here): a small working cache of JSON files under the app cache folder.
package com.anupcowkur.reservoir;

/**
 * Told on the main thread how a {@link Reservoir} delete ended.
 */
public interface ReservoirDeleteCallback {
    void onSuccess();

    void onFailure(Exception e);
}
