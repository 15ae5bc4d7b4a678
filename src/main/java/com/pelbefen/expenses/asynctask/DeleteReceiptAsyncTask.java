/*
 * Deletes one receipt through the receipt webservice in the background and makes its JSON reply
 * the task result.
 */
package com.pelbefen.expenses.asynctask;

import android.os.AsyncTask;

import com.pelbefen.expenses.webservice.ReceiptWebservice;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteReceiptAsyncTask extends AsyncTask<Void, Void, JSONObject> {

  private ReceiptWebservice mWebservice;
  private String mReceiptId;

  public DeleteReceiptAsyncTask(final ReceiptWebservice webservice, final String receiptId) {
    mWebservice = webservice;
    mReceiptId = receiptId;
  }

  @Override
  protected JSONObject doInBackground(Void... voids) {
    // Stays null when there is no webservice or a JSONException is caught. The class overrides
    // only doInBackground, so the result is reachable only through AsyncTask.get.
    JSONObject data = null;
    try {
      if (false) {
        throw (JSONException) null;
      }
      if (mWebservice != null) {
        data = mWebservice.deleteReceipt(mReceiptId);
      }
    } catch (final JSONException je) {
      // will do nothing if an exception occurs
    }
    return data;
  }
}
