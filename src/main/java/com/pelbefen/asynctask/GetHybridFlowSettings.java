/*
 * Fetches hybrid-flow settings from the web service in the background, saves them through
 * DynamicPreference and hands the raw result to the account-setup manager. onPreExecute shows the
 * manager's progress dialog. getDataFromWebservice turns off the static saved-public-key check,
 * calls the service, and parses and stores a SoapObject reply. onPostExecute hides the dialog,
 * routes authentication errors, notifies the manager and turns the check back on.
 */
package com.pelbefen.asynctask;

import android.content.Context;

import com.pelbefen.account.AccountSelector;
import com.pelbefen.account.AddAccountFragmentManagerBase;
import com.pelbefen.entity.HybridFlowSettings;
import com.pelbefen.parser.CommonParser;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.preference.IDSAuthenticationManager;
import com.pelbefen.security.SSLUtilities;
import com.pelbefen.webservice.ErrorCode;
import com.pelbefen.webservice.WebserviceTransport;

import org.ksoap2.serialization.SoapObject;

public class GetHybridFlowSettings extends WebserviceAsyncTaskBase {
	
	private AddAccountFragmentManagerBase mManager;
	private AccountSelector mAccountSelector;
	private WebserviceTransport mWebservice;
	
	public GetHybridFlowSettings(Context context, WebserviceTransport webservice,
			AddAccountFragmentManagerBase manager,
			AccountSelector accountSelector)
	{
		// No IRefresh callback is passed, so the base refresh hooks do nothing, while the base
		// constructor still registers this task as an IDSAuthenticationManager observer.
		super(context, null);
		this.mManager = manager;
		this.mAccountSelector = accountSelector;
		mWebservice = webservice;
	}

	protected void setWebservice(WebserviceTransport value)
	{
		mWebservice = value;
	}
	
	@Override
	public void onPreExecute()
	{
		super.onPreExecute();
		if (mManager != null)
		{
			mManager.setAndShowProgressDialog();
		}
	}
	
	@Override
	public Object getDataFromWebservice() 
	{
        SSLUtilities.MUST_CHECK_SAVED_PUBLIC_KEYS = false;
        SSLUtilities.setTrustManagerAndHostnameVerifier(context);
		Object result = getWebservice().getHybridFlowSettings();
		if (result != null)
		{
			if (result instanceof SoapObject)
			{
				
				HybridFlowSettings parameters = CommonParser.parseGetHybridFlowSettings((SoapObject)result);
				// Settings are saved before they are validated, so a reply without a clientSecret
				// is stored and then wiped straight away by clearHybridFlowSettings.
				DynamicPreference.setHybridFlowParameters(context, parameters);
				if(!hasParametersProperValue(parameters)){
					DynamicPreference.clearHybridFlowSettings(context);
				}
			}
		}
		return result;
	}
	
	/**
	 * Only a non-null object with a non-empty clientSecret counts as valid; other fields are not
	 * checked.
	 */
	private boolean hasParametersProperValue(HybridFlowSettings parameters){
		if(parameters == null) {
			return false;
		}
		
		if(parameters.clientSecret == null || parameters.clientSecret.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Repeats the base flow instead of calling it, but calls notifyUpdate after an authentication
	 * error too, so the manager gets the result whenever context is non-null.
	 */
	@Override
	public void onPostExecute(Object result) 
	{
		if (mManager != null)
		{
			mManager.cancelProgressDialog();
		}
		if (context != null) 
		{
			if (ErrorCode.isAuthenticationError(result)) {
				notifyAuthenticationError();
			} else {
				IDSAuthenticationManager.getInstance().deleteObserver(this);
			}
			notifyUpdate(result);
		}
        setRefreshComplete();
        SSLUtilities.MUST_CHECK_SAVED_PUBLIC_KEYS = true;
	}

	@Override
	public void notifyUpdate(Object result) {
		if (mManager != null) {
			mManager.onGetHybridFlowSettingsFinished(result);
		}
	}
	
	@Override
	protected void notifyAuthenticationError() {
		super.notifyAuthenticationError();
		// Adds clearing of stored hybrid settings and of the manager's tokens to the base
		// renew-authentication broadcast.
		DynamicPreference.clearHybridFlowSettings(context);
		if (mManager != null) {
			mManager.clearTokens();
		}
	}

	@Override
	public WebserviceTransport getWebservice() {
		return mWebservice;
	}

	@Override
	public void restartAsyncTask() {
		// A new instance is built because an AsyncTask can execute only once; its constructor
		// registers it as an observer again.
		GetHybridFlowSettings getHybridFlowSettings = new GetHybridFlowSettings(context, getWebservice(), mManager, mAccountSelector);
        getHybridFlowSettings.execute();
	}
}
