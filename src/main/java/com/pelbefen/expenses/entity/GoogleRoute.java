/*
 * Holds a drawable route: the main polyline, start, end and via markers, ferry polylines, car and
 * ferry distances and map bounds, built from a Route, from explicit parts or from a Parcel. Marker
 * lists are split into start, vias and end, and their titles are joined into a description of at
 * most 255 characters that is shortened in stages. Parcel reading must follow the exact write
 * order in writeToParcel.
 */
package com.pelbefen.expenses.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.android.m4b.maps.model.PolylineOptions;
import com.pelbefen.expenses.entity.google.Route;

import java.util.ArrayList;
import java.util.List;

public class GoogleRoute implements Parcelable {
    
    public static final Parcelable.Creator<GoogleRoute> CREATOR = new Parcelable.Creator<GoogleRoute>() {
        @Override
        public GoogleRoute createFromParcel(Parcel in) {
            return new GoogleRoute(in);
        }

        @Override
        public GoogleRoute[] newArray(int size) {
            return new GoogleRoute[size];
        }
    };
    
    /**
     * Reads values in the same order writeToParcel writes them: polyline, start, end, vias, car
     * distance, bounds, then ferry polylines.
     */
    public GoogleRoute(Parcel in) {
        polylineOptions = in.readParcelable(PolylineOptions.class.getClassLoader());
        start = in.readParcelable(MarkerOptions.class.getClassLoader());
        end = in.readParcelable(MarkerOptions.class.getClassLoader());
        vias = new ArrayList<MarkerOptions>();
        in.readTypedList(vias, MarkerOptions.CREATOR);
        carDistance = in.readDouble();
        bounds = in.readParcelable(LatLngBounds.class.getClassLoader());
        List<PolylineOptions> ferryOptions = new ArrayList<PolylineOptions>();
        in.readTypedList(ferryOptions, PolylineOptions.CREATOR);
        setFerryOptions(ferryOptions);
    }
    
    public GoogleRoute(Route route) {
        // Called before any field of route is read, so the values copied are those present after
        // this call.
        route.extractDataForGoogleRoute();
        
        polylineOptions = route.polylineOptions;
        carDistance = route.carDistance;
        ferryDistance = route.ferryDistance;
        setMarkers(route.markerOptions);
        bounds = route.bounds.getBounds();
        setFerryOptions(route.polylineOptionsFerryList);
    }
    
    public GoogleRoute(PolylineOptions polylineOptions,
            List<PolylineOptions> theFerryOptionsList,
            List<MarkerOptions> markerOptions, double theCarDistance,
            double theFerryDistance, LatLngBounds theBounds) {
        this.polylineOptions = polylineOptions;
        this.carDistance = theCarDistance;
        setMarkers(markerOptions);
        this.bounds = theBounds;
        ferryDistance = theFerryDistance;
        setFerryOptions(theFerryOptionsList);
    }
    
    /**
     * Null becomes an empty list; both ferry fields then refer to the same list object, so a
     * change made through one shows through the other.
     */
    private void setFerryOptions(List<PolylineOptions> theFerryOptionsList) {
        if (theFerryOptionsList != null) {
            this.ferryOptionsList = theFerryOptionsList;
        } else {
            this.ferryOptionsList = new ArrayList<PolylineOptions>();
        }
        this.ferryOptionsInnerList = this.ferryOptionsList;
    }
    
    /**
     * Splits the ordered markers: the first becomes start, the last end, the rest vias. For [A, B,
     * C, D] this gives start A, vias [B, C], end D; a single marker sets only start and leaves end
     * unset.
     */
    private void setMarkers(List<MarkerOptions> markerOptions) {
        vias = new ArrayList<MarkerOptions>();
        int numberOfMarkerOptions = markerOptions.size();
        for (int i = 0; i < numberOfMarkerOptions; i++) {
            if (i == 0) {
                start = markerOptions.get(i);
            } else {
                if (i == numberOfMarkerOptions - 1) {
                    end = markerOptions.get(i);
                } else {
                    this.vias.add(markerOptions.get(i));
                }
            }
            
        }
    }
    
    /**
     * Joins start, vias and end with the separator, skipping empty parts. With start Oslo, vias X
     * -> Y and end Bergen it gives Oslo -> X -> Y -> Bergen, or Oslo -> ... -> Bergen when
     * isAutoTruncate replaces the vias with three dots.
     */
    private String buildDescription(String startTitle, String endTitle, String viasDescription,
            boolean isAutoTruncate) {
        String result = startTitle;
        
        if (!viasDescription.isEmpty()) {
            if (!result.isEmpty()) {
                result += DESCRIPTION_SEPARATOR;
            }
            if (isAutoTruncate) {
                result += sTHREE_DOTS;
            } else {
                result += viasDescription;
            }
        }
        
        if (!endTitle.isEmpty()) {
            if (!result.isEmpty()) {
                result += DESCRIPTION_SEPARATOR;
            }
            result += endTitle;
        }
        
        return result;
    }
    
