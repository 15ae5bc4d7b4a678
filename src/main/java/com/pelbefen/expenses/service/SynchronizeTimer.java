/*
 * Schedules a timer that repeatedly checks for a pending expense item and asks MainActivity to
 * sync it. The check runs only when the network is connected and, if the preference demands it,
 * Wi-Fi is connected. The static EDITING_UPLOAD_ID is reset on construction and passed to both the
 * database check and the sync call.
 */
package com.pelbefen.expenses.service;

import com.pelbefen.expenses.database.ExpensesDatabaseManager;
import com.pelbefen.expenses.preference.ExpensesPreferenceManager;
import com.pelbefen.expenses.screen.MainActivity;
import com.pelbefen.webservice.WebserviceTransport;

import java.util.Timer;
import java.util.TimerTask;

public class SynchronizeTimer extends Timer {
	public static String EDITING_UPLOAD_ID;
	
	private static final int sPERIOD_IN_MS = 3000;

	private MainActivity mActivity;
	private ExpensesDatabaseManager mDBManager;
	private TimerTask mSyncTask;
	private int mIncrementedPeriodInMS;

	public SynchronizeTimer(MainActivity mainActivity) {
		mActivity = mainActivity;
		mDBManager = new ExpensesDatabaseManager(mActivity);
		mIncrementedPeriodInMS = 1;
		EDITING_UPLOAD_ID = null;

		createTaskForSynchronizing();
	}

	public void start() {
		// The first run comes after 300 ms; the period is computed once here, 3000 × 1 = 3000 ms
		// for a fresh timer.
		schedule(mSyncTask, 300, sPERIOD_IN_MS * mIncrementedPeriodInMS);
	}

	private void createTaskForSynchronizing() {
		mSyncTask = new TimerTask() {
			@Override
			public void run() {
				ExpensesPreferenceManager expensesPreferenceManager = new ExpensesPreferenceManager(mActivity);
				boolean syncOnlyWifi = expensesPreferenceManager.getSyncOverWifiOnly();

				if (WebserviceTransport.isNetworkConnected(mActivity) &&
						(!syncOnlyWifi || WebserviceTransport.isWifiConnected(mActivity))) {
					if (mDBManager.getNextItemToSync(EDITING_UPLOAD_ID) != null) {
						mActivity.syncExpenses(EDITING_UPLOAD_ID);
					} else {
						// Raises the multiplier that start reads; a period that is already
						// scheduled keeps its value.
						mIncrementedPeriodInMS++;
					}
				}
			}
		};
	}
}
