// Stand-in for Google Play services maps (not served here): keeps what it is given; draws nothing.
package com.google.android.gms.maps.model;

/**
 * What a new {@link GroundOverlay} starts with. Width and height are in meters.
 */
public final class GroundOverlayOptions {
    BitmapDescriptor image;
    LatLng location;
    float width;
    float height;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public GroundOverlayOptions position(LatLng location, float width, float height) {
        this.location = location;
        this.width = width;
        this.height = height;
        return this;
    }
}
