package com.pelbefen.expenses.asynctask;

import android.content.Context;

import com.pelbefen.expenses.parser.ExpensesWebserviceParser;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.parser.CommonParser;

import org.ksoap2.serialization.SoapObject;

/**
 * The Class GetMaxFileSizeAsyncTask calls the web service to obtain the maxFileSize
 * for the Expenses app.
 */
public class GetMaxFileSizeAsyncTask extends ExpensesWebserviceAsyncTask {

    /**
     * Instantiates a new max file size async task.
     * @param context the context
     */
    public GetMaxFileSizeAsyncTask(Context context) {
        super(context, null);
    }

    /*
     * (non-Javadoc)
     * @see com.pelbefen.expenses.asynctask.ExpensesWebserviceAsyncTask#getDataFromWebservice()
     */
    @Override
    protected Object getDataFromWebservice() {
        Object result = null;

        ExpensesWebservice webservice = (ExpensesWebservice) getWebservice();
        if (null != webservice) {
            result = webservice.getMaxFileSize();

            // An unparseable response leaves the stored size unchanged, unlike a missing web
            // service.
            if(CommonParser.isPossibleToParseResponse(result)) {
                int maxFileSize = ExpensesWebserviceParser.parseGetMaxFileSizeResult((SoapObject) result);

                if (null != context) {
                    ExpensesDynamicPreference.setMaxFileSize(context, maxFileSize);
                }
            }
        } else {
            // Without a web service the size is reset to 0, which GetDocumentFromUriAsyncTask then
            // passes on as a 0-byte limit.
            if (null != context) {
                ExpensesDynamicPreference.setMaxFileSize(context, 0);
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
        // A task can run only once, so the restart uses a new instance.
        GetMaxFileSizeAsyncTask newTask = new GetMaxFileSizeAsyncTask(context);
        newTask.execute();
    }

}
