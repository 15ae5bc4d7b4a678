/*
 * Stand-in for the Google Maps for Work SDK (com.google.android.m4b.maps, a renderer no registry
 * serves): a marker icon, kept as the drawable resource it was made from.
 */
package com.google.android.m4b.maps.model;

public final class BitmapDescriptor {

    /** The drawable resource id; 0 stands for none. */
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
