/*
 * Fetches IDS parameters from the web service in the background, saves them through
 * DynamicPreference and passes the raw result to the account-setup manager. getDataFromWebservice
 * turns off the saved-public-key check before the call, and onPostExecute runs the base flow and
 * then turns it back on. A ServiceException, or a parsed reply missing baseURL, tenantID or
 * scopeName, leaves the stored parameters cleared.
 */
package com.pelbefen.asynctask;

import android.content.Context;
import android.util.Log;

import com.pelbefen.account.AddAccountFragmentManagerBase;
import com.pelbefen.entity.IdsParameters;
import com.pelbefen.parser.CommonParser;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.security.SSLUtilities;
import com.pelbefen.webservice.ServiceException;
import com.pelbefen.webservice.WebserviceTransport;

import org.ksoap2.serialization.SoapObject;

public class GetIDsParametersAsyncTask extends WebserviceAsyncTaskBase 
{
	private AddAccountFragmentManagerBase mManager;
	private WebserviceTransport mWebservice;
	
	public GetIDsParametersAsyncTask(Context context, WebserviceTransport webservice,
			AddAccountFragmentManagerBase manager) 
	{
		super(context, null);
		this.mManager = manager;
		mWebservice = webservice;
	}

	protected void setWebservice(WebserviceTransport value)
	{
		mWebservice = value;
	}
	
	@Override
	public Object getDataFromWebservice() 
	{
        SSLUtilities.MUST_CHECK_SAVED_PUBLIC_KEYS = false;
        SSLUtilities.setTrustManagerAndHostnameVerifier(context);
		Object result = null;
		// When the call throws, result stays null and the exception is only logged here.
		try {
			result = getWebservice().getIDsParameters();
			if (result != null)
			{
				if (result instanceof SoapObject)
				{
					
					IdsParameters parameters = CommonParser.parseGetIDsParameters((SoapObject)result);
					DynamicPreference.setIdsParameters(context, parameters);
					if(!hasParametersProperValue(parameters)){
						DynamicPreference.clearIdsParameters(context);
					}
				}
			}
		} catch (ServiceException exception) {
			DynamicPreference.clearIdsParameters(context);
			// The error code's string form serves as the log tag.
			Log.d(exception.getErrorCode().toString(), exception.getMessage());
		}
		
		return result;
	}
	
	/**
	 * baseURL, tenantID and scopeName must all be non-null and non-empty; the first one that fails
	 * returns false.
	 */
	private boolean hasParametersProperValue(IdsParameters parameters){
		if(parameters == null) {
			return false;
		}
		
		if(parameters.baseURL == null || parameters.baseURL.isEmpty()) {
			return false;
		}
		
		if(parameters.tenantID == null || parameters.tenantID.isEmpty()) {
			return false;
		}
	
		if(parameters.scopeName == null || parameters.scopeName.isEmpty()) {
			return false;
		}
		return true;
	}
	
	@Override
	public void onPostExecute(Object result) 
	{
		super.onPostExecute(result);
        // Restores the check turned off in getDataFromWebservice, after the base flow has notified
        // the manager.
        SSLUtilities.MUST_CHECK_SAVED_PUBLIC_KEYS = true;
	}

	@Override
	public void notifyUpdate(Object result) {
		if (mManager != null) 
		{
			// Verification is stopped before the manager receives the result.
			mManager.cancelVerification();
			mManager.onGetIDSParametersFinished(result);	
		}
	}

	@Override
	public WebserviceTransport getWebservice() {
		return mWebservice;
	}

	@Override
	public void restartAsyncTask() {
		GetIDsParametersAsyncTask getIDsParameters = new GetIDsParametersAsyncTask(context, getWebservice(), mManager);
		getIDsParameters.execute();
	}
	
}
