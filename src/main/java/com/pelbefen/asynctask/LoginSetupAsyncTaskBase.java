/*
 * Runs one numbered account-setup verification step in the background and reports its status
 * string to an AddAccountFragmentManagerBase. doInBackground loads the step's saved status with
 * readStep, and checkStep then runs the step and replaces stepStatus. onPostExecute either
 * advances after a successful step 0 or reports the status and cancels verification. Each callback
 * first checks that this task's id matches manager.lastCalledAsyncTaskId, so a task superseded by
 * a newer one does nothing.
 */
package com.pelbefen.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.pelbefen.account.AddAccountFragmentManagerBase;
import com.pelbefen.parser.CommonParser;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.security.SSLUtilities;
import com.pelbefen.util.CommonLog;
import com.pelbefen.webservice.ErrorCode;
import com.pelbefen.webservice.ServiceException;
import com.pelbefen.webservice.WebserviceTransport;

import org.ksoap2.serialization.SoapObject;

public abstract class LoginSetupAsyncTaskBase extends AsyncTask<Void, Integer, Void> {
	protected Context context;
	protected AddAccountFragmentManagerBase manager;
	public int stepToCheck;
	public String stepStatus;
	protected WebserviceTransport webservice;
	private int mAsyncTaskId;
	
	public LoginSetupAsyncTaskBase(Context context, AddAccountFragmentManagerBase manager, int stepToCheck, int asyncTaskId)
	{
		this.context = context;
		this.manager = manager;
		this.stepToCheck = stepToCheck;
		this.mAsyncTaskId = asyncTaskId;
		// The transport comes from the manager, so manager must be non-null at construction.
		webservice = this.manager.webservice;
	}
	/**
	 * The confirmed version is kept both on the manager and in DynamicPreference.
	 */
	protected void updateWebserviceVersion(int value)
	{
		manager.newCheckedWebserviceVersion = value;
		DynamicPreference.setWebserviceVersion(context, value);
	}
	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();	
		if (isAsyncTaskAllowedToBeExecuted() && !isCancelled())
		{
			try
			{
				manager.setAndShowProgressDialog();
			}
			catch (Exception e)
			{
				CommonLog.error(this.getClass().getName(), "Problem when showing dialog: " + e.getMessage());
			}
			
			// The timer is finished only for steps after the first.
			if (stepToCheck > 0)
			{
				//Finish the timer
				manager.finishTimer();
			}
			manager.setInitialProgressForDialog();
		}	
	}
	@Override
	protected Void doInBackground(Void... params) 
	{
		if (isAsyncTaskAllowedToBeExecuted() && !isCancelled())
		{
	        SSLUtilities.MUST_CHECK_SAVED_PUBLIC_KEYS = false;
	        SSLUtilities.setTrustManagerAndHostnameVerifier(context);
	
			// readStep only gives a starting value; when checkStep completes it overwrites
			// stepStatus from the result or from a ServiceException.
			readStep();
			checkStep();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) 
	{
		// Also requires manager.isChecking, so a result that arrives after checking has stopped is
		// dropped, though the SSL settings below are still restored.
		if (isAsyncTaskAllowedToBeExecuted() && !isCancelled() && manager.isChecking)
		{			
			super.onPostExecute(result);

			// Only step 0 with status exactly "OK" moves on; any other status, such as "NOT OK: 7
			// - timeout", or any status from a later step, goes to checkAndUpdateStatus.
			if (stepStatus.equals("OK") && stepToCheck == 0)
			{
				manager.onFirstStepVerificationFinished();
			}
			else
			{
				manager.checkAndUpdateStatus(stepStatus);
				manager.cancelVerification();
			}
		}
		if (isAsyncTaskAllowedToBeExecuted())
		{
			SSLUtilities.MUST_CHECK_SAVED_PUBLIC_KEYS = true;
			SSLUtilities.setTrustManagerAndHostnameVerifier(context);
		}
	}
	
	@Override 
	protected void onCancelled()
	{
		super.onCancelled();
		if (isAsyncTaskAllowedToBeExecuted())
		{
			manager.cancelVerification();
			SSLUtilities.MUST_CHECK_SAVED_PUBLIC_KEYS = true;
			SSLUtilities.setTrustManagerAndHostnameVerifier(context);
		}
	}
	
	protected void resetCustomData()
	{
 
	}
	
	protected abstract Object doCallForStepTwo();
	
	/**
	 * With MAX_STEPS 1 this holds only for step 0 or below: step 0 gives 1 <= 1, true; step 1
	 * gives 2 <= 1, false.
	 */
	protected boolean areRemainingStepsToBeChecked()
	{
		final int MAX_STEPS = 1;
		return (stepToCheck + 1) <= MAX_STEPS;
	}
	protected void checkStep(){
		try
		{
			Object result = null;
			// Step 0 probes the service versions, step 1 is defined by the subclass, and any other
			// step uses doCallForStepExtra, which returns "OK" unless overridden.
			switch (stepToCheck)
			{
			case 0:
				result = checkStep1();
				break;
			case 1:
				result = doCallForStepTwo();
				break;
	        default:
	        	result = doCallForStepExtra();
	        	break;
			}	
			// A SoapObject becomes "OK", a String is used as the status itself, and anything else,
			// null included, becomes "NOT OK".
			manageResult(result);
		}
		catch (ServiceException se)
		{
			stepStatus = getResponseFromException(se);
		}
	}
	
	protected void readStep(){
		switch (manager.prefManager.getStepStatus(stepToCheck))
		{
		case 0:
			stepStatus = "OK";
			break;
		case 1:
			stepStatus = "NOT OK";
			break;
        default:
        	stepStatus = "NOT VERIFIED";
			break;
		}
	}
	protected abstract String[] getNamespaceVersions();
	public void updateNamespace(String namespace)
	{
		// The namespace is set only when none is present; checkStep1 sets each candidate directly
		// instead.
		if (webservice.getNamespace() == null || webservice.getNamespace().isEmpty())
		{
			webservice.setNamespace(namespace);
		}
	}
	private Object doCallForStepOne()
		throws ServiceException
	{
		return webservice.about();
	}
	protected Object doCallForStepExtra()
	{
		return "OK";
	}
	private void manageResult(Object result)
	{
		if (result instanceof SoapObject){
			stepStatus = "OK";
		}
		else if (result instanceof String){
			stepStatus = (String)result;
		}
		else{
			stepStatus = "NOT OK";
		}
	}
	/**
	 * Tries each version in order, using the namespace at the same index of getNamespaceVersions,
	 * so that array must be at least as long. For versions {3, 2}: if 3 yields a String, 2 is
	 * tried, and the first SoapObject records its version and stops the loop. Otherwise the last
	 * attempt's result is returned, and an empty array returns null.
	 */
	private Object checkStep1() throws ServiceException
	{
		Object result = null;
		int[] webserviceVersionsToCheck = getWebserviceVersions();
		for (int webserviceVersionIndex = 0; webserviceVersionIndex < webserviceVersionsToCheck.length; webserviceVersionIndex++)
		{
			String namespaceToBeUsed = getNamespaceVersions()[webserviceVersionIndex];
			webservice.setNamespace(namespaceToBeUsed);
			result = doCallForStepOneWithCertificateCheck();
			if (result instanceof SoapObject){
				updateWebserviceVersion(webserviceVersionsToCheck[webserviceVersionIndex]);
				break;
			}
		}
		return result;
	}

	private boolean isAsyncTaskAllowedToBeExecuted()
	{
		return manager.lastCalledAsyncTaskId == mAsyncTaskId;
	}
	/**
	 * Calls about twice, first with FORCE_CONNECTION_FOR_ABOUT set so that a SoapObject reply's
	 * diagnostics are saved, then with it cleared. Only the second call's outcome is returned.
	 * From the first call only an SSL protocol error escapes, after the flag is cleared; other
	 * failures are logged and the code goes on.
	 */
	private Object doCallForStepOneWithCertificateCheck() throws ServiceException
	{
    	Object result;
        SSLUtilities.FORCE_CONNECTION_FOR_ABOUT = true;
        try {
            result = doCallForStepOne();
            if(result instanceof SoapObject){
                SSLUtilities.TEMPORAL_MOBILE_DIAGNOSTIC = CommonParser.parseAboutResponse((SoapObject)result);
                DynamicPreference.setMobileDiagnostics(context, SSLUtilities.TEMPORAL_MOBILE_DIAGNOSTIC);
            }
        }
        catch (ServiceException p_Exception)
        {
            if (p_Exception.getErrorCode() == ErrorCode.SSL_PROTOCOL_EXCEPTION)
            {
                SSLUtilities.FORCE_CONNECTION_FOR_ABOUT = false;
                throw p_Exception;
            }
            else
            {
                // other exceptions ignored - just logged
                CommonLog.info(this.getClass().getName(), String.format("First about call launched Exception: %s", p_Exception.getMessage()));
            }
        }catch( Exception gp ){
            CommonLog.info(this.getClass().getName(), String.format("First about call launched Exception: %s", gp.toString()));
        }

        SSLUtilities.FORCE_CONNECTION_FOR_ABOUT = false;
        try {
            result = doCallForStepOne();
        }
        catch (ServiceException p_Exception)
        {
            if (p_Exception.getErrorCode() == ErrorCode.GENERAL_ERROR)
            {
                // A general error becomes "NOT OK: " followed by stored title 38; other codes go
                // through getResponseFromException.
                String errorMessage = DynamicPreference.getTitle(context, 38);
                result = String.format("%s: %s", "NOT OK", errorMessage);
            }
            else
            {
                //Report the error as the step status
                result = getResponseFromException(p_Exception);
            }
        }
		return result;
	}
	/**
	 * For code 7 with message "timeout" this gives "NOT OK: 7 - timeout".
	 */
	private String getResponseFromException(ServiceException serviceException)
	{
		int errorCode = serviceException.getErrorCode().code;
		String message = serviceException.getMessage();
		return String.format("%s: %s - %s", "NOT OK", errorCode, message);
	}
	protected abstract int[] getWebserviceVersions();
}
