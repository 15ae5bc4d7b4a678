package com.pelbefen.expenses.asynctask;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.pelbefen.expenses.R;
import com.pelbefen.expenses.database.ExpensesDatabaseManager;
import com.pelbefen.expenses.entity.DocumentUpload;
import com.pelbefen.expenses.entity.ExternalTransactionBase;
import com.pelbefen.expenses.entity.ReceiptId;
import com.pelbefen.expenses.entity.ReceiptResponse;
import com.pelbefen.expenses.entity.URRSSuggestionData;
import com.pelbefen.expenses.entity.URRSTransactionUploadData;
import com.pelbefen.expenses.entity.google.Location;
import com.pelbefen.expenses.interfaces.IReceipt;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.util.ExpensesFileFunctionality;
import com.pelbefen.expenses.webservice.ReceiptWebservice;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;

/**
 * Async task in charge of uploading an image to the webservice and retrieve the content of the
 * receipt.
 */
public class UploadReceiptAsyncTask extends AsyncTask<Void, Void, ReceiptId> {

    //Constants
    private static final int sMAX_NUMBER_ATTEMPTS = 10;
    /**
     * Two seconds between attempts. With 10 attempts, a webservice that never answers costs about
     * 20 seconds of waiting before the general error path runs.
     */
    private static final int sWAITING_TIME = 2 * 1000;

    //Async task attributes
    private ReceiptWebservice mWebservice;
    private Location mLocation;
    private IReceipt mCallBackIRefresh;
    private Context mContext;
    private String mFilename;
    private int mReceipt;
    private byte[] mData;
    private DocumentUpload mDocument;
    private ExpensesDatabaseManager mDbManager;

    /**
     * Constructor that initialize all the attributes needed for this async task.
     *
     * @param context    Activity or fragment context.
     * @param receipt    Receipt the user is uploading.
     * @param webservice Webservice for taking the receipt content from an image.
     * @param callback   Callback for updating the screen once the task is finished.
     * @param location   Current location of the user's phone.
     * @param imagePath  Image we want to send to the webservice to get its content.
     */
    public UploadReceiptAsyncTask(Context context, int receipt, ReceiptWebservice webservice,
                                  IReceipt callback, Location location, Uri imagePath) {
        mContext = context;
        mReceipt = receipt;
        mWebservice = webservice;
        mLocation = location;
        mCallBackIRefresh = callback;
        // Only the last path segment is sent to the webservice as the file name.
        mFilename = imagePath.getLastPathSegment();
        // The full URI string is kept as the document's fileName. getFileUri later resolves it
        // from this value.
        mDocument = new DocumentUpload(imagePath.toString(), "");

        // A database manager is created per task and reused for every save in this run.
        mDbManager = new ExpensesDatabaseManager(mContext);
    }

    /**
     * Marks the receipt as refreshing before the image is uploaded.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (mCallBackIRefresh != null) {
            mCallBackIRefresh.setReceiptToRefreshing(mReceipt);
        }
    }

    /**
     * Call the webservice method to upload the image, retrying a limited number of times.
     *
     * @return The data sent by the webservice with the content of the receipt.
     */
    @Override
    protected ReceiptId doInBackground(Void... params) {
        ReceiptId data = null;
        int counter = 0;
        ReceiptResponse receiptResponse;

        Uri fileUri = getFileUri();

        // PDFs are read as they are; any other type is treated as an image read from a content
        // URI.
        boolean isPdfDocument = ExpensesFileFunctionality.getInstance().getMimeTypeFromUri(mContext,
                fileUri).equals("application/pdf");

        String fileContent = isPdfDocument ? ExpensesFileFunctionality.getInstance().readFile
                (mContext, fileUri).fileContent : ExpensesFileFunctionality.readContentFromContentUri(
                mContext, fileUri);

        if (fileContent != null) {
            // The file readers return Base64 text, which is decoded here to the raw bytes the
            // upload expects. If the content is null, mData stays null and is sent that way.
            mData = Base64.decodeBase64(fileContent);
        }

        if (!isCancelled()) {
            // Retries only while no response arrives. Any non-null response, including a timeout
            // error, ends the loop after one save.
            do {
                try {
                    data = mWebservice.uploadReceipt(mLocation, mFilename, mData);
                } catch (JSONException e) {

                }

                // A response that arrives after cancellation is not saved, and the loop also stops
                // because of cancellation.
                if (data != null && !isCancelled()) {
                    // 1: completed, 2: error
                    int sendStatus = 1;

                    // A server-side timeout is stored as a failed receipt (status 2), together
                    // with an offline URRS transaction, so it can be handled later.
                    if (data.error != null && data.error.equals("error_timeout")) {
                        receiptResponse = createErrorReceiptWithRandomId("error_timeout");
                        sendStatus = 2;
                    } else {
                        receiptResponse = new ReceiptResponse();
                        receiptResponse.ReceiptId = data.receiptId;
                    }

                    // The document content is replaced only when a file name is set. PDFs keep
                    // their original Base64 content, and images are swapped for a compressed copy.
                    if(mDocument.fileName != null && !mDocument.fileName.isEmpty()) {

                        // If the document is pdf, the document is uploaded to the service as is.
                        // Otherwise, the image is compressed.
                        if (isPdfDocument) {
                            mDocument.fileContent = fileContent;
                        } else {
                            mDocument = ExpensesFileFunctionality.createCompressedImage(fileUri, mContext);
                        }
                    }

                    saveResponseIntoDatabase(receiptResponse.ReceiptId, receiptResponse, sendStatus);
                    if (sendStatus == 2) {
                        saveURRSTransactionOnDB(receiptResponse.ReceiptId);
                    }
                } else {
                    counter++;
                    waitForNextAttempt();
                }
            } while (data == null && counter < sMAX_NUMBER_ATTEMPTS && !isCancelled());

            // Reached when all 10 attempts returned nothing and the task was not cancelled. The
            // receipt is then stored as a general error.
            if (data == null && !isCancelled()) {
                handleGeneralErrorReceipt();
            }
        }

        return data;
    }

