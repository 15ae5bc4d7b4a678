/*
 * Runs a foreground service that records location fixes for one track segment, saves them to the
 * database and broadcasts them to receivers in this app. onStartCommand stops any earlier
 * tracking, reads the segment id and picks the best enabled provider for fine accuracy. It then
 * calls startGPSTrack, which registers a listener and posts a persistent notification. Every fix
 * is buffered, and because the flush threshold is one, each point is saved, broadcast and cleared
 * at once. A restart and onDestroy both go through stopGPSTrack, which unregisters the listener
 * and flushes any leftover points.
 */
package com.pelbefen.expenses.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.pelbefen.expenses.R;
import com.pelbefen.expenses.database.ExpensesDatabaseManager;
import com.pelbefen.expenses.entity.GPSTrackPoint;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.screen.MainActivity;
import com.pelbefen.util.CommonLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationService extends Service {
    public static final String EXTRA_POINTS_LIST = "ExtraPointsList";
    public static final String EXTRA_ACCURACY = "ExtraAccuracy";
    public static final String EXTRA_SEGMENT_ID = "ExtraSegmentId";
    private static final String sNOTIFICATION_TITLE_FORMAT = "%s %s";
    private static final int sNOTIFICATION_ID = 1337;
    /**
     * Buffer size at which points are saved and broadcast; at 1, every fix is flushed as soon as
     * it arrives.
     */
    private static final int sNUM_POINTS_TO_SEND = 1;
    /**
     * Passed to requestLocationUpdates as the minimum interval and distance between delivered
     * fixes.
     */
    private static final long sMIN_TIME_IN_MILLISECONDS = 5000;
    private static final float sMIN_DISTANCE_IN_METERS = 20;
    /**
     * Multipliers applied by getAccuracyInMeters, chosen by whether the provider is GPS.
     */
    private static final float sGPS_ACCURACY_IN_METERS = 6.096f;
    private static final float sNETWORK_ACCURACY_IN_METERS = 60.96f;
    private List<GPSTrackPoint> mPointsList;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    private ExpensesDatabaseManager mDbManager;
    private float mAccuracyInMeters;
    private String mProvider;
    private int mSegmentId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CommonLog.info(getClass().getName(), "onStartCommand");

        // Stopping before mSegmentId is overwritten flushes the old listener's points under the
        // old segment id.
        if (mLocationListener != null) {
            stopGPSTrack();
        }

        // START_STICKY restarts deliver a null intent, so the segment id falls back to 0.
        mSegmentId = intent != null ? intent.getIntExtra(EXTRA_SEGMENT_ID, 0) : 0;
        mDbManager = new ExpensesDatabaseManager(this);
        mPointsList = new ArrayList<>();
        mAccuracyInMeters = 0;

        try {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // getBestProvider with enabledOnly true can return null when no enabled provider
            // matches; requestLocationUpdates then throws IllegalArgumentException, which is
            // caught in startGPSTrack.
            mProvider = mLocationManager != null ?
                    mLocationManager.getBestProvider(
                            createFineCriteria(),
                            true) : "";
            startGPSTrack();
        } catch (NullPointerException npe) {
            CommonLog.error(getClass().getName(), npe.toString());
        }

        // Asks the system to restart the service after it is killed, which is why a null intent is
        // handled above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        CommonLog.info(getClass().getName(), "onBind");
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        CommonLog.info(getClass().getName(), "onDestroy");

        stopGPSTrack();
        // true also removes the foreground notification.
        stopForeground(true);
    }

    private void startGPSTrack() {
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                mPointsList.add(new GPSTrackPoint(
                        new Date(),
                        location.getLatitude(),
                        location.getLongitude()
                ));

                CommonLog.info(getClass().getName(),
                        "Received point (" +
                                location.getLatitude() + "," +
                                location.getLongitude() + ")");

                // Overwritten on every fix, so only the latest accuracy goes out with the
                // broadcast.
                mAccuracyInMeters = getAccuracyInMeters(location.getAccuracy());

                if (mPointsList.size() >= sNUM_POINTS_TO_SEND) {
                    mDbManager.saveGPSTrackPoints(mSegmentId, mPointsList);
                    sendBroadcastToActivity();
                    // Safe to clear after sending because the broadcast carries a copy of the
                    // list.
                    mPointsList.clear();
                }
            }

            @Override
            public void onStatusChanged(String provider,
                                        int status,
                                        Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        // Updates are requested only when a LocationManager was obtained; the notification is
        // posted either way.
        if (mLocationManager != null) {
            try {
                mLocationManager.requestLocationUpdates(
                        mProvider,
                        sMIN_TIME_IN_MILLISECONDS,
                        sMIN_DISTANCE_IN_METERS,
                        mLocationListener);
            } catch (SecurityException | IllegalArgumentException e) {
                CommonLog.error(getClass().getName(), e.getMessage());
            }
        }

        // Below Android O the builder's channel id is ignored, so an empty one is enough.
        String channelId = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel();
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification brings an existing MainActivity to the top instead of stacking
        // a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Notification notification;
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, channelId)
                        .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 0))
                        .setContentTitle(String.format(Locale.getDefault(),
                                sNOTIFICATION_TITLE_FORMAT,
                                getText(R.string.unit4),
                                ExpensesDynamicPreference.getTitle(this, 161)))
                        .setContentText(ExpensesDynamicPreference.getTitle(this, 184))
                        .setSmallIcon(R.drawable.ic_notification_place);

        // If decoding fails, the error is logged and the notification is built without a large
        // icon.
        try {
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_place));
        } catch (Exception e) {
            CommonLog.error(getClass().getName(), "Problem when loading Bitmap for large icon: " + e.toString());
        }

        notification = builder.build();
        // Keeps the notification from being removed by the user's clear-all.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        startForeground(sNOTIFICATION_ID, notification);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        //NotificationChannels are required for Notifications on O (API 26) and above.
        String NOTIFICATION_CHANNEL_ID = "com.pelbefen.expenses";
        String channelName = "Location Background Service";
        // IMPORTANCE_NONE keeps the channel silent; if the NotificationManager is unavailable, an
        // empty channel id is returned.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                channelName,
                NotificationManager.IMPORTANCE_NONE);

        NotificationManager service = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (service != null) {
            service.createNotificationChannel(notificationChannel);
            return NOTIFICATION_CHANNEL_ID;
        } else {
            return "";
        }
    }

    private void stopGPSTrack() {
        if (mLocationManager != null) {
            try {
                mLocationManager.removeUpdates(mLocationListener);
            } catch (SecurityException e) {
                CommonLog.error(getClass().getName(), e.getMessage());
            }

            // With a threshold of 1 the listener clears after each fix, so this flush only finds
            // points if the threshold is raised.
            if (mPointsList != null && !mPointsList.isEmpty()) {
                mDbManager.saveGPSTrackPoints(mSegmentId, mPointsList);
                sendBroadcastToActivity();
            }
        }
    }

    private Criteria createFineCriteria() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);

        return criteria;
    }

    private void sendBroadcastToActivity() {
        Intent pointsIntent = new Intent("com.pelbefen.expenses.ON_UPDATE_MAP_TRACK");
        // Restricts delivery to receivers in this app's package.
        pointsIntent.setPackage(getPackageName());
        // Copied so that clearing mPointsList after sending cannot empty the list attached to the
        // intent.
        pointsIntent.putParcelableArrayListExtra(EXTRA_POINTS_LIST, new ArrayList<>(mPointsList));
        pointsIntent.putExtra(EXTRA_ACCURACY, mAccuracyInMeters);
        pointsIntent.putExtra(EXTRA_SEGMENT_ID, mSegmentId);
        sendBroadcast(pointsIntent);
    }

    private float getAccuracyInMeters(float locAccuracy) {
        //locAccuracy is an estimated probability distribution, represented by the specified number of meters
        float accuracyCoeficient = mProvider.compareTo(LocationManager.GPS_PROVIDER) == 0 ?
                sGPS_ACCURACY_IN_METERS :
                sNETWORK_ACCURACY_IN_METERS;
        // Example: a reported accuracy of 10 m gives 10 × 6.096 / 100 = 0.6096 on GPS, or 10 ×
        // 60.96 / 100 = 6.096 on any other provider.
        return (locAccuracy * accuracyCoeficient) / 100f;
    }
}
