package com.pelbefen.expenses.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.pelbefen.expenses.adapter.PlacesAutoCompleteAdapter;
import com.pelbefen.expenses.webservice.GooglePlaceApiWebservice;

import java.util.List;

/**
 * The Class GetGooglePlacesAsyncTask calls the Google Places to obtain the locations suggestions.
 */
public class GetGooglePlacesAsyncTask extends AsyncTask<String, Void, List<String>> {

    /** The autocomplete adapter. */
    private PlacesAutoCompleteAdapter mAdapter;

    /** The places's webservice. */
    private GooglePlaceApiWebservice mWebservice;

    /**
     * Instantiates a new google places async task.
     * @param context the application context.
     * @param adapter the autocomplete suggestion to update
     */
    public GetGooglePlacesAsyncTask(Context context, PlacesAutoCompleteAdapter adapter) {
        mWebservice = new GooglePlaceApiWebservice();
        mAdapter = adapter;
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
     */
    @Override
    protected List<String> doInBackground(String... params) {
        // Only the first parameter is used; calling execute with no argument throws an exception.
        return getPlacesFromWebService(params[0]);
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(List<String> result) {
        super.onPostExecute(result);
        // A null list is passed on unchanged when the request fails.
        mAdapter.setResultList(result);
    }

    /**
     * Gets the places from web service.
     *
     * @param query  the text string
     *
     * @return the places from web service
     */
    private List<String> getPlacesFromWebService(String query) {
        // Returns null rather than an empty list when no web service exists.
        return (null != mWebservice) ? mWebservice.getPlacesAutocompleteStringList(query) : null;
    }
}
