package com.pelbefen.expenses.asynctask;

import android.content.Context;

import com.pelbefen.expenses.entity.CurrencyData;
import com.pelbefen.expenses.parser.ExpensesWebserviceParser;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.parser.CommonParser;

import org.ksoap2.serialization.SoapObject;

/**
 * The Class GetCurrencyDataAsyncTask calls the web service to obtain the currency data
 * for the Expenses app and stores it in the preferences.
 */
public class GetCurrencyDataAsyncTask extends ExpensesWebserviceAsyncTask {

    /**
     * Instantiates a new currency data async task.
     *
     * @param context  the context
     */
    public GetCurrencyDataAsyncTask(Context context) {
        super(context, null);
    }

    /*
     * (non-Javadoc)
     * @see com.pelbefen.expenses.asynctask.ExpensesWebserviceAsyncTask#getDataFromWebservice()
     */
    @Override
    protected Object getDataFromWebservice() {
        // The raw response is returned even when it cannot be parsed, so the base class receives
        // the web service result unchanged and only the preference store sees parsed data.
        Object result = null;

        ExpensesWebservice webservice = (ExpensesWebservice) getWebservice();
        if (null != webservice) {
            result = webservice.getCurrencyData();

            // Only a parseable response is cast to SoapObject; any other result is passed through
            // without touching the stored currency data.
            if(CommonParser.isPossibleToParseResponse(result)) {
                CurrencyData currencyData = ExpensesWebserviceParser.parseGetCurrencyDataResult((SoapObject) result);

                // A null parse result leaves the previously stored currency data in place rather
                // than clearing it.
                if(context != null && currencyData != null) {
                    ExpensesDynamicPreference.setCurrencyData(context, currencyData);
                }
            }
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.pelbefen.expenses.asynctask.ExpensesWebserviceAsyncTask#notifyUpdate(java.lang.Object)
     */
    @Override
    protected void notifyUpdate(Object result) {
        // This method don't need implementation!
    }

    /*
     * (non-Javadoc)
     * @see com.pelbefen.expenses.asynctask.ExpensesWebserviceAsyncTask#restartAsyncTask()
     */
    @Override
    protected void restartAsyncTask() {
        // A task instance can be executed only once, so a restart builds a fresh task with the
        // same context.
        GetCurrencyDataAsyncTask newTask = new GetCurrencyDataAsyncTask(context);
        newTask.execute();
    }

}
