/*
 * Base screen for entering a passcode or the tablet password. onCreate reads the intent extras
 * (setting type, old value, launched-at-start flag), has the subclass build the manager through
 * initManager, and shows the toolbar based on that flag. The same flag decides in onPostResume
 * whether the home/up button appears. The menu that switches between password and passcode modes
 * is inflated only when IDS isn't used, the screen wasn't opened from the login activity and the
 * connection steps are verified. Selecting a mode updates the manager and refreshes the menu, and
 * back moves the whole task behind others instead of leaving.
 */
package com.pelbefen.preference.screen;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.pelbefen.R;
import com.pelbefen.account.AccountAuthenticator;
import com.pelbefen.account.AccountSelector;
import com.pelbefen.preference.CommonPreferenceManager;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.preference.PasslockInputManagerBase;
import com.pelbefen.screen.ToolbarActivityBase;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.UIFunctionality;

/***
 * Base activity for enter passcode or tablet password to confirm
 *
 */
public abstract class PasslockInputActivityBase extends ToolbarActivityBase {
	protected PasslockInputManagerBase manager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DynamicPreference.resetTimeWhenAppPaused(this);
		setRequestedOrientation(UIFunctionality.isXLargeScreen(this) ?
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setTitle(DynamicPreference.getTitle(this, 2));

		Intent intent = getIntent();
		// Defaults to 0 when the extra is missing.
		int settingType = intent.getIntExtra("passLockPreferenceStatus", 0);
		String oldValue = intent.getStringExtra("oldPassLockValue");
		if (oldValue == null) {
			// A missing old value becomes an empty string, so initManager never receives null.
			oldValue = "";
		}

		// Subclasses must assign manager here; the next line writes to it straight away.
		initManager(settingType, oldValue);

		manager.isLaunchedWhenStartingApp = intent.getBooleanExtra(
			"isLaunchedWhenStartingApp", false);
		showToolbar(manager.isLaunchedWhenStartingApp);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// The home button is shown only when the flag is false: a screen launched at app start
		// gets neither home nor up.
		boolean canShowHomeButton = false;
		if (!manager.isLaunchedWhenStartingApp) {
			canShowHomeButton = true;
		}

    if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(canShowHomeButton);
			getSupportActionBar().setDisplayHomeAsUpEnabled(canShowHomeButton);
		}
	}

	@Override
	protected void onPause(){
		try {
			UIFunctionality.hideKeyBoard(this, this.getCurrentFocus()
					.getWindowToken(), 0);
		} catch (NullPointerException e) {
			CommonLog.error(getClass().getName(), e.toString());
		}

		super.onPause();
	}

	/***
	 * Moves the task to the back instead of navigating back
	 */
	@Override
	public void onBackPressed() {
		// The task goes to the background and this activity stays on top of it, so back never
		// finishes the screen to reveal what lies beneath.
		moveTaskToBack(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		AccountAuthenticator authenticator =
				new AccountAuthenticator(this, this.getAccountSelector());
		if (!authenticator.isUsingIDS()) {
			Intent intent = getIntent();
			// Passes when there are no extras at all, or when IS_COMMING_FROM_LOGIN_ACTIVITY is
			// false or absent; a launch from LoginActivityBase sets it true and so gets no menu.
			if (intent.getExtras() == null
					|| !intent.getExtras().getBoolean(
					LoginActivityBase.IS_COMMING_FROM_LOGIN_ACTIVITY)) {
				CommonPreferenceManager sharedPreferences = new CommonPreferenceManager(this);
				if (sharedPreferences.areConnectionStepsVerified(false)) {
					MenuInflater menuInflater = getMenuInflater();
					menuInflater.inflate(R.menu.passlock_input, menu);
					manager.setMenuItems(menu);
				}
			}
		}

		// Runs even when nothing was inflated, so the manager can update its items in every case.
		manager.refreshMenu();

		return true;
	}

	/**
	 * Handles the home item and the switch between password and passcode unlock modes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// The superclass result is ignored; the return value depends only on whether the item is
		// one of the three handled here.
		super.onOptionsItemSelected(item);
		// Handle item selection
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onBackPressed();
		} else if (itemId == R.id.unlockWithPasswordMenuItem) {
			manager.setPasswordMode();
		} else if (itemId == R.id.unlockWithPassCodeMenuItem) {
			manager.setPasscodeMode();
		} else {
			// Unrecognized items return false, but the menu is still refreshed below.
			result = false;
		}

		manager.refreshMenu();

		return result;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.passlock_input;
	}

	@Override
	protected UIFunctionality.NAVIGATION_STATE getNavigationState() {
		// Requests the NOTHING navigation state from the toolbar base.
		return UIFunctionality.NAVIGATION_STATE.NOTHING;
	}

	/**
	 * Initialize manager
	 *
	 * @param type        passlock status
	 * @param oldPassCode old passcode value
     */
	protected abstract void initManager(int type, String oldPassCode);

	/***
	 * Get account selector
	 *
	 * @return account selector
     */
	protected abstract AccountSelector getAccountSelector();
}
