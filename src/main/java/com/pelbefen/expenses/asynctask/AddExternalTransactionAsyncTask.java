/*
 * Sends one pending external transaction to the expenses webservice and broadcasts the
 * expense-list state around the call. onPreExecute broadcasts that the upload is syncing,
 * getDataFromWebservice sends the data and handles the reply, and notifyUpdate broadcasts the
 * outcome with the returned transaction, which it also adds to the shared storage. When the
 * environment uses the documents API, the attached document is split off the request and uploaded
 * once the transaction exists. A failed document upload is queued for a later sync. A successful
 * reply deletes the pending upload row; a failed one is stored as an upload error.
 */
package com.pelbefen.expenses.asynctask;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelbefen.expenses.database.ExpensesDatabaseManager;
import com.pelbefen.expenses.entity.DocumentInfo;
import com.pelbefen.expenses.entity.DocumentUpload;
import com.pelbefen.expenses.entity.ExternalTransactionData;
import com.pelbefen.expenses.entity.ExternalTransactionUpdateUploadData;
import com.pelbefen.expenses.entity.ExternalTransactionUploadData;
import com.pelbefen.expenses.entity.ExternalTransactionUploadResponse;
import com.pelbefen.expenses.entity.waf.DocumentAPIResponse;
import com.pelbefen.expenses.parser.ExpensesWebserviceParser;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.storage.ExternalTransactionsStorage;
import com.pelbefen.expenses.util.ExpensesFileFunctionality;
import com.pelbefen.expenses.util.ExpensesGeneralFunctionality;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.expenses.webservice.WAFDocumentsService;
import com.pelbefen.parser.CommonParser;
import com.pelbefen.webservice.ErrorCode;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.ksoap2.serialization.SoapObject;

public class AddExternalTransactionAsyncTask extends ExpensesWebserviceAsyncTask {
  private Context mContext;
  /**
   * Holds the raw reply: a SOAP object to parse, a String that gets stored as an upload error, or
   * null when no webservice was available.
   */
  private Object mExternalTransactionUploadResponse;
  private ExternalTransactionUploadData mExternalTransactionUploadData;
  private ExpensesDatabaseManager mDbManager;
  /**
   * Set only when the documents API is in use. restartAsyncTask copies it back onto the shared
   * data so the next task splits it off again.
   */
  private DocumentUpload mDocumentToAdd;
  /**
   * Sent in each broadcast; within this class it is set only when the reply was a String.
   */
  private boolean mHasError;

  public AddExternalTransactionAsyncTask(final Context context, final ExternalTransactionUploadData data) {
    super(context, null);
    mContext = context;
    mExternalTransactionUploadData = data;
    mDbManager = new ExpensesDatabaseManager(context);
    mHasError = false;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();

    if (mContext != null) {
      // The second argument marks the upload as syncing; mHasError is still false at this point.
      mContext.sendBroadcast(ExpensesGeneralFunctionality
              .createUpdateExpenseListIntent(mExternalTransactionUploadData.uploadId, true, mHasError));
    }
  }

  @Override
  protected void onPostExecute(final Object result) {
    super.onPostExecute(result);
    // On an authentication error, a broadcast clears the syncing state of this upload.
    if (mContext != null && ErrorCode.isAuthenticationError(result)) {
      mContext.sendBroadcast(ExpensesGeneralFunctionality
          .createUpdateExpenseListIntent(mExternalTransactionUploadData.uploadId, false, mHasError));
    }
  }

  @Override
  protected void notifyUpdate(final Object result) {
    if (mContext != null) {
      final Intent intent = ExpensesGeneralFunctionality
          .createUpdateExpenseListIntent(mExternalTransactionUploadData.uploadId, false, mHasError);
      // The extras are added only for a parsed response; any other result still broadcasts the
      // bare end-of-sync intent.
      if ((result != null) && (result instanceof ExternalTransactionUploadResponse)) {
        final ExternalTransactionData externalTransaction = ((ExternalTransactionUploadResponse) result).externalTransaction;
        intent.putExtra("ExternalTransactionData", externalTransaction);
        intent.putExtra("TravelId", ((ExternalTransactionUploadResponse) result).travelId);

        if (externalTransaction != null) {
          ExternalTransactionsStorage.INSTANCE.add(externalTransaction);
        }
      }
      mContext.sendBroadcast(intent);
    }
  }

