/*
 * Stand-in for the Google Maps for Work SDK (com.google.android.m4b.maps, a renderer no registry
 * serves): the map of a MapView. Nothing is rendered: markers, circles and lines are kept as
 * plain objects in lists, camera moves only record the new centre and zoom, and a snapshot is
 * the MapView drawn into a Bitmap, delivered on the main thread.
 */
package com.google.android.m4b.maps;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.android.m4b.maps.model.Circle;
import com.google.android.m4b.maps.model.CircleOptions;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.android.m4b.maps.model.Polyline;
import com.google.android.m4b.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    /** Receives the bitmap asked for with snapshot. */
    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        // Only the midpoint of the corners is kept and the zoom is left as it was; the real map
        // also picks the zoom that fits the bounds.
        if (update.bounds != null) {
            LatLng southwest = update.bounds.southwest;
            LatLng northeast = update.bounds.northeast;
            cameraTarget = new LatLng((southwest.latitude + northeast.latitude) / 2,
                    (southwest.longitude + northeast.longitude) / 2);
        } else {
            cameraTarget = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = update.zoom;
        }
    }

    /** Moves the camera at once; there is no animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Removes all markers, circles and lines. */
    public void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(requireOptions(options), markers);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(requireOptions(options), circles);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(requireOptions(options));
        polylines.add(polyline);
        return polyline;
    }

    /** Draws the map view into a Bitmap and hands it to the callback on the main thread. */
    public void snapshot(final SnapshotReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(view.drawToBitmap());
            }
        });
    }

    @Override
    public String toString() {
        return "GoogleMap{type=" + mapType + ", camera=" + cameraTarget + " zoom " + cameraZoom
                + ", markers=" + markers.size() + ", circles=" + circles.size()
                + ", polylines=" + polylines.size() + "}";
    }

    private static <T> T requireOptions(T options) {
        if (options == null) {
            throw new NullPointerException("Options must not be null");
        }
        return options;
    }
}
