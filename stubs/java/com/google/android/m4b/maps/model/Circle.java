/*
 * Stand-in for the Google Maps for Work SDK (com.google.android.m4b.maps, a renderer no registry
 * serves): a circle on a GoogleMap, kept as a plain object in the map's circle list.
 */
package com.google.android.m4b.maps.model;

import java.util.Collection;

public final class Circle {

    private final Collection<Circle> owner;
    private final LatLng center;
    private final double radius;
    private final float strokeWidth;
    private final int fillColor;

    /**
     * Used by GoogleMap.addCircle.
     *
     * @param owner the map's circle list, which remove() takes this circle out of.
     */
    public Circle(CircleOptions options, Collection<Circle> owner) {
        this.owner = owner;
        this.center = options.center;
        this.radius = options.radius;
        this.strokeWidth = options.strokeWidth;
        this.fillColor = options.fillColor;
    }

    /** Takes the circle off its map. */
    public void remove() {
        owner.remove(this);
    }
}
