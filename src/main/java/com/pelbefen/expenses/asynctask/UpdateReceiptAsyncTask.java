/*
 * Sends new byte data for one receipt, identified by its id, to the receipt webservice on a
 * background thread and makes the returned JSON object the task's result.
 */
package com.pelbefen.expenses.asynctask;

import android.os.AsyncTask;

import com.pelbefen.expenses.webservice.ReceiptWebservice;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateReceiptAsyncTask extends AsyncTask<Void, Void, JSONObject> {
    private ReceiptWebservice mWebservice;
    private String mReceiptId;
    private byte[] mData;

    public UpdateReceiptAsyncTask(ReceiptWebservice webservice, String receiptId, byte[] data) {
        mWebservice = webservice;
        mReceiptId = receiptId;
        mData = data;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        // Stays null when updateReceipt throws a JSONException, so a null result covers that
        // failure.
        JSONObject returnValue = null;

        try {
            returnValue = mWebservice.updateReceipt(mReceiptId, mData);
        } catch (JSONException e) {

        }

        return returnValue;
    }
}
