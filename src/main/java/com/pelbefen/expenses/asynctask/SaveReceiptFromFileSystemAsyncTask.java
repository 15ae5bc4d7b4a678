/*
 * Copies a file chosen by the user into private storage, registers it as a receipt, broadcasts an
 * expense-list update and marks the receipt as refreshing through the callback. All of this runs
 * in doInBackground, so the callback is called from the background thread.
 * saveImageInPrivateStorage returns null when the file cannot be read, has no content, or its
 * estimated encoded size reaches the limit. In that case no receipt is saved and no broadcast or
 * callback happens.
 */
package com.pelbefen.expenses.asynctask;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelbefen.expenses.entity.DocumentUpload;
import com.pelbefen.expenses.interfaces.IReceipt;
import com.pelbefen.expenses.manager.URRSReceiptActionManager;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.util.ExpensesFileFunctionality;

public class SaveReceiptFromFileSystemAsyncTask extends AsyncTask<Void, Void, Void>
{
	private Uri mUri;
	private Context mContext;
	private IReceipt mCallBackRefresh;
	
	public SaveReceiptFromFileSystemAsyncTask(Uri uri, Context context, IReceipt callBackRefresh)
	{
		mUri = uri;
		mContext = context;
		mCallBackRefresh = callBackRefresh;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		Uri privateStorageUri = saveImageInPrivateStorage(mUri);	
		if (privateStorageUri != null)
		{
			int receiptId = saveReceiptForURRS(privateStorageUri.toString());
			// The broadcast is sent before the callback, so listeners may reload the list before
			// the receipt is marked refreshing.
			mContext.sendBroadcast(new Intent("com.pelbefen.expenses.UPDATE_EXPENSE_LIST"));
			if (mCallBackRefresh != null)
			{
				mCallBackRefresh.setReceiptToRefreshing(receiptId);
			}
		}
		return null;
	}
	
	protected Uri saveImageInPrivateStorage(Uri uri)
	{
		DocumentUpload documentUpload = ExpensesFileFunctionality.getInstance().readFile(mContext, uri);
		double approximateFileSize = ExpensesFileFunctionality.getInstance().getApproximateFileSizeAfterEncode(mContext, uri);
		// The comparison is strict, so a file whose estimated size equals the maximum is rejected.
		boolean isValidFileSize = approximateFileSize < ExpensesDynamicPreference.getMaxFileSize(mContext);
		return documentUpload == null || documentUpload.fileContent == null || !isValidFileSize? null : ExpensesFileFunctionality.getInstance().saveFileContent(mContext,
				documentUpload.fileName, documentUpload.fileContent);
	}
	
	protected int saveReceiptForURRS(String fileUri)
	{
		URRSReceiptActionManager manager = new URRSReceiptActionManager(mContext);
		return manager.saveReceiptForURRS(fileUri);
	}

}
