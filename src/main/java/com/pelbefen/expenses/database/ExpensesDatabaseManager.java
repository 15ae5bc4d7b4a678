/*
 * Stores the expense app's offline data in SQLite through one shared ExpensesDAO: queued expense
 * uploads and their edits, upload errors, transactions queued for removal with their document
 * info, URRS documents, statuses, receipt responses and suggestions, and a recorded GPS track.
 * Each public method hands an operation code and its arguments to executeTransaction, which opens
 * a DAO transaction, lets callMethod switch on the code to a private helper, marks the transaction
 * successful and ends it. Helpers rebuild entities from several linked tables: an upload row
 * points at an external_transaction_base row, that row's key also keys its recorded_data row, and
 * document_upload, update and document-id-to-remove rows hang off the upload row's _id. An
 * SQLiteException is logged and turns into a null result, which some public methods map to -1 or
 * an empty list.
 */
package com.pelbefen.expenses.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.google.gson.Gson;
import com.pelbefen.expenses.entity.DocumentInfo;
import com.pelbefen.expenses.entity.DocumentUpload;
import com.pelbefen.expenses.entity.ExternalTransactionBase;
import com.pelbefen.expenses.entity.ExternalTransactionData;
import com.pelbefen.expenses.entity.ExternalTransactionResponseBase;
import com.pelbefen.expenses.entity.ExternalTransactionUpdateUploadData;
import com.pelbefen.expenses.entity.ExternalTransactionUploadData;
import com.pelbefen.expenses.entity.GPSTrack;
import com.pelbefen.expenses.entity.GPSTrackPoint;
import com.pelbefen.expenses.entity.ReceiptResponse;
import com.pelbefen.expenses.entity.RecordedData;
import com.pelbefen.expenses.entity.URRSSuggestionData;
import com.pelbefen.expenses.entity.URRSTransactionUploadData;
import com.pelbefen.expenses.entity.travel.AttributeValue;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.GeneralFunctionality;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds no state of its own apart from the static DAO, so any number of instances may be created
 * and they all read and write the same database through it.
 */
public class ExpensesDatabaseManager {

	/**
	 * Shared by every instance of the manager and created once, by whichever constructor call runs
	 * first. The annotation silences lint's StaticFieldLeak warning for this static field.
	 */
	@SuppressLint("StaticFieldLeak")
	private static ExpensesDAO sExpensesDao = null;

	/**
	 * Operation codes read by callMethod's switch; each public method passes exactly one of them.
	 * They must stay distinct, because duplicate case labels do not compile. A new operation needs
	 * a code here, a case in callMethod that reads its arguments by position, and a public wrapper
	 * that passes them in that same order.
	 */
	private static final int sGET_NEXT_EXTERNAL_TRANSACTION_UPLOAD_DATA_FROM_DATABASE = 0;
	private static final int sDELETE_EXTERNAL_TRANSACTION_UPLOAD_DATA_FROM_DATABASE = 1;
	private static final int sSTORE_EXTERNAL_TRANSACTION_UPLOAD_DATA_INTO_DATABASE = 2;
	private static final int sGET_NEXT_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA_FROM_DATABASE = 3;
	private static final int sDELETE_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA_FROM_DATABASE = 4;
	private static final int sSTORE_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA_INTO_DATABASE = 5;
	private static final int sGET_NEXT_ITEM_TO_SYNC = 6;
	private static final int sGET_UPLOAD_ERROR_FROM_DATABASE = 7;
	private static final int sDELETE_UPLOAD_ERROR_FROM_DATABASE = 8;
	private static final int sSTORE_UPLOAD_ERROR_INTO_DATABASE = 9;
	private static final int sGET_ALL_EXTERNAL_TRANSACTION_UPLOAD_DATA_FROM_DATABASE = 10;
	private static final int sGET_ALL_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA_FROM_DATABASE = 11;
	private static final int sGET_EXTERNAL_TRANSACTION_UPLOAD_DATA_BY_UPLOAD_ID = 12;
	private static final int sGET_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA_BY_UPLOAD_ID = 13;
	private static final int sSTORE_EXTERNAL_TRANSACTION_DATA_TO_REMOVE = 14;
	private static final int sDELETE_EXTERNAL_TRANSACTION_DATA_TO_REMOVE = 15;
	private static final int sIS_EXTERNAL_TRANSACTION_ID_TO_REMOVE = 16;
	private static final int sGET_DOCUMENT_INFO_LIST = 17;
	private static final int sGET_ALL_EXTERNAL_TRANSACTION_IDS_TO_REMOVE = 18;
	private static final int sGET_GPS_TRACK = 19;
	private static final int sCLEAN_GPS_TRACK = 20;
	private static final int sSAVE_GPS_TRACK_POINTS = 21;
	private static final int sGET_NEXT_AVAILABLE_ID = 22;
	private static final int SGET_NUM_ITEMS_TO_SYNC = 23;
	private static final int sSTORE_URRS_DOCUMENT = 24;
	private static final int sGET_URRS_DOCUMENT = 25;
	private static final int sSTORE_RECEIPT_RESPONSE = 26;
	private static final int sGET_RECEIPT_RESPONSE = 27;
	private static final int sDELETE_RECEIPT_RESPONSE = 28;
	private static final int sGET_NEXT_URRS_DOCUMENT_ID = 29;
	private static final int sGET_URRS_RECEIPT_STATUS = 30;
	private static final int sGET_URRS_DOCUMENTS = 31;
	private static final int sGET_URRS_DOCUMENT_IDS = 32;
	private static final int sGET_URRS_DOCUMENT_ID = 33;
	private static final int sGET_ALL_URRS_TRANSACTION_UPLOAD_DATA_FROM_DATABASE = 34;
	private static final int sGET_URRS_TRANSACTION_UPLOAD_DATA_BY_UPLOAD_ID = 35;
	private static final int sSTORE_URRS_TRANSACTION_UPLOAD_DATA_FROM_DATABASE = 36;
	private static final int sUPDATE_URRS_DOCUMENT = 37;
	private static final int sGET_URRS_DOCUMENT_BY_RECEIPT = 38;
	private static final int sDELETE_URRS_TRANSACTION_UPLOAD_DATA_FROM_DATABASE = 39;
	private static final int sSTORE_EXTERNAL_TRANSACTION_UPLOAD_DATA_FROM_URRS_TRANSACTION_UPLOAD_DATA_INTO_DATABASE = 40;
	private static final int sGET_RECEIPT_RESPONSE_BY_RECEIPT_ID = 41;
	private static final int sDELETE_URRS_DOCUMENT = 42;
	private static final int sDELETE_URRS_RECEIPT_STATUS = 43;

	private static final int sINVALID_ID = -1;

	/**
	 * Only the first manager builds the DAO; the Context given to any later constructor is
	 * ignored, since the static field is already set and every instance uses that one DAO.
	 */
	public ExpensesDatabaseManager(Context iContext)
	{
		if (ExpensesDatabaseManager.sExpensesDao == null)
			ExpensesDatabaseManager.sExpensesDao = new ExpensesDAO(iContext);
	}

	/** DATABASE ACCESS **/

	public URRSTransactionUploadData getURRSTransactionUploadData(String iUploadId)
	{
		// Returns null when the transaction fails, and also when no urrs_transaction_upload_data
		// row has this upload id, because callMethod only loads rows whose looked-up id is above
		// 0.
		return (URRSTransactionUploadData) executeTransaction(ExpensesDatabaseManager.sGET_URRS_TRANSACTION_UPLOAD_DATA_BY_UPLOAD_ID, iUploadId);
	}

	/**
	 * Returns the user's URRS transactions, each rebuilt with its base fields, its document and
	 * its three suggestion lists. An empty list means the user has none; null means
	 * executeTransaction could not open or finish its transaction.
	 */
	public List<URRSTransactionUploadData> getURRSTransactions(String iUserId)
	{
		List<URRSTransactionUploadData> transactionList = null;
		transactionList = (List<URRSTransactionUploadData>) executeTransaction(ExpensesDatabaseManager.sGET_ALL_URRS_TRANSACTION_UPLOAD_DATA_FROM_DATABASE, iUserId);
		return transactionList;
	}

	/**
	 * Inserts when no URRS row has the data's upload id, otherwise updates that row. On insert the
	 * passed object receives a newly generated uploadId, and the string returned is the upload id
	 * read back from the stored row.
	 */
	public String storeURRSTransactionUploadData(URRSTransactionUploadData iURRSTransactionUploadData, String iUserId) {
		return (String) executeTransaction(ExpensesDatabaseManager.sSTORE_URRS_TRANSACTION_UPLOAD_DATA_FROM_DATABASE, iURRSTransactionUploadData, iUserId);
	}

	/**
	 * Moves a URRS transaction into the regular upload queue in one transaction. The result is the
	 * new external_transaction_upload_data row id, or -1 when that insert fails and the new base
	 * rows have been deleted again.
	 */
	public long storeExternalTransactionUploadDataFromURRSTransactionUploadData(URRSTransactionUploadData iURRSTransactionUploadData)
	{
		Long currentId = (Long) executeTransaction(ExpensesDatabaseManager.sSTORE_EXTERNAL_TRANSACTION_UPLOAD_DATA_FROM_URRS_TRANSACTION_UPLOAD_DATA_INTO_DATABASE, iURRSTransactionUploadData);
		return currentId;
	}

	/**
	 * The receipt response id is passed separately because suggestion rows are keyed by it, not by
	 * the upload row's _id.
	 */
	public void deleteURRSTransactionUploadData(String iUploadId, String iReceiptResponseId) {
		executeTransaction(ExpensesDatabaseManager.sDELETE_URRS_TRANSACTION_UPLOAD_DATA_FROM_DATABASE, iUploadId, iReceiptResponseId);
	}

	/**
	 * Returns the _id of every urrs_document row whose user_id matches, in the order the query
	 * yields them.
	 */
	public List<Integer> getURRSDocumentIDs(String iUserId)
	{
		List<Integer> myList = (List<Integer>) executeTransaction(ExpensesDatabaseManager.sGET_URRS_DOCUMENT_IDS, iUserId);
		// Null here means executeTransaction could not open or complete its transaction; callers
		// get an empty list instead, so they never have to test for null.
		if (myList == null)
			myList = new ArrayList<>();
		return myList;
	}

	/**
	 * Gives -1 when no document has this receipt response id, and null when the transaction fails;
	 * with several matches the first row returned by the query wins.
	 */
	public Integer getURRSDocumentID(String iReceiptResponseId)
	{
		return (Integer) executeTransaction(ExpensesDatabaseManager.sGET_URRS_DOCUMENT_ID, iReceiptResponseId);
	}

	public void deleteURRSDocument(int iDocumentId)
	{
		executeTransaction(ExpensesDatabaseManager.sDELETE_URRS_DOCUMENT, iDocumentId);
	}

	/**
	 * The lookup is on the urrs_status row's own _id column, not on its internal_id. The -1 covers
	 * both a missing row and a failed transaction.
	 */
	public int getURRSReceiptStatus(int iDocumentId)
	{
		Integer status = (Integer) executeTransaction(ExpensesDatabaseManager.sGET_URRS_RECEIPT_STATUS, iDocumentId);
		if (status != null)
			return status;
		return -1;
	}

	public void deleteURRSReceiptStatus(int iDocumentId)
	{
		executeTransaction(ExpensesDatabaseManager.sDELETE_URRS_RECEIPT_STATUS, iDocumentId);
	}

	/**
	 * Creates the document row and, in the same transaction, a urrs_status row whose internal_id
	 * is the new document id and whose status is 0. Returns the new document id, or -1 when the
	 * transaction fails.
	 */
	public int storeURRSDocument(DocumentUpload iURRSDocumentUpload, String iReceiptResponseID, String iUserId)
	{
		Integer currentId = (Integer) executeTransaction(ExpensesDatabaseManager.sSTORE_URRS_DOCUMENT, iURRSDocumentUpload, iReceiptResponseID, iUserId);
		if (currentId != null)
			return currentId;
		return -1;
	}

	/**
	 * Overwrites every column of document aDocumentID, including file content, receipt response id
	 * and user. Returns -1 for a null document or a failed transaction, otherwise whatever the
	 * DAO's updateById returns.
	 */
	public int updateURRSDocument(int aDocumentID, DocumentUpload iURRSDocumentUpload, String iReceiptResponseID, String iUserId)
	{
		Integer currentId = (Integer) executeTransaction(ExpensesDatabaseManager.sUPDATE_URRS_DOCUMENT, aDocumentID, iURRSDocumentUpload, iReceiptResponseID, iUserId);
		if (currentId != null)
			return currentId;
		return -1;
	}


	/**
	 * The document comes back with its name and path only; its content is set to the empty string,
	 * because the helper never reads file_content.
	 */
	public DocumentUpload getURRSDocument(int iDocumentId)
	{
		return (DocumentUpload) executeTransaction(ExpensesDatabaseManager.sGET_URRS_DOCUMENT, iDocumentId);
	}

	/**
	 * Unlike getURRSDocument, this one includes the file content and returns null when either the
	 * file name or the content column is null.
	 */
	public DocumentUpload getURRSDocumentByReceiptId(String iReceiptId)
	{
		return (DocumentUpload) executeTransaction(ExpensesDatabaseManager.sGET_URRS_DOCUMENT_BY_RECEIPT, iReceiptId);
	}

	/**
	 * Callers pass the ids they have already handled, so repeated calls move on to other
	 * documents; a status of 2 or -1 also rules a document out. Returns -1 when nothing qualifies
	 * or the transaction fails.
	 */
	public int getNextURRSDocumentId(List<Integer> iDocumentIds)
	{
		Integer currentId = (Integer) executeTransaction(ExpensesDatabaseManager.sGET_NEXT_URRS_DOCUMENT_ID, iDocumentIds);
		if (currentId != null)
			return currentId;
		return -1;
	}

	/**
	 * Writes the response as JSON under this internal id and user, then in the same transaction
	 * sets the urrs_status row whose internal_id is iInternalId to iStatus. A status row that does
	 * not exist yet is not created.
	 */
	public int storeReceiptResponse(int iInternalId, ReceiptResponse iReceiptResponse, int iStatus, String iUserId)
	{
		Integer currentId = (Integer) executeTransaction(ExpensesDatabaseManager.sSTORE_RECEIPT_RESPONSE, iInternalId, iReceiptResponse, iStatus, iUserId);
		return currentId;
	}

	/**
	 * Parsed back from the stored JSON with Gson. Both the internal id and the user must match;
	 * with no matching row, or a failed transaction, the result is null.
	 */
	public ReceiptResponse getReceiptResponse(int iInternalId, String iUserId)
	{
		return (ReceiptResponse) executeTransaction(ExpensesDatabaseManager.sGET_RECEIPT_RESPONSE, iInternalId, iUserId);
	}

	/**
	 * Matches on receipt_id alone, with no user filter, so a response stored for any user can be
	 * returned.
	 */
	public ReceiptResponse getReceiptResponseByReceiptId(String iReceiptId)
	{
		return (ReceiptResponse) executeTransaction(ExpensesDatabaseManager.sGET_RECEIPT_RESPONSE_BY_RECEIPT_ID, iReceiptId);
	}


	/**
	 * Deletes by receipt_id, so every stored response with that receipt id goes, whichever user or
	 * internal id it belongs to.
	 */
	public void deleteReceiptResponse(String iReceiptId)
	{
		executeTransaction(ExpensesDatabaseManager.sDELETE_RECEIPT_RESPONSE, iReceiptId);
	}

	/**
	 * Insert or update keyed by upload id. On insert the object's uploadId is replaced with the
	 * next free id, and the returned string is the upload id read back from the saved row.
	 */
	public String storeExternalTransactionUploadData(ExternalTransactionUploadData iExternalTransactionUploadData) {
		return (String) executeTransaction(ExpensesDatabaseManager.sSTORE_EXTERNAL_TRANSACTION_UPLOAD_DATA_INTO_DATABASE, iExternalTransactionUploadData);
	}

	/**
	 * Finds the row through the object's upload id, then removes that row together with its base
	 * row, recorded data and document upload.
	 */
	public void deleteExternalTransactionUploadData(ExternalTransactionUploadData iExternalTransactionUploadData) {
		executeTransaction(ExpensesDatabaseManager.sDELETE_EXTERNAL_TRANSACTION_UPLOAD_DATA_FROM_DATABASE, iExternalTransactionUploadData);
	}

