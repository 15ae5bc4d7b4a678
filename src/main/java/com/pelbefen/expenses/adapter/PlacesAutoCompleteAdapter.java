/*
 * Feeds an autocomplete text field with place suggestions held in resultList. Each filtering pass
 * does one of two things. For input longer than the threshold it starts a places request; for
 * shorter input it posts a clear of the list to the main looper. Either way it reports whatever
 * list the adapter holds at that moment. The request task is handed this adapter, and
 * setResultList replaces the old list and refreshes the view. When the network is down, the dialog
 * callback given to the constructor is shown instead, if there is one.
 */
package com.pelbefen.expenses.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.pelbefen.expenses.R;
import com.pelbefen.expenses.asynctask.GetGooglePlacesAsyncTask;
import com.pelbefen.expenses.interfaces.IDialog;
import com.pelbefen.util.GeneralFunctionality;

import java.util.ArrayList;
import java.util.List;

public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
    private IDialog mCallbackDialog;
    /**
     * Starts empty. setResultList replaces it rather than editing it in place, and getCount and
     * getItem read it directly.
     */
    private List<String> resultList = new ArrayList<>();

    /**
     * Input must be longer than this: "Ro" (2 characters) clears the list, while "Rom" (3) sends a
     * request.
     */
    private static final int sTHRESHOLD_PLACE = 2;

    public PlacesAutoCompleteAdapter(Context context, IDialog callback) {
        super(context, R.layout.autocomplete_item);
        mCallbackDialog = callback;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public String getItem(int index) {
        return resultList.get(index);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    executeGooglePlacesAsyncTask(constraint.toString());

                    // Assign the data to the FilterResults; short input has none.
                    if (constraint.length() > sTHRESHOLD_PLACE) {
                        // This is the list held before the request just started, not that
                        // request's answer.
                        filterResults.values = resultList;
                        filterResults.count = resultList.size();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A positive count redraws the rows; an empty or below-threshold pass marks the
                // data as no longer valid.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    public void setResultList(final List<String> list) {
        // A fresh copy is built, so later changes to the caller's list do not reach the adapter. A
        // null list leaves the adapter empty with no refresh.
        resultList = new ArrayList<>();
        if (list != null) {
            for (final String it : list) {
                resultList.add(it);
            }
            notifyDataSetChanged();
        }
    }

    private void executeGooglePlacesAsyncTask(final String place) {
        if (place.length() > sTHRESHOLD_PLACE) {
            if (GeneralFunctionality.isNetworkAvailable(getContext())) {
                new GetGooglePlacesAsyncTask(getContext(), this).execute(place);
            } else if (mCallbackDialog != null) {
                mCallbackDialog.showDialog();
            }
        } else {
            // This runs on the filter's worker thread: the list is cleared on the UI thread, where
            // it is read.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setResultList(new ArrayList<String>());
                }
            });
        }
    }
}
