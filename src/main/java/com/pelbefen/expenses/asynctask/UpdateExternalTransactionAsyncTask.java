package com.pelbefen.expenses.asynctask;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelbefen.expenses.database.ExpensesDatabaseManager;
import com.pelbefen.expenses.entity.DocumentInfo;
import com.pelbefen.expenses.entity.DocumentUpload;
import com.pelbefen.expenses.entity.ExternalTransactionUpdateUploadData;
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

import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Async task in charge of updating an URRS transaction from the webservice
 */
public class UpdateExternalTransactionAsyncTask extends ExpensesWebserviceAsyncTask {

    //Async task attributes
    private ExternalTransactionUpdateUploadData mExternalTransactionUpdateUploadData;
    private DocumentUpload mDocumentToAdd;
    private List<String> mDocumentIdsToRemove;
    private Object mResponse;
    private ExternalTransactionUploadResponse mExternalTransactionResponse;
    private boolean mHasError;
    private Context mContext;

    /**
     * Constructor that initialise all the attributes needed for this async task.
     *
     * @param context                           Activity or fragment context.
     * @param dataToUpdateExternalTransactionUrrs  Data about the transaction we want to update through the webservice
     */
    public UpdateExternalTransactionAsyncTask(Context context,
                                              ExternalTransactionUpdateUploadData dataToUpdateExternalTransactionUrrs) {
        // The second constructor argument is passed as null; this task gets its callbacks through
        // broadcasts instead.
        super(context, null);
        this.mContext = context;
        this.mExternalTransactionUpdateUploadData = dataToUpdateExternalTransactionUrrs;
        this.mResponse = null;
        this.mExternalTransactionResponse = null;
        this.mHasError = false;
    }

    /**
     * Prepare the call to webservice method by sending a broadcast to notify the transaction is going to be upload.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Tells the expense list that this upload has started, so it can show the entry as in
        // progress before the request runs.
        if(mContext != null){
            mContext.sendBroadcast(ExpensesGeneralFunctionality.createUpdateExpenseListIntent(
                    mExternalTransactionUpdateUploadData.uploadId, true, mHasError));
        }
    }

    @Override
    protected void onPostExecute(Object data) {
        super.onPostExecute(data);

        // Only sent for authentication errors. It clears the in-progress state that onPreExecute
        // broadcast for this uploadId.
        if(mContext != null && ErrorCode.isAuthenticationError(data)) {
            mContext.sendBroadcast(ExpensesGeneralFunctionality.createUpdateExpenseListIntent(
                    mExternalTransactionUpdateUploadData.uploadId, false, mHasError));
        }
    }

    /**
     * Notify the update status (failed or not) of the uploaded transaction.
     *
     * @param data Result of the webservice call.
     */
    @Override
    protected void notifyUpdate(Object data) {

        // Nothing is broadcast once the task is cancelled or has no webservice. In that case
        // onCancelled sends its own refresh broadcast.
        if(isAsyncTaskAllowedToBeExecuted()) {

            Intent updatedIntent = ExpensesGeneralFunctionality.createUpdateExpenseListIntent(
                    mExternalTransactionUpdateUploadData.uploadId, false, mHasError);

            // Only a parsed response carries the updated transaction. Raw or error responses still
            // broadcast, but without the transaction extra.
            if ( data != null && data instanceof ExternalTransactionUploadResponse ) {
                updatedIntent.putExtra("ExternalTransactionData",
                        ((ExternalTransactionUploadResponse) data).externalTransaction);
                // The shared storage is updated before the broadcast, so receivers that read from
                // storage see the new transaction.
                ExternalTransactionsStorage.INSTANCE.update(
                        ((ExternalTransactionUploadResponse) data).externalTransaction);
            }

            mContext.sendBroadcast(updatedIntent);
        }
    }

    /**
     * Call the webservice method to upload the updated transaction.
     *
     * @return The data sent by the webservice.
     */
    @Override
    protected Object getDataFromWebservice() {
        // Stays null if the task may not run, and is then returned as is.
        Object data = null;

        if (isAsyncTaskAllowedToBeExecuted()) {
            updateExternalTransactionsFromWebService();

            // Only parseable SOAP responses are turned into an ExternalTransactionUploadResponse.
            // Anything else falls through to the raw response.
            if(CommonParser.isPossibleToParseResponse(mResponse)){
                mExternalTransactionResponse = ExpensesWebserviceParser.parseUpdateExternalTransactionResult(
                        (SoapObject) mResponse);

                if(mExternalTransactionResponse != null) {
                    ExpensesDatabaseManager dbManager = new ExpensesDatabaseManager(mContext);

                    // On success the pending update is deleted from the database so it is not sent
                    // again. The separate document upload happens only after that, and queues the
                    // update again when it fails.
                    if (mExternalTransactionResponse.isSuccess){
                        dbManager.deleteExternalTransactionUpdateUploadData(mExternalTransactionUpdateUploadData);

                        if(mDocumentToAdd != null) {
                            updateDocumentToThePublicAPI(mExternalTransactionResponse, mDocumentToAdd,
                                    mDocumentIdsToRemove);
                        }
                    } else {
                        // A rejected update stays stored with its error, and mHasError marks the
                        // later broadcast as failed.
                        dbManager.storeUploadError(mExternalTransactionResponse);
                        mHasError = true;
                    }
                }
            }

            // The parsed result is preferred. Otherwise the raw webservice response is returned so
            // the base class can still read error codes from it.
            data = mExternalTransactionResponse != null ? mExternalTransactionResponse : mResponse;
        }

        return data;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if(mContext != null) {
            mContext.sendBroadcast(new Intent("com.pelbefen.expenses.UPDATE_EXPENSE_LIST"));
        }
    }