	/**
	 * Takes the upload row with the lowest _id, whether or not an upload error is stored for it;
	 * null when the table is empty.
	 */
	public ExternalTransactionUploadData getNextExternalTransactionUploadData() {
		ExternalTransactionUploadData uploadData = (ExternalTransactionUploadData) executeTransaction(ExpensesDatabaseManager.sGET_NEXT_EXTERNAL_TRANSACTION_UPLOAD_DATA_FROM_DATABASE);
		return uploadData;
	}

	/**
	 * Stores an edit of a transaction that already exists remotely: an upload row carrying the new
	 * values, plus an update row linking it to the external transaction id and to the document ids
	 * to remove.
	 */
	public String storeExternalTransactionUpdateUploadData(ExternalTransactionUpdateUploadData iExternalTransactionUpdateUploadData) {
		return (String) executeTransaction(ExpensesDatabaseManager.sSTORE_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA_INTO_DATABASE, iExternalTransactionUpdateUploadData);
	}

	/**
	 * Removes the upload row found by the object's upload id, the update row pointing at it and
	 * that update row's document ids to remove.
	 */
	public void deleteExternalTransactionUpdateUploadData(ExternalTransactionUpdateUploadData iExternalTransactionUpdateUploadData) {
		executeTransaction(ExpensesDatabaseManager.sDELETE_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA_FROM_DATABASE, iExternalTransactionUpdateUploadData);
	}

	/**
	 * Picks by the lowest _id of the update table, not of the upload table, so the order follows
	 * when the update rows were created.
	 */
	public ExternalTransactionUpdateUploadData getNextExternalTransactionUpdateUploadData() {
		ExternalTransactionUpdateUploadData updateUploadData = (ExternalTransactionUpdateUploadData) executeTransaction(ExpensesDatabaseManager.sGET_NEXT_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA_FROM_DATABASE);
		return updateUploadData;
	}

	/**
	 * Skips uploads with a stored upload error and the one whose id is iExcludedUploadId, so a
	 * caller can leave out the item it is already working on. The result may be an
	 * ExternalTransactionUpdateUploadData, a subclass of the declared type, when an update row
	 * points at the chosen upload.
	 */
	public ExternalTransactionUploadData getNextItemToSync(String iExcludedUploadId) {
		ExternalTransactionUploadData uploadData = null;
		uploadData = (ExternalTransactionUploadData) executeTransaction(ExpensesDatabaseManager.sGET_NEXT_ITEM_TO_SYNC, iExcludedUploadId);
		return uploadData;
	}

	/**
	 * Counts upload rows that have no stored upload error. An empty upload table gives -1, not 0,
	 * while 0 means rows exist but every one of them has an error.
	 */
	public int getNumItemsToSync() {
		return (Integer) executeTransaction(ExpensesDatabaseManager.SGET_NUM_ITEMS_TO_SYNC, (Object[]) null);
	}

	/**
	 * Keeps one error per upload id: an existing error row for that id is overwritten. While the
	 * error is stored the upload is left out of getNextItemToSync and getNumItemsToSync, until
	 * deleteUploadError removes it.
	 */
	public void storeUploadError(ExternalTransactionResponseBase iExternalTransactionResponseBase) {
		executeTransaction(ExpensesDatabaseManager.sSTORE_UPLOAD_ERROR_INTO_DATABASE, iExternalTransactionResponseBase);
	}

	public void deleteUploadError(String iUploadId) {
		executeTransaction(ExpensesDatabaseManager.sDELETE_UPLOAD_ERROR_FROM_DATABASE, iUploadId);
	}

	/**
	 * Not null on success even when nothing is stored: the object then has an empty message and
	 * empty upload id. It is always built with false as its first argument.
	 */
	public ExternalTransactionResponseBase getExternalTransactionResponse(String iUploadId) {
		ExternalTransactionResponseBase responseBase = null;
		responseBase = (ExternalTransactionResponseBase) executeTransaction(ExpensesDatabaseManager.sGET_UPLOAD_ERROR_FROM_DATABASE, iUploadId);
		return responseBase;
	}

	/**
	 * Lists every upload row, including rows that have upload errors and rows that belong to
	 * update or removal entries.
	 */
	public List<ExternalTransactionUploadData> getAllExternalTransactionUploadData() {
		List<ExternalTransactionUploadData> uploadDataList = null;
		uploadDataList = (List<ExternalTransactionUploadData>) executeTransaction(ExpensesDatabaseManager.sGET_ALL_EXTERNAL_TRANSACTION_UPLOAD_DATA_FROM_DATABASE);
		return uploadDataList;
	}

	/**
	 * Each entry combines an update row with the upload row it points at and its document ids to
	 * remove.
	 */
	public List<ExternalTransactionUpdateUploadData> getAllExternalTransactionUpdateUploadData() {
		List<ExternalTransactionUpdateUploadData> updateUploadDataList = null;
		updateUploadDataList = (List<ExternalTransactionUpdateUploadData>) executeTransaction(ExpensesDatabaseManager.sGET_ALL_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA_FROM_DATABASE);
		return updateUploadDataList;
	}

	/**
	 * Null when no upload row has this upload id or the transaction fails.
	 */
	public ExternalTransactionUploadData getExternalTransactionUploadData(String iUploadId) {
		return (ExternalTransactionUploadData) executeTransaction(ExpensesDatabaseManager.sGET_EXTERNAL_TRANSACTION_UPLOAD_DATA_BY_UPLOAD_ID, iUploadId);
	}

	/**
	 * Goes from the upload id to the upload row, then to the update row that points at it; null
	 * when either hop finds nothing.
	 */
	public ExternalTransactionUpdateUploadData getExternalTransactionUpdateUploadData(String iUploadId) {
		return (ExternalTransactionUpdateUploadData) executeTransaction(ExpensesDatabaseManager.sGET_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA_BY_UPLOAD_ID, iUploadId);
	}

	/**
	 * Queues the removal of a transaction known by its external id and returns the upload id
	 * generated for the queued upload row, or an empty string if no update row can be found for
	 * it.
	 */
	public String storeExternalTransactionDataToRemove(ExternalTransactionData iExternalTransactionData) {
		return (String) executeTransaction(ExpensesDatabaseManager.sSTORE_EXTERNAL_TRANSACTION_DATA_TO_REMOVE, iExternalTransactionData);
	}

	/**
	 * Undoes everything the store did for this external id: upload, base, update rows, document
	 * info and the marker row.
	 */
	public void deleteExternalTransactionDataToRemove(String iExternalTransactionId) {
		executeTransaction(ExpensesDatabaseManager.sDELETE_EXTERNAL_TRANSACTION_DATA_TO_REMOVE, iExternalTransactionId);
	}

	/**
	 * True while a marker row for this external id exists in external_transaction_ids_to_remove.
	 */
	public boolean isExternalTransactionIdToRemove(String iExternalTransactionId) {
		return (boolean) executeTransaction(ExpensesDatabaseManager.sIS_EXTERNAL_TRANSACTION_ID_TO_REMOVE, iExternalTransactionId);
	}

	/**
	 * Returns the document info rows stored with the removal of this external transaction; an
	 * empty list when none exist.
	 */
	public List<DocumentInfo> getDocumentInfoList(String iExternalTransactionId) {
		List<DocumentInfo> documentInfoList = null;
		documentInfoList = (List<DocumentInfo>) executeTransaction(ExpensesDatabaseManager.sGET_DOCUMENT_INFO_LIST, iExternalTransactionId);
		return documentInfoList;
	}

	public List<String> getAllExternalTransactionIdsToRemove() {
		List<String> IdList = null;
		IdList = (List<String>) executeTransaction(ExpensesDatabaseManager.sGET_ALL_EXTERNAL_TRANSACTION_IDS_TO_REMOVE);
		return IdList;
	}

	/**
	 * Rebuilds the whole stored track; on success the result is never null, though it may hold no
	 * points.
	 */
	public GPSTrack getGPSTrack() {
		return (GPSTrack) executeTransaction(ExpensesDatabaseManager.sGET_GPS_TRACK, (Object[]) null);
	}

	/**
	 * Clears every stored track point, whatever its segment.
	 */
	public void cleanGPSTrack()
	{
		executeTransaction(ExpensesDatabaseManager.sCLEAN_GPS_TRACK, (Object[]) null);
	}

	/**
	 * Appends the points under one segment number in a single transaction; points already stored,
	 * in this or any segment, stay in place.
	 */
	public void saveGPSTrackPoints(int iSegmentNumber, List<GPSTrackPoint> iPoints) {
		executeTransaction(ExpensesDatabaseManager.sSAVE_GPS_TRACK_POINTS, iSegmentNumber, iPoints);
	}

	/**
	 * One above the highest upload_id in the upload table, as a string; "0" when the table is
	 * empty, because the highest identifier is then -1.
	 */
	public String getNextAvailableId() {
		return (String) executeTransaction(ExpensesDatabaseManager.sGET_NEXT_AVAILABLE_ID, (Object[]) null);
	}

	/**
	 * Returns null instead of throwing when the text does not parse, which is what happens to the
	 * empty string used as the default when a row is missing.
	 */
	private Date parseIsoDateTimeFormatter(String iDate) {
		Date date = null;
		try {
			date = GeneralFunctionality.ISO_DATE_TIME_FORMATTER.parse(iDate);
		} catch (ParseException e) {
		}
		return date;
	}

	/**
	 * Each public method funnels through here, so each operation runs inside one DAO transaction
	 * and shares its outcome.
	 */
	private Object executeTransaction(int iTransactionType, Object... iParams) {
		boolean isTransactionOpen = false;
		Object mReturnValue = null;
		try {
			// If the DAO cannot open a transaction nothing runs and null is returned;
			// isTransactionOpen stays false, so the finally block skips endTransaction.
			isTransactionOpen = ExpensesDatabaseManager.sExpensesDao.beginTransaction(true);
			if (!isTransactionOpen) {
				return null;
			}
			// setTransactionSuccessful comes only after callMethod returns, so an exception thrown
			// inside callMethod leaves the transaction unmarked when endTransaction runs.
			mReturnValue = callMethod(iTransactionType, iParams);
			ExpensesDatabaseManager.sExpensesDao.setTransactionSuccessful();
		} catch (SQLiteException sqlEx) {
			CommonLog.error(getClass().getName(), sqlEx.toString());
		} finally {
			// Runs on every path once a transaction was opened, including the exception path, so
			// no transaction is left open on the DAO.
			if (isTransactionOpen) {
				ExpensesDatabaseManager.sExpensesDao.endTransaction();
			}
		}
		return mReturnValue;
	}

