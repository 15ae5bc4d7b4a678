/*
 * Fetches the travel expense types and the mileage data from the Expenses web service in the
 * background and saves each parsed result in the dynamic preferences. getDataFromWebservice runs
 * the two private fetch helpers one after the other; each gets the webservice, calls it, parses
 * the SOAP response when parseable and stores the outcome. notifyUpdate then broadcasts an expense
 * types update intent, and restartAsyncTask repeats the whole fetch with a new task.
 */
package com.pelbefen.expenses.asynctask;

import android.content.Context;
import android.content.Intent;

import com.pelbefen.expenses.entity.ExpenseType;
import com.pelbefen.expenses.entity.MileageData;
import com.pelbefen.expenses.parser.ExpensesWebserviceParser;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.interfaces.IRefresh;
import com.pelbefen.parser.CommonParser;

import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * The Class GetExpenseTypesAsyncTask calls the web service to obtain the expense types
 * and the mileage data for the Expenses app.
 */
public class GetExpenseTypesAsyncTask extends ExpensesWebserviceAsyncTask {

    /**
     * Instantiates a new download travel expense types async task.
     * @param context         the context
     * @param callBackIRefresh the object that implements the IRefresh interface
     */
    public GetExpenseTypesAsyncTask(Context context, IRefresh callBackIRefresh) {
        super(context, callBackIRefresh);
    }

    /*
    * (non-Javadoc)
    * @see com.pelbefen.expenses.asynctask.ExpensesWebserviceAsyncTask#getDataFromWebservice()
    */
    @Override
    protected Object getDataFromWebservice() {
        Object resultTypes = setExpenseTypesFromWebservice();
        // Runs even when the types call failed, so the mileage data is fetched on its own.
        Object resultMileage = setMileageDataFromWebservice();

        // Only one raw response is returned: the types response unless it is null, else the
        // mileage response, so a mileage error is hidden whenever the types call gave anything.
        return resultTypes != null ? resultTypes : resultMileage;
    }

    /*
    * (non-Javadoc)
    * @see com.pelbefen.expenses.asynctask.ExpensesWebserviceAsyncTask#notifyUpdate(java.lang.Object)
    */
    @Override
    protected void notifyUpdate(Object result) {
        // Sent whatever result holds; unlike the helpers, context is not checked for null here.
        context.sendBroadcast(new Intent("com.pelbefen.expenses.UPDATE_EXPENSE_TYPES"));
    }

    /*
    * (non-Javadoc)
    * @see com.pelbefen.expenses.asynctask.ExpensesWebserviceAsyncTask#restartAsyncTask()
    */
    @Override
    protected void restartAsyncTask() {
        // A fresh instance is needed because an Android AsyncTask can execute only once; it keeps
        // the same context and refresh callback.
        GetExpenseTypesAsyncTask newTask = new GetExpenseTypesAsyncTask(context,
                getCallbackRefresh());
        newTask.execute();
    }

    /**
     * Sets the expense types from webservice.
     *
     */
    private Object setExpenseTypesFromWebservice() {
        Object result = null;

        ExpensesWebservice webservice = (ExpensesWebservice) getWebservice();

        // Without a webservice the result stays null and nothing is stored.
        if (null != webservice) {
            result = webservice.getTravelExpenseTypes();

            if (CommonParser.isPossibleToParseResponse(result)) {
                List<ExpenseType> expenseTypes = ExpensesWebserviceParser.parseGetTravelExpenseTypesResult((SoapObject) result);

                // An empty or null list is skipped, so previously stored types are kept instead of
                // being cleared.
                if (context != null && expenseTypes != null && !expenseTypes.isEmpty()) {
                    ExpensesDynamicPreference.setExpenseTypes(context, expenseTypes);
                }
            }
        }

        return result;
    }

    /**
     * Sets the mileage data from webservice.
     *
     */
    private Object setMileageDataFromWebservice() {
        Object result = null;

        ExpensesWebservice webservice = (ExpensesWebservice) getWebservice();

        if (null != webservice) {
            result = webservice.getMileageExpenseType();

            if (CommonParser.isPossibleToParseResponse(result)) {
                MileageData mileageData = ExpensesWebserviceParser.parseGetMileageExpenseTypeResult((SoapObject) result);

                // A null parse result leaves the earlier stored mileage data in place.
                if (context != null && mileageData != null) {
                    ExpensesDynamicPreference.setMileageData(context, mileageData);
                }
            }
        }

        return result;
    }

}
