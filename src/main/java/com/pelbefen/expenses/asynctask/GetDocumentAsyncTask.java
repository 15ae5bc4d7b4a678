package com.pelbefen.expenses.asynctask;

import android.content.Context;
import android.view.View;

import com.pelbefen.expenses.interfaces.IShowDocument;

/**
 * The GetDocumentAsyncTask represents an abstract class to wrap the common
 * functionality between the subclasses which load a document to be shown.
 */
abstract class GetDocumentAsyncTask extends ExpensesWebserviceAsyncTask {

    /** The object that implements the IShowDocument interface. */
    IShowDocument showDocument;

    /**
     * Instantiates a new get document async task.
     *
     * @param context      The application context.
     * @param showDocument The instance of ShowDocument activity.
     */
    GetDocumentAsyncTask(Context context, IShowDocument showDocument) {
        super(context, null);
        this.showDocument = showDocument;
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before the request starts; the spinner is hidden again in
        // notifyUpdate or onCancelled, so each path that ends the task must hide it.
        showDocument.updateSpinnerVisibility(View.VISIBLE);
    }

    /*
    * (non-Javadoc)
    * @see
    * com.pelbefen.expenses.asynctask.ExpensesWebserviceAsyncTask#notifyUpdate(java.
    * lang.Object)
    */
    @Override
    protected void notifyUpdate(Object result) {
        // Hides the spinner for every result, including errors, before subclasses inspect the
        // result.
        showDocument.updateSpinnerVisibility(View.GONE);
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onCancelled()
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Cancellation skips notifyUpdate, so the spinner must also be hidden here or it would
        // stay visible.
        showDocument.updateSpinnerVisibility(View.GONE);
    }

}