    /**
     * Notifies the callback whether the receipt was uploaded or an error occurred.
     *
     * @param data Result of the webservice call.
     */

    @Override
    protected void onPostExecute(ReceiptId data) {
        // Both outcomes clear the refreshing state set in onPreExecute: completed with an id, or
        // an error message.
        super.onPostExecute(data);

        if (mCallBackIRefresh != null) {
            if (data != null && data.receiptId != null) {
                mCallBackIRefresh.setReceiptToCompleted(mReceipt, data.receiptId);
            } else if (mContext != null) {
                mCallBackIRefresh.setReceiptError(mReceipt, mContext.getText(R.string.error).
                        toString());
            }
        }
    }

    /**
     * Executed when the upload process is cancelled. Marks the receipt as completed without an id.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();

        // A cancelled upload is shown as completed with a null id rather than as an error.
        if (mCallBackIRefresh != null) {
            mCallBackIRefresh.setReceiptToCompleted(mReceipt, null);
        }
    }

    /**
     * Get the file Uri from file name
     *
     * @return file Uri
     */
    protected Uri getFileUri() {
        // Content-provider URIs are parsed directly. Plain paths are wrapped through FileProvider
        // so other components can read them.
        return ExpensesFileFunctionality.isFileFromContentProvider(mDocument.fileName)
                ? Uri.parse(mDocument.fileName)
                : FileProvider.getUriForFile(mContext, ExpensesFileFunctionality.getPath(),
                new File(mDocument.fileName));
    }

    /**
     * Method to execute when there's a general error uploading the image to the webservice. It will
     * create a general error receipt, save it as an error, create a new
     * URRSTransactionUploadData data object and store it in the database.
     */
    private void handleGeneralErrorReceipt() {
        if(mDocument.fileName != null && !mDocument.fileName.isEmpty()) {
            mDocument = ExpensesFileFunctionality.createCompressedImage(getFileUri(),
                    mContext);
        }

        ReceiptResponse receiptResponse = createErrorReceiptWithRandomId("error_general");
        saveResponseIntoDatabase(receiptResponse.ReceiptId, receiptResponse, 2);
        saveURRSTransactionOnDB(receiptResponse.ReceiptId);
    }

    /**
     * Sleeps the thread for a certain amount of time to give the webservice some time before trying
     * to send more data
     */
    private void waitForNextAttempt() {
        try {
            Thread.sleep(sWAITING_TIME);
        } catch (InterruptedException ex) {

        }
    }

    /**
     * Creates and error receipt and assigns a random (and supposedly unique) ID as the
     * receiptId. It will also have the error message assigned to its Status and ErrorReason fields.
     *
     * @return The ReceiptResponse created by this method.
     */
    private ReceiptResponse createErrorReceiptWithRandomId(String errorMessage) {
        ReceiptResponse receiptResponse = new ReceiptResponse();
        receiptResponse.ReceiptId = UUID.randomUUID().toString();
        receiptResponse.Status = errorMessage;
        receiptResponse.ErrorReason = errorMessage;

        return receiptResponse;
    }

    /**
     * Saves the response given by the webservice into the database and updates the stored document.
     *
     * @param receiptId   Id of the receipt.
     * @param data        Received information from the webservice.
     * @param sendStatus  Status of the expense after being upload. ONLY used to state if it failed
     *                    to upload it or it has been completed.
     */
    private void saveResponseIntoDatabase(final String receiptId, ReceiptResponse data,
                                          final int sendStatus) {

        // Both database writes are scoped to the current user's id.
        final String userId = ExpensesDynamicPreference.getEnvironment(mContext).user.userId;

        mDbManager.storeReceiptResponse(mReceipt, data, sendStatus, userId);
        mDbManager.updateURRSDocument(mReceipt, mDocument, receiptId, userId);
    }

    /**
     * Stores on the internal database a URRS transaction associated with the current document.
     *
     * @param errorId Id assigned to the receipt.
     */
    private void saveURRSTransactionOnDB(String errorId) {
        String userId = ExpensesDynamicPreference.getEnvironment(mContext).user.userId;

        // The placeholder transaction has no data in its first field, uses the default currency,
        // and starts with three empty suggestion lists.
        ExternalTransactionBase transactionBase = new ExternalTransactionBase(null,
                ExpensesDynamicPreference.getDefaultCurrencyCode(mContext));
        URRSTransactionUploadData data = new URRSTransactionUploadData(transactionBase,
                "", mDocument, errorId, new ArrayList<URRSSuggestionData>(),
                new ArrayList<URRSSuggestionData>(), new ArrayList<URRSSuggestionData>());

        mDbManager.storeURRSTransactionUploadData(data, userId);
    }
}
