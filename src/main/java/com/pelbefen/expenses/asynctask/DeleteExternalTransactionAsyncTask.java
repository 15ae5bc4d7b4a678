/*
 * Asks the expenses webservice to delete one external transaction and broadcasts the expense-list
 * state before and after the call. The constructor builds the webservice once.
 * isAsyncTaskAllowedToBeExecuted lets both the call and the final broadcast run only if that
 * webservice exists and the task is not cancelled. A successful reply removes the local
 * pending-delete row. A failed one is stored as an upload error and flagged, and notifyUpdate then
 * sends an error extra instead of removing the transaction from the shared storage.
 */
package com.pelbefen.expenses.asynctask;

import android.content.Context;
import android.content.Intent;

import com.pelbefen.expenses.database.ExpensesDatabaseManager;
import com.pelbefen.expenses.entity.ExternalTransactionDeleteResponse;
import com.pelbefen.expenses.entity.ExternalTransactionUpdateUploadData;
import com.pelbefen.expenses.parser.ExpensesWebserviceParser;
import com.pelbefen.expenses.storage.ExternalTransactionsStorage;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.expenses.webservice.WebserviceHelper;
import com.pelbefen.parser.CommonParser;

import java.util.Arrays;

import org.ksoap2.serialization.SoapObject;

public class DeleteExternalTransactionAsyncTask extends ExpensesWebserviceAsyncTask {

  private ExternalTransactionDeleteResponse mExternalTransactionDeleteResponse;
  private ExternalTransactionUpdateUploadData mExternalTransactionUpdateUploadData;
  private ExpensesWebservice mExpensesWebservice;
  private Context mContext;
  /**
   * The raw reply, returned as the task result whether or not it could be parsed.
   */
  private Object mResponse;
  private boolean mHasError;

  public DeleteExternalTransactionAsyncTask(final Context context, final ExternalTransactionUpdateUploadData data) {
    super(context, null);
    mContext = context;
    mExternalTransactionUpdateUploadData = data;
    mExpensesWebservice = WebserviceHelper.initializeWebservice(mContext);
    mResponse = null;
    mExternalTransactionDeleteResponse = null;
    mHasError = false;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    if (mContext != null) {
      final Intent intent = new Intent("com.pelbefen.expenses.UPDATE_EXPENSE_LIST");
      // Tags the broadcast with this row's upload id and marks it as syncing.
      intent.putExtra("ExtraUploadId", mExternalTransactionUpdateUploadData.uploadId);
      intent.putExtra("ExtraIsSyncing", true);
      mContext.sendBroadcast(intent);
    }
  }

  @Override
  protected void notifyUpdate(final Object result) {
    if (isAsyncTaskAllowedToBeExecuted()) {
      final Intent intent = new Intent("com.pelbefen.expenses.UPDATE_EXPENSE_LIST");
      intent.putExtra("ExtraUploadId", mExternalTransactionUpdateUploadData.uploadId);
      intent.putExtra("ExtraIsSyncing", false);
      intent.putExtra("IsDeletingExternalTransaction", true);
      // Without the error flag the transaction is removed from storage, and that includes a reply
      // that could not be parsed.
      if (mHasError) {
        intent.putExtra("ExtraSyncingHasError", true);
      } else {
        // Arrays.asList wraps the single id in a list for the storage call.
        ExternalTransactionsStorage.INSTANCE.remove(Arrays.asList(mExternalTransactionUpdateUploadData.externalTransactionId));
      }
      mContext.sendBroadcast(intent);
    }
  }

  @Override
  protected Object getDataFromWebservice() {
    // A cancelled task or a missing webservice returns null without making the call.
    if (!isAsyncTaskAllowedToBeExecuted()) {
      return null;
    }

    if (mExpensesWebservice != null) {
      mResponse = mExpensesWebservice.deleteExternalTransaction(mExternalTransactionUpdateUploadData.externalTransactionId);
      if (CommonParser.isPossibleToParseResponse(mResponse)) {
        mExternalTransactionDeleteResponse =
            ExpensesWebserviceParser.parseDeleteExternalTransactionResult((SoapObject) mResponse);
        if (mExternalTransactionDeleteResponse != null) {
          // The upload id is copied onto the reply so that a stored error is tied to this pending
          // row.
          mExternalTransactionDeleteResponse.uploadId = mExternalTransactionUpdateUploadData.uploadId;
          final ExpensesDatabaseManager dbManager = new ExpensesDatabaseManager(mContext);

          if (mExternalTransactionDeleteResponse.isSuccess) {
            dbManager.deleteExternalTransactionDataToRemove(mExternalTransactionUpdateUploadData.externalTransactionId);
          } else {
            dbManager.storeUploadError(mExternalTransactionDeleteResponse);
            mHasError = true;
          }
        }
      }
    }
    return mResponse;
  }

  @Override
  protected void onCancelled() {
    super.onCancelled();
    if (mContext != null) {
      final Intent cancelIntent = new Intent("com.pelbefen.expenses.UPDATE_EXPENSE_LIST");
      mContext.sendBroadcast(cancelIntent);
    }
  }

  @Override
  protected void restartAsyncTask() {
    new DeleteExternalTransactionAsyncTask(context, mExternalTransactionUpdateUploadData).execute();
  }

  private boolean isAsyncTaskAllowedToBeExecuted() {
    // Checked both before the call and before the final broadcast, so a cancel during the call
    // suppresses the broadcast.
    return ((mExpensesWebservice != null) && !isCancelled());
  }
}
