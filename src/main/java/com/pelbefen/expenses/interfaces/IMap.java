/*
 * Getters and setters for a GoogleRoute, a GPSTrack and an integer map mode, plus a route request
 * from an origin through stops to a destination.
 */
package com.pelbefen.expenses.interfaces;

import com.pelbefen.expenses.entity.GPSTrack;
import com.pelbefen.expenses.entity.GoogleRoute;

import java.util.List;

public interface IMap {

    void setGoogleRoute(GoogleRoute googleRoute);

    GoogleRoute getGoogleRoute();

    void setGPSTrack(GPSTrack gpsTrack);

    GPSTrack getGPSTrack();

    int getMapMode();

    void setMapMode(int mapMode);

    void sendManualRoute(String destination, List<String> stops, String origin);
}
