/*
 * Stand-in for the Google Maps for Work SDK (com.google.android.m4b.maps, a renderer no registry
 * serves): a camera move made by CameraUpdateFactory: to a target, with a zoom level (NaN keeps
 * the current one), or to fit bounds.
 */
package com.google.android.m4b.maps;

import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
