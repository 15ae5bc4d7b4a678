/*
 * Holds one GPS fix, a timestamp plus a LatLng, and measures the great-circle distance in meters
 * to another fix with the spherical law of cosines. It can be written to and read from a Parcel,
 * with the timestamp carried as formatted text.
 */
package com.pelbefen.expenses.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.m4b.maps.model.LatLng;
import com.pelbefen.util.GeneralFunctionality;

import java.text.ParseException;
import java.util.Date;

public class GPSTrackPoint implements Parcelable {
    
    public static final Parcelable.Creator<GPSTrackPoint> CREATOR = new Parcelable.Creator<GPSTrackPoint>() {
        @Override
        public GPSTrackPoint createFromParcel(Parcel in) {
            return new GPSTrackPoint(in);
        }
        
        @Override
        public GPSTrackPoint[] newArray(int size) {
            return new GPSTrackPoint[size];
        }
    };
    
    public GPSTrackPoint(Date stamp, double lat, double lon) {
        timeStamp = stamp;
        latlng = new LatLng(lat, lon);
    }
    
    /**
     * A stored "null" marker, or any text the formatter cannot parse, leaves timeStamp null.
     */
    public GPSTrackPoint(Parcel in) {
        try {
            timeStamp = GeneralFunctionality.DATE_TIME_FORMATTER.parse(in.readString());
        } catch (ParseException e) {
            timeStamp = null;
        }
        latlng = (LatLng) in.readValue(LatLng.class.getClassLoader());
    }
    
    /**
     * Returns 0 for a null argument. Example: two points one degree of latitude apart on the same
     * meridian give a central angle of 1 degree, which is 60 nautical miles; times 1.1515 that is
     * 69.09 statute miles, and times 1609.344 about 111,190 meters.
     */
    public double getDistanceInMetersTo(GPSTrackPoint trackPoint) {
        if (trackPoint != null) {
            double theta = latlng.longitude - trackPoint.latlng.longitude;
            double dist = Math.sin(deg2rad(latlng.latitude)) * Math.sin(deg2rad(trackPoint.latlng.latitude))
                    + Math.cos(deg2rad(latlng.latitude)) * Math.cos(deg2rad(trackPoint.latlng.latitude))
                    * Math.cos(deg2rad(theta));
            // rounding can push the cosine slightly above 1 for identical points
            dist = Math.acos(Math.min(1.0, dist));
            dist = rad2deg(dist);
            dist = dist * 60 * 1.1515;
            dist = dist * 1.609344 * 1000;
            
            return dist;
        }
        
        return 0;
    }
    
    // convert decimal degrees to radians
    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }
    
    // convert radians to decimal degrees
    private double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null timestamp is written as the text null so the Parcel constructor still finds a
        // string to read.
        dest.writeString((timeStamp == null) ? "null" : GeneralFunctionality.DATE_TIME_FORMATTER.format(timeStamp));
        dest.writeValue(latlng);
    }
    
    public Date timeStamp;
    public LatLng latlng;
}
