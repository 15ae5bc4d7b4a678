/*
 * Shows the passlock settings layout and, on every resume, builds a new PasslockManager from the
 * passcode stored in CommonPreferenceManager and the input fragment the subclass supplies. The
 * host activity must implement ITitle, ITransition and IMenu; all three are cast on attach. The
 * transition callback is handed to each new manager before the host's menu is refreshed. On pause
 * the soft keyboard is hidden.
 */
package com.pelbefen.preference.screen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelbefen.R;
import com.pelbefen.interfaces.IMenu;
import com.pelbefen.interfaces.ITitle;
import com.pelbefen.interfaces.ITransition;
import com.pelbefen.preference.CommonPreferenceManager;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.preference.PasslockManager;
import com.pelbefen.screen.CommonFragment;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.UIFunctionality;

/**
 * This is the fragment that manages the passlock settings
 *
 */
public abstract class PasslockFragmentBase extends CommonFragment {
	protected PasslockManager manager;
	private ITitle mCallBackITitle;
	private ITransition mCallBackITransition;
	private IMenu mCallBackIMenu;

	@Override
	protected void performOnAttach(Context context) {
		initInterfaces(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.passlock, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		mCallBackITitle.setTitleFromFragment(
				DynamicPreference.getTitle(getActivity(), 2),
				mCallBackITitle.getTitlePathLevel(this));

		// Rebuilt on every resume so the manager always starts from the passcode currently stored.
		initManager();

		manager.callBackITransition = mCallBackITransition;
		mCallBackIMenu.updateMenu();
	}

	@Override
	public void onPause(){
		try {
			// getCurrentFocus returns null when no view has focus; the resulting
			// NullPointerException is caught and logged so super.onPause still runs.
			UIFunctionality.hideKeyBoard(getActivity(), getActivity().getCurrentFocus()
					.getWindowToken(), 0);
		} catch (NullPointerException e) {
			CommonLog.error(getClass().getName(), e.toString());
		}

		super.onPause();
	}

	private void initManager() {
		try {
			CommonPreferenceManager sharedPreferences = new CommonPreferenceManager(getActivity());
			String passcode = sharedPreferences.getPassCode();
			manager = new PasslockManager(getActivity(), passcode, getPasslockInputFragment());
		} catch (Exception e) {
			// Any failure while reading the passcode or building the manager is only logged here.
			CommonLog.error(getClass().getName(), e.toString());
		}
	}

	private void initInterfaces(Context activity) {
		// Each cast throws ClassCastException if the host lacks that interface.
		mCallBackITitle = (ITitle) activity;
		mCallBackITransition = (ITransition) activity;
		mCallBackIMenu = (IMenu) activity;
	}

	protected abstract PasslockInputFragmentBase getPasslockInputFragment();
}
