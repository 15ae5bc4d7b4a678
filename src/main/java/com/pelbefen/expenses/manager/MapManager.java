/*
 * Drives a map view that records GPS tracks and shows calculated routes, and keeps the drawing in
 * step with a mode that the host stores. The host context supplies the mode, the current track and
 * the route through IMap, and refreshes the menu through IMenu. The fragment receives layer, label
 * and snapshot updates through IMapScreen. initializeMapInstance has to succeed before any drawing
 * method runs, because they all use mMap. setMode stores the new mode and then runs the matching
 * reset, recording or stop steps. Track points are appended to one polyline per segment ID.
 */
package com.pelbefen.expenses.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.MapView;
import com.google.android.m4b.maps.MapsInitializer;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.Circle;
import com.google.android.m4b.maps.model.CircleOptions;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.android.m4b.maps.model.Polyline;
import com.google.android.m4b.maps.model.PolylineOptions;
import com.pelbefen.expenses.R;
import com.pelbefen.expenses.entity.GPSTrack;
import com.pelbefen.expenses.entity.GPSTrackPoint;
import com.pelbefen.expenses.entity.GPSTrackSegment;
import com.pelbefen.expenses.entity.GoogleRoute;
import com.pelbefen.expenses.interfaces.IMap;
import com.pelbefen.expenses.interfaces.IMapScreen;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.screen.ExpensesMapFragment;
import com.pelbefen.expenses.screen.MainApplication;
import com.pelbefen.expenses.util.ExpensesFileFunctionality;
import com.pelbefen.interfaces.IMenu;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.ImageFunctionality;
import com.pelbefen.util.UIFunctionality;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements SnapshotReadyCallback so that mMap.snapshot(this) in getSnapshot reports its bitmap
 * back to onSnapshotReady.
 */
public class MapManager implements GoogleMap.SnapshotReadyCallback {

    /**
     * These mode values are stored through IMap.setMapMode and switched on in setMode; any other
     * value only refreshes the menu and the title.
     */
    public static final int MODE_READY = 0;
    public static final int MODE_RECORDING = 1;
    public static final int MODE_STOPPED = 2;
    public static final int MODE_MANUAL = 3;
    public static final int MODE_CALCULATING_ROUTE = 4;

    /**
     * Static, so every instance shares it and each constructor replaces it. setCurrentLocation
     * first writes the fallback values into whatever object it holds, then swaps in a last known
     * fix if there is one.
     */
    public static Location CURRENT_LOCATION;
    /**
     * Selects the first point with a green icon (true) or the last point with a red icon (false)
     * in drawMarkerInMap. Callers also pass MARKER_TYPE_START as drawCurrentMarkerInMap's
     * gpsPossible, where true draws the accuracy circle.
     */
    public static final boolean MARKER_TYPE_START = true;
    public static final boolean MARKER_TYPE_END = false;
    public static final int MARKER_START = R.drawable.ic_place_green;
    public static final int MARKER_INTERMEDIATE = R.drawable.ic_place_blue;
    public static final int MARKER_END = R.drawable.ic_place_red;
    public static final int LINE_COLOR = R.color.blue;
    public static final int FERRY_LINE_COLOR = R.color.grey120;
    public static final int FERRY_LINE_INNER_COLOR = R.color.white;
    public static final float LINE_SIZE = 5;
    public static final float LINE_INNER_SIZE = 2.5f;
    private static final int sZOOM_TRACK = 16;
    /**
     * Zoom used by setUpMap for the first view, so the fallback or known location is shown zoomed
     * far out.
     */
    private static final float sMIN_ZOOM = 1;
    /**
     * Radius of the accuracy circle when no fix is known and the fallback coordinates are in use.
     */
    private static final float sINIT_ACCURACY_IN_METERS = 20;
    /**
     * Pause between moving the camera and taking the snapshot; it blocks the thread that calls
     * getSnapshot.
     */
    private static final int sSNAPSHOT_DELAY_IN_MS = 100;
    private static final int sBOUNDS_PADDING = 200; //pixel
    /**
     * Compared with GPSTrack and GPSTrackSegment getDistance() in setStoppedMode: a shorter whole
     * track is discarded, and a shorter last segment is dropped.
     */
    private static final double sMIN_RECORDING_DISTANCE = 100;

