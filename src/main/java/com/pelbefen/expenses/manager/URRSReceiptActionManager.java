/*
 * Handles a pending receipt by saving its upload id as a local document, deleting it, or
 * confirming it. Deleting cancels the receipt's notification, starts a background delete on the
 * receipt service and then removes its local rows. Confirming cancels the notification, clears the
 * same local rows and the upload error, and stores the data as an external transaction. It then
 * rereads the environment, builds a JSON patch as UTF-8 bytes and starts a background update. The
 * environment field is read at construction and read again before each patch, and the JSON and
 * country helpers read user and system tokens from it.
 */
package com.pelbefen.expenses.manager;

import android.app.NotificationManager;
import android.content.Context;

import com.pelbefen.expenses.asynctask.DeleteReceiptAsyncTask;
import com.pelbefen.expenses.asynctask.UpdateReceiptAsyncTask;
import com.pelbefen.expenses.database.ExpensesDatabaseManager;
import com.pelbefen.expenses.entity.DocumentUpload;
import com.pelbefen.expenses.entity.Environment;
import com.pelbefen.expenses.entity.ExpenseType;
import com.pelbefen.expenses.entity.URRSTransactionUploadData;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.util.ExpensesGeneralFunctionality;
import com.pelbefen.expenses.webservice.ReceiptWebservice;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class URRSReceiptActionManager {
    private static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd";
    private Context mContext;
    private ExpensesDatabaseManager mDbManager;
    /**
     * Both the JSON builder and the country helper check this and its user for null, and they
     * leave out the user-dependent fields when either is missing.
     */
    private Environment mEnvironment;
    private NotificationManager mNotificationManager;

    public URRSReceiptActionManager(Context context){
        this.mContext = context;
        mDbManager = new ExpensesDatabaseManager(mContext);
        mEnvironment = ExpensesDynamicPreference.getEnvironment(mContext);
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The DocumentUpload gets the upload id as both its first and third argument and an empty
     * second value, and it is stored with an empty string under the current user's id. Whatever
     * int storeURRSDocument returns is passed back.
     */
    public int saveReceiptForURRS(String uploadId){
        DocumentUpload document = new DocumentUpload(uploadId, "", uploadId);
        // This reads the environment again rather than using the field, and it dereferences the
        // user without a null check, so an environment with a user must already be stored.
        String userId = ExpensesDynamicPreference.getEnvironment(mContext).user.userId;

        return mDbManager.storeURRSDocument(document, "", userId);
    }

    public void deletePendingReceipt(URRSTransactionUploadData uploadData){
        deleteNotification(uploadData.uploadId);
        // The service delete runs in the background, and the local deletes below neither wait for
        // it nor depend on its result.
        new DeleteReceiptAsyncTask(new ReceiptWebservice(ExpensesGeneralFunctionality.getAppVersion(mContext), ExpensesDynamicPreference.getEnvironment(mContext)), uploadData.receiptResponseId).execute();

        // The document id is read before any delete because both the document row and its status
        // rows are removed by that id.
        int documentId = mDbManager.getURRSDocumentID(uploadData.receiptResponseId);
        mDbManager.deleteURRSDocument(documentId);
        mDbManager.deleteURRSReceiptStatus(documentId);
        mDbManager.deleteReceiptResponse(uploadData.receiptResponseId);
        mDbManager.deleteURRSTransactionUploadData(uploadData.uploadId, uploadData.receiptResponseId);
    }

    /**
     * This differs from the delete path in three ways: it also clears the upload error, it keeps
     * the data as an external transaction, and it sends an update to the service instead of a
     * delete.
     */
    public void confirmPendingReceipt(URRSTransactionUploadData uploadData){
        deleteNotification(uploadData.uploadId);
        int documentId = mDbManager.getURRSDocumentID(uploadData.receiptResponseId);

        mDbManager.deleteURRSDocument(documentId);
        mDbManager.deleteURRSReceiptStatus(documentId);
        mDbManager.deleteUploadError(uploadData.uploadId);
        mDbManager.deleteReceiptResponse(uploadData.receiptResponseId);
        // The local store finishes before the service update is started, independently of that
        // update.
        mDbManager.storeExternalTransactionUploadDataFromURRSTransactionUploadData(uploadData);

        updateReceiptInfoOnWebservice(uploadData);
    }

    private void deleteNotification(String uploadId){
        // The notification id is the upload id parsed as an int, so upload ids must be numeric
        // strings within int range. Otherwise Integer.valueOf throws NumberFormatException before
        // any later step of a delete or confirm runs.
        mNotificationManager.cancel(Integer.valueOf(uploadId));
    }

    private void updateReceiptInfoOnWebservice(URRSTransactionUploadData uploadData){
        // The screens keep this manager from before the environment is loaded: read it now.
        mEnvironment = ExpensesDynamicPreference.getEnvironment(mContext);
        createUpdateReceiptAsyncTask(uploadData).execute();
    }
    
    private UpdateReceiptAsyncTask createUpdateReceiptAsyncTask(URRSTransactionUploadData uploadData){
        // The webservice is built from the freshly read environment, so the patch and its request
        // use the same user and system values.
        ReceiptWebservice webservice = new ReceiptWebservice(ExpensesGeneralFunctionality.getAppVersion(mContext), mEnvironment);
        byte[] patchData = createPatchDataFromTransaction(uploadData);
        UpdateReceiptAsyncTask updateReceiptAsyncTask = new UpdateReceiptAsyncTask(webservice, uploadData.receiptResponseId, patchData);

        return updateReceiptAsyncTask;
    }

    /**
     * The JSON text is encoded as UTF-8. If that encoding failed, the stack trace is printed and
     * null is returned as the patch body.
     */
    private byte[] createPatchDataFromTransaction(URRSTransactionUploadData uploadData){
        byte[] requestEntity = null;

        try {
            JSONObject patchInput = createJSONFromTransaction(uploadData);
            requestEntity = patchInput.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return requestEntity;
    }

    /**
     * Date, Amount, Currency and ExpenseType are always put in the body, and each other field only
     * when its value is non-null and non-empty. On a JSONException the trace is printed and the
     * partly filled object is returned.
     */
    private JSONObject createJSONFromTransaction(URRSTransactionUploadData uploadData) {
        JSONObject requestObject = new JSONObject();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(SIMPLE_DATE_FORMAT);

            ExpenseType expenseType = ExpensesDynamicPreference.getExpenseType(mContext, uploadData.expenseTypeId);
            String receiptTypeId = "";
            // When no expense type matches the id, both ReceiptType and Country are left out of
            // the body.
            if (expenseType != null)
                receiptTypeId = expenseType.receiptTypeId;

            requestObject.put("Date", sdf.format(uploadData.date));
            requestObject.put("Amount", uploadData.amount);
            requestObject.put("Currency", uploadData.currencyCode);
            requestObject.put("ExpenseType", uploadData.expenseTypeId);

            if (isNotNullOrEmpty(uploadData.vat))
                requestObject.put("VatNumber", uploadData.vat);
            if (isNotNullOrEmpty(receiptTypeId))
                requestObject.put("ReceiptType", receiptTypeId);
            if (isNotNullOrEmpty(uploadData.description))
                requestObject.put("DescriptionFromUser", uploadData.description);
            if (expenseType != null)
                requestObject.put("Country", getCountryFromExpenseType(expenseType));
            // User and UserCountry need a user, and Customer is read from the environment's system
            // part.
            if (mEnvironment != null && mEnvironment.user != null) {
                if (isNotNullOrEmpty(mEnvironment.user.receiptServiceUserToken))
                    requestObject.put("User", mEnvironment.user.receiptServiceUserToken);
                if (isNotNullOrEmpty(mEnvironment.user.homeCountryCode))
                    requestObject.put("UserCountry", mEnvironment.user.homeCountryCode);
                if (isNotNullOrEmpty(mEnvironment.system.receiptServiceCustomerToken))
                    requestObject.put("Customer", mEnvironment.system.receiptServiceCustomerToken);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestObject;
    }

    /**
     * Returns the home code for always-domestic types and "NOT_" plus the home code for
     * always-abroad types; for example, home code "NO" gives "NOT_NO". It returns "UNKNOWN" when
     * neither flag is set or when no environment or user is loaded.
     */
    private String getCountryFromExpenseType(ExpenseType et) {
        String country = "UNKNOWN";
        if (mEnvironment == null || mEnvironment.user == null)
            return country;
        if (et.isAlwaysDomestic)
            country = mEnvironment.user.homeCountryCode;
        else if (et.isAlwaysAbroad)
            country = String.format("NOT_%s", mEnvironment.user.homeCountryCode);
        return country;
    }

    private boolean isNotNullOrEmpty(String str){
        return (str != null && !str.isEmpty());
    }
}
