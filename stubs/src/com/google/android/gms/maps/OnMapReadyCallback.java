// Stand-in for Google Play services maps (not served here): keeps what it is given; draws nothing.
package com.google.android.gms.maps;

/**
 * Receives the map of a {@link SupportMapFragment} once its view exists.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
