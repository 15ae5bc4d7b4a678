/*
 * Bound service whose Messenger takes MESSAGE_NEXT to start the next pending receipt, or
 * MESSAGE_CANCEL with the receipt id in arg1 to cancel its task.
 */
package com.pelbefen.expenses.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

public class URRSService extends Service {
	
	public static final int MESSAGE_NEXT = 1;
	public static final int MESSAGE_CANCEL = 2;
	
	public Messenger mMessenger = new Messenger(new URRSServiceIncomingHandler(this, this));

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
}
