/*
 * Keeps a recorded GPS track as an ordered list of GPSTrackSegment objects, each holding its
 * points and its own running distance. Points enter through addPoint, which can open a new segment
 * and also widens a LatLngBounds.Builder, so getBounds reflects only points added that way.
 * getDistance sums the segment totals, and getExtremePoint reads the first point of the first
 * segment or the last point of the last one. Only the segment list travels through a Parcel.
 */
package com.pelbefen.expenses.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class GPSTrack implements Parcelable {
    
    public static final Parcelable.Creator<GPSTrack> CREATOR = new Parcelable.Creator<GPSTrack>() {
        @Override
        public GPSTrack createFromParcel(Parcel in) {
            return new GPSTrack(in);
        }
        
        @Override
        public GPSTrack[] newArray(int size) {
            return new GPSTrack[size];
        }
    };
    
    /**
     * Restores segments from a Parcel; the bounds builder starts empty, so getBounds returns null
     * until addPoint is called.
     */
    public GPSTrack(Parcel in) {
        mBuilder = new LatLngBounds.Builder();
        mSegments = new ArrayList<GPSTrackSegment>();
        in.readTypedList(mSegments, GPSTrackSegment.CREATOR);
    }
    
    /**
     * Copies the given segments into a new list, and null gives an empty track; their points are
     * not fed to the bounds builder.
     */
    public GPSTrack(List<GPSTrackSegment> segments) {
        mBuilder = new LatLngBounds.Builder();
        mSegments = new ArrayList<GPSTrackSegment>();
        if (segments != null) {
            for (GPSTrackSegment segment : segments) {
                mSegments.add(segment);
            }
        }
    }
    
    public void addNewSegment() {
        // The new segment's id is the segment count before adding, so segments created only here
        // get ids 0, 1, 2 and so on.
        mSegments.add(new GPSTrackSegment(mSegments.size(), null));
        
    }
    
    public List<GPSTrackSegment> getSegments() {
        return mSegments;
    }
    
    /**
     * An index equal to the segment count opens a new segment first, and a negative or larger
     * index drops the point; an accepted point is appended to the last segment in the list and
     * included in the bounds.
     */
    public void addPoint(int indexOfSegment, GPSTrackPoint trackPoint) {
        if (indexOfSegment >= 0) {
            if (indexOfSegment == mSegments.size()) {
                addNewSegment();
            }
            if (indexOfSegment < mSegments.size()) {
                mSegments.get(mSegments.size() - 1).addPoint(trackPoint);
                mBuilder.include(trackPoint.latlng);
            }
        }
    }
    
    public enum TYPE_POINT { INITIAL, FINAL };
    
    public LatLng getExtremePoint(TYPE_POINT typePoint) {
        if (!mSegments.isEmpty()) {
            int indexOfSegment = (typePoint == TYPE_POINT.INITIAL) ? 0 : (mSegments.size() - 1);
            GPSTrackSegment initialSegment = mSegments.get(indexOfSegment);
            if (!initialSegment.getPoints().isEmpty()) {
                int indexOfPoint = (typePoint == TYPE_POINT.INITIAL) ? 0 : (initialSegment.getPoints().size() - 1);
                GPSTrackPoint initialPoint = initialSegment.getPoints().get(indexOfPoint);
                if (initialPoint != null) {
                    return initialPoint.latlng;
                }
            }
        }
        return null;
    }
    
    public double getDistance() {
        double distance = 0;
        if (mSegments != null) {
            for (GPSTrackSegment segment : mSegments) {
                distance = distance + segment.getDistance();
            }
        }
        
        return distance;
    }
    
    /**
     * build() throws IllegalStateException when no point was included, and that case is returned
     * as null.
     */
    public LatLngBounds getBounds() {
        try {
            return (mBuilder != null) ? mBuilder.build() : null;
        } catch (IllegalStateException e) {
            return null;
        }
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mSegments);
    }
    
    private LatLngBounds.Builder mBuilder;
    private List<GPSTrackSegment> mSegments;
    public static final String DESCRIPTION_SEPARATOR = GoogleRoute.DESCRIPTION_SEPARATOR;
}
