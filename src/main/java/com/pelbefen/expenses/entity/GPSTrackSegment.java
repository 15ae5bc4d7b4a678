/*
 * Holds the points of one track segment and keeps a running distance total in meters, updated each
 * time addPoint appends a point; the id and the total travel through a Parcel along with the
 * points.
 */
package com.pelbefen.expenses.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class GPSTrackSegment implements Parcelable {
    
    public static final Parcelable.Creator<GPSTrackSegment> CREATOR = new Parcelable.Creator<GPSTrackSegment>() {
        @Override
        public GPSTrackSegment createFromParcel(Parcel in) {
            return new GPSTrackSegment(in);
        }
        
        @Override
        public GPSTrackSegment[] newArray(int size) {
            return new GPSTrackSegment[size];
        }
    };
    
    /**
     * Reads fields in the order writeToParcel writes them; the distance is taken as stored, not
     * recomputed from the points.
     */
    public GPSTrackSegment(Parcel in) {
        segmentId = in.readInt();
        mDistance = in.readDouble();
        mPoints = new ArrayList<GPSTrackPoint>();
        in.readTypedList(mPoints, GPSTrackPoint.CREATOR);
    }
    
    public GPSTrackSegment(int id, List<GPSTrackPoint> points) {
        segmentId = id;
        mDistance = 0;
        mPoints = new ArrayList<GPSTrackPoint>();
        if (points != null) {
            for (GPSTrackPoint point : points) {
                addPoint(point);
            }
        }
    }
    
    public void addPoint(GPSTrackPoint point) {
        mPoints.add(point);
        updateDistance();
    }
    
    public List<GPSTrackPoint> getPoints() {
        // The live list is returned, and points added to it directly are not counted in the
        // distance.
        return mPoints;
    }
    
    private void updateDistance() {
        int size = mPoints.size();
        if (size >= 2) {
            // Only the gap between the two newest points is added: points A, B, C add d(B,A) after
            // B and d(C,B) after C.
            mDistance = mDistance + mPoints.get(size - 1).getDistanceInMetersTo(mPoints.get(size - 2));
        }
    }
    
    public double getDistance() {
        return mDistance;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(segmentId);
        dest.writeDouble(mDistance);
        dest.writeTypedList(mPoints);
    }
    
    public int segmentId;
    private List<GPSTrackPoint> mPoints;
    private double mDistance;
}
