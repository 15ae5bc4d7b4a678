package com.pelbefen.expenses.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.android.m4b.maps.model.PolylineOptions;
import com.pelbefen.expenses.R;
import com.pelbefen.expenses.entity.GoogleRoute;
import com.pelbefen.expenses.screen.ExpensesMapFragment;
import com.pelbefen.expenses.webservice.GoogleDirectionsApiWebservice;
import com.pelbefen.util.UIFunctionality;

import java.util.List;

/**
 * The Class GetGoogleDirectionsAsyncTask calls the Google Directions service to obtain
 * the route between the from and to.
 */
public class GetGoogleDirectionsAsyncTask extends AsyncTask<Void, Void, GoogleRoute> {

    /** The route's information webservice. */
    private GoogleDirectionsApiWebservice mWebservice;

    /** The reference to the ExpensesMapFragment instance. */
    private ExpensesMapFragment mFragment;

    /** The from location. */
    private String mFrom;

    /** The to location. */
    private String mTo;

    /** The via points list. */
    private List<String> mVias;

    /** The application context captured before the background work starts. */
    private Context mContext;

    /**
     * Instantiates a new google directions async task.
     *
     * @param fragment the reference to the ExpensesMapFragment instance
     * @param from   the from
     * @param to     the to
     * @param vias   the via points
     */
    public GetGoogleDirectionsAsyncTask(ExpensesMapFragment fragment, String from, String to, List<String> vias) {
        mWebservice = new GoogleDirectionsApiWebservice();
        mFragment   = fragment;
        mFrom       = from;
        mTo         = to;
        mVias       = vias;
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The map is cleared before the request so an old route is not shown while the new one
        // loads.
        Context context = mFragment.getContext();
        mContext = context != null ? context.getApplicationContext() : null;
        mFragment.resetMap();
        mFragment.updateSpinnerVisibility(View.VISIBLE);
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
     */
    @Override
    protected GoogleRoute doInBackground(Void... params) {
        // The application context is captured on the main thread, so detaching does not affect it.
        return getGoogleRouteFromWebService(mContext, mFrom, mTo, mVias);
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(GoogleRoute result) {
        super.onPostExecute(result);
        // Drawn even when the result is null; drawRouteInMap must accept null.
        mFragment.drawRouteInMap(result, true);
        mFragment.updateSpinnerVisibility(View.GONE);
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onCancelled()
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Cancellation skips onPostExecute, so the spinner must also be hidden here.
        mFragment.updateSpinnerVisibility(View.GONE);
    }

    /**
     * Gets the google route from web service.
     *
     * @param context the application context.
     * @param from   the from
     * @param to     the to
     * @param vias   the via points
     *
     * @return the google route from web service
     */
    private GoogleRoute getGoogleRouteFromWebService(Context context, String from, String to, List<String> vias) {
        GoogleRoute result = null;

        if (null != mWebservice) {
            result = mWebservice.getGoogleRouteFromDirection(from, to, vias);

            if (result != null) {

                // The ferry lists are styled only when a main polyline exists; the inner ferry
                // lines are drawn thinner in white over the grey ones.
                if(result.polylineOptions != null) {
                    result.polylineOptions.width(5.0F);
                    result.polylineOptions.color(UIFunctionality.getColor(context, R.color.blue));

                    for(PolylineOptions polylineOption : result.ferryOptionsList) {
                        polylineOption.color(UIFunctionality.getColor(context, R.color.grey120));
                        polylineOption.width(5.0F);
                    }
                    for(PolylineOptions polylineOption : result.ferryOptionsInnerList) {
                        polylineOption.color(UIFunctionality.getColor(context, R.color.white));
                        polylineOption.width(2.5F);
                    }
                }

                List<MarkerOptions> markers = result.getAllMarkers();
                if(markers != null) {
                    int iconResourceId;
                    // The first marker is green, the last red and the rest blue; with one marker,
                    // index 0 wins and it is green.
                    for(int i=0; i < markers.size(); i++) {
                        // Null markers are skipped but still count toward the positions, so the
                        // last slot stays red even if it is null.
                        if(markers.get(i) != null) {
                            if ((i == 0)) {
                                iconResourceId = R.drawable.ic_place_green;
                            } else if ((i == markers.size() - 1)) {
                                iconResourceId = R.drawable.ic_place_red;
                            } else {
                                iconResourceId = R.drawable.ic_place_blue;
                            }
                            markers.get(i).icon(BitmapDescriptorFactory.fromResource(iconResourceId));
                        }
                    }
                }
            }
        }

        return result;
    }

}