	/**
	 * Casts iParams by position, so each public wrapper must pass its arguments in the order its
	 * case reads them; a mismatched type fails with ClassCastException. An unknown code, or any
	 * case that does not set mReturnValue, returns null.
	 */
	private Object callMethod(int iTransactionType, Object... iParams) {
		Object mReturnValue = null;
		switch (iTransactionType) {
		case ExpensesDatabaseManager.sSTORE_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA_INTO_DATABASE:
			// The returned id is the update row's _id; reading that row back gives the upload id
			// actually saved, including one just generated.
			long mLocalExternalTransactionUpdateUploadDataId = storeExternalTransactionUpdateUploadDataIntoDatabase((ExternalTransactionUpdateUploadData) iParams[0]);
			ExternalTransactionUpdateUploadData mExternalTransactionUpdateUploadData = getExternalTransactionUpdateUploadDataFromDatabase(mLocalExternalTransactionUpdateUploadDataId);
			mReturnValue = mExternalTransactionUpdateUploadData.uploadId;
			break;
		case ExpensesDatabaseManager.sGET_NEXT_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA_FROM_DATABASE:
			mReturnValue = getNextExternalTransactionUpdateUploadDataFromDatabase();
			break;
		case ExpensesDatabaseManager.sDELETE_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA_FROM_DATABASE:
			// The update row is not looked up here: the upload row _id found from uploadId is
			// passed on, and the helper finds the update row through it.
			deleteExternalTransactionUpdateUploadDataFromDatabase(getExternalTransactionUploadDataId(((ExternalTransactionUpdateUploadData) iParams[0]).uploadId));
			break;
		case ExpensesDatabaseManager.sSTORE_EXTERNAL_TRANSACTION_UPLOAD_DATA_INTO_DATABASE:
			// Whether this inserts or updates, the result is the upload row's _id, which is then
			// read back for its upload id.
			long mLocalExternalTransactionUploadDataId = storeExternalTransactionUploadDataIntoDatabase((ExternalTransactionUploadData) iParams[0]);
			ExternalTransactionUploadData mExternalTransactionUploadData = getExternalTransactionUploadDataFromDatabase(mLocalExternalTransactionUploadDataId);
			mReturnValue = mExternalTransactionUploadData.uploadId;
			break;
		case ExpensesDatabaseManager.sGET_NEXT_EXTERNAL_TRANSACTION_UPLOAD_DATA_FROM_DATABASE:
			mReturnValue = getNextExternalTransactionUploadDataFromDatabase();
			break;
		case ExpensesDatabaseManager.sDELETE_EXTERNAL_TRANSACTION_UPLOAD_DATA_FROM_DATABASE:
			// An upload id with no row yields -1, which is passed on as the key for every delete.
			deleteExternalTransactionUploadDataFromDatabase(getExternalTransactionUploadDataId(((ExternalTransactionUploadData) iParams[0]).uploadId));
			break;
		case ExpensesDatabaseManager.sGET_NEXT_ITEM_TO_SYNC:
			// May return either entity type; callers can tell them apart with instanceof.
			mReturnValue = getNextItemToSyncFromDatabase((String) iParams[0]);
			break;
		case ExpensesDatabaseManager.SGET_NUM_ITEMS_TO_SYNC:
			// Always counts without an exclusion, so the item currently being worked on is
			// included.
			mReturnValue = getItemsToSyncFromDatabase();
			break;
		case ExpensesDatabaseManager.sGET_UPLOAD_ERROR_FROM_DATABASE:
			mReturnValue = getUploadErrorFromDatabase((String) iParams[0]);
			break;
		case ExpensesDatabaseManager.sDELETE_UPLOAD_ERROR_FROM_DATABASE:
			deleteUploadErrorFromDatabase((String) iParams[0]);
			break;
		case ExpensesDatabaseManager.sSTORE_UPLOAD_ERROR_INTO_DATABASE:
			storeUploadErrorIntoDatabase((ExternalTransactionResponseBase) iParams[0]);
			break;
		case ExpensesDatabaseManager.sGET_ALL_EXTERNAL_TRANSACTION_UPLOAD_DATA_FROM_DATABASE:
			mReturnValue = getAllExternalTransactionUploadDataFromDatabase();
			break;
		case ExpensesDatabaseManager.sGET_ALL_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA_FROM_DATABASE:
			mReturnValue = getAllExternalTransactionUpdateUploadDataFromDatabase();
			break;
		case ExpensesDatabaseManager.sGET_EXTERNAL_TRANSACTION_UPLOAD_DATA_BY_UPLOAD_ID:
			// The lookup yields -1 for no match, so the check leaves the result null instead of
			// building an object from defaults.
			long mExternalTransactionUploadDataId = getExternalTransactionUploadDataId((String) iParams[0]);
			if (mExternalTransactionUploadDataId > 0) {
				mReturnValue = getExternalTransactionUploadDataFromDatabase(mExternalTransactionUploadDataId);
			}
			break;
		case ExpensesDatabaseManager.sGET_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA_BY_UPLOAD_ID:
			// With no matching upload row, -1 is used as the upload id to search the update table,
			// which finds nothing and gives -1 again.
			long mExternalTransactionUploadDataId2 = getExternalTransactionUploadDataId((String) iParams[0]);
			long mExternalTransactionUpdateUploadDataId = getExternalTransactionUpdateUploadDataIdByUploadDataId(mExternalTransactionUploadDataId2);
			if (mExternalTransactionUpdateUploadDataId > 0) {
				mReturnValue = getExternalTransactionUpdateUploadDataFromDatabase(mExternalTransactionUpdateUploadDataId);
			}
			break;
		case ExpensesDatabaseManager.sSTORE_EXTERNAL_TRANSACTION_DATA_TO_REMOVE:
			// The value returned is the generated upload id found through the new update row, not
			// the insert result of the helper.
			ExternalTransactionData iExternalTransactionData = (ExternalTransactionData) iParams[0];
			storeExternalTransactionDataToRemoveIntoDatabase(iExternalTransactionData);
			mReturnValue = getUploadIdFromExternalTransactionId(iExternalTransactionData.externalTransactionId);
			break;
		case ExpensesDatabaseManager.sDELETE_EXTERNAL_TRANSACTION_DATA_TO_REMOVE:
			deleteExternalTransactionDataToRemoveFromDataBase((String) iParams[0]);
			break;
		case ExpensesDatabaseManager.sIS_EXTERNAL_TRANSACTION_ID_TO_REMOVE:
			// The lookup yields -1 when no marker row exists for the id; the comparison is boxed
			// into a Boolean.
			mReturnValue = getExternalTransactionDataId((String) iParams[0]) != -1;
			break;
		case ExpensesDatabaseManager.sGET_DOCUMENT_INFO_LIST:
			mReturnValue = getDocumentInfoListFromDatabase((String) iParams[0]);
			break;
		case ExpensesDatabaseManager.sGET_ALL_EXTERNAL_TRANSACTION_IDS_TO_REMOVE:
			mReturnValue = getAllExternalTransactionIdsToRemoveFromDatabase();
			break;
		case ExpensesDatabaseManager.sGET_GPS_TRACK:
			mReturnValue = getGPSTrackFromDatabase();
			break;
		case ExpensesDatabaseManager.sCLEAN_GPS_TRACK:
			// A null where clause and null arguments delete every gps_track row.
			ExpensesDatabaseManager.sExpensesDao.delete("gps_track", null, null);
			break;
		case ExpensesDatabaseManager.sSAVE_GPS_TRACK_POINTS:
			// The Integer cast is unboxed into the helper's int segment parameter.
			addGPSTrackPointsIntoDatabase((Integer) iParams[0], (List<GPSTrackPoint>) iParams[1]);
			break;
		case ExpensesDatabaseManager.sGET_NEXT_AVAILABLE_ID:
			mReturnValue = getNextAvailableIdFromDatabase();
			break;
		case ExpensesDatabaseManager.sSTORE_URRS_DOCUMENT:
			// Returns the new document id, which is also written as internal_id of the matching
			// status row.
			mReturnValue = addURRSDocumentIntoDatabase((DocumentUpload) iParams[0], (String) iParams[1], (String) iParams[2]);
			break;
		case ExpensesDatabaseManager.sGET_URRS_DOCUMENT:
			mReturnValue = getURRSDocumentFromDatabase((Integer) iParams[0]);
			break;
		case ExpensesDatabaseManager.sSTORE_RECEIPT_RESPONSE:
			mReturnValue = addReceiptResponseIntoDatabase((Integer) iParams[0], (ReceiptResponse)iParams[1], (Integer)iParams[2], (String)iParams[3]);
			break;
		case ExpensesDatabaseManager.sGET_RECEIPT_RESPONSE:
			mReturnValue = getReceiptResponseFromDatabase((Integer) iParams[0], (String) iParams[1]);
			break;
		case ExpensesDatabaseManager.sDELETE_RECEIPT_RESPONSE:
			deleteReceiptResponseFromDatabase((String)iParams[0]);
			break;
		case ExpensesDatabaseManager.sGET_NEXT_URRS_DOCUMENT_ID:
			// The list is read, never changed, by the helper.
			mReturnValue = getNextURRSDocumentIdFromDatabase((List<Integer>)iParams[0]);
			break;
		case ExpensesDatabaseManager.sGET_URRS_RECEIPT_STATUS:
			mReturnValue = getURRSReceiptStatusFromDatabase((Integer) iParams[0]);
			break;
		case ExpensesDatabaseManager.sGET_URRS_DOCUMENTS:
			mReturnValue = getURRSDocumentsFromDatabase((String)iParams[0]);
			break;
		case ExpensesDatabaseManager.sGET_URRS_DOCUMENT_IDS:
			mReturnValue = getURRSDocumentIdsFromDatabase((String)iParams[0]);
			break;
		case ExpensesDatabaseManager.sGET_URRS_DOCUMENT_ID:
			mReturnValue = getURRSDocumentIdFromDatabase((String)iParams[0]);
			break;
		case ExpensesDatabaseManager.sGET_ALL_URRS_TRANSACTION_UPLOAD_DATA_FROM_DATABASE:
			mReturnValue = getAllURRSTransactionUploadDataFromDatabase((String)iParams[0]);
			break;
		case ExpensesDatabaseManager.sGET_URRS_TRANSACTION_UPLOAD_DATA_BY_UPLOAD_ID:
			// Same guard as for regular uploads: -1 for no match leaves the result null.
			long mURRSTransactionUploadDataId = getURRSTransactionUploadDataId((String) iParams[0]);
			if (mURRSTransactionUploadDataId > 0) {
				mReturnValue = getURRSTransactionUploadDataFromDatabase(mURRSTransactionUploadDataId);
			}
			break;
		case ExpensesDatabaseManager.sSTORE_URRS_TRANSACTION_UPLOAD_DATA_FROM_DATABASE:
			// On the insert path the upload id read back is the newly assigned one; on the update
			// path it is the one the object already had.
			long mLocalURRSTransactionUploadDataId = storeURRSTransactionUploadDataIntoDatabase((URRSTransactionUploadData) iParams[0], (String) iParams[1]);
			URRSTransactionUploadData mURRSTransactionUploadData = getURRSTransactionUploadDataFromDatabase(mLocalURRSTransactionUploadDataId);
			mReturnValue = mURRSTransactionUploadData.uploadId;
			break;
		case ExpensesDatabaseManager.sUPDATE_URRS_DOCUMENT:
			mReturnValue = updateURRSDocumentIntoDatabase((Integer)iParams[0], (DocumentUpload)iParams[1], (String)iParams[2], (String)iParams[3]);
			break;
		case ExpensesDatabaseManager.sGET_URRS_DOCUMENT_BY_RECEIPT:
			mReturnValue = getURRSDocumentByReceiptIdFromDatabase((String)iParams[0]);
			break;
		case ExpensesDatabaseManager.sDELETE_URRS_TRANSACTION_UPLOAD_DATA_FROM_DATABASE:
			// An unknown upload id gives -1, which is passed to every keyed delete, while
			// suggestions for the receipt response id are removed regardless.
			long mURRSTransactionUploadId = getURRSTransactionUploadDataId((String) iParams[0]);
			deleteURRSTransactionUploadDataFromDatabase(mURRSTransactionUploadId, (String)iParams[1]);
			break;
		case ExpensesDatabaseManager.sSTORE_EXTERNAL_TRANSACTION_UPLOAD_DATA_FROM_URRS_TRANSACTION_UPLOAD_DATA_INTO_DATABASE:
			// The boxed long result becomes the public method's return value.
			mReturnValue = storeExternalTransactionUploadDataFromURRSTransactionUploadDataIntoDatabase((URRSTransactionUploadData) iParams[0]);
			break;
		case ExpensesDatabaseManager.sGET_RECEIPT_RESPONSE_BY_RECEIPT_ID:
			mReturnValue = getReceiptResponseByReceiptIdFromDatabase((String) iParams[0]);
			break;
		case ExpensesDatabaseManager.sDELETE_URRS_DOCUMENT:
			// Deletes only the document row; its urrs_status row is removed by the separate status
			// operation.
			deleteURRSDocumentFromDatabase((Integer) iParams[0]);
			break;
		case ExpensesDatabaseManager.sDELETE_URRS_RECEIPT_STATUS:
			deleteURRSReceiptStatusFromDatabase((Integer) iParams[0]);
			break;
		}
		return mReturnValue;
	}

	/** GET METHODS **/
	private List<DocumentUpload> getURRSDocumentsFromDatabase(String iUserId)
	{
		List<DocumentUpload> documentList = new ArrayList<DocumentUpload>();
		String[] selectionArgs = new String[1];
		selectionArgs[0] = iUserId;
		Cursor cursor = sExpensesDao.query("urrs_document",
										ExpensesDatabaseDefinition.URRSDocumentDefinition.projectionMap,
										ExpensesDatabaseDefinition.URRSDocumentDefinition.LIST_PROJECTION,
										"user_id = ?",
										selectionArgs, null);
		if (cursor != null) {
			while(cursor.moveToNext())
			{
				String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
				String fileContent = cursor.getString(cursor.getColumnIndex("file_content"));
				String filePath = cursor.getString(cursor.getColumnIndex("file_path"));
				DocumentUpload tempDocument = new DocumentUpload(fileName, fileContent, filePath);
				documentList.add(tempDocument);
			}
			cursor.close();
		}
		return documentList;
	}

	/**
	 * With several documents sharing the receipt response id, the first row the query returns
	 * wins; -1 when none match.
	 */
	private Integer getURRSDocumentIdFromDatabase(String iReceiptResponseID)
	{
		Integer documentId = -1;
		String[] selectionArgs = new String[1];
		selectionArgs[0] = iReceiptResponseID;
		Cursor cursor = sExpensesDao.query("urrs_document",
				ExpensesDatabaseDefinition.URRSDocumentDefinition.projectionMap,
				ExpensesDatabaseDefinition.URRSDocumentDefinition.LIST_PROJECTION,
				"receipt_response_id = ?",
				selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				documentId = cursor.getInt(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}
		return documentId;
	}

	/**
	 * Collects the _id of each of the user's documents in cursor order; an empty list when the
	 * user has none.
	 */
	private List<Integer> getURRSDocumentIdsFromDatabase(String iUserId)
	{
		List<Integer> documentIDList = new ArrayList<Integer>();
		String[] selectionArgs = new String[1];
		selectionArgs[0] = iUserId;
		Cursor cursor = sExpensesDao.query("urrs_document",
										ExpensesDatabaseDefinition.URRSDocumentDefinition.projectionMap,
										ExpensesDatabaseDefinition.URRSDocumentDefinition.LIST_PROJECTION,
										"user_id = ?",
										selectionArgs, null);
		if (cursor != null) {
			while(cursor.moveToNext())
			{
				Integer documentID = cursor.getInt(cursor.getColumnIndex("_id"));
				documentIDList.add(documentID);
			}
			cursor.close();
		}
		return documentIDList;
	}

	/**
	 * Matches on the status row's _id, which the caller names as a document id; -1 when no row or
	 * the cursor is null.
	 */
	private int getURRSReceiptStatusFromDatabase(int iReceiptStatusId)
	{
		int status = -1;
		String[] selectionArgs = new String[1];
		selectionArgs[0] = String.valueOf(iReceiptStatusId);
		Cursor cursor = sExpensesDao.query("urrs_status",
				ExpensesDatabaseDefinition.URRSStatusDefinition.projectionMap,
				ExpensesDatabaseDefinition.URRSStatusDefinition.LIST_PROJECTION,
				"_id = ?",
				selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				status = cursor.getInt(cursor.getColumnIndex("status"));
			}
			cursor.close();
		}
		return status;
	}

	/**
	 * Both the internal id and the user must match. The stored JSON is parsed only after the
	 * cursor is closed, and a missing row or null JSON column gives null.
	 */
	private ReceiptResponse getReceiptResponseFromDatabase(int iInternalId, String iUserId)
	{
		String receiptResponseString = null;
		String[] selectionArgs = new String[2];
		selectionArgs[0] = String.valueOf(iInternalId);
		selectionArgs[1] = iUserId;
		Cursor cursor = sExpensesDao.query("urrs_receipt_response",
				ExpensesDatabaseDefinition.URRSReceiptResponse.projectionMap,
				ExpensesDatabaseDefinition.URRSReceiptResponse.LIST_PROJECTION,
				"internal_id = ? AND user_id = ?",
				selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				receiptResponseString = cursor.getString(cursor.getColumnIndex("json_response"));
			}
			cursor.close();
		}

