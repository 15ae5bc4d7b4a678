/*
 * Drives receipt handling for URRSService, one document per MESSAGE_NEXT. It asks the database for
 * the next document id not already in the static sSentIDs map and, by the stored status, starts an
 * upload or a processing task on the thread pool. Each id handed out is recorded in sSentIDs with
 * its task, so the same document is not picked twice. removeID releases an id, and MESSAGE_CANCEL
 * cancels the recorded task. Each handler construction replaces the map.
 */
package com.pelbefen.expenses.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.pelbefen.expenses.asynctask.ProcessReceiptAsyncTask;
import com.pelbefen.expenses.asynctask.UploadReceiptAsyncTask;
import com.pelbefen.expenses.database.ExpensesDatabaseManager;
import com.pelbefen.expenses.entity.DocumentUpload;
import com.pelbefen.expenses.entity.ReceiptResponse;
import com.pelbefen.expenses.manager.URRSReceipt;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.util.ExpensesGeneralFunctionality;
import com.pelbefen.expenses.webservice.ReceiptWebservice;

import java.util.ArrayList;
import java.util.HashMap;

public class URRSServiceIncomingHandler extends Handler {
	private URRSService mService;
	private URRSReceipt mNotManager;
	private Context mContext;
	private static HashMap<Integer, AsyncTask> sSentIDs;

	/**
	 * Lets finished or failed work free an id so getReceipt can pick that document again.
	 */
	public static void removeID(Integer id) {
		if (sSentIDs != null && sSentIDs.containsKey(id)) {
			sSentIDs.remove(id);
		}
	}

	@SuppressLint("UseSparseArrays")
	URRSServiceIncomingHandler(Context conx, URRSService serv) {
		mService = serv;
		mNotManager = new URRSReceipt(conx);
		mContext = conx;
		sSentIDs = new HashMap<>();
	}

	@Override
	public void handleMessage(Message msg) {
		mService.mMessenger = msg.replyTo;

		switch (msg.what) {
			case URRSService.MESSAGE_NEXT:
				getReceipt();
				break;
			case URRSService.MESSAGE_CANCEL:
				// With no break, a cancel continues into default and calls Handler.handleMessage
				// after the task is cancelled.
				int id = msg.arg1;

				if (sSentIDs.containsKey(id)) {
					AsyncTask async = sSentIDs.get(id);
					if (async != null) {
						// true allows the running background thread to be interrupted.
						async.cancel(true);
					}
				}
			default:
				super.handleMessage(msg);
		}
	}

	private void getReceipt() {
		ExpensesDatabaseManager dbMan = new ExpensesDatabaseManager(mContext);

		// Ids already in sSentIDs are excluded; -1 means no document is waiting.
		int id = dbMan.getNextURRSDocumentId(new ArrayList<>(sSentIDs.keySet()));

		if (id != -1) {
			switch (dbMan.getURRSReceiptStatus(id)) {
				// Status 0 uploads the stored file, whose name is parsed as a Uri.
				case 0: {
					DocumentUpload docUp = dbMan.getURRSDocument(id);
					UploadReceiptAsyncTask upload;

					if (docUp != null) {
						Uri uri = Uri.parse(docUp.fileName);
						upload = new UploadReceiptAsyncTask(
								mContext,
								id,
								new ReceiptWebservice(ExpensesGeneralFunctionality.getAppVersion(mContext), ExpensesDynamicPreference.getEnvironment(mContext)),
								mNotManager,
								null,
								uri);
						sSentIDs.put(id, upload);

						// The thread pool lets uploads run in parallel instead of on AsyncTask's
						// serial default executor.
						upload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						// A missing document is still recorded, with a null task, so it is skipped
						// on later picks until removeID frees it.
						sSentIDs.put(id, null);
					}
				}
					break;
				// Status 1 processes a receipt that was already uploaded, using the server's
				// receipt id stored for the current user.
				case 1:
					ReceiptResponse response = dbMan.getReceiptResponse(id, ExpensesDynamicPreference.getEnvironment(mContext).user.userId);
					ProcessReceiptAsyncTask download;

					// Without a response or receipt id nothing is recorded, so the same id can be
					// picked again on the next message.
					if (response != null && response.ReceiptId != null) {
						download = new ProcessReceiptAsyncTask(
								mContext,
								id,
								new ReceiptWebservice(ExpensesGeneralFunctionality.getAppVersion(mContext), ExpensesDynamicPreference.getEnvironment(mContext)),
								mNotManager,
								response.ReceiptId);
						sSentIDs.put(id, download);

						download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					break;
			}
		}
	}
}