    /**
     * Keeps the result at maxLength characters including the dots: a 17-character string with
     * maxLength 10 keeps its first 7 characters and adds the three dots.
     */
    private String truncateStringAndAddThreeDots(String string, int maxLength) {
        if (string.length() > maxLength) {
            string = string.substring(0, maxLength - sTHREE_DOTS.length()) + sTHREE_DOTS;
        }
        
        return string;
    }
    
    private String getViasDescription(List<MarkerOptions> markerOptionsCollection) {
        String viasDescription = "";
        if (markerOptionsCollection != null) {
            for (int i = 0; i < markerOptionsCollection.size(); i++) {
                MarkerOptions markerOptions = markerOptionsCollection.get(i);
                // Null markers and empty titles are skipped, and a separator is added only once a
                // title has already been written.
                if (markerOptions != null && !markerOptions.getTitle().isEmpty()) {
                    if (i > 0 && !viasDescription.isEmpty()) {
                        viasDescription += DESCRIPTION_SEPARATOR;
                    }
                    viasDescription += markerOptions.getTitle();
                }
            }
        }
        
        return viasDescription;
    }
    
    /**
     * start and end are added even when null, so the list holds the vias plus two entries.
     */
    public List<MarkerOptions> getAllMarkers() {
        List<MarkerOptions> allMarkers = new ArrayList<MarkerOptions>();
        allMarkers.add(start);
        for (MarkerOptions markerOptions : vias) {
            allMarkers.add(markerOptions);
        }
        allMarkers.add(end);
        
        return allMarkers;
    }
    
    public List<String> getViasNames() {
        List<String> viasNames = new ArrayList<String>();
        for (MarkerOptions marker : this.vias) {
            viasNames.add(marker.getTitle());
        }
        
        return viasNames;
    }
    
    public String getDescriptionFromRoute() {
        String startTitle = "";
        if (start != null) {
            startTitle = start.getTitle();
        }
        String endTitle = "";
        if (end != null) {
            endTitle = end.getTitle();
        }
        
        String viasDescription = getViasDescription(vias);
        
        // First attempt: the full description, kept when it is within 255 characters.
        String description = buildDescription(startTitle, endTitle, viasDescription, false);
        if (description.length() > sDESCRIPTION_MAX_SIZE) {
            // Second attempt: the vias are replaced by three dots.
            description = buildDescription(startTitle, endTitle, viasDescription, true);
            if (description.length() > sDESCRIPTION_MAX_SIZE) {
                // Splits the remaining room between start and end. With a start and vias present:
                // (255 - 4 - 7) / 2 = 122, and 122 + 4 + 3 + 4 + 122 = 255, so the final text fits
                // exactly.
                int maxLengthOfPoint = (sDESCRIPTION_MAX_SIZE
                        - ((!startTitle.isEmpty()) ? DESCRIPTION_SEPARATOR.length() : 0)
                        - ((!viasDescription.isEmpty()) ? (sTHREE_DOTS + DESCRIPTION_SEPARATOR).length()
                        : 0)) / 2;
                startTitle = truncateStringAndAddThreeDots(startTitle, maxLengthOfPoint);
                endTitle = truncateStringAndAddThreeDots(endTitle, maxLengthOfPoint);
                
                description = buildDescription(startTitle, endTitle, viasDescription, true);
            }
        }
        
        return description;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(polylineOptions, flags);
        dest.writeParcelable(start, flags);
        dest.writeParcelable(end, flags);
        dest.writeTypedList(vias);
        dest.writeDouble(carDistance);
        dest.writeParcelable(bounds, flags);
        // Written with writeTypedList and read back with readTypedList, so the two formats must
        // stay matching for restore to work.
        dest.writeTypedList(ferryOptionsList);
    }
    
    /**
     * Also used by GPSTrack as its separator; its 4-character length enters the truncation
     * arithmetic.
     */
    public static final String DESCRIPTION_SEPARATOR = " -> ";
    private static final String sTHREE_DOTS = "...";
    private static final int sDESCRIPTION_MAX_SIZE = 255;
    
    public PolylineOptions polylineOptions;
    public MarkerOptions start;
    public MarkerOptions end;
    public List<MarkerOptions> vias;
    public double carDistance;
    public double ferryDistance;
    public LatLngBounds bounds;
    public List<PolylineOptions> ferryOptionsList;
    /**
     * Set to the same list object as ferryOptionsList by every constructor.
     */
    public List<PolylineOptions> ferryOptionsInnerList;
}
