/*
 * Periodically checks connectivity and the Wi-Fi-only sync preference, and when both allow it,
 * asks the main activity to send pending data to the server. The constructor builds the single
 * task and start() schedules it on this timer.
 */
package com.pelbefen.expenses.service;

import com.pelbefen.expenses.preference.ExpensesPreferenceManager;
import com.pelbefen.expenses.screen.MainActivity;
import com.pelbefen.webservice.WebserviceTransport;

import java.util.Timer;
import java.util.TimerTask;

public class URRSTimer extends Timer
{
	/** Currently the sync process is happening every 3 seconds. */
	private static final int sPERIOD_IN_MS = 3000;

	private MainActivity mActivity;
	private int mIncrementedPeriodInMS;
	private TimerTask mSyncTask;

	/**
	 * Provides the functionality to start the Sync Process regularly.
	 * 
	 * @param pActivity
	 *            MainActivity instance
	 */
	public URRSTimer(MainActivity pActivity)
	{
		super();
		mActivity = pActivity;
		mIncrementedPeriodInMS = 1;
		createTaskForSynchronizing();
	}

	public void start()
	{
		// First run after 300 ms, then every 3000 ms, since the multiplier is 1. The same task
		// object is reused, so calling start() a second time makes Timer throw.
		schedule(mSyncTask, 300, sPERIOD_IN_MS * mIncrementedPeriodInMS);
	}

	private void createTaskForSynchronizing()
	{
		mSyncTask = new TimerTask()
		{
			@Override
			public void run()
			{
				boolean wifiOnly = new ExpensesPreferenceManager(mActivity)
						.getSyncOverWifiOnly();
				if (WebserviceTransport.isNetworkConnected(mActivity)
						&& (!wifiOnly || WebserviceTransport.isWifiConnected(mActivity)))
					mActivity.sendToURRS();
			}
		};
	}
}
