/*
 * Gates a swipe gesture before running a refresh callback. On each swipe, refreshIfAppIsReady
 * checks network first and then the stored ready flag. With no error it calls the callback;
 * otherwise it broadcasts a login intent when not ready, or shows an error through an IError
 * context when offline, and stops the spinner. The IRefresh methods let callers start, query and
 * stop the indicator.
 */
package com.pelbefen.swiperefresh;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.pelbefen.R;
import com.pelbefen.interfaces.IError;
import com.pelbefen.interfaces.IRefresh;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.util.GeneralFunctionality;

public class SwipeRefreshManager implements IRefresh {
	/**
	 * Progress colors, used in this order.
	 */
	protected static final int[] sCOLORS = {	R.color.u4blue, R.color.u4orange,
												R.color.grey65, R.color.u4darkGreen
	};
	
	/**
	 * Error codes; a failing code is passed to DynamicPreference.getTitle to get the message.
	 */
	private static final int sNO_ERROR = -1;
	private static final int sERROR_APP_NOT_READY = 100;
	private static final int sERROR_NOT_CONNECTED = 99;
	
	private Context mContext;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private RefreshCallback mRefreshCallback;
	private boolean mIsAppReadyToBeUsed;
	
	public SwipeRefreshManager(Context context, SwipeRefreshLayout swipeRefreshLayout, RefreshCallback refreshCallback,
			boolean isAppReadyToBeUsed) {
		this.mContext = context;
		this.mSwipeRefreshLayout = swipeRefreshLayout;
		// Swipes start refreshIfAppIsReady, which reads the callback and ready flag assigned just
		// below.
		setOnRefreshListener();
		this.mRefreshCallback = refreshCallback;
		initValues(isAppReadyToBeUsed);
		setColorSchemeResources();
	}
	
	/**
	 * Callers update this when readiness changes, so later swipes use the new value.
	 */
	public void initValues(boolean isAppReadyToBeUsed) {
		this.mIsAppReadyToBeUsed = isAppReadyToBeUsed;
	}

	public View getSwipeRefreshLayout() {
		return mSwipeRefreshLayout;
	}
	
	private void setOnRefreshListener() {
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshIfAppIsReady();
			}
		});
	}
	
	private void setColorSchemeResources() {
		mSwipeRefreshLayout.setColorSchemeResources(sCOLORS);
	}
	
	private int getError() {
		int error = sNO_ERROR;
		// Network is checked first, so being offline reports 99 even if the app is also not ready.
		if (!GeneralFunctionality.isNetworkAvailable(mContext)) {
			error = sERROR_NOT_CONNECTED;
		} else if (!mIsAppReadyToBeUsed) {
			error = sERROR_APP_NOT_READY;
		}
		return error;
	}
	
	@Override
	public boolean isRefreshing() {
		boolean isRefreshing = false;
		if (this.mSwipeRefreshLayout != null) {
			isRefreshing = this.mSwipeRefreshLayout.isRefreshing();
		}
		return isRefreshing;
	}

	@Override
	public void setRefreshing() {
		if (this.mSwipeRefreshLayout != null) {
			// Posting queues the change on the view's message queue, so it runs after pending
			// layout work.
			this.mSwipeRefreshLayout.post(new Runnable() {
				@Override
				public void run() {
					mSwipeRefreshLayout.setRefreshing(true);
				}
			});
		}
	}

	@Override
	public void setRefreshComplete() {
		if (this.mSwipeRefreshLayout != null) {
			this.mSwipeRefreshLayout.setRefreshing(false);
			// Also clears the cached drawing and any running animation.
			this.mSwipeRefreshLayout.destroyDrawingCache();
			this.mSwipeRefreshLayout.clearAnimation();
		}
	}

	@Override
	public void refreshIfAppIsReady() {
		int error = getError();
		if (error == sNO_ERROR && mRefreshCallback != null) {
			mRefreshCallback.performRefresh();
		} else {
            if(error == sERROR_APP_NOT_READY) {
				mContext.sendBroadcast(new Intent("com.pelbefen.OPEN_LOGIN"));
            } else if(mContext instanceof IError){
				((IError)mContext).showErrorMessage(DynamicPreference.getTitle(mContext, error));
			}
			// The gesture started the spinner, and with no refresh running nothing else would stop
			// it.
			setRefreshComplete();
		}
	}
	
	/**
	 * The fragment bases implement this to forward to their refresh method.
	 */
	public interface RefreshCallback {
		public void performRefresh();
	}
}