    /**
     * Coordinates used when no provider has a last known location.
     */
    private static final double sINIT_LATITUDE = 41.892916;
    private static final double sINIT_LONGITUDE = 12.482520;

    private Context mContext;
    private LocationManager mLocationManager;
    private IMapScreen mCallBackIMapScreen;
    private IMap mCallBackIMap;
    private IMenu mCallBackIMenu;
    private GoogleMap mMap;
    private Marker mCurrentMarker;
    private Circle mErrorCircle;
    /**
     * The index is the segment ID. Null means no line has been drawn yet, and resetMap sets it
     * back to null because mMap.clear() removes the lines from the map.
     */
    private List<Polyline> mPolylines;

    /**
     * The context must implement both IMenu and IMap, and the fragment must implement IMapScreen,
     * or these casts throw ClassCastException. mMap stays null until initializeMapInstance runs.
     */
    public MapManager(Context context, ExpensesMapFragment expensesMapFragment) {
        this.mContext = context;
        this.mCallBackIMenu = (IMenu) context;
        this.mCallBackIMap = (IMap) context;
        this.mCallBackIMapScreen = (IMapScreen) expensesMapFragment;

        this.CURRENT_LOCATION = new Location("");
        this.mPolylines = null;
        this.mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Order matters: setUpMap reads getGoogleRoute() before it is cleared on the last line, so
     * gestures stay enabled if a route was on screen. mMap.clear() removes every marker, line and
     * circle before the base view is rebuilt.
     */
    public void resetMap() {
        mCallBackIMapScreen.showLayer(0);
        mMap.clear();
        setUpMap();
        setCurrentLocation();
        mPolylines = null;
        mCallBackIMap.setGPSTrack(null);
        mCallBackIMap.setGoogleRoute(null);
    }

    /**
     * The first call gets the map, initializes the Maps SDK and sets up the camera. If getMap()
     * returned null, mMap stays null and the next call tries again. Later calls only swap in the
     * map of a new view and skip setup.
     */
    public void initializeMapInstance(MapView mapView) {
        if (mMap == null) {
            mMap = mapView.getMap();
            MapsInitializer.initialize(mContext);
            if (mMap != null) {
                setUpMap();
                setCurrentLocation();
            }
        } else {
            mMap = mapView.getMap();
        }
    }

    /**
     * Centers on the current location at sMIN_ZOOM. Gestures are enabled only while a route
     * exists.
     */
    private void setUpMap() {
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        setCurrentLocation();
        setMapConfiguration(mCallBackIMap.getGoogleRoute() != null, new LatLng(CURRENT_LOCATION.getLatitude(), CURRENT_LOCATION.getLongitude()), sMIN_ZOOM);
    }

    /**
     * Resolution order: fallback values, then the best enabled provider's last fix, then the
     * passive provider's last fix. While recording, the current-position marker and its accuracy
     * circle are redrawn at the result.
     */
    private void setCurrentLocation() {
        CURRENT_LOCATION.setLatitude(sINIT_LATITUDE);
        CURRENT_LOCATION.setLongitude(sINIT_LONGITUDE);
        CURRENT_LOCATION.setAccuracy(sINIT_ACCURACY_IN_METERS);

        String tmpBestProvider = getBestProvider();
        if (tmpBestProvider != null) {
            Location tmpLocation = requestKnownLocation(tmpBestProvider);
            if (tmpLocation != null) {
                CURRENT_LOCATION = tmpLocation;
            }
        }

        if(mCallBackIMap.getMapMode() == MODE_RECORDING) {
            drawCurrentMarkerInMap(new LatLng(CURRENT_LOCATION.getLatitude(), CURRENT_LOCATION.getLongitude()), "", MARKER_INTERMEDIATE, CURRENT_LOCATION.getAccuracy(), MARKER_TYPE_START);
        }
    }

    /**
     * getLastKnownLocation throws SecurityException when location permission is missing. The
     * exception is logged and null is returned, so the caller keeps the fallback location.
     */
    private Location requestKnownLocation(final String tmpBestProvider) {
        Location tmpLocation = null;
        try {
            tmpLocation = mLocationManager.getLastKnownLocation(tmpBestProvider);
            if (tmpLocation == null) {
                tmpLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
        } catch (SecurityException e) {
            CommonLog.error(SecurityException.class.getName(), e.toString());
        }
        return tmpLocation;
    }

    private String getBestProvider() {
        // A Criteria with no requirements and enabledOnly true picks any enabled provider, and
        // yields null when none is enabled.
        return (mLocationManager != null) ? mLocationManager.getBestProvider(new Criteria(), true) : null;
    }

    private void setMapConfiguration(boolean activateMapGestures, LatLng centerCameraIn, float tmpZoomLevel) {
        // Hide the zoom buttons and toggle the gestures inside the map view
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setAllGesturesEnabled(activateMapGestures);

        // A negative zoom level keeps the current zoom
        if (tmpZoomLevel < 0) {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(centerCameraIn));
        } else {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerCameraIn, tmpZoomLevel));
        }
    }

    /**
     * The camera moves to the route bounds before the map is cleared, then the main line, the
     * ferry lines, the inner ferry lines and the markers are added. Switching to MODE_MANUAL
     * afterwards updates the menu, the title and the visible layer. A null route only shows an OK
     * dialog.
     */
    public void drawRouteInMap(GoogleRoute googleRoute, boolean adjustCamera) {
        CommonLog.info(this.getClass().getName(), "drawRouteInMap " + mMap);
        if (googleRoute != null) {
            // Hide the zoom buttons inside the map view
            mMap.getUiSettings().setZoomControlsEnabled(false);
            if (adjustCamera) {
                // newLatLngBounds with padding throws IllegalStateException when the map has not
                // been laid out yet; nothing here catches it.
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(googleRoute.bounds, sBOUNDS_PADDING));
            } else {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(googleRoute.bounds, sBOUNDS_PADDING));
            }

            mCallBackIMap.setGoogleRoute(googleRoute);
            mMap.clear();
            mMap.addPolyline(googleRoute.polylineOptions);
            mCallBackIMapScreen.updateDistanceLabel(googleRoute.carDistance);
            mCallBackIMapScreen.updateFerryDistanceLabel(googleRoute.ferryDistance);

            // Draw Ferry Driving Part
            for (final PolylineOptions polylineOptions : googleRoute.ferryOptionsList) {
                mMap.addPolyline(polylineOptions);
            }

            // Draw inner line of the Ferry Driving Part
            for (final PolylineOptions polylineOptions : googleRoute.ferryOptionsInnerList) {
                mMap.addPolyline(polylineOptions);
            }

            for (final MarkerOptions markerOptions : googleRoute.getAllMarkers()) {
                mMap.addMarker(markerOptions);
            }

            setMode(MODE_MANUAL);
        } else {
            UIFunctionality.createDialogWithOKButton(mContext, DynamicPreference.getTitle(mContext, 103), ExpensesDynamicPreference.getTitle(mContext, 173)).show();
        }
    }

    /**
     * Rebuilds the stored track from its segments, each with no position marker and zero accuracy.
     * Segment IDs must run 0, 1, 2 in order, because drawTrackInMap only opens a line for the ID
     * that equals the current line count. Requires getGPSTrack() to be non-null.
     */
    public void drawTrackRouteInMap() {
        for (final GPSTrackSegment gpsTrackSegment : mCallBackIMap.getGPSTrack().getSegments()) {
            drawTrackInMap(gpsTrackSegment.segmentId, gpsTrackSegment.getPoints(), false, 0);
            drawLastMarker(gpsTrackSegment.segmentId);
        }
    }

    /**
     * Example with two lines drawn: ID 2 opens a new line, gets a start marker and zoom
     * sZOOM_TRACK. ID 1 appends to its existing line and keeps the zoom (-1). ID 4 or -1 is only
     * logged. Null geoPoints changes nothing beyond hiding the ferry distance.
     */
    public void drawTrackInMap(int tmpSegmentID, List<GPSTrackPoint> geoPoints, boolean gpsPossible, float accuracy) {
        CommonLog.info(this.getClass().getName(), "drawTrackInMap " + mMap);
        mCallBackIMapScreen.updateFerryDistanceVisibility(false);
        if (geoPoints != null) {
            boolean newSegment = false;
            if (mPolylines == null) {
                mPolylines = new ArrayList<Polyline>();
            }

            //a segment ID right after the last line starts a new line (isNewSegment)
            if (tmpSegmentID == mPolylines.size()) {
                mPolylines.add(mMap.addPolyline(new PolylineOptions().width(LINE_SIZE).color(UIFunctionality.getColor(mContext, LINE_COLOR)).geodesic(true)));
                newSegment = true;
            }

            //draw track if segment ID is not out of bounds
            if (tmpSegmentID >= 0 && tmpSegmentID < mPolylines.size()) {
                Polyline tmpLineToChange = mPolylines.get(tmpSegmentID);
                // Points can only be replaced as a whole through setPoints, so the current points
                // are copied, extended and written back.
                List<LatLng> latLngPoints = new ArrayList<>(tmpLineToChange.getPoints());
                for (final GPSTrackPoint geoPoint : geoPoints) {
                    latLngPoints.add(geoPoint.latlng);
                }
                tmpLineToChange.setPoints(latLngPoints);
                float zoom = -1;
                if (newSegment) {
                    // Runs after setPoints so that drawMarkerInMap finds the first point. A new
                    // segment with no points gets no start marker.
                    drawMarkerInMap(tmpSegmentID, MARKER_TYPE_START);
                    zoom = sZOOM_TRACK;
                }
                if (!geoPoints.isEmpty()) {
                    LatLng latestPoint = geoPoints.get(geoPoints.size() - 1).latlng;
                    if (gpsPossible) {
                        drawCurrentMarkerInMap(latestPoint, null, MARKER_INTERMEDIATE, accuracy, MARKER_TYPE_START);
                    }

                    // Also re-enables gestures and centers on the newest point.
                    setMapConfiguration(true, latestPoint, zoom);

                    if (mCallBackIMap.getGPSTrack() != null) {
                        mCallBackIMapScreen.updateDistanceLabel(mCallBackIMap.getGPSTrack().getDistance());
                    }
                }
            } else {
                CommonLog.error(this.getClass().getName(), "SegmentId " + tmpSegmentID + " can't be added as some previous segments are missing!");
            }
        }
    }

    /**
     * The title is a stored string plus the segment number counted from one, so segment 0 is
     * labelled with 1. A line with no points gets no marker.
     */
    private void drawMarkerInMap(int tmpSegmentID, boolean type) {
        CommonLog.info(this.getClass().getName(), "drawMarkerInMap " + mMap);
        List<LatLng> latLngPoints = mPolylines.get(tmpSegmentID).getPoints();
        if (!latLngPoints.isEmpty()) {
            final int defaultMarker = type ? MARKER_START : MARKER_END;
            final int pointToRaceString = type ? 177 : 178;

            mMap.addMarker(new MarkerOptions()
                    .position(latLngPoints.get(type ? 0 : latLngPoints.size() - 1))
                    .title(ExpensesDynamicPreference.getTitle(mContext, pointToRaceString) + (tmpSegmentID + 1))
                    .icon(BitmapDescriptorFactory.fromResource(defaultMarker)));
        }
    }

    /**
     * Removes both from the map but keeps the references, so a second call removes the same
     * objects again.
     */
    private void removeCurrentMarkerInMap() {
        if( mCurrentMarker != null) {
            mCurrentMarker.remove();
        }
        if( mErrorCircle != null ) {
            mErrorCircle.remove();
        }
    }

    /**
     * gpsPossible decides only whether the accuracy circle is drawn, with radius accuracy in
     * meters. A null title leaves the marker untitled, while "" sets an empty title. The previous
     * marker and circle are always removed first, so at most one of each is on the map.
     */
    public void drawCurrentMarkerInMap(LatLng tmpLonglat, String title, int markerDefault, float accuracy, boolean gpsPossible) {
        removeCurrentMarkerInMap();

        mCurrentMarker = mMap.addMarker(new MarkerOptions()
                .position(tmpLonglat).icon(BitmapDescriptorFactory.fromResource(markerDefault)));

        if( title != null) {
            mCurrentMarker.setTitle(title);
        }

        if (gpsPossible) {
            mErrorCircle = mMap.addCircle(new CircleOptions().center(tmpLonglat)
                    .strokeWidth(0)
                    .fillColor(UIFunctionality.getColor(mContext, R.color.blueMap)).radius(accuracy));
        }
    }

    /**
     * When both a track and a route exist, the route's bounds win because that move comes last.
     * Exceptions, for example from bounds on an unlaid-out map, are logged and swallowed.
     */
    private void moveCameraByLocation() {
        try {
            if (mCallBackIMap.getGPSTrack() != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mCallBackIMap.getGPSTrack().getBounds(), sBOUNDS_PADDING));
            }
            if( mCallBackIMap.getGoogleRoute() != null ) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mCallBackIMap.getGoogleRoute().bounds, sBOUNDS_PADDING));
            }
        } catch (Exception e) {
            CommonLog.error(this.getClass().getName(), e.toString());
        }
    }

    /**
     * The last segment gets the live position marker while recording; every other segment, and the
     * last one once recording has ended, gets the red end marker.
     */
    private void drawLastMarker(int tmpSegmentID) {
        if (tmpSegmentID == mCallBackIMap.getGPSTrack().getSegments().size() - 1 && mCallBackIMap.getMapMode() == MODE_RECORDING) {
            drawCurrentMarkerInMap(new LatLng(CURRENT_LOCATION.getLatitude(), CURRENT_LOCATION.getLongitude()), "", MARKER_INTERMEDIATE, CURRENT_LOCATION.getAccuracy(), MARKER_TYPE_START);
        } else {
            drawMarkerInMap(tmpSegmentID, MARKER_TYPE_END);
        }
    }

    /**
     * The bitmap arrives asynchronously in onSnapshotReady, after the camera has been fitted to
     * the track or route.
     */
    public void getSnapshot() {
        moveCameraByLocation();
        try {
            Thread.sleep(sSNAPSHOT_DELAY_IN_MS);
        } catch (InterruptedException e) {
            CommonLog.error(InterruptedException.class.getName(), e.toString());
        }
        mMap.snapshot(this);
    }

    @Override
    public void onSnapshotReady(Bitmap bitmap) {
        String fileName = null;
        Uri saveFileUri = null;
        String imageInBase64Encoded = null;

        if (bitmap != null) {
            try {
                imageInBase64Encoded = ImageFunctionality.encodeBitmapToBase64(bitmap);
                if (imageInBase64Encoded != null && MainApplication.canUseFileSystem) {
                    String filename = Long.toString(System.currentTimeMillis());
                    saveFileUri = ExpensesFileFunctionality.getInstance().createFileInStorage(mContext, filename, "image/jpg", imageInBase64Encoded);
                    // Records the stored file in preferences alongside creating it.
                    ExpensesDynamicPreference.addSavedFile(mContext, ExpensesFileFunctionality.getInstance().createFilename(filename, "image/jpg"));
                    fileName = filename + ".jpg";
                }
            } catch (Exception e) {
                CommonLog.error(this.getClass().getName(), "Problem when creating file: " + e.toString());
            }
        }

        mCallBackIMapScreen.onSnapshotReceived(fileName, imageInBase64Encoded, saveFileUri);
    }

    /**
     * The new mode is stored before the menu and title refresh so that they read it. The old mode
     * is kept for setStoppedMode.
     */
    public void setMode(int mapMode) {
        int prevMode = mCallBackIMap.getMapMode();
        mCallBackIMap.setMapMode(mapMode);
        mCallBackIMenu.updateMenu();
        mCallBackIMapScreen.updateFragmentTitle();

        switch (mapMode) {
            case MODE_READY: // Option init
                resetMap();
                break;
            case MODE_RECORDING: // Option record
                setRecordingMode();
                break;
            case MODE_STOPPED: // Option stop
                setStoppedMode(prevMode);
                break;
            case MODE_MANUAL: // Option manual
                mCallBackIMapScreen.showLayer(3);
                break;
            case MODE_CALCULATING_ROUTE: // Option calculating route
                mCallBackIMapScreen.showLayer(4);
                break;
            default:
                break;
        }
    }

    /**
     * Centers at sZOOM_TRACK and creates an empty track only if none exists, so an existing track
     * continues to grow.
     */
    private void setRecordingMode() {
        mCallBackIMapScreen.showLayer(1);
        setCurrentLocation();
        setMapConfiguration(true, new LatLng(CURRENT_LOCATION.getLatitude(), CURRENT_LOCATION.getLongitude()), sZOOM_TRACK);
        if (mCallBackIMap.getGPSTrack() == null) { //no track yet? then start a new one
            mCallBackIMap.setGPSTrack(new GPSTrack( new ArrayList<GPSTrackSegment>()));
        }
        mCallBackIMapScreen.updateDistanceLabel(mCallBackIMap.getGPSTrack().getDistance());
        mCallBackIMapScreen.updateFerryDistanceVisibility(false);
    }

    /**
     * Coming from MODE_CALCULATING_ROUTE only shows the stopped layer. Otherwise a track of at
     * least sMIN_RECORDING_DISTANCE is kept: a short last segment is dropped from the track data,
     * or else it gets an end marker. A missing or shorter track resets to MODE_READY.
     */
    private void setStoppedMode(int prevMode) {
        boolean startOver = prevMode == MODE_CALCULATING_ROUTE;
        if (startOver || (mCallBackIMap.getGPSTrack() != null && mCallBackIMap.getGPSTrack().getDistance() >= sMIN_RECORDING_DISTANCE)) {
            mCallBackIMapScreen.showLayer(2);

            if (!startOver && mPolylines != null) {
                GPSTrackSegment tmpTrack = mCallBackIMap.getGPSTrack().getSegments().get(mCallBackIMap.getGPSTrack().getSegments().size() - 1);
                removeCurrentMarkerInMap();
                if (tmpTrack.getDistance() < sMIN_RECORDING_DISTANCE) {
                    mCallBackIMap.getGPSTrack().getSegments().remove(mCallBackIMap.getGPSTrack().getSegments().size() - 1);
                } else {
                    drawMarkerInMap(mCallBackIMap.getGPSTrack().getSegments().size() - 1, MARKER_TYPE_END);
                }
                moveCameraByLocation();
            }
        } else {
            // This nested setMode replaces the MODE_STOPPED value stored by the outer call and
            // clears the map and the stored track and route.
            setMode(MODE_READY);
            mCallBackIMap.setGPSTrack(null);
        }
        mCallBackIMapScreen.updateFerryDistanceVisibility(false);
    }
}
