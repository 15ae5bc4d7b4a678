/*
 * Bound service whose Messenger forwards MESSAGE_SYNCHRONIZE_EXPENSES, with an optional upload id
 * under KEY_UPLOAD_ID, to SyncServiceIncomingHandler.
 */
package com.pelbefen.expenses.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

public class SyncService extends Service {
	public static final int MESSAGE_SYNCHRONIZE_EXPENSES = 1;

	public static final String KEY_UPLOAD_ID = "uploadId";

	public Messenger mMessenger = new Messenger(new SyncServiceIncomingHandler(this, this));

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
}
