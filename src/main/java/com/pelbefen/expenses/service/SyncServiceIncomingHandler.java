/*
 * Handles SyncService messages. Each sync request asks the database for the next item to sync and
 * starts an add, update or delete task depending on the item's type. The context, database manager
 * and the three task references are static, so all handler instances share them and the last
 * constructed handler's context wins. A task of a given kind starts only when none exists or the
 * previous one has finished. Requests that arrive while one is running are dropped, not queued.
 */
package com.pelbefen.expenses.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.pelbefen.expenses.asynctask.AddExternalTransactionAsyncTask;
import com.pelbefen.expenses.asynctask.DeleteExternalTransactionAsyncTask;
import com.pelbefen.expenses.asynctask.UpdateExternalTransactionAsyncTask;
import com.pelbefen.expenses.database.ExpensesDatabaseManager;
import com.pelbefen.expenses.entity.ExternalTransactionUpdateUploadData;
import com.pelbefen.expenses.entity.ExternalTransactionUploadData;

public class SyncServiceIncomingHandler extends Handler {
	private static Context sContext;
	private SyncService mService;
	private static AddExternalTransactionAsyncTask sAddExternalTransactionAsyncTask;
	private static UpdateExternalTransactionAsyncTask sUpdateExternalTransactionAsyncTask;
	private static DeleteExternalTransactionAsyncTask sDeleteExternalTransactionAsyncTask;
	private static ExpensesDatabaseManager sExpensesDatabaseManager;

	public SyncServiceIncomingHandler(Context context, SyncService syncService) {
		mService = syncService;
		sContext = context;
		sExpensesDatabaseManager = new ExpensesDatabaseManager(sContext);
	}

	@Override
	public void handleMessage(Message msg) {
		mService.mMessenger = msg.replyTo;

		switch (msg.what) {
			case SyncService.MESSAGE_SYNCHRONIZE_EXPENSES:
				// A message without a bundle or key passes a null upload id straight to the
				// database query.
				String uploadId = msg.getData() != null ? msg.getData().getString(SyncService.KEY_UPLOAD_ID) : null;
				synchronizeExpenses(uploadId);
				break;

			default:
				super.handleMessage(msg);
		}
	}

	private static void synchronizeExpenses(String uploadId) {
		ExternalTransactionUploadData data = sExpensesDatabaseManager.getNextItemToSync(uploadId);

		// Update data is tested first, so it goes to delete or update and never to adding; null
		// data, meaning nothing to sync, matches neither branch.
		if (data instanceof ExternalTransactionUpdateUploadData) {
			ExternalTransactionUpdateUploadData updateData = (ExternalTransactionUpdateUploadData)data;

			// Items whose external transaction is marked for removal are deleted instead of
			// updated.
			if (sExpensesDatabaseManager.isExternalTransactionIdToRemove(updateData.externalTransactionId)) {
				launchAsynTaskForDeleting(updateData);
			} else {
				launchAsynTaskForUpdating(updateData);
			}
		} else if (data instanceof ExternalTransactionUploadData) {
			launchAsynTaskForAdding(data);
		}
	}

	protected static void launchAsynTaskForDeleting(ExternalTransactionUpdateUploadData callback) {
		// Creates a new task only when the previous one has finished, since an AsyncTask instance
		// can execute only once.
		if (sDeleteExternalTransactionAsyncTask == null || sDeleteExternalTransactionAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			sDeleteExternalTransactionAsyncTask = new DeleteExternalTransactionAsyncTask(sContext, callback);
			sDeleteExternalTransactionAsyncTask.execute();
		}
	}

	private static void launchAsynTaskForUpdating(ExternalTransactionUpdateUploadData callback) {
		if (sUpdateExternalTransactionAsyncTask == null || sUpdateExternalTransactionAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			sUpdateExternalTransactionAsyncTask = new UpdateExternalTransactionAsyncTask(sContext, callback);
			sUpdateExternalTransactionAsyncTask.execute();
		}
	}

	private static void launchAsynTaskForAdding(ExternalTransactionUploadData callback) {
		if (sAddExternalTransactionAsyncTask == null || sAddExternalTransactionAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			sAddExternalTransactionAsyncTask = new AddExternalTransactionAsyncTask(sContext, callback);
			sAddExternalTransactionAsyncTask.execute();
		}
	}
}
