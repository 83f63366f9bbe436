// Stand-in for Google Play services maps (not served here): keeps what it is given; draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * An image laid on a map. {@link #remove()} takes it out of the list of the map that made it.
 */
public final class GroundOverlay {
    private final List<GroundOverlay> owner;
    private final LatLng position;

    /** Made by the map, which passes the list it keeps its overlays in. */
    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> owner) {
        this.owner = owner;
        position = options.location;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        owner.remove(this);
    }
}