  @Override
  protected Object getDataFromWebservice() {
    addExternalTransactionsToTheWebService();

    // Parsing is attempted only when the common parser accepts the raw reply; a null parse falls
    // through and the raw reply is returned.
    if (CommonParser.isPossibleToParseResponse(mExternalTransactionUploadResponse)) {
      final ExternalTransactionUploadResponse response =
          ExpensesWebserviceParser.parseAddExternalTransactionResult((SoapObject) mExternalTransactionUploadResponse);
      if (response != null) {
        if (response.isSuccess) {
          ExpensesGeneralFunctionality.updateExternalTransactionDefaultCurrency(mContext, response.externalTransaction);

          // if the returned currency differs from the sent one, notify the user
          if ((response.externalTransaction != null)
              && ExpensesDynamicPreference.getExpenseType(mContext,
                  mExternalTransactionUploadData.expenseTypeId).usesAmount
              && !response.externalTransaction.currencyCode.equals(mExternalTransactionUploadData.currencyCode)) {
            // The notification is raised only for expense types that use an amount.
            ExpensesGeneralFunctionality.createConvertedAmountNotification(mContext, response.externalTransaction);
          }

          // The pending row is removed before any document upload. A failed document upload is
          // therefore queued on its own rather than resending the transaction.
          mDbManager.deleteExternalTransactionUploadData(mExternalTransactionUploadData);
        } else {
          mDbManager.storeUploadError(response);
        }

        // This also runs for failed replies, as long as a transaction came back.
        if (mDocumentToAdd != null && response.externalTransaction != null) {
          addDocumentToThePublicAPI(response, mDocumentToAdd);
        }

        return response;
      }
    } else if ((mExternalTransactionUploadResponse != null) && (mExternalTransactionUploadResponse instanceof String)) {
      // A String reply becomes an unsuccessful response carrying that string and this upload id,
      // so it is stored like a server-side failure.
      final ExternalTransactionUploadResponse response =
          new ExternalTransactionUploadResponse(false, (String) mExternalTransactionUploadResponse,
              mExternalTransactionUploadData.uploadId, null, null);
      mDbManager.storeUploadError(response);
      mHasError = true;
    }
    // Reached for a String reply, a null reply, or a reply that could not be parsed or parsed to
    // null; the raw reply is returned unchanged.
    return mExternalTransactionUploadResponse;
  }

  @Override
  protected void onCancelled() {
    super.onCancelled();
    if (mContext != null) {
      // The cancel intent carries no extras.
      final Intent cancelIntent = new Intent("com.pelbefen.expenses.UPDATE_EXPENSE_LIST");
      mContext.sendBroadcast(cancelIntent);
    }
  }

  private void addExternalTransactionsToTheWebService() {
    // With no webservice the reply stays null, so getDataFromWebservice returns null.
    mExternalTransactionUploadResponse = null;
    if (getWebservice() != null) {
      mExternalTransactionUploadData.clearDateTime();
      mExternalTransactionUploadResponse =
          ((ExpensesWebservice) getWebservice()).addExternalTransaction(getDataForWebServiceRequest());
    }
  }

  /**
   * With the documents API, the document is taken off the request and kept in mDocumentToAdd for a
   * separate upload. The field is cleared on the shared data; restartAsyncTask puts it back.
   */
  private ExternalTransactionUploadData getDataForWebServiceRequest() {

    if (mContext != null
      && ExpensesDynamicPreference.getEnvironment(mContext).system.useDocumentsAPI) {
      mDocumentToAdd = mExternalTransactionUploadData.documentToAdd;
      mExternalTransactionUploadData.documentToAdd = null;
    }

    return mExternalTransactionUploadData;
  }

  /**
   * blockingSubscribe holds the background thread until the upload ends, so the document is in the
   * response before it is returned. An upload error leaves the transaction result unchanged and
   * queues the document as an update of the new transaction.
   */
  private void addDocumentToThePublicAPI(final ExternalTransactionUploadResponse externalTransactionResponse,
                                         final DocumentUpload documentToAdd) {
    WAFDocumentsService.INSTANCE.saveExternalTransactionDocument(mContext,
            externalTransactionResponse.externalTransaction.externalTransactionId, documentToAdd)
       .subscribeOn(Schedulers.io())
       .observeOn(AndroidSchedulers.mainThread())
       .blockingSubscribe(new Observer<DocumentAPIResponse>() {
           @Override
           public void onSubscribe(final Disposable d) {
               //empty block
           }

           @Override
           public void onNext(final DocumentAPIResponse documentAPIResponse) {
             // The third argument is fixed at -1. The name loses its file extension. The thumbnail
             // flag is true only when the returned string is "true" in any letter case.
             DocumentInfo documentInfo = new DocumentInfo(
                     buildDocId(documentAPIResponse),
                     documentAPIResponse.getData().getMimeType(),
                     -1,
                     ExpensesFileFunctionality.removeFileExtension(documentAPIResponse.getData().getName()),
                     Boolean.parseBoolean(documentAPIResponse.getData().getThumbnail()));
             // The document is added to the same response object that getDataFromWebservice
             // returns.
             externalTransactionResponse.externalTransaction.documents.add(documentInfo);
           }

           @Override
           public void onError(final Throwable e) {
             Log.e(getClass().getName(), "Error uploading the file");
             // The transaction now stands on the server: its document is queued as an update of it,
             // which the next sync sends again.
             mDbManager.storeExternalTransactionUpdateUploadData(new ExternalTransactionUpdateUploadData(
                 new ExternalTransactionUploadData(externalTransactionResponse.externalTransaction, "", documentToAdd),
                 externalTransactionResponse.externalTransaction.externalTransactionId, null));
           }

           @Override
           public void onComplete() {
             //empty block
           }
       });
  }

  private String buildDocId(final DocumentAPIResponse response) {
    // Joins client, document type, document id and a fixed 1 with semicolons: client "100", type
    // "PDF" and id "42" give "100;PDF;42;1".
    return ExpensesDynamicPreference.getEnvironment(context).user.client + ";"
            + response.getData().getDocType() + ";" + response.getData().getId()
            + ";1";
  }

  @Override
  protected void restartAsyncTask() {
    // Restores the document split off by this run, so the new task's request handles it again.
    if (mDocumentToAdd != null) {
      mExternalTransactionUploadData.documentToAdd = mDocumentToAdd;
    }
    // A new task is built because an AsyncTask instance can run only once.
    new AddExternalTransactionAsyncTask(context, mExternalTransactionUploadData).execute();
  }
}
