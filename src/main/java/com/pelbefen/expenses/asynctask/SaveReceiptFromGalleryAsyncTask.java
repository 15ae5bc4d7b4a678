/*
 * Does the same as the file-system task for a gallery image: save privately, register the receipt,
 * broadcast and mark it refreshing, all from doInBackground. The image is read from its content
 * URI and written to a camera cache file, and large content is compressed first. There is no size
 * rejection here. Only a null URI from saveImage stops the receipt from being registered.
 */
package com.pelbefen.expenses.asynctask;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelbefen.expenses.interfaces.IReceipt;
import com.pelbefen.expenses.manager.URRSReceiptActionManager;
import com.pelbefen.expenses.util.ExpensesFileFunctionality;
import com.pelbefen.util.FileFunctionality;

public class SaveReceiptFromGalleryAsyncTask extends AsyncTask<Void, Void, Void>
{
	private Uri mUri;
	private Context mContext;
	private IReceipt mCallBackRefresh;

	public SaveReceiptFromGalleryAsyncTask(Uri uri, Context context, IReceipt callBackRefresh)
	{
		mUri = uri;
		mContext = context;
		mCallBackRefresh = callBackRefresh;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		Uri localUri = saveImageInPrivateStorage(mUri);
		if (localUri != null)
		{
			int newReceipt = saveReceiptForURRS(localUri.toString());
			mContext.sendBroadcast(new Intent("com.pelbefen.expenses.UPDATE_EXPENSE_LIST"));
			if (mCallBackRefresh != null)
			{
				mCallBackRefresh.setReceiptToRefreshing(newReceipt);
			}
		}
		return null;
	}

	protected Uri saveImageInPrivateStorage(Uri uri)
	{
		String fileName = ExpensesFileFunctionality.getPath();
		String fileContent = ExpensesFileFunctionality.readContentFromContentUri(mContext, uri);
		// This cache URI is only the target; it is replaced by whatever saveImage returns.
		Uri returnUri = FileFunctionality.getCacheFileUriForCamera(mContext, fileName);
		// Images larger than 10 MB are compressed before saving
		if (fileContent != null && fileContent.length() > 10485760)
		{
			// The length counts characters of the read content string, and the same bound is
			// passed as the compression target.
			returnUri = ExpensesFileFunctionality.saveImage(ExpensesFileFunctionality.createCompressedImage(uri, mContext, 10485760).fileContent, returnUri, mContext);
		}
		else
		{
			// Null content also takes this branch and is passed to saveImage unchanged.
			returnUri = ExpensesFileFunctionality.saveImage(fileContent, returnUri, mContext);
		}
		return returnUri;
	}

	protected int saveReceiptForURRS(String fileUri)
	{
		URRSReceiptActionManager manager = new URRSReceiptActionManager(mContext);
		return manager.saveReceiptForURRS(fileUri);
	}
}
