/*
 * Stand-in for the Google Maps for Work SDK (com.google.android.m4b.maps, a renderer no registry
 * serves): makes the camera moves the app uses.
 */
package com.google.android.m4b.maps;

import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Centres on the point, keeping the zoom. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(requireNonNull(latLng), Float.NaN, null, 0);
    }

    /** Centres on the point at the zoom level. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(requireNonNull(latLng), zoom, null, 0);
    }

    /** Fits the bounds, leaving padding pixels at the edges. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, Float.NaN, requireNonNull(bounds), padding);
    }

    private static <T> T requireNonNull(T value) {
        if (value == null) {
            throw new NullPointerException("Camera target must not be null");
        }
        return value;
    }
}
