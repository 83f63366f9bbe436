// Stand-in for Google Play services location (not served here): locations come from Android's own LocationManager; settings checks always pass.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives location fixes from {@link FusedLocationProviderApi}.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
