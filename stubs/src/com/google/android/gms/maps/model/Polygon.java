// Stand-in for Google Play services maps (not served here): keeps what it is given; draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygon on a map. {@link #remove()} takes it out of the list of the map that made it.
 */
public final class Polygon {
    private final List<Polygon> owner;
    private final List<LatLng> points;
    private final List<List<LatLng>> holes;

    /** Made by the map, which passes the list it keeps its polygons in. */
    public Polygon(PolygonOptions options, List<Polygon> owner) {
        this.owner = owner;
        points = new ArrayList<>(options.points);
        holes = new ArrayList<>(options.holes);
    }

    public void remove() {
        owner.remove(this);
    }
}
