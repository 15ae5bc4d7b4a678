/*
 * Stand-in for the Google Maps for Work SDK (com.google.android.m4b.maps, a renderer no registry
 * serves): makes marker icons from drawable resources (nothing is decoded).
 */
package com.google.android.m4b.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
