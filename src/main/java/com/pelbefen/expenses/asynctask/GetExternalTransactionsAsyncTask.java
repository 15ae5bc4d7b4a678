package com.pelbefen.expenses.asynctask;

import android.content.Context;

import com.pelbefen.expenses.parser.ExpensesWebserviceParser;
import com.pelbefen.expenses.screen.ExpensesFragment;
import com.pelbefen.expenses.storage.ExternalTransactionsStorage;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.interfaces.IRefresh;
import com.pelbefen.parser.CommonParser;
import com.pelbefen.preference.DynamicPreference;

import java.util.Collections;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * The Class GetExternalTransactionsAsyncTask is where the external transactions are
 * obtained from the Expenses WS.
 */
public class GetExternalTransactionsAsyncTask extends ExpensesWebserviceAsyncTask {

    /** Expenses' string that specifies the error header. */
    private static final String sERROR_HEADER = String.format("%s: ", "NOT OK");

    // Global variables
    /** Variable to hold a reference to the ExpensesFragment. */
    ExpensesFragment fragment;

    // Private fields for AsyncTasks
    /** Used to specify if the next AsyncTask completes is the last call. */
    private int mAsyncTaskId;

    /**
     * Instantiates a new external transactions async task.
     *
     * @param context             the context
     * @param callBackRefresh     the object that implements the IRefresh interface
     * @param expensesFragment    the Expenses fragment
     * @param asyncTaskId         the async task identifier
    */
    public GetExternalTransactionsAsyncTask(Context context, IRefresh callBackRefresh,
                                            ExpensesFragment expensesFragment, int asyncTaskId) {
        super(context, callBackRefresh);
        this.fragment = expensesFragment;
        mAsyncTaskId = asyncTaskId;
    }

    /*
     * (non-Javadoc)
     * @see com.pelbefen.expenses.asynctask.ExpensesWebserviceAsyncTask#getDataFromWebservice()
     */
    @Override
    protected Object getDataFromWebservice() {
        return getExternalTransactionsFromWebService();
    }

    @Override
    protected void notifyUpdate(Object result) {
        // Results from older or cancelled refreshes are dropped so they cannot overwrite the data
        // of a newer refresh.
        if(isLatestRequest()) {
            if(result != null && result instanceof List) {
                // Screen, empty message and local storage are updated in this order, all from the
                // same sorted list.
                fragment.updateScreen((List) result, null, true);

                // Update visibility of the no data items text view.
                fragment.updateEmptyMessage();

                // Save the data locally.
                ExternalTransactionsStorage storage = ExternalTransactionsStorage.INSTANCE;
                storage.setExternalTransactions((List) result);
            } else {
                // Any non-List result, including an unparseable response or null, is shown as an
                // error.
                showErrorFromResult(result);
            }
        }

    }

    @Override
    protected void restartAsyncTask() {
        // Keeps the same id, so the restarted task still counts as the latest request only if no
        // newer refresh started.
        GetExternalTransactionsAsyncTask newTask = new GetExternalTransactionsAsyncTask(context,
                getCallbackRefresh(), fragment, mAsyncTaskId);
        newTask.execute();
    }

    /**
     * Checks if is latest request.
     *
     * @return true, if is latest request
     */
    boolean isLatestRequest() {
        // The fragment's last id is compared with this task's id, so a task is current only while
        // no later refresh has been triggered.
        return fragment != null
                // ID of last asynctask triggered equals ID of this asynctask
                && (fragment.lastCalledRefreshAsyncTaskId == mAsyncTaskId)
                // Current asynctask is not cancelled
                && !isCancelled();
    }

    /**
     * Shows an error from the result obtained.
     *
     * @param result  the result obtained
     */
    void showErrorFromResult(Object result) {
        if(fragment != null) {
            String errorMessage;

            // A String result is shown as the server message with the error header stripped;
            // anything else uses the generic title 37.
            if(result != null && result instanceof String) {
                errorMessage = ((String) result).replace(sERROR_HEADER, "");
            } else {
                errorMessage = DynamicPreference.getTitle(context, 37);
            }

            fragment.showError(errorMessage);
        }
    }

    /**
     * It obtains the external transactions from the webService and parse the result to obtain the list.
     *
     */
    private Object getExternalTransactionsFromWebService() {
        Object result = null;

        ExpensesWebservice webservice = (ExpensesWebservice) getWebservice();

        if (null != webservice) {
            result = webservice.getExternalTransactions();

            if (CommonParser.isPossibleToParseResponse(result)) {
                // The parse result replaces the raw response, so a null parse returns null and
                // notifyUpdate shows the generic error.
                result = ExpensesWebserviceParser.parseGetExternalTransactionsResult((SoapObject) result);

                if (result != null) {
                    // Sorting in the background thread hands the fragment and storage an already
                    // ordered list.
                    Collections.sort((List) result, ExpensesFragment.COMPARATOR);

                }
            }
        }

        return result;
    }

}
