package com.pelbefen.expenses.asynctask;

import android.content.Context;

import com.pelbefen.expenses.interfaces.IUserConsent;
import com.pelbefen.expenses.parser.ExpensesWebserviceParser;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.parser.CommonParser;

import org.ksoap2.serialization.SoapObject;

/**
 * Async task that is in charge of calling the webservice to update the user content agreement on using Receipt
 * Recognition.
 */
public class UseReceiptRecognitionAsyncTask extends ExpensesWebserviceAsyncTask {

    private boolean mUserConsent;
    private IUserConsent mCallback;

    /**
     * Constructor that initializes the attributes needed for this async task.
     *
     * @param context         Activity or fragment context.
     * @param userConsent     The user agreement on using this service (accept or not)
     * @param callback        Instances of the fragment used to update the page.
     */
    public UseReceiptRecognitionAsyncTask(Context context, boolean userConsent, IUserConsent callback) {
        super(context, null);
        mUserConsent = userConsent;
        mCallback = callback;
    }

    /**
     * Notifies the callback with the result of the webservice call.
     *
     * @param data Data to be updated in UI once the webservice call finished.
     */
    @Override
    protected void notifyUpdate(Object data) {
        // instanceof already rejects null. Only a parsed Boolean counts as a real answer.
        if(data != null && data instanceof Boolean) {
            Boolean result = (Boolean) data;

            // Passes the server result together with the consent value that was requested.
            mCallback.updateUserConsent(result, mUserConsent);
        } else {
            // Any unparsed or error response is reported as failed, with consent false.
            mCallback.updateUserConsent(false, false);
        }
    }

    /**
     * Call the webservice to update the user agreement on using receipt recognition.
     *
     * @return the parsed result of the webservice call, or the raw response if it cannot be parsed.
     */
    @Override
    protected Object getDataFromWebservice() {
        final ExpensesWebservice webService = (ExpensesWebservice) getWebservice();

        Object returnValue = null;
        if (webService != null) {
            returnValue = webService.useReceiptRecognition(mUserConsent);

            // Only parseable SOAP responses are converted to a Boolean. Otherwise the raw response
            // is returned for the base class to handle.
            if(CommonParser.isPossibleToParseResponse(returnValue)) {
                returnValue = ExpensesWebserviceParser.parseUseReceiptRecognition((SoapObject) returnValue);
            }
        }

        return returnValue;
    }

    /**
     * Creates a new instance of this async task and executes it.
     */
    @Override
    protected void restartAsyncTask() {
        // A restart reuses the same consent value and callback.
        new UseReceiptRecognitionAsyncTask(context, mUserConsent, mCallback).execute();
    }
}
