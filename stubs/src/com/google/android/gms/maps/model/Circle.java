// Stand-in for Google Play services maps (not served here): keeps what it is given; draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A circle on a map. {@link #remove()} takes it out of the list of the map that made it.
 */
public final class Circle {
    private final List<Circle> owner;
    private LatLng center;
    private double radius;

    /** Made by the map, which passes the list it keeps its circles in. */
    public Circle(CircleOptions options, List<Circle> owner) {
        this.owner = owner;
        center = options.center;
        radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void remove() {
        owner.remove(this);
    }
}
