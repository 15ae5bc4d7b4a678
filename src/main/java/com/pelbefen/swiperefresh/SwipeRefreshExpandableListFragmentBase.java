/*
 * Expandable-list fragment base that adds pull-to-refresh. onCreateView inflates a layout holding
 * a SwipeRefreshLayout with id swipe and builds a SwipeRefreshManager whose callback calls the
 * subclass's refresh. The manager gets the app-ready flag, which is computed again in onResume,
 * and onPause stops any running indicator. Subclasses supply refresh and isUsingExtraStep.
 */
package com.pelbefen.swiperefresh;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelbefen.R;
import com.pelbefen.preference.CommonPreferenceManager;
import com.pelbefen.screen.ExpandableListFragment;

public abstract class SwipeRefreshExpandableListFragmentBase extends ExpandableListFragment {
	protected SwipeRefreshManager swipeRefreshManager;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Swipe refreshes are forwarded to the subclass
		SwipeRefreshManager.RefreshCallback refreshCallback = new SwipeRefreshManager.RefreshCallback() {
			@Override
			public void performRefresh() {
				SwipeRefreshExpandableListFragmentBase.this.refresh();
			}
		};
		// An overriding layout must still hold a SwipeRefreshLayout with id swipe, or the cast
		// below fails.
		View view = inflater.inflate(getLayoutResource(), container, false);
		swipeRefreshManager = new SwipeRefreshManager(getActivity(),
				(SwipeRefreshLayout) view.findViewById(R.id.swipe),
				refreshCallback,
				getPreferenceManager().isAppReadyToBeUsed(isUsingExtraStep()));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(swipeRefreshManager != null) {
			// Readiness may change while paused, so the manager's flag is recomputed on each
			// resume; the manager is null before onCreateView.
			swipeRefreshManager.initValues(getPreferenceManager().isAppReadyToBeUsed(isUsingExtraStep()));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(this.swipeRefreshManager != null) {
			// Stops the spinner so it is not still shown when the fragment returns.
			this.swipeRefreshManager.setRefreshComplete();
		}
	}
	
	protected int getLayoutResource() {
		return R.layout.swipe_refresh_expandable_list_view;
	}
	
	protected abstract boolean isUsingExtraStep();
	
	/**
	 * Builds a new preference manager on each call.
	 */
	protected CommonPreferenceManager getPreferenceManager() {
		return new CommonPreferenceManager(getActivity());
	}
	
	public abstract void refresh();
	
	/**
	 * Null until onCreateView has run.
	 */
	public SwipeRefreshManager getManager() {
		return this.swipeRefreshManager;
	}
}