    /**
     * Creates a new instance of this async task and executes it.
     */
    @Override
    protected void restartAsyncTask() {
        if (mDocumentToAdd != null) {
            mExternalTransactionUpdateUploadData.documentToAdd = mDocumentToAdd;
        }
        new UpdateExternalTransactionAsyncTask(context, mExternalTransactionUpdateUploadData).execute();
    }

    /**
     * Check if the conditions to run the doInBackground are fulfilled
     *
     * @return if the async task is allowed to be run in the doInBackground method
     */
    private boolean isAsyncTaskAllowedToBeExecuted() {
        return getWebservice() != null && !isCancelled();
    }

    /**
     * Call the webservice method to upload the updated transaction.
     */
    private void updateExternalTransactionsFromWebService() {
        if (getWebservice() != null) {
            // Date and time are cleared on the stored object itself before it is sent, so the
            // change stays on the shared instance.
            mExternalTransactionUpdateUploadData.clearDateTime();

            mResponse = ((ExpensesWebservice) getWebservice()).updateExternalTransaction(
                    getDataForWebServiceRequest());
        }
    }

    /**
     * Get all the data needed to be send through the webservice
     *
     * @return all the data from the transaction
     */
    private ExternalTransactionUpdateUploadData getDataForWebServiceRequest() {
        ExternalTransactionUpdateUploadData data = mExternalTransactionUpdateUploadData;

        // Documents are split off only when the environment uses the documents API. Otherwise the
        // document travels inside the SOAP request.
        if(mContext != null
                && ExpensesDynamicPreference.getEnvironment(mContext).system.useDocumentsAPI) {
            // The document is detached from the request data and kept here, so the SOAP call goes
            // out without it. It is uploaded later through the documents API, and only after a
            // successful update.
            mDocumentToAdd = mExternalTransactionUpdateUploadData.documentToAdd;
            mExternalTransactionUpdateUploadData.documentToAdd = null;
            // The removal list is copied but left on the request data, so it is still sent with
            // the SOAP call.
            mDocumentIdsToRemove = mExternalTransactionUpdateUploadData.documentIdsToRemove;
        }

        return data;
    }

    /**
     * Update a URRSUploadDocument to the Public API, both documents' content and fields are updated.
     *
     * @param uploadResponse        URRS transaction associated
     * @param uploadDocument        document object to be updated in the public API.
     * @param documentIdsToRemove   A list of Ids of documents that should be removed from the transaction.
     */
    private void updateDocumentToThePublicAPI(final ExternalTransactionUploadResponse uploadResponse,
                                              DocumentUpload uploadDocument,
                                              List<String> documentIdsToRemove) {

        // blockingSubscribe keeps this background thread waiting until the document call finishes.
        // Because of that, the document list is filled in before getDataFromWebservice returns.
        WAFDocumentsService.INSTANCE.saveExternalTransactionDocument(mContext,
                uploadResponse.externalTransaction.externalTransactionId,
                uploadDocument, documentIdsToRemove)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .blockingSubscribe(new Observer<DocumentAPIResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        /* Not implemented */
                    }

                    @Override
                    public void onNext(DocumentAPIResponse documentAPIResponse) {
                        // The document id comes from buildDocId, and the display name is the API
                        // file name without its extension.
                        final DocumentInfo documentInfo = new DocumentInfo(
                                buildDocId(documentAPIResponse),
                                documentAPIResponse.getData().getMimeType(),
                                -1,
                                ExpensesFileFunctionality.removeFileExtension(documentAPIResponse.getData().getName()),
                                Boolean.parseBoolean(documentAPIResponse.getData().getThumbnail()));

                        // Only one document is kept attached to the transaction
                        uploadResponse.externalTransaction.documents.clear();
                        uploadResponse.externalTransaction.documents.add(documentInfo);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // The transaction update has already been deleted from the database, so it
                        // is queued again with its document, which the next sync sends again.
                        Log.e(getClass().getName(), "Error uploading the file");
                        mExternalTransactionUpdateUploadData.documentToAdd = uploadDocument;
                        new ExpensesDatabaseManager(mContext).storeExternalTransactionUpdateUploadData(
                                mExternalTransactionUpdateUploadData);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Build the document id
     * @param documentAPIResponse   Document API response after the file has been added to the public API
     * @return The document id
     */
    private String buildDocId(DocumentAPIResponse documentAPIResponse) {
        // Joins client, document type and id with ';' and adds a fixed ";1". For example, client
        // "C1", type "RECEIPT" and id "42" give "C1;RECEIPT;42;1".
        return ExpensesDynamicPreference.getEnvironment(context).user.client + ";"
                + documentAPIResponse.getData().getDocType() + ";"
                + documentAPIResponse.getData().getId() + ";1";
    }

}