		if (receiptResponseString != null)
			return new Gson().fromJson(receiptResponseString, ReceiptResponse.class);
		return null;
	}

	/**
	 * Same parsing as the lookup by internal id, but keyed by receipt_id only, with no user
	 * filter.
	 */
	private ReceiptResponse getReceiptResponseByReceiptIdFromDatabase(String iReceiptId) {
		String receiptResponseString = null;
		String[] selectionArgs = new String[1];
		selectionArgs[0] = iReceiptId;
		Cursor cursor = sExpensesDao.query("urrs_receipt_response",
				ExpensesDatabaseDefinition.URRSReceiptResponse.projectionMap,
				ExpensesDatabaseDefinition.URRSReceiptResponse.LIST_PROJECTION,
				"receipt_id = ?",
				selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				receiptResponseString = cursor.getString(cursor.getColumnIndex("json_response"));
			}
			cursor.close();
		}

		if (receiptResponseString != null)
			return new Gson().fromJson(receiptResponseString, ReceiptResponse.class);
		return null;
	}

	/**
	 * Reads file_name and file_path only; file_content is never fetched, so the result carries
	 * empty content. Null means no row was found or its file name is null.
	 */
	private DocumentUpload getURRSDocumentFromDatabase(int iDocumentId)
	{
		String fileName = null;
		String filePath = null;
		DocumentUpload documentUpload = null;
		String[] selectionArgs = new String[1];
		selectionArgs[0] = String.valueOf(iDocumentId);
		Cursor cursor = sExpensesDao.query("urrs_document",
											ExpensesDatabaseDefinition.URRSDocumentDefinition.projectionMap,
											ExpensesDatabaseDefinition.URRSDocumentDefinition.LIST_PROJECTION,
											"_id = ?",
											selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				fileName = cursor.getString(cursor.getColumnIndex("file_name"));
				filePath = cursor.getString(cursor.getColumnIndex("file_path"));
			}
			cursor.close();
		}
		if (fileName != null)
		{
			documentUpload = new DocumentUpload(fileName, "", filePath);
		}
		return documentUpload;
	}

	/**
	 * Null if either the file name or the content is null, even when a row exists; the path alone
	 * may be null.
	 */
	private DocumentUpload getURRSDocumentByReceiptIdFromDatabase(String iReceiptResponseID)
	{
		String fileName = null;
		String fileContent = null;
		String filePath = null;
		DocumentUpload documentUpload = null;
		String[] selectionArgs = new String[1];
		selectionArgs[0] = iReceiptResponseID;
		Cursor cursor = sExpensesDao.query("urrs_document",
				ExpensesDatabaseDefinition.URRSDocumentDefinition.projectionMap,
				ExpensesDatabaseDefinition.URRSDocumentDefinition.LIST_PROJECTION,
				"receipt_response_id = ?",
				selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				fileName = cursor.getString(cursor.getColumnIndex("file_name"));
				fileContent = cursor.getString(cursor.getColumnIndex("file_content"));
				filePath = cursor.getString(cursor.getColumnIndex("file_path"));

			}
			cursor.close();
		}
		if (fileName != null && fileContent != null)
		{
			documentUpload = new DocumentUpload(fileName, fileContent, filePath);
		}
		return documentUpload;
	}

	/**
	 * document_upload rows are keyed by an upload row _id that may come from either upload table,
	 * so this serves regular and URRS uploads alike. Only the first matching row is read; null
	 * when there is none or its name or content is null.
	 */
	private DocumentUpload getDocumentUploadFromDatabase(long iExternalTransactionUploadDataId) {
		String fileName = null;
		String fileContent = null;
		String filePath = null;
		DocumentUpload documentUpload = null;
		String[] selectionArgs = new String[1];
		selectionArgs[0] = String.valueOf(iExternalTransactionUploadDataId);
		Cursor cursor = sExpensesDao.query("document_upload", 
				ExpensesDatabaseDefinition.DocumentUploadDefinition.projectionMap, 
				ExpensesDatabaseDefinition.DocumentUploadDefinition.LIST_PROJECTION, 
				"external_transaction_upload_data_id = ?", 
				selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				fileName = cursor.getString(cursor.getColumnIndex("file_name"));
				fileContent = cursor.getString(cursor.getColumnIndex("file_content"));
				filePath = cursor.getString(cursor.getColumnIndex("file_path"));
				
			}
			cursor.close();
		}
		if (fileName != null && fileContent != null)
		{
			documentUpload = new DocumentUpload(fileName, fileContent, filePath);
		}
		return documentUpload;
	}

	/**
	 * Reads the base row key stored on an upload row; -1 when no upload row has this _id.
	 */
	private long getExternalTransactionBaseId(long iExternalTransactionUploadDataId) {
		long externalTransactionBaseId = -1;
		String[] selectionArgs = new String[1];
		selectionArgs[0] = String.valueOf(iExternalTransactionUploadDataId);
		Cursor cursor = sExpensesDao.query("external_transaction_upload_data",
				ExpensesDatabaseDefinition.ExternalTransactionUploadDataDefinition.projectionMap, 
				ExpensesDatabaseDefinition.ExternalTransactionUploadDataDefinition.LIST_PROJECTION, 
				"_id = ?", 
				selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				externalTransactionBaseId = cursor.getInt(cursor.getColumnIndex("external_transaction_base_id"));
			}
			cursor.close();
		}
		return externalTransactionBaseId;
	}

	/**
	 * Same lookup against the URRS upload table; -1 when no row matches.
	 */
	private long getURRSTransactionBaseId(long iURRSTransactionUploadDataId) {
		long externalTransactionBaseId = -1;
		String[] selectionArgs = new String[1];
		selectionArgs[0] = String.valueOf(iURRSTransactionUploadDataId);
		Cursor cursor = sExpensesDao.query("urrs_transaction_upload_data",
				ExpensesDatabaseDefinition.URRSTransactionUploadDataDefinition.projectionMap,
				ExpensesDatabaseDefinition.URRSTransactionUploadDataDefinition.LIST_PROJECTION,
				"_id = ?",
				selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				externalTransactionBaseId = cursor.getInt(cursor.getColumnIndex("external_transaction_base_id"));
			}
			cursor.close();
		}
		return externalTransactionBaseId;
	}

	/**
	 * Despite the parameter name, takes an upload row _id and finds the update row whose
	 * external_transaction_upload_data_id holds it; the result is that update row's _id, or -1
	 * when none points at the upload.
	 */
	private long getExternalTransactionUpdateUploadDataIdByUploadDataId(long iExternalTransactionUpdateUploadDataId) {
		long externalTransactionUpdateUploadDataId = -1;
		String[] selectionArgs = new String[1];
		selectionArgs[0] = String.valueOf(iExternalTransactionUpdateUploadDataId);
		Cursor cursor = sExpensesDao.query("external_transaction_update_upload_data", 
				ExpensesDatabaseDefinition.ExternalTransactionUpdateUploadDataDefinition.projectionMap, 
				ExpensesDatabaseDefinition.ExternalTransactionUpdateUploadDataDefinition.LIST_PROJECTION, 
				"external_transaction_upload_data_id = ?", 
				selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				externalTransactionUpdateUploadDataId = cursor.getInt(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}
		return externalTransactionUpdateUploadDataId;
	}
	
	/**
	 * When no base row matches, the result still carries empty strings, zero amount and quantity,
	 * a null date, empty attribute values and default recorded data, so null cannot be used to
	 * detect a missing base row.
	 */
	private ExternalTransactionBase getExternalTransactionBase(long iExternalTransactionBaseId) {
		String sourceId = "";
		double amount = 0.0;
		double quantity = 0.0;
		String dateStr = "";
		Date date = null;
		String expenseTypeId = "";
		String currencyCode = "";
		String vat = "";
		String description = "";
		AttributeValue dim1 = new AttributeValue("", "");
		AttributeValue dim2 = new AttributeValue("", "");
		AttributeValue dim3 = new AttributeValue("", "");
		AttributeValue dim4 = new AttributeValue("", "");
		AttributeValue dim5 = new AttributeValue("", "");
		AttributeValue dim6 = new AttributeValue("", "");
		AttributeValue dim7 = new AttributeValue("", "");
		AttributeValue taxCode = new AttributeValue("", "");
		AttributeValue taxSystem = new AttributeValue("", "");
		String[] selectionArgs = new String[1];
		selectionArgs[0] = String.valueOf(iExternalTransactionBaseId);
		Cursor cursor = sExpensesDao.query("external_transaction_base", 
				ExpensesDatabaseDefinition.ExternalTransactionBaseDefinition.projectionMap, 
				ExpensesDatabaseDefinition.ExternalTransactionBaseDefinition.LIST_PROJECTION, 
				"_id = ?", 
				selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Text columns holding NULL come back as null from getString; only the attribute
				// pairs below are turned into empty strings.
				sourceId = cursor.getString(cursor.getColumnIndex("source_id"));
				amount = cursor.getDouble(cursor.getColumnIndex("amount"));
				quantity = cursor.getDouble(cursor.getColumnIndex("quantity"));
				dateStr = cursor.getString(cursor.getColumnIndex("date"));
				expenseTypeId = cursor.getString(cursor.getColumnIndex("expense_type_id"));
				currencyCode = cursor.getString(cursor.getColumnIndex("currency_code"));
				vat = cursor.getString(cursor.getColumnIndex("vat_info"));
				description = cursor.getString(cursor.getColumnIndex("description"));
				dim1 = readAttributeValueFromCursor(cursor, "dim1", "dim1_description");
				dim2 = readAttributeValueFromCursor(cursor, "dim2", "dim2_description");
				dim3 = readAttributeValueFromCursor(cursor, "dim3", "dim3_description");
				dim4 = readAttributeValueFromCursor(cursor, "dim4", "dim4_description");
				dim5 = readAttributeValueFromCursor(cursor, "dim5", "dim5_description");
				dim6 = readAttributeValueFromCursor(cursor, "dim6", "dim6_description");
				dim7 = readAttributeValueFromCursor(cursor, "dim7", "dim7_description");
				taxCode = readAttributeValueFromCursor(cursor, "tax_code", "tax_code_description");
				taxSystem = readAttributeValueFromCursor(cursor, "tax_system", "tax_system_description");
			}
			cursor.close();
		}
		// Recorded data is loaded after the cursor is closed. The date is stored as ISO text, and
		// an empty or unparseable value becomes a null date.
		RecordedData recordedData = getRecordedData(iExternalTransactionBaseId);
		date = parseIsoDateTimeFormatter(dateStr);
		ExternalTransactionBase externalTransactionBase = new ExternalTransactionBase(sourceId, amount, quantity, date, expenseTypeId, currencyCode, vat,
				description, recordedData, dim1, dim2, dim3, dim4, dim5, dim6, dim7, taxCode, taxSystem);
		return externalTransactionBase;
	}

	/**
	 * NULL columns become empty strings. This matches the empty strings
	 * createExternalTransactionBaseContentValues writes for a null attribute, so a null attribute
	 * reads back as an empty pair rather than null.
	 */
	private AttributeValue readAttributeValueFromCursor(Cursor iCursor, String iKeyColumnName, String iDescriptionColumnName) {
		String key;
		String description;
		key = iCursor.getString(iCursor.getColumnIndex(iKeyColumnName));
		description = iCursor.getString(iCursor.getColumnIndex(iDescriptionColumnName));
		if (key == null) key = "";
		if (description == null) description = "";
		return new AttributeValue(key, description);
	}
	
	/**
	 * Always returns an object: a missing row gives value 0.0 and null stamps, so a transaction
	 * saved without recorded data reads back with one all the same.
	 */
	private RecordedData getRecordedData(long iExternalTransactionBaseId) {
		double value = 0.0;
		String startStampStr = "";
		String stopStampStr = "";
		Date startStamp = null;
		Date stopStamp = null;
		String[] selectionArgs = new String[1];
		selectionArgs[0] = String.valueOf(iExternalTransactionBaseId);
		Cursor cursor = sExpensesDao.query("recorded_data", 
				ExpensesDatabaseDefinition.RecordedDataDefinition.projectionMap, 
				ExpensesDatabaseDefinition.RecordedDataDefinition.LIST_PROJECTION, 
				"external_transaction_base_id = ?", 
				selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				value = cursor.getDouble(cursor.getColumnIndex("value"));
				startStampStr = cursor.getString(cursor.getColumnIndex("start_stamp"));
				stopStampStr = cursor.getString(cursor.getColumnIndex("stop_stamp"));
			}
			cursor.close();
		}
		// Empty strings, the defaults for a missing row, fail to parse and become null stamps.
		startStamp = parseIsoDateTimeFormatter(startStampStr);
		stopStamp = parseIsoDateTimeFormatter(stopStampStr);
		RecordedData recordedData = new RecordedData(value, startStamp, stopStamp);
		return recordedData;
	}

	/**
	 * Assembles four sources: the URRS upload row, its base row, the document keyed by this same
	 * _id and the suggestion rows keyed by the receipt response id, loaded once for each of the
	 * types 0, 1 and 2 in that order.
	 */
	private URRSTransactionUploadData getURRSTransactionUploadDataFromDatabase(long uploadDataTableRowId)
	{
		String uploadId = "";
		long externalTransactionBaseId = 0;
		String receiptResponseID = "";
		String[] selectionArgs = new String[1];
		selectionArgs[0] = String.valueOf(uploadDataTableRowId);
		Cursor cursor = sExpensesDao.query("urrs_transaction_upload_data",
				ExpensesDatabaseDefinition.URRSTransactionUploadDataDefinition.projectionMap,
				ExpensesDatabaseDefinition.URRSTransactionUploadDataDefinition.LIST_PROJECTION,
				"_id = ?",
				selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				uploadId = cursor.getString(cursor.getColumnIndex("upload_id"));
				externalTransactionBaseId = cursor.getInt(cursor.getColumnIndex("external_transaction_base_id"));
				receiptResponseID = cursor.getString(cursor.getColumnIndex("receipt_response_id"));
			}
			cursor.close();
		}
		// A missing upload row leaves the base id at 0, so the base is built from whatever row 0
		// holds, or from defaults.
		ExternalTransactionBase externalTransactionBase = getExternalTransactionBase(externalTransactionBaseId);
		DocumentUpload documentUpload = getDocumentUploadFromDatabase(uploadDataTableRowId);
		URRSTransactionUploadData result = new URRSTransactionUploadData(externalTransactionBase, uploadId, documentUpload,
                receiptResponseID, getURRSSuggestionDataFromDatabase(receiptResponseID, 0),
                getURRSSuggestionDataFromDatabase(receiptResponseID, 1),
                getURRSSuggestionDataFromDatabase(receiptResponseID, 2));
		return result;
	}

	/**
	 * Returns an empty list rather than null when nothing matches. Each suggestion is built with
	 * iType rather than the stored type column, so a row is returned only under the type it was
	 * queried with.
	 */
	private ArrayList<URRSSuggestionData> getURRSSuggestionDataFromDatabase(String iReceiptResponseId, int iType)
	{
		ArrayList<URRSSuggestionData> ret = null;
		String[] selectionArgs = new String[2];
		selectionArgs[0] = String.valueOf(iReceiptResponseId);
		selectionArgs[1] = String.valueOf(iType);
		Cursor cursor = sExpensesDao.query("urrs_suggestion",
				ExpensesDatabaseDefinition.URRSSuggestionDefinition.projectionMap,
				ExpensesDatabaseDefinition.URRSSuggestionDefinition.LIST_PROJECTION,
				"receipt_response_id = ? AND type = ?",
				selectionArgs, null);
		ret = new ArrayList<URRSSuggestionData>();
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				String value = cursor.getString(cursor.getColumnIndex("value"));
				double confidence = cursor.getDouble(cursor.getColumnIndex("confidence"));
				URRSSuggestionData suggestion = new URRSSuggestionData(value, iType, confidence);
				ret.add(suggestion);
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * A missing row leaves the upload id empty and the base id at 0, so the result is still an
	 * object built from defaults.
	 */
	private ExternalTransactionUploadData getExternalTransactionUploadDataFromDatabase(long uploadDataTableRowId) {
		String uploadId = "";
		long externalTransactionBaseId = 0;
		String[] selectionArgs = new String[1];
		selectionArgs[0] = String.valueOf(uploadDataTableRowId);
		Cursor cursor = sExpensesDao.query("external_transaction_upload_data", 
				ExpensesDatabaseDefinition.ExternalTransactionUploadDataDefinition.projectionMap, 
				ExpensesDatabaseDefinition.ExternalTransactionUploadDataDefinition.LIST_PROJECTION, 
				"_id = ?", 
				selectionArgs, null);
		if (cursor != null) { 
			if (cursor.moveToFirst()) {
				uploadId = cursor.getString(cursor.getColumnIndex("upload_id"));
				externalTransactionBaseId = cursor.getInt(cursor.getColumnIndex("external_transaction_base_id"));
			}
			cursor.close();
		}
		ExternalTransactionBase externalTransactionBase = getExternalTransactionBase(externalTransactionBaseId);
		DocumentUpload documentUpload = getDocumentUploadFromDatabase(uploadDataTableRowId);
		ExternalTransactionUploadData result = new ExternalTransactionUploadData(externalTransactionBase, uploadId, documentUpload);
		return result;
	}
	
	/**
	 * MIN over an empty table still yields one row holding NULL; checking the row count first
	 * keeps -1 as the result for an empty table instead of reading that NULL. Table and column
	 * names are joined into the SQL text, not bound.
	 */
	private long getLowestIdentifier(String iTableName, String iIdentificationColumn) {
		long identifier = -1;
		int rowCount = getRowCount(iTableName);
		if (rowCount > 0) {
			Cursor cursor = sExpensesDao.rawQuery("SELECT MIN( " + iIdentificationColumn + ") FROM " + iTableName, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					identifier = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		return identifier;
	}

	/**
	 * Reads every urrs_status row into a map from _id to status; the key returned is the status
	 * row's _id, not its internal_id. A HashMap's iteration order is unspecified, so with several
	 * candidates which one wins is not defined. Example: rows {1:0, 2:2, 3:1} with ignored [1]
	 * skip 1 as ignored and 2 for status 2, returning 3.
	 */
	private int getNextURRSDocumentIdFromDatabase(List<Integer> iIgnoredDocumentIds)
	{
		Map<Integer, Integer> myDocumentList = new HashMap<Integer, Integer>();
		int rowCount = getRowCount("urrs_status");
		if (rowCount > 0)
		{
			Cursor cursor = sExpensesDao.rawQuery("SELECT * FROM urrs_status", null);
			if (null != cursor) {
				while(cursor.moveToNext())
				{
					int documentId = cursor.getInt(cursor.getColumnIndex("_id"));
					int status = cursor.getInt(cursor.getColumnIndex("status"));
					myDocumentList.put(documentId, status);
				}
				cursor.close();
			}
		}
		Iterator<Map.Entry<Integer, Integer>> iterator = myDocumentList.entrySet().iterator();
		// Return the first document that is not ignored and whose status is neither 2 nor -1
		while (iterator.hasNext())
		{
			Map.Entry<Integer, Integer> entry = iterator.next();
			boolean found = false;
			for (Integer ignoredDocumentID: iIgnoredDocumentIds)
			{
				if (entry.getKey().intValue() == ignoredDocumentID.intValue())
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				if (entry.getValue() == 2 || entry.getValue() == -1)
				{
					// Removing entries is not needed for the result, since nothing reads the map
					// after the loop.
					iterator.remove();
				}
				else
				{
					return entry.getKey();
				}
			}
			else
			{
				iterator.remove();
			}
		}
		return -1;
	}

	/**
	 * Same empty-table guard as getLowestIdentifier. Example: rows with _id 3 and 7 give 7, an
	 * empty table gives -1.
	 */
	private long getHighestIdentifier(String iTableName, String iIdentificationColumn) {
		long identifier = -1;
		int rowCount = getRowCount(iTableName);
		if (rowCount > 0) {
			Cursor cursor = sExpensesDao.rawQuery("SELECT MAX( " + iIdentificationColumn + ") FROM " + iTableName, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					identifier = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		return identifier;
	}

	private String getNextAvailableIdFromDatabase() {
		// Example: highest upload_id 41 gives "42"; an empty table gives -1 + 1, so "0".
		long highestExternalTransactionId = getHighestIdentifier("external_transaction_upload_data", "upload_id");
		return String.valueOf(highestExternalTransactionId+1);
	}

	/**
	 * document_upload rows are keyed by the _id of either upload table, so a new row of either
	 * table takes an _id that neither holds. Row ids start at 1.
	 */
	private long getNextUploadDataRowId() {
		// Example: highest regular _id 5 and highest URRS _id 7 give 8; with both tables empty
		// each maximum is -1, the outer max lifts that to 0, and the result is 1.
		return Math.max(Math.max(getHighestIdentifier("external_transaction_upload_data", "_id"),
				getHighestIdentifier("urrs_transaction_upload_data", "_id")), 0) + 1;
	}

	/**
	 * URRS upload ids are counted only within the URRS table, independent of the regular upload
	 * ids.
	 */
	private String getNextAvailableURRSIdFromDatabase() {
		long highestURRSTransactionId = getHighestIdentifier("urrs_transaction_upload_data", "upload_id");
		return String.valueOf(highestURRSTransactionId+1);
	}

	/**
	 * Counts first, so the MIN query runs only when at least one row qualifies; -1 covers an empty
	 * table, every row having an error, and the only candidate being the excluded one.
	 */
	private long getLowestIdentifierWithNoUploadErrorAsociated(String iExcludedUploadId) {
		long identifier = -1;
		int numTransactionUploadDataInDataBase = getNumTransactionDataInDataBase(iExcludedUploadId);
		if (numTransactionUploadDataInDataBase > 0) {
			String query = "SELECT MIN( _id) FROM " 
					+ "external_transaction_upload_data WHERE " 
					+ "upload_id NOT IN (SELECT "
					+ "upload_id FROM "
					+ "upload_error)";
			Cursor cursor = null;
			if (iExcludedUploadId == null) {
				cursor = sExpensesDao.rawQuery(query, null);
			} else {
				// The exclusion is appended after the subquery's closing parenthesis, so it
				// filters the outer upload rows; the upload id is bound as an argument.
				cursor = sExpensesDao.rawQuery(query+" AND upload_id <> ?", new String[]{iExcludedUploadId});
			}
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					identifier = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		return identifier;
	}
	
	/**
	 * Returns -1 for an empty table and the real count, possibly 0, otherwise. Example: 3 upload
	 * rows, one with a stored error and another excluded, gives 1.
	 */
	private int getNumTransactionDataInDataBase(String iExcludedUploadId) {
		int numTransactionUploadDataInDataBase = -1;
		int rowCount = getRowCount("external_transaction_upload_data");
		if (rowCount > 0) {
			String query = "SELECT COUNT( _id) FROM " 
					+ "external_transaction_upload_data WHERE " 
					+ "upload_id NOT IN (SELECT "
					+ "upload_id FROM "
					+ "upload_error)";
			Cursor cursor = null;
			if (iExcludedUploadId == null) {
				cursor = sExpensesDao.rawQuery(query, null);
			} else {
				cursor = sExpensesDao.rawQuery(query+" AND upload_id <> ?", new String[]{iExcludedUploadId});
			}
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					numTransactionUploadDataInDataBase = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		return numTransactionUploadDataInDataBase;
	}

	/**
	 * Yields 0 when the cursor is null or has no first row, so callers treat a failed count like
	 * an empty table.
	 */
	protected int getRowCount(String iTableName) {
		int rowCount = 0;
		Cursor cursor = null;
		cursor = sExpensesDao.rawQuery("SELECT COUNT(*) "+" FROM " + iTableName, null);
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				rowCount = cursor.getInt(0);
			}
			cursor.close();
		}
		return rowCount;
	}

	/**
	 * Ignores upload errors, unlike getNextItemToSync; null when the table is empty.
	 */
	private ExternalTransactionUploadData getNextExternalTransactionUploadDataFromDatabase() {
		ExternalTransactionUploadData nextExternalTransactionUploadData = null;
		long lowestIdentifier = getLowestIdentifier("external_transaction_upload_data", "_id");
		if (lowestIdentifier >= 0) {
			nextExternalTransactionUploadData = getExternalTransactionUploadDataFromDatabase(lowestIdentifier);
		}
		return nextExternalTransactionUploadData;
	}

	/**
	 * Collects every document id queued for removal under this update row; an empty list when
	 * none.
	 */
	private List<String> getDocumentIdsToRemoveFromDatabase(long iExternalTransactionUpdateUploadDataId) {
		List<String> documentIdsToRemove = new ArrayList<String>();
		String[] selectionArgs = new String[1];
		selectionArgs[0] = String.valueOf(iExternalTransactionUpdateUploadDataId);
		Cursor cursor = sExpensesDao.query("document_id_to_remove", 
				ExpensesDatabaseDefinition.DocumentIdToRemoveDefinition.projectionMap, 
				ExpensesDatabaseDefinition.DocumentIdToRemoveDefinition.LIST_PROJECTION, 
				"external_transaction_update_upload_data_id = ?", 
				selectionArgs, null);
		if (cursor != null) { 
			while (cursor.moveToNext()) {
				String documentIdToRemove = cursor.getString(cursor.getColumnIndex("document_id_to_remove"));
				documentIdsToRemove.add(documentIdToRemove);
			}
			cursor.close();
		}
		return documentIdsToRemove;
	}

	/**
	 * Reads the update row, then loads the upload row it links to and the document ids to remove
	 * keyed by the update row's own _id. A missing update row leaves the link at 0.
	 */
	private ExternalTransactionUpdateUploadData getExternalTransactionUpdateUploadDataFromDatabase(long iUpdateUploadDataTableRowId) {
		String externalTransactionId = "";
		long externalTransactionUploadDataId = 0;
		String[] selectionArgs = new String[1];
		selectionArgs[0] = String.valueOf(iUpdateUploadDataTableRowId);
		Cursor cursor = sExpensesDao.query("external_transaction_update_upload_data", 
				ExpensesDatabaseDefinition.ExternalTransactionUpdateUploadDataDefinition.projectionMap, 
				ExpensesDatabaseDefinition.ExternalTransactionUpdateUploadDataDefinition.LIST_PROJECTION, 
				"_id = ?", 
				selectionArgs, null);
		if (cursor != null) { 
			if (cursor.moveToFirst()) {
				externalTransactionId = cursor.getString(cursor.getColumnIndex("external_transaction_id"));
				externalTransactionUploadDataId = cursor.getLong(cursor.getColumnIndex("external_transaction_upload_data_id"));
			}
			cursor.close();
		}
		ExternalTransactionUploadData externalTransactionUploadData = getExternalTransactionUploadDataFromDatabase(externalTransactionUploadDataId);
		List<String> documentIdsToRemove = getDocumentIdsToRemoveFromDatabase(iUpdateUploadDataTableRowId);
		ExternalTransactionUpdateUploadData externalTransactionUpdateUploadData = new ExternalTransactionUpdateUploadData(externalTransactionUploadData, externalTransactionId, documentIdsToRemove);
		return externalTransactionUpdateUploadData;
	}
	
	/**
	 * The declared type is the upload class, but the object built is the update subclass.
	 */
	private ExternalTransactionUploadData getNextExternalTransactionUpdateUploadDataFromDatabase() {
		ExternalTransactionUploadData nextExternalTransactionUpdateUploadData = null;
		long lowestIdentifier = getLowestIdentifier("external_transaction_update_upload_data", "_id");
		if (lowestIdentifier >= 0) {
			nextExternalTransactionUpdateUploadData = getExternalTransactionUpdateUploadDataFromDatabase(lowestIdentifier);
		}
		return nextExternalTransactionUpdateUploadData;
	}

	/**
	 * Maps a URRS upload id to its row _id; -1 when no row matches.
	 */
	private long getURRSTransactionUploadDataId(String iUploadId) {
		long urrsTransactionUploadDataId = -1;
		String[] selectionArgs = new String[1];
		selectionArgs[0] = iUploadId;
		Cursor cursor = sExpensesDao.query("urrs_transaction_upload_data", 
				ExpensesDatabaseDefinition.URRSTransactionUploadDataDefinition.projectionMap, 
				ExpensesDatabaseDefinition.URRSTransactionUploadDataDefinition.LIST_PROJECTION, 
				"upload_id = ?", 
				selectionArgs, null);
		if (cursor != null) { 
			if (cursor.moveToFirst()) {
				urrsTransactionUploadDataId = cursor.getInt(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}
		return urrsTransactionUploadDataId;
	}


	/**
	 * Maps a receipt response id to the first URRS upload row _id that has it; -1 when none.
	 */
	private long getURRSTransactionUploadDataIdByReceiptResponseId(String iReceiptResponseId) {
		long urrsTransactionUploadDataId = -1;
		String[] selectionArgs = new String[1];
		selectionArgs[0] = iReceiptResponseId;
		Cursor cursor = sExpensesDao.query("urrs_transaction_upload_data",
				ExpensesDatabaseDefinition.URRSTransactionUploadDataDefinition.projectionMap,
				ExpensesDatabaseDefinition.URRSTransactionUploadDataDefinition.LIST_PROJECTION,
				"receipt_response_id = ?",
				selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				urrsTransactionUploadDataId = cursor.getInt(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}
		return urrsTransactionUploadDataId;
	}

	/**
	 * Maps an upload id to its regular upload row _id; -1 when no row matches, which callers test
	 * for before reading or take as the cue to insert.
	 */
	private long getExternalTransactionUploadDataId(String iUploadId) {
		long externalTransactionUploadDataId = -1;
		String[] selectionArgs = new String[1];
		selectionArgs[0] = iUploadId;
		Cursor cursor = sExpensesDao.query("external_transaction_upload_data", 
				ExpensesDatabaseDefinition.ExternalTransactionUploadDataDefinition.projectionMap, 
				ExpensesDatabaseDefinition.ExternalTransactionUploadDataDefinition.LIST_PROJECTION, 
				"upload_id = ?", 
				selectionArgs, null);
		if (cursor != null) { 
			if (cursor.moveToFirst()) {
				externalTransactionUploadDataId = cursor.getInt(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}
		return externalTransactionUploadDataId;
	}

	/**
	 * Picks the lowest upload row with no error, excluding iExcludedUploadId. If an update row
	 * points at it, the full update entity is returned, otherwise the plain upload; null when
	 * nothing qualifies.
	 */
	private Object getNextItemToSyncFromDatabase(String iExcludedUploadId) {
		Object nextItemToSync = null;
		long lowestIdentifierWithNoUploadErrorAsociated = getLowestIdentifierWithNoUploadErrorAsociated(iExcludedUploadId);
		if (lowestIdentifierWithNoUploadErrorAsociated >= 0) {
			long mExternalTransactionUpdateUploadDataId = getExternalTransactionUpdateUploadDataIdByUploadDataId(lowestIdentifierWithNoUploadErrorAsociated);
			if (mExternalTransactionUpdateUploadDataId >= 0) {
				nextItemToSync = getExternalTransactionUpdateUploadDataFromDatabase(mExternalTransactionUpdateUploadDataId);
			} else {
				nextItemToSync = getExternalTransactionUploadDataFromDatabase(lowestIdentifierWithNoUploadErrorAsociated);
			}
		}
		return nextItemToSync;
	}

	private int getItemsToSyncFromDatabase() {
		int numItemsToSync = getNumTransactionDataInDataBase(null);
		return numItemsToSync;
	}

	/**
	 * Builds the response even without a matching row, with an empty message and an empty upload
	 * id. String.valueOf turns a null id into the text "null" before binding.
	 */
	private ExternalTransactionResponseBase getUploadErrorFromDatabase(String iUploadId) {
		String errorMessage = "";
		String uploadId = "";
		String[] selectionArgs = new String[1];
		selectionArgs[0] = String.valueOf(iUploadId);
		Cursor cursor = sExpensesDao.query("upload_error",
				ExpensesDatabaseDefinition.UploadErrorDefinition.projectionMap,
				ExpensesDatabaseDefinition.UploadErrorDefinition.LIST_PROJECTION,
				"upload_id = ?",
				selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				errorMessage = cursor.getString(cursor.getColumnIndex("error_message"));
				uploadId = cursor.getString(cursor.getColumnIndex("upload_id"));
			}
			cursor.close();
		}
		return new ExternalTransactionResponseBase(false, errorMessage, uploadId);
	}
	
	/**
	 * The _id of the error row for this upload id, or -1; the store method uses it to choose
	 * between insert and update.
	 */
	private long getUploadErrorFromDatabaseId(String iUploadId) {
		long uploadErrorId = -1;
		String[] selectionArgs = new String[1];
		selectionArgs[0] = String.valueOf(iUploadId);
		Cursor cursor = sExpensesDao.query("upload_error", 
				ExpensesDatabaseDefinition.UploadErrorDefinition.projectionMap, 
				ExpensesDatabaseDefinition.UploadErrorDefinition.LIST_PROJECTION, 
				"upload_id = ?", 
				selectionArgs, null);
		if (cursor != null) { 
			if (cursor.moveToFirst()) {
				uploadErrorId = cursor.getLong(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}
		return uploadErrorId;
	}

	/**
	 * The row count is taken over all users and only skips the query when the table is entirely
	 * empty; the query itself filters on user_id.
	 */
	private List<URRSTransactionUploadData> getAllURRSTransactionUploadDataFromDatabase(String iUserId) {
		List<URRSTransactionUploadData> urrsTransactionUploadDataList = new ArrayList<URRSTransactionUploadData>();
		int rowCount = getRowCount("urrs_transaction_upload_data");
		if (rowCount > 0) {
			String[] selectionArgs = new String[1];
			selectionArgs[0] = iUserId;
			Cursor cursor = sExpensesDao.query("urrs_transaction_upload_data",
												ExpensesDatabaseDefinition.URRSTransactionUploadDataDefinition.projectionMap,
												ExpensesDatabaseDefinition.URRSTransactionUploadDataDefinition.LIST_PROJECTION,
												"user_id = ?",
												selectionArgs, null);
			if (null != cursor) {
				while (cursor.moveToNext()) {
					long _id = cursor.getInt(cursor.getColumnIndex("_id"));
					String uploadId = cursor.getString(cursor.getColumnIndex("upload_id"));
					long externalTransactionBaseId = cursor.getInt(cursor.getColumnIndex("external_transaction_base_id"));
					String receiptResponseID = cursor.getString(cursor.getColumnIndex("receipt_response_id"));
					ExternalTransactionBase externalTransactionBase = getExternalTransactionBase(externalTransactionBaseId);
					DocumentUpload documentUpload = getDocumentUploadFromDatabase(_id);
					URRSTransactionUploadData externalTransactionUploadData = new URRSTransactionUploadData(
                            externalTransactionBase, uploadId, documentUpload, receiptResponseID,
                            getURRSSuggestionDataFromDatabase(receiptResponseID, 0),
                            getURRSSuggestionDataFromDatabase(receiptResponseID, 1),
                            getURRSSuggestionDataFromDatabase(receiptResponseID, 2));
					urrsTransactionUploadDataList.add(externalTransactionUploadData);
				}
				cursor.close();
			}
		}
		return urrsTransactionUploadDataList;
	}

	/**
	 * Reads every upload row, then loads each row's base and document with further queries while
	 * the cursor stays open.
	 */
	private List<ExternalTransactionUploadData> getAllExternalTransactionUploadDataFromDatabase() {
		List<ExternalTransactionUploadData> externalTransactionUploadDataList = new ArrayList<ExternalTransactionUploadData>();
		int rowCount = getRowCount("external_transaction_upload_data");
		if (rowCount > 0) {
			Cursor cursor = sExpensesDao.rawQuery("SELECT * FROM external_transaction_upload_data", null);
			if (null != cursor) {
				while (cursor.moveToNext()) {
					long _id = cursor.getInt(cursor.getColumnIndex("_id"));
					String uploadId = cursor.getString(cursor.getColumnIndex("upload_id"));
					long externalTransactionBaseId = cursor.getInt(cursor.getColumnIndex("external_transaction_base_id"));
					ExternalTransactionBase externalTransactionBase = getExternalTransactionBase(externalTransactionBaseId);
					DocumentUpload documentUpload = getDocumentUploadFromDatabase(_id);
					ExternalTransactionUploadData externalTransactionUploadData = new ExternalTransactionUploadData(externalTransactionBase, uploadId, documentUpload);
					externalTransactionUploadDataList.add(externalTransactionUploadData);
				}
				cursor.close();
			}
		}
		return externalTransactionUploadDataList;
	}

	/**
	 * Each update row is expanded with its upload row and its own document ids to remove.
	 */
	private List<ExternalTransactionUpdateUploadData> getAllExternalTransactionUpdateUploadDataFromDatabase() {
		List<ExternalTransactionUpdateUploadData> externalTransactionUpdateUploadDataList = new ArrayList<ExternalTransactionUpdateUploadData>();
		int rowCount = getRowCount("external_transaction_update_upload_data");
		if (rowCount > 0) {
			Cursor cursor = sExpensesDao.rawQuery("SELECT * FROM external_transaction_update_upload_data", null);
			if (null != cursor) {
				while (cursor.moveToNext()) {
					long _id = cursor.getInt(cursor.getColumnIndex("_id"));
					String externalTransactionId = cursor.getString(cursor.getColumnIndex("external_transaction_id"));
					long externalTransactionUploadDataId = cursor.getLong(cursor.getColumnIndex("external_transaction_upload_data_id"));
					ExternalTransactionUploadData externalTransactionUploadData = getExternalTransactionUploadDataFromDatabase(externalTransactionUploadDataId);
					List<String> documentIdsToRemove = getDocumentIdsToRemoveFromDatabase(_id);
					ExternalTransactionUpdateUploadData externalTransactionUpdateUploadData = new ExternalTransactionUpdateUploadData(externalTransactionUploadData, externalTransactionId, documentIdsToRemove);
					externalTransactionUpdateUploadDataList.add(externalTransactionUpdateUploadData);
				}
				cursor.close();
			}
		}
		return externalTransactionUpdateUploadDataList;
	}

	/**
	 * Returns every external id that has a marker row; an empty list when the table is empty.
	 */
	private List<String> getAllExternalTransactionIdsToRemoveFromDatabase() {
		List<String> externalTransactionIdList = new ArrayList<String>();
		int rowCount = getRowCount("external_transaction_ids_to_remove");
		if (rowCount > 0) {
			Cursor cursor = sExpensesDao.rawQuery("SELECT * FROM external_transaction_ids_to_remove", null);
			if (null != cursor) {
				while (cursor.moveToNext()) {
					String externalTransactionId = cursor.getString(cursor.getColumnIndex("external_transaction_id"));
					externalTransactionIdList.add(externalTransactionId);
				}
				cursor.close();
			}
		}
		return externalTransactionIdList;
	}

	/**
	 * Hops from the external transaction id through the update row to its upload row's upload_id;
	 * empty string when no update row exists for it.
	 */
	private String getUploadIdFromExternalTransactionId(String iExternalTransactionId) {
		String uploadId = "";
		long externalTransactionUploadDataId = -1;
		String[] selectionArgs = new String[1];
		selectionArgs[0] = iExternalTransactionId;
		Cursor cursor = sExpensesDao.query("external_transaction_update_upload_data", 
				ExpensesDatabaseDefinition.ExternalTransactionUpdateUploadDataDefinition.projectionMap, 
				ExpensesDatabaseDefinition.ExternalTransactionUpdateUploadDataDefinition.LIST_PROJECTION, 
				"external_transaction_id = ?", 
				selectionArgs, null);
		if (cursor != null) { 
			if (cursor.moveToFirst()) {
				externalTransactionUploadDataId = cursor.getLong(cursor.getColumnIndex("external_transaction_upload_data_id"));
			}
			cursor.close();
		}
		if (externalTransactionUploadDataId != -1) {
			ExternalTransactionUploadData externalTransactionUploadData = getExternalTransactionUploadDataFromDatabase(externalTransactionUploadDataId);
			uploadId = externalTransactionUploadData.uploadId;
		}
		return uploadId;
	}

	/**
	 * The marker row's _id, or -1 when this external id has not been queued for removal.
	 */
	private long getExternalTransactionDataId(String iExternalTransactionId) {
		long externalTransactionDataId = -1;
		String[] selectionArgs = new String[1];
		selectionArgs[0] = iExternalTransactionId;
		Cursor cursor = sExpensesDao.query("external_transaction_ids_to_remove", 
				ExpensesDatabaseDefinition.ExternalTransactionIdsToRemoveDefinition.projectionMap, 
				ExpensesDatabaseDefinition.ExternalTransactionIdsToRemoveDefinition.LIST_PROJECTION, 
				"external_transaction_id = ?", 
				selectionArgs, null);
		if (cursor != null) { 
			if (cursor.moveToFirst()) {
				externalTransactionDataId = cursor.getLong(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}
		return externalTransactionDataId;
	}

	/**
	 * The column name external_transacion_id is spelled as in the writer and the delete method,
	 * and all three must stay in step.
	 */
	private List<DocumentInfo> getDocumentInfoListFromDatabase (String iExternalTransactionId) {
		List<DocumentInfo> documentInfoList = new ArrayList<DocumentInfo>();
		String[] selectionArgs = new String[1];
		selectionArgs[0] = iExternalTransactionId;
		Cursor cursor = sExpensesDao.query("document_info", 
				ExpensesDatabaseDefinition.DocumentInfoDefinition.projectionMap, 
				ExpensesDatabaseDefinition.DocumentInfoDefinition.LIST_PROJECTION, 
				"external_transacion_id = ?", 
				selectionArgs, null);
		if (cursor != null) { 
			while (cursor.moveToNext()) {
				String documentId = cursor.getString(cursor.getColumnIndex("document_id"));
				String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
				int dataSize = cursor.getInt(cursor.getColumnIndex("data_size"));
				String documentLabel = cursor.getString(cursor.getColumnIndex("label"));
				// has_thumbnail is stored inverted: 0 means true and 1 false, the encoding
				// createDocumentInfoContentValues writes.
				boolean hasThumbnail = cursor.getInt(cursor.getColumnIndex("has_thumbnail"))==0?true:false;
				DocumentInfo documentInfo = new DocumentInfo(documentId, mimeType, dataSize, documentLabel, hasThumbnail);
				documentInfoList.add(documentInfo);
			}
			cursor.close();
		}
		return documentInfoList;
	}

	/**
	 * Only segment_id is ordered; points within a segment come in whatever order the query yields.
	 */
	private GPSTrack getGPSTrackFromDatabase() {
		GPSTrack track = new GPSTrack(new ArrayList<>());
		Cursor cursor = sExpensesDao.query("gps_track",
											ExpensesDatabaseDefinition.GPSTrackDefinition.projectionMap,
											ExpensesDatabaseDefinition.GPSTrackDefinition.LIST_PROJECTION, null, null,
											"segment_id");
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				int segmentId = cursor.getInt(cursor.getColumnIndex("segment_id"));
				String timeStampString = cursor.getString(cursor.getColumnIndex("time_stamp"));
				Date timeStamp = parseIsoDateTimeFormatter(timeStampString);
				// Coordinates are stored as text from Double.toString, which Double.valueOf parses
				// back to exactly the same double.
				double latitude = Double.valueOf(cursor.getString(cursor.getColumnIndex("latitude")));
				double longitude = Double.valueOf(cursor.getString(cursor.getColumnIndex("longitude")));
				GPSTrackPoint point = new GPSTrackPoint(timeStamp, latitude, longitude);
				track.addPoint(segmentId, point);
			}
			cursor.close();
		}
		return track;
	}

	/** CREATE CONTENT VALUES **/
	private ContentValues createURRSTransactionUploadDataContentValues(long iTableKey, 
			URRSTransactionUploadData iURRSTransactionUploadData, String iUserId) {
		ContentValues values = new ContentValues();
		values.put("external_transaction_base_id", iTableKey);
		values.put("upload_id", iURRSTransactionUploadData.uploadId);
		values.put("receipt_response_id", iURRSTransactionUploadData.receiptResponseId);
		values.put("user_id", iUserId);
		return values;
	}

	/**
	 * The type stored is the suggestion's own type field, which the reader later matches against
	 * 0, 1 or 2.
	 */
	private ContentValues createURRSSuggestionContentValues(String iReceiptResponseId, URRSSuggestionData iURRSSuggestionData)
	{
		ContentValues values = new ContentValues();
		values.put("receipt_response_id", iReceiptResponseId);
		values.put("value", iURRSSuggestionData.value);
		values.put("type", iURRSSuggestionData.type);
		values.put("confidence", iURRSSuggestionData.confidence);
		return values;
	}

	/**
	 * Passing -1 leaves _id out, so an update does not rewrite the key.
	 */
	private ContentValues createExternalTransactionUploadDataContentValues(long iTableKey, 
			ExternalTransactionUploadData iExternalTransactionUploadData) {
		return createExternalTransactionUploadDataContentValues(iTableKey, iExternalTransactionUploadData, -1);
	}

	private ContentValues createExternalTransactionUploadDataContentValues(long iTableKey, 
			ExternalTransactionUploadData iExternalTransactionUploadData, long aExternalTransactionId) {
		ContentValues values = new ContentValues();
		// Only an id other than -1 becomes an explicit _id, which lets a moved URRS row keep its
		// id and its document.
		if (aExternalTransactionId != -1)
		{
			values.put("_id", aExternalTransactionId);
		}
		values.put("external_transaction_base_id", iTableKey);
		values.put("upload_id", iExternalTransactionUploadData.uploadId);
		return values;
	}

	/**
	 * Null dates and attributes are written as empty strings, which the readers turn back into a
	 * null date and empty attribute pairs.
	 */
	private ContentValues createExternalTransactionBaseContentValues(ExternalTransactionBase iExternalTransactionBase) {
		ContentValues values = new ContentValues();
		values.put("source_id", iExternalTransactionBase.sourceId);
		values.put("amount", iExternalTransactionBase.amount);
		values.put("quantity", iExternalTransactionBase.quantity);
		values.put("date", iExternalTransactionBase.date != null ? GeneralFunctionality.ISO_DATE_TIME_FORMATTER.format(iExternalTransactionBase.date) : "");
		values.put("expense_type_id", iExternalTransactionBase.expenseTypeId);
		values.put("currency_code", iExternalTransactionBase.currencyCode);
		values.put("vat_info", iExternalTransactionBase.vat);
		values.put("description", iExternalTransactionBase.description);
		values.put("dim1", iExternalTransactionBase.dim1 != null ? iExternalTransactionBase.dim1.getAttributeValue() : "");
		values.put("dim1_description", iExternalTransactionBase.dim1 != null ? iExternalTransactionBase.dim1.getDescription() : "");
		values.put("dim2", iExternalTransactionBase.dim2 != null ? iExternalTransactionBase.dim2.getAttributeValue() : "");
		values.put("dim2_description", iExternalTransactionBase.dim2 != null ? iExternalTransactionBase.dim2.getDescription() : "");
		values.put("dim3", iExternalTransactionBase.dim3 != null ? iExternalTransactionBase.dim3.getAttributeValue() : "");
		values.put("dim3_description", iExternalTransactionBase.dim3 != null ? iExternalTransactionBase.dim3.getDescription() : "");
		values.put("dim4", iExternalTransactionBase.dim4 != null ? iExternalTransactionBase.dim4.getAttributeValue() : "");
		values.put("dim4_description", iExternalTransactionBase.dim4 != null ? iExternalTransactionBase.dim4.getDescription() : "");
		values.put("dim5", iExternalTransactionBase.dim5 != null ? iExternalTransactionBase.dim5.getAttributeValue() : "");
		values.put("dim5_description", iExternalTransactionBase.dim5 != null ? iExternalTransactionBase.dim5.getDescription() : "");
		values.put("dim6", iExternalTransactionBase.dim6 != null ? iExternalTransactionBase.dim6.getAttributeValue() : "");
		values.put("dim6_description", iExternalTransactionBase.dim6 != null ? iExternalTransactionBase.dim6.getDescription() : "");
		values.put("dim7", iExternalTransactionBase.dim7 != null ? iExternalTransactionBase.dim7.getAttributeValue() : "");
		values.put("dim7_description", iExternalTransactionBase.dim7 != null ? iExternalTransactionBase.dim7.getDescription() : "");
		values.put("tax_code", iExternalTransactionBase.taxCode != null ? iExternalTransactionBase.taxCode.getAttributeValue() : "");
		values.put("tax_code_description", iExternalTransactionBase.taxCode != null ? iExternalTransactionBase.taxCode.getDescription() : "");
		values.put("tax_system", iExternalTransactionBase.taxSystem != null ? iExternalTransactionBase.taxSystem.getAttributeValue() : "");
		values.put("tax_system_description", iExternalTransactionBase.taxSystem != null ? iExternalTransactionBase.taxSystem.getDescription() : "");
		return values;
	}

	/**
	 * The base row's key links this recorded data row to its transaction; null stamps are stored
	 * as empty strings.
	 */
	private ContentValues createRecordedDataContentValues(long iExternalTransactionBaseTableId, RecordedData iRecordedData) {
		ContentValues values = new ContentValues();
		values.put("external_transaction_base_id", iExternalTransactionBaseTableId);
		values.put("value", iRecordedData.value);
		values.put("start_stamp", iRecordedData.startStamp != null ? GeneralFunctionality.ISO_DATE_TIME_FORMATTER.format(iRecordedData.startStamp) : "");
		values.put("stop_stamp", iRecordedData.stopStamp != null ? GeneralFunctionality.ISO_DATE_TIME_FORMATTER.format(iRecordedData.stopStamp) : "");
		return values;
	}

	/**
	 * Keyed by the owning upload row's _id, from either upload table.
	 */
	private ContentValues createDocumentUploadContentValues(long iExternalTransactionUploadDataTableId, DocumentUpload iDocumentUpload) {
		ContentValues values = new ContentValues();
		values.put("external_transaction_upload_data_id", iExternalTransactionUploadDataTableId);
		values.put("file_name", iDocumentUpload.fileName);
		values.put("file_content", iDocumentUpload.fileContent);
		values.put("file_path", iDocumentUpload.filePath);
		return values;
	}

	/**
	 * File content is stored in the row itself alongside the name and path.
	 */
	private ContentValues createURRSDocumentContentValues(DocumentUpload iDocument, String iReceiptResponseID, String iUserId)
	{
		ContentValues values = new ContentValues();
		values.put("file_name", iDocument.fileName);
		values.put("file_content", iDocument.fileContent);
		values.put("file_path", iDocument.filePath);
		values.put("receipt_response_id", iReceiptResponseID);
		values.put("user_id", iUserId);
		return values;
	}

	/**
	 * Sets only internal_id and status; the status row's own _id comes from the database.
	 */
	private ContentValues createURRSStatusContentValues(long iInternalId, int iStatus)
	{
		ContentValues values = new ContentValues();
		values.put("internal_id", iInternalId);
		values.put("status", iStatus);
		return values;
	}

	/**
	 * The whole response is serialised with Gson into json_response; receipt_id is copied out into
	 * its own column so rows can be found and deleted by it.
	 */
	private ContentValues createReceiptResponseContentValues(long iInternalId, ReceiptResponse iReceiptResponse, String iUserId)
	{
		ContentValues values = new ContentValues();
		values.put("receipt_id", iReceiptResponse.ReceiptId);
		values.put("internal_id", iInternalId);
		values.put("user_id", iUserId);
		Gson gson = new Gson();
		String json = gson.toJson(iReceiptResponse);
		values.put("json_response", json);
		return values;
	}

	/**
	 * Links the update row to its upload row by that row's _id.
	 */
	private ContentValues createExternalTransactionUpdateUploadDataContentValues(long iExternalTransactionUploadDataTableId, ExternalTransactionUpdateUploadData iExternalTransactionUpdateUploadData) {
		ContentValues values = new ContentValues();
		values.put("external_transaction_id", iExternalTransactionUpdateUploadData.externalTransactionId);
		values.put("external_transaction_upload_data_id", iExternalTransactionUploadDataTableId);
		return values;
	}

	/**
	 * One row per document id, all keyed by the update row's _id.
	 */
	private ContentValues createDocumentIdToRemoveContentValues(long iExternalTransactionUpdateUploadDataTableKey, String iDocumentIdToRemove) {
		ContentValues values = new ContentValues();
		values.put("external_transaction_update_upload_data_id", iExternalTransactionUpdateUploadDataTableKey);
		values.put("document_id_to_remove", iDocumentIdToRemove);
		return values;
	}

	/**
	 * Keyed by upload_id, which is what the sync queries compare against.
	 */
	private ContentValues createUploadErrorContentValues(ExternalTransactionResponseBase iExternalTransactionResponseBase) {
		ContentValues values = new ContentValues();
		values.put("error_message", iExternalTransactionResponseBase.errorMessage);
		values.put("upload_id", iExternalTransactionResponseBase.uploadId);
		return values;
	}

	/**
	 * A marker row holding just the external id.
	 */
	private ContentValues createExternalTransactionDataContentValues(String iExternalTransactionId) {
		ContentValues values = new ContentValues();
		values.put("external_transaction_id", iExternalTransactionId);
		return values;
	}

	/**
	 * Writes 0 for a document with a thumbnail and 1 without; example: hasThumbnail true is stored
	 * as 0 and read back as true.
	 */
	private ContentValues createDocumentInfoContentValues(String iExternalTransactionId, DocumentInfo iDocumentInfo) {
		ContentValues values = new ContentValues();
		values.put("document_id", iDocumentInfo.documentId);
		values.put("mime_type", iDocumentInfo.mimeType);
		values.put("data_size", iDocumentInfo.dataSize);
		values.put("label", iDocumentInfo.label);
		values.put("has_thumbnail", iDocumentInfo.hasThumbnail ? 0 : 1);
		values.put("external_transacion_id", iExternalTransactionId);
		return values;
	}

	/**
	 * A null timestamp is stored as an empty string and reads back as null.
	 */
	private ContentValues createGPSTrackPointContentValues(int iSegmentId, GPSTrackPoint iPoint)
	{
		ContentValues values = new ContentValues();
		values.put("segment_id", iSegmentId);
		values.put("time_stamp", iPoint.timeStamp != null ? GeneralFunctionality.ISO_DATE_TIME_FORMATTER.format(iPoint.timeStamp) : "");
		values.put("latitude", Double.toString(iPoint.latlng.latitude));
		values.put("longitude", Double.toString(iPoint.latlng.longitude));
		return values;
	}

	/** ADD/UPDATE METHODS **/
	private long storeURRSTransactionUploadDataIntoDatabase(URRSTransactionUploadData iURRSTransactionUploadData, String iUserId) {
		long urrsTransactionUploadDataId = getURRSTransactionUploadDataId(iURRSTransactionUploadData.uploadId);
		long returnValue = -1;
		if (urrsTransactionUploadDataId == -1) {
			returnValue = addURRSTransactionUploadDataIntoDatabase(iURRSTransactionUploadData, iUserId);
		} else {
			// The row id is narrowed to int for the update helper.
			returnValue = updateURRSTransactionUploadDataIntoDatabase((int)urrsTransactionUploadDataId, iURRSTransactionUploadData, iUserId);
		}
		return returnValue;
	}

	/**
	 * Returns the upload row _id on both paths: the insert result or the existing key.
	 */
	private long storeExternalTransactionUploadDataIntoDatabase(ExternalTransactionUploadData iExternalTransactionUploadData) {
		long externalTransactionUploadDataId = getExternalTransactionUploadDataId(iExternalTransactionUploadData.uploadId);
		long returnValue = -1;
		if (externalTransactionUploadDataId == -1) {
			returnValue = addExternalTransactionUploadDataIntoDatabase(iExternalTransactionUploadData);
		} else {
			returnValue = updateExternalTransactionUploadDataIntoDatabase((int)externalTransactionUploadDataId, iExternalTransactionUploadData);
		}
		return returnValue;
	}

	/**
	 * Moves URRS data into the regular queue. The URRS row is found by receipt response id, a new
	 * base row is inserted, and the new upload row takes the URRS row's _id.
	 */
	private long storeExternalTransactionUploadDataFromURRSTransactionUploadDataIntoDatabase(URRSTransactionUploadData iURRSTransactionUploadData) {
		long urrsTransactionUploadDataIdByReceiptResponse = getURRSTransactionUploadDataIdByReceiptResponseId(iURRSTransactionUploadData.receiptResponseId);
		// A new base row is inserted for the moved data rather than reusing the URRS row's own
		// base row.
		long externalTransactionBaseId = addExternalTransactionBaseIntoDatabase(iURRSTransactionUploadData);
		// Reusing the URRS row's _id means the document_upload row keyed by that id now belongs to
		// the new upload row; if no URRS row was found, -1 lets the database pick the _id.
		ContentValues values = createExternalTransactionUploadDataContentValues(externalTransactionBaseId, iURRSTransactionUploadData, urrsTransactionUploadDataIdByReceiptResponse);
		long returnValue = sExpensesDao.insert("external_transaction_upload_data", values);
		// The code takes -1 from insert as failure and deletes the base and recorded data it just
		// wrote, leaving the URRS row and its suggestions in place.
		if (returnValue == -1) {
			deleteRecordedDataFromDatabase(externalTransactionBaseId);
			deleteExternalTransactionBaseFromDatabase(externalTransactionBaseId);
			return returnValue;
		}
		// Only after a successful insert are the suggestions and the URRS row removed, so the data
		// is never missing from both tables.
		deleteURRSSuggestionsFromDatabase(iURRSTransactionUploadData.receiptResponseId);
		sExpensesDao.delete("urrs_transaction_upload_data",
				"_id = ?",
				new String[]{String.valueOf(urrsTransactionUploadDataIdByReceiptResponse)});
		return returnValue;
	}

	/**
	 * The key passed to the update path is the upload row's _id; that helper finds the update row
	 * through it.
	 */
	private long storeExternalTransactionUpdateUploadDataIntoDatabase(ExternalTransactionUpdateUploadData iExternalTransactionUpdateUploadData) {
		long externalTransactionUploadDataId = getExternalTransactionUploadDataId(iExternalTransactionUpdateUploadData.uploadId);
		long returnValue = -1;
		if (externalTransactionUploadDataId == -1) {
			returnValue = addExternalTransactionUpdateUploadDataIntoDatabase(iExternalTransactionUpdateUploadData);
		} else {
			returnValue = updateExternalTransactionUpdateUploadDataIntoDatabase((int)externalTransactionUploadDataId, iExternalTransactionUpdateUploadData);
		}
		return returnValue;
	}
	
	/**
	 * Returns the error row's id on insert, or the updateById result on update.
	 */
	private long storeUploadErrorIntoDatabase(ExternalTransactionResponseBase iExternalTransactionResponseBase) {
		long uploadErrorId = getUploadErrorFromDatabaseId(iExternalTransactionResponseBase.uploadId);
		long returnValue = -1;
		if (uploadErrorId == -1) {
			returnValue = addUploadErrorIntoDatabase(iExternalTransactionResponseBase);
		} else {
			returnValue = updateUploadErrorIntoDatabase((int)uploadErrorId, iExternalTransactionResponseBase);
		}
		return returnValue;
	}

	/**
	 * Queues a removal as an ordinary upload plus update row, so the sync loop picks it up like
	 * any edit. The update row gets no document ids to remove; a marker row and any document info
	 * are added.
	 */
	private long storeExternalTransactionDataToRemoveIntoDatabase(ExternalTransactionData iExternalTransactionData) {
		ExternalTransactionUploadData externalTransactionUploadData = new ExternalTransactionUploadData(iExternalTransactionData, "", null);
		ExternalTransactionUpdateUploadData externalTransactionUpdateUploadData =
				new ExternalTransactionUpdateUploadData(externalTransactionUploadData, iExternalTransactionData.externalTransactionId, null);
		// The plain upload insert assigns a new uploadId and base row; its result, the upload row
		// _id, is what the update row links to.
		long externalTransactionUpdateUploadDataTableKey = addExternalTransactionUploadDataIntoDatabase(externalTransactionUpdateUploadData);
		ContentValues values = createExternalTransactionUpdateUploadDataContentValues(externalTransactionUpdateUploadDataTableKey, externalTransactionUpdateUploadData);
		sExpensesDao.insert("external_transaction_update_upload_data", values);
		values = createExternalTransactionDataContentValues(iExternalTransactionData.externalTransactionId);
		// The marker row's insert result is returned, though the STORE case returns the generated
		// upload id instead.
		long returnValue = sExpensesDao.insert("external_transaction_ids_to_remove", values);
		if (!iExternalTransactionData.documents.isEmpty()) {
			addDocumentInfoIntoDatabase(iExternalTransactionData.externalTransactionId, iExternalTransactionData.documents);
		}
		return returnValue;
	}

	/**
	 * Order matters: the base row is inserted first for its key, then the upload id and the shared
	 * _id are chosen, then the document is keyed by the insert result and the suggestions by the
	 * receipt response id.
	 */
	private long addURRSTransactionUploadDataIntoDatabase(URRSTransactionUploadData iURRSTransactionUploadData, String iUserId) {
		long externalTransactionBaseId = addExternalTransactionBaseIntoDatabase(iURRSTransactionUploadData);
		iURRSTransactionUploadData.uploadId = getNextAvailableURRSIdFromDatabase();
		ContentValues values = createURRSTransactionUploadDataContentValues(externalTransactionBaseId, iURRSTransactionUploadData, iUserId);
		// Taken from getNextUploadDataRowId so the document_upload key cannot collide with that of
		// a regular upload row.
		values.put("_id", getNextUploadDataRowId());
		long returnValue = sExpensesDao.insert("urrs_transaction_upload_data", values);
		if (iURRSTransactionUploadData.documentToAdd != null) {
			addDocumentUploadIntoDatabase(returnValue, iURRSTransactionUploadData.documentToAdd);
		}
		addURRSSuggestionsIntoDatabase(iURRSTransactionUploadData);
		return returnValue;
	}

	/**
	 * Inserts the base row, the upload row and an optional document, and returns the upload row's
	 * insert result.
	 */
	private long addExternalTransactionUploadDataIntoDatabase(ExternalTransactionUploadData iExternalTransactionUploadData) {
		long externalTransactionBaseId = addExternalTransactionBaseIntoDatabase(iExternalTransactionUploadData);
		// Overwrites the caller's uploadId; this is how the caller and the STORE case learn the
		// generated id.
		iExternalTransactionUploadData.uploadId = getNextAvailableIdFromDatabase();
		ContentValues values = createExternalTransactionUploadDataContentValues(externalTransactionBaseId, iExternalTransactionUploadData, getNextUploadDataRowId());
		long returnValue = sExpensesDao.insert("external_transaction_upload_data", values);
		if (iExternalTransactionUploadData.documentToAdd != null) {
			addDocumentUploadIntoDatabase(returnValue, iExternalTransactionUploadData.documentToAdd);
		}
		return returnValue;
	}

	/**
	 * Inserts the base row and, when present, a recorded_data row keyed by the new base id.
	 */
	private long addExternalTransactionBaseIntoDatabase(ExternalTransactionBase iExternalTransactionUploadData) {
		ContentValues values = createExternalTransactionBaseContentValues(iExternalTransactionUploadData);
		long returnValue = sExpensesDao.insert("external_transaction_base", values);
		if (iExternalTransactionUploadData.recordedData != null) {
			addRecordedDataIntoDatabase(returnValue, iExternalTransactionUploadData.recordedData);
		}
		return returnValue;
	}

	private void addRecordedDataIntoDatabase(long iExternalTransactionBaseTableId, RecordedData iRecordedData) {
		ContentValues values = createRecordedDataContentValues(iExternalTransactionBaseTableId, iRecordedData);
		sExpensesDao.insert("recorded_data", values);
	}

	private void addDocumentUploadIntoDatabase(long iExternalTransactionUploadDataTableId, DocumentUpload iDocumentUpload) {
		ContentValues values = createDocumentUploadContentValues(iExternalTransactionUploadDataTableId, iDocumentUpload);
		sExpensesDao.insert("document_upload", values);
	}

	/**
	 * Updates the response when one is already stored for this internal id and user, inserts one
	 * otherwise, then sets the urrs_status row with this internal_id to iStatus.
	 */
	private int addReceiptResponseIntoDatabase(int iInternalId, ReceiptResponse iReceiptResponse, int iStatus, String iUserId)
	{
		// Goes through the public getReceiptResponse, so a second executeTransaction starts inside
		// the one already running; how that nests is up to ExpensesDAO.beginTransaction.
		ReceiptResponse response = getReceiptResponse(iInternalId, iUserId);
		int receiptResponseID = -1;
		ContentValues values;
		if (response != null) {
			values = createReceiptResponseContentValues(iInternalId, iReceiptResponse, iUserId);
			// The update matches internal_id only, not user, and returns whatever updateById
			// returns rather than a row id.
			receiptResponseID = sExpensesDao.updateById("urrs_receipt_response", values, iInternalId, "internal_id");
		}
		else {
			values = createReceiptResponseContentValues(iInternalId, iReceiptResponse, iUserId);
			// The insert result is narrowed to int before being returned.
			receiptResponseID = (int) sExpensesDao.insert("urrs_receipt_response", values);
		}
		values = createURRSStatusContentValues(iInternalId, iStatus);
		// Only updates; when no status row has this internal_id, nothing is written.
		sExpensesDao.updateById("urrs_status", values, iInternalId, "internal_id");
		return receiptResponseID;
	}

	/**
	 * The document insert result is used as the status row's internal_id, linking the two rows;
	 * status 0 is the starting state.
	 */
	private int addURRSDocumentIntoDatabase(DocumentUpload iDocument, String iReceiptResponseID, String iUserId)
	{
		ContentValues values = createURRSDocumentContentValues(iDocument, iReceiptResponseID, iUserId);
		int mURRSDocumentId = (int)sExpensesDao.insert("urrs_document", values);
		values = createURRSStatusContentValues(mURRSDocumentId, 0);
		sExpensesDao.insert("urrs_status", values);
		return mURRSDocumentId;
	}

	/**
	 * Inserts the upload row first, since its _id is the link the update row stores; document ids
	 * to remove are then keyed by the update row's id.
	 */
	private long addExternalTransactionUpdateUploadDataIntoDatabase(ExternalTransactionUpdateUploadData iExternalTransactionUpdateUploadData) {
		long externalTransactionUploadDataId = addExternalTransactionUploadDataIntoDatabase(iExternalTransactionUpdateUploadData);
		ContentValues values = createExternalTransactionUpdateUploadDataContentValues(externalTransactionUploadDataId, iExternalTransactionUpdateUploadData);
		long returnValue = sExpensesDao.insert("external_transaction_update_upload_data", values);
		// A null list adds nothing; an empty list loops zero times.
		if (iExternalTransactionUpdateUploadData.documentIdsToRemove != null) {
			addDocumentIdToRemoveIntoDatabase(returnValue, iExternalTransactionUpdateUploadData.documentIdsToRemove);
		}
		return returnValue;
	}

	/**
	 * One insert per id, all inside the caller's transaction.
	 */
	private void addDocumentIdToRemoveIntoDatabase(long iExternalTransactionUpdateUploadDataId, List<String> iDocumentIdsToRemove) {
		for (String documentIdToRemove: iDocumentIdsToRemove) {
			ContentValues values = createDocumentIdToRemoveContentValues(iExternalTransactionUpdateUploadDataId, documentIdToRemove);
			sExpensesDao.insert("document_id_to_remove", values);
		}
	}
	
	/**
	 * Returns the insert result of the error row.
	 */
	private long addUploadErrorIntoDatabase(ExternalTransactionResponseBase iExternalTransactionResponseBase) {
		ContentValues values = createUploadErrorContentValues(iExternalTransactionResponseBase);
		long returnValue = sExpensesDao.insert("upload_error", values);
		return returnValue;
	}

	/**
	 * One document_info row per entry, each keyed by the external transaction id.
	 */
	private void addDocumentInfoIntoDatabase(String iExternalTransactionId, List<DocumentInfo> iDocumentInfoList) {
		for (DocumentInfo documentInfo: iDocumentInfoList) {
			ContentValues values = createDocumentInfoContentValues(iExternalTransactionId, documentInfo);
			sExpensesDao.insert("document_info", values);
		}
	}

	/**
	 * One insert per point, all stored under the same segment id.
	 */
	private void addGPSTrackPointsIntoDatabase(int iSegmentId, List<GPSTrackPoint> iPoints)
	{
		for (GPSTrackPoint point: iPoints)
		{
			ContentValues values = createGPSTrackPointContentValues(iSegmentId, point);
			sExpensesDao.insert("gps_track", values);
		}
	}

	/**
	 * The three lists are written in the same way and must not be null, since each is iterated
	 * directly.
	 */
	private void addURRSSuggestionsIntoDatabase(URRSTransactionUploadData iData)
	{
		for (URRSSuggestionData data: iData.expenseTypeSuggestionList)
		{
			ContentValues contentValues = createURRSSuggestionContentValues(iData.receiptResponseId, data);
			sExpensesDao.insert("urrs_suggestion", contentValues);
		}
		for (URRSSuggestionData data: iData.currencySuggestionList)
		{
			ContentValues contentValues = createURRSSuggestionContentValues(iData.receiptResponseId, data);
			sExpensesDao.insert("urrs_suggestion", contentValues);
		}
		for (URRSSuggestionData data: iData.vatSuggestionList)
		{
			ContentValues contentValues = createURRSSuggestionContentValues(iData.receiptResponseId, data);
			sExpensesDao.insert("urrs_suggestion", contentValues);
		}
	}

	/**
	 * Returns -1 for a null document without touching the database; otherwise every column,
	 * content included, is replaced.
	 */
	private int updateURRSDocumentIntoDatabase(int iDocumentId, DocumentUpload iDocument, String iReceiptResponseID, String iUserId)
	{
		int returnValue = -1;
		if (iDocument != null) {
			ContentValues values = createURRSDocumentContentValues(iDocument, iReceiptResponseID, iUserId);
			returnValue = sExpensesDao.updateById("urrs_document", values, iDocumentId, "_id");
		}
		return returnValue;
	}

	/**
	 * Rewrites the existing base row with the data's base fields, then the upload row, then syncs
	 * the document: add it if none is stored, replace it if one is, delete it when documentToAdd
	 * is null.
	 */
	private long updateURRSTransactionUploadDataIntoDatabase(int iURRSTransactionUploadDataTableKey, 
			URRSTransactionUploadData iURRSTransactionUploadData, String iUserId) {
		long externalTransactionBaseId = getURRSTransactionBaseId(iURRSTransactionUploadDataTableKey);
		// A fresh ExternalTransactionBase is built from the fields so only base columns are passed
		// to the base update.
		updateExternalTransactionBaseIntoDatabase((int)externalTransactionBaseId, new ExternalTransactionBase(iURRSTransactionUploadData.sourceId, 
				iURRSTransactionUploadData.amount, iURRSTransactionUploadData.quantity, iURRSTransactionUploadData.date, iURRSTransactionUploadData.expenseTypeId, iURRSTransactionUploadData.currencyCode,
				iURRSTransactionUploadData.vat, iURRSTransactionUploadData.description, iURRSTransactionUploadData.recordedData, iURRSTransactionUploadData.dim1, iURRSTransactionUploadData.dim2,
				iURRSTransactionUploadData.dim3, iURRSTransactionUploadData.dim4, iURRSTransactionUploadData.dim5, iURRSTransactionUploadData.dim6, iURRSTransactionUploadData.dim7,
				iURRSTransactionUploadData.taxCode, iURRSTransactionUploadData.taxSystem));
		ContentValues values = createURRSTransactionUploadDataContentValues(externalTransactionBaseId, iURRSTransactionUploadData, iUserId);
		sExpensesDao.updateById("urrs_transaction_upload_data", values, iURRSTransactionUploadDataTableKey, "_id");
		if (iURRSTransactionUploadData.documentToAdd != null) {
			// document_upload is keyed by this upload row's _id, so the lookup decides between
			// insert and update.
			if (getDocumentUploadFromDatabase(iURRSTransactionUploadDataTableKey) == null) {
				addDocumentUploadIntoDatabase(iURRSTransactionUploadDataTableKey, iURRSTransactionUploadData.documentToAdd);
			} else {
				updateDocumentUploadIntoDatabase(iURRSTransactionUploadDataTableKey, iURRSTransactionUploadData.documentToAdd);
			}
		} else if (getDocumentUploadFromDatabase(iURRSTransactionUploadDataTableKey) != null) {
			deleteDocumentUploadFromDatabase(iURRSTransactionUploadDataTableKey);
		}
		// Returns the existing key, so the caller can read the row back.
		return iURRSTransactionUploadDataTableKey;
	}

	/**
	 * Same three steps as the URRS update: base row, upload row, then document add, replace or
	 * delete.
	 */
	private long updateExternalTransactionUploadDataIntoDatabase(int iExternalTransactionUploadDataTableKey, 
			ExternalTransactionUploadData iExternalTransactionUploadData) {
		long externalTransactionBaseId = getExternalTransactionBaseId(iExternalTransactionUploadDataTableKey);
		updateExternalTransactionBaseIntoDatabase((int)externalTransactionBaseId, new ExternalTransactionBase(iExternalTransactionUploadData.sourceId, 
				iExternalTransactionUploadData.amount, iExternalTransactionUploadData.quantity, iExternalTransactionUploadData.date, iExternalTransactionUploadData.expenseTypeId, iExternalTransactionUploadData.currencyCode,
				iExternalTransactionUploadData.vat, iExternalTransactionUploadData.description, iExternalTransactionUploadData.recordedData, iExternalTransactionUploadData.dim1, iExternalTransactionUploadData.dim2,
				iExternalTransactionUploadData.dim3, iExternalTransactionUploadData.dim4, iExternalTransactionUploadData.dim5, iExternalTransactionUploadData.dim6, iExternalTransactionUploadData.dim7,
				iExternalTransactionUploadData.taxCode, iExternalTransactionUploadData.taxSystem));
		// The two-argument overload leaves _id out, so the row's key stays the same.
		ContentValues values = createExternalTransactionUploadDataContentValues(externalTransactionBaseId, iExternalTransactionUploadData);
		sExpensesDao.updateById("external_transaction_upload_data", values, iExternalTransactionUploadDataTableKey, "_id");
		if (iExternalTransactionUploadData.documentToAdd != null) {
			if (getDocumentUploadFromDatabase(iExternalTransactionUploadDataTableKey) == null) {
				addDocumentUploadIntoDatabase(iExternalTransactionUploadDataTableKey, iExternalTransactionUploadData.documentToAdd);
			} else {
				updateDocumentUploadIntoDatabase(iExternalTransactionUploadDataTableKey, iExternalTransactionUploadData.documentToAdd);
			}
		} else if (getDocumentUploadFromDatabase(iExternalTransactionUploadDataTableKey) != null) {
			deleteDocumentUploadFromDatabase(iExternalTransactionUploadDataTableKey);
		}
		return iExternalTransactionUploadDataTableKey;
	}

	/**
	 * Recorded data is updated only when present; a null leaves the stored recorded_data row
	 * unchanged.
	 */
	private void updateExternalTransactionBaseIntoDatabase(int iExternalTransactionBaseTableKey, ExternalTransactionBase iExternalTransactionBase) {
		ContentValues values = createExternalTransactionBaseContentValues(iExternalTransactionBase);
		sExpensesDao.updateById("external_transaction_base", values, iExternalTransactionBaseTableKey, "_id");
		if (iExternalTransactionBase.recordedData != null) {
			updateRecordedDataIntoDatabase(iExternalTransactionBaseTableKey, iExternalTransactionBase.recordedData);
		}
	}

	/**
	 * Matched on external_transaction_base_id, so an absent recorded_data row is not created here.
	 */
	private void updateRecordedDataIntoDatabase(int iExternalTransactionBaseTableKey, RecordedData iRecordedData) {
		ContentValues values = createRecordedDataContentValues(iExternalTransactionBaseTableKey, iRecordedData);
		sExpensesDao.updateById("recorded_data", values, iExternalTransactionBaseTableKey, "external_transaction_base_id");
	}

	/**
	 * A null document writes nothing.
	 */
	private void updateDocumentUploadIntoDatabase(int iExternalTransactionUploadDataTableKey, DocumentUpload iDocumentUpload) {
		if (iDocumentUpload != null) {
			ContentValues values = createDocumentUploadContentValues(iExternalTransactionUploadDataTableKey, iDocumentUpload);
			sExpensesDao.updateById("document_upload", values, iExternalTransactionUploadDataTableKey, "external_transaction_upload_data_id");
		}
	}

	/**
	 * Despite the parameter name, the key is the upload row's _id. The upload row is updated with
	 * the new values and document, then the update row pointing at it, and the result is that
	 * update row's own _id.
	 */
	private long updateExternalTransactionUpdateUploadDataIntoDatabase(int iExternalTransactionUpdateUploadDataTableKey, 
			ExternalTransactionUpdateUploadData iExternalTransactionUpdateUploadData) {
		ExternalTransactionBase externalTransactionBase = new ExternalTransactionBase(iExternalTransactionUpdateUploadData.sourceId, 
				iExternalTransactionUpdateUploadData.amount, iExternalTransactionUpdateUploadData.quantity, 
				iExternalTransactionUpdateUploadData.date, iExternalTransactionUpdateUploadData.expenseTypeId, 
				iExternalTransactionUpdateUploadData.currencyCode,	iExternalTransactionUpdateUploadData.vat, 
				iExternalTransactionUpdateUploadData.description, iExternalTransactionUpdateUploadData.recordedData, 
				iExternalTransactionUpdateUploadData.dim1, iExternalTransactionUpdateUploadData.dim2,
				iExternalTransactionUpdateUploadData.dim3, iExternalTransactionUpdateUploadData.dim4, 
				iExternalTransactionUpdateUploadData.dim5, iExternalTransactionUpdateUploadData.dim6, 
				iExternalTransactionUpdateUploadData.dim7, iExternalTransactionUpdateUploadData.taxCode, 
				iExternalTransactionUpdateUploadData.taxSystem);
		ExternalTransactionUploadData externalTransactionUploadData = new ExternalTransactionUploadData(
				externalTransactionBase, iExternalTransactionUpdateUploadData.uploadId, iExternalTransactionUpdateUploadData.documentToAdd);
		// Reuses the regular upload update for the base, upload and document columns.
		updateExternalTransactionUploadDataIntoDatabase(iExternalTransactionUpdateUploadDataTableKey, externalTransactionUploadData);
		ContentValues values = createExternalTransactionUpdateUploadDataContentValues(iExternalTransactionUpdateUploadDataTableKey, iExternalTransactionUpdateUploadData);
		// The update row's _id is found through the upload row it points at, before its columns
		// are rewritten.
		long returnValue = getExternalTransactionUpdateUploadDataIdByUploadDataId(iExternalTransactionUpdateUploadDataTableKey);
		// Matched on external_transaction_upload_data_id, so the update row keeps its _id while
		// its external transaction id is rewritten.
		sExpensesDao.updateById("external_transaction_update_upload_data", values, iExternalTransactionUpdateUploadDataTableKey, "external_transaction_upload_data_id");
		// The update row's own id is used as the key for replacing document ids.
		if (iExternalTransactionUpdateUploadData.documentIdsToRemove != null) {
			updateDocumentIdToRemoveIntoDatabase((int)returnValue, iExternalTransactionUpdateUploadData.documentIdsToRemove);
		}
		return returnValue;
	}

	/**
	 * Replaces the whole set: all stored ids for this update row are deleted before the new list
	 * is inserted, so an empty list clears them.
	 */
	private void updateDocumentIdToRemoveIntoDatabase(int iExternalTransactionUpdateUploadDataTableKey, List<String> iDocumentIdsToRemove) {
		deleteDocumentIdsToRemoveFromDatabase(iExternalTransactionUpdateUploadDataTableKey);
		addDocumentIdToRemoveIntoDatabase(iExternalTransactionUpdateUploadDataTableKey, iDocumentIdsToRemove); 
	}

	/**
	 * Rewrites message and upload id on the existing error row and returns updateById's result.
	 */
	private long updateUploadErrorIntoDatabase(int iUploadErrorTableKey, ExternalTransactionResponseBase iExternalTransactionResponseBase) {
		ContentValues values = createUploadErrorContentValues(iExternalTransactionResponseBase);
		long returnValue = sExpensesDao.updateById("upload_error", values, iUploadErrorTableKey, "_id");
		return returnValue;
	}

	/** DELETE METHODS **/
	protected void deleteExternalTransactionUploadDataFromDatabase(long iExternalTransactionUploadDataTableKey) {
		long externalTransactionBaseId = getExternalTransactionBaseId(iExternalTransactionUploadDataTableKey);
		deleteRecordedDataFromDatabase(externalTransactionBaseId);
		deleteExternalTransactionBaseFromDatabase(externalTransactionBaseId);
		deleteDocumentUploadFromDatabase(iExternalTransactionUploadDataTableKey);
		sExpensesDao.delete("external_transaction_upload_data", "_id = ?", new String[]{String.valueOf(iExternalTransactionUploadDataTableKey)});
	}

	/**
	 * Same order as the regular delete, plus the suggestions keyed by the receipt response id.
	 */
	protected void deleteURRSTransactionUploadDataFromDatabase(long iExternalTransactionUploadDataTableKey, String iReceiptResponseID) {
		long externalTransactionBaseId = getURRSTransactionBaseId(iExternalTransactionUploadDataTableKey);
		deleteRecordedDataFromDatabase(externalTransactionBaseId);
		deleteExternalTransactionBaseFromDatabase(externalTransactionBaseId);
		deleteDocumentUploadFromDatabase(iExternalTransactionUploadDataTableKey);
		deleteURRSSuggestionsFromDatabase(iReceiptResponseID);
		sExpensesDao.delete("urrs_transaction_upload_data", "_id = ?", new String[]{String.valueOf(iExternalTransactionUploadDataTableKey)});
	}

	/**
	 * Deletes the base row by its _id.
	 */
	protected void deleteExternalTransactionBaseFromDatabase(long iExternalTransactionBaseTableKey) {
		sExpensesDao.delete("external_transaction_base", "_id = ?", new String[]{String.valueOf(iExternalTransactionBaseTableKey)});
	}

	/**
	 * Recorded data shares its base row's key, so it is deleted by that key.
	 */
	protected void deleteRecordedDataFromDatabase(long iExternalTransactionBaseTableKey) {
		sExpensesDao.delete("recorded_data", "external_transaction_base_id = ?", new String[]{String.valueOf(iExternalTransactionBaseTableKey)});
	}

	/**
	 * Deletes the document keyed by an upload row's _id, from either upload table.
	 */
	protected void deleteDocumentUploadFromDatabase(long iExternalTransactionUploadDataTableKey) {
		sExpensesDao.delete("document_upload", "external_transaction_upload_data_id = ?", new String[]{String.valueOf(iExternalTransactionUploadDataTableKey)});
	}

	/**
	 * Deletes every suggestion of every type for this receipt response id.
	 */
	protected void deleteURRSSuggestionsFromDatabase(String iReceiptResponseId)
	{
		sExpensesDao.delete("urrs_suggestion",
				"receipt_response_id = ?",
				new String[]{String.valueOf(iReceiptResponseId)});
	}

	/**
	 * Deletes only the document row; its status row is not touched.
	 */
	protected void deleteURRSDocumentFromDatabase(int iDocumentId)
	{
		sExpensesDao.delete("urrs_document", "_id = ?", new String[]{String.valueOf(iDocumentId)});
	}

	/**
	 * Deletes by the status row's own _id.
	 */
	protected void deleteURRSReceiptStatusFromDatabase(int iReceiptStatusId)
	{
		sExpensesDao.delete("urrs_status", "_id = ?", new String[]{String.valueOf(iReceiptStatusId)});
	}

	/**
	 * Document ids to remove are keyed by the update row's _id, which is looked up from the upload
	 * row key; the upload row and its dependents are deleted, then those ids, then the update row.
	 */
	protected void deleteExternalTransactionUpdateUploadDataFromDatabase(long iExternalTransactionUploadDataTableKey) {
		long externalTransactionUpdateUploadDataId = getExternalTransactionUpdateUploadDataIdByUploadDataId(iExternalTransactionUploadDataTableKey);
		deleteExternalTransactionUploadDataFromDatabase(iExternalTransactionUploadDataTableKey);
		deleteDocumentIdsToRemoveFromDatabase(externalTransactionUpdateUploadDataId);
		sExpensesDao.delete("external_transaction_update_upload_data", "_id = ?", new String[]{String.valueOf(externalTransactionUpdateUploadDataId)});
	}

	/**
	 * Removes every document id queued under this update row.
	 */
	protected void deleteDocumentIdsToRemoveFromDatabase(long iExternalTransactionUpdateUploadDataTableKey) {
		sExpensesDao.delete("document_id_to_remove", "external_transaction_update_upload_data_id = ?", new String[]{String.valueOf(iExternalTransactionUpdateUploadDataTableKey)});
	}
	
	/**
	 * Once deleted, the upload is eligible again for getNextItemToSync and the count.
	 */
	protected void deleteUploadErrorFromDatabase(String iUploadId) {
		sExpensesDao.delete("upload_error", "upload_id = ?", new String[]{iUploadId});
	}

	/**
	 * Removes all document info rows stored for this external id.
	 */
	protected void deleteDocumentInfoFromDatabase(String iExternalTransactionId) {
		sExpensesDao.delete("document_info", "external_transacion_id = ?", new String[]{iExternalTransactionId});
	}

	/**
	 * Resolves the queued upload through the update row first, since that link is lost once the
	 * update row is deleted; then the queued rows, the document info and the marker row are
	 * removed in that order.
	 */
	protected void deleteExternalTransactionDataToRemoveFromDataBase(String iExternalTransactionId) {
		String uploadId = getUploadIdFromExternalTransactionId(iExternalTransactionId);
		long uploadDataTableRowId = getExternalTransactionUploadDataId(uploadId);
		deleteExternalTransactionUpdateUploadDataFromDatabase(uploadDataTableRowId);
		deleteDocumentInfoFromDatabase(iExternalTransactionId);
		sExpensesDao.delete("external_transaction_ids_to_remove", "external_transaction_id = ?", new String[]{iExternalTransactionId});
	}

	/**
	 * Deletes every stored response with this receipt id, for any user.
	 */
	private void deleteReceiptResponseFromDatabase(String iReceiptId)
	{
		sExpensesDao.delete("urrs_receipt_response", "receipt_id = ?", new String[]{iReceiptId});
	}

}
