package com.pelbefen.expenses.asynctask;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.m4b.maps.model.LatLng;
import com.pelbefen.expenses.entity.GPSTrack;
import com.pelbefen.expenses.screen.ExpensesMapFragment;
import com.pelbefen.expenses.webservice.GoogleAddressApiWebservice;
import com.pelbefen.util.CommonLog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The Class GetGoogleAddressAsyncTask calls the Google Address service to obtain the
 * street address of the Gps data.
 */
public class GetGoogleAddressAsyncTask extends AsyncTask<Void, Void, String> {

    /** The maximum number of results requested from the geocoder. */
    private static final int sMAX_RESULTS_FROM_GEOCODER = 1;

    /** The reference to the ExpensesMapFragment instance. */
    private ExpensesMapFragment mFragment;

    /** The point of the map. */
    private LatLng mLocation;

    /** The type of the point. */
    private GPSTrack.TYPE_POINT mTypePoint;

    /**
     * Instantiates a new google address async task.
     *
     * @param fragment the reference to the ExpensesMapFragment instance
     * @param typePoint the type of the Gps point.
     * @param location the point to be converted in full_address
     */
    public GetGoogleAddressAsyncTask(ExpensesMapFragment fragment, GPSTrack.TYPE_POINT typePoint, LatLng location) {
        mFragment = fragment;
        mLocation   = location;
        mTypePoint  = typePoint;
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
     */
    @Override
    protected String doInBackground(Void... params) {
        // Returns null when the fragment is gone or detached, and updateRouteLayer then receives
        // null.
        String location = null ;

        if(mFragment != null && mFragment.getActivity() != null) {
            location = getAddressFromLocation(mFragment.getActivity(), mLocation);
        }

        return location;
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            // The fragment may have been detached while the lookup ran, so any failure here is
            // only logged.
            mFragment.updateRouteLayer(mTypePoint, result);
        } catch(Exception e) {
            CommonLog.error(this.getClass().getName(), "There was a problem when trying to update ExpensesMapFragment from GetGoogleAddressAsyncTask");
        }
    }

    /**
     * Gets the address from location.
     * @param context the application context.
     * @param location the point to be converted in full_address
     *
     * @return the address from location
     */
    private static String getAddressFromLocation(Context context, LatLng location) {
        String result = null;

        if (location != null) {
            try {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                // Only the first result is used, so one is enough.
                List<Address> listAddresses = geocoder.getFromLocation(location.latitude, location.longitude, sMAX_RESULTS_FROM_GEOCODER);

                if (null!=listAddresses && listAddresses.size()>0) {
                    Address address = listAddresses.get(0);
                    // A missing locality is concatenated as the text "null".
                    result = address.getAddressLine(0) + ", " + address.getLocality();
                }
            } catch (IOException e) {
                // Fall back to the address web service when the geocoder is unavailable.
                CommonLog.error("GetGoogleAddressAsyncTask", "Impossible to connect to Geocoder " + e.toString());
                // Only an IOException falls back to the web service; an empty geocoder result
                // stays null.
                result = getAddressFromWebService(location);
            }
        }

        return result;
    }

    /**
     * Gets the address from web service.
     *
     * @param location the LatLng coordinate of the point to obtain the address from.
     * @return the address from webService
     */
    private static String getAddressFromWebService(LatLng location) {
        GoogleAddressApiWebservice webservice = new GoogleAddressApiWebservice();
        return webservice.getFromLocation(location);
    }

}
