/*
 * Stand-in for the Google Maps for Work SDK (com.google.android.m4b.maps, a renderer no registry
 * serves): a marker on a GoogleMap, kept as a plain object in the map's marker list.
 */
package com.google.android.m4b.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> owner;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private String title;

    /**
     * Used by GoogleMap.addMarker.
     *
     * @param owner the map's marker list, which remove() takes this marker out of.
     */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        this.owner = owner;
        this.position = options.position;
        this.icon = options.icon;
        this.title = options.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Takes the marker off its map. */
    public void remove() {
        owner.remove(this);
    }
}
