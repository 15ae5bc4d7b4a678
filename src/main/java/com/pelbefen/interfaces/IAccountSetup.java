/*
 * Contract for one account-setup variant: it supplies the account preference, builds the login
 * task, starts webservice requests through a given transport, and reports the activity to redirect
 * to and whether the flow uses an ID token or a single step.
 */
package com.pelbefen.interfaces;

import android.content.Context;

import com.pelbefen.account.AddAccountFragmentManagerBase;
import com.pelbefen.asynctask.LoginSetupAsyncTaskBase;
import com.pelbefen.asynctask.WebserviceAsyncTaskBase;
import com.pelbefen.preference.CommonAccountPreferenceBase;
import com.pelbefen.webservice.WebserviceTransport;

public interface IAccountSetup {
    public CommonAccountPreferenceBase getAccountPreference(Context c);

    /**
     * Builds a new login task bound to the given manager; the caller chooses the progress message,
     * the token-cleaning flag and the webservice version.
     */
    public LoginSetupAsyncTaskBase createAsyncTask(Context c, AddAccountFragmentManagerBase manager, int progressMessage, boolean cleanTokens, int webserviceVersion);

    public boolean isUsingIdToken();

    public void requestWebserviceData(Context context, WebserviceTransport transport);

    public void notifyChanges(Context c);

    public Class<?> getActivityToRedirect(Context c);

    public WebserviceAsyncTaskBase getAsyncTaskForGetIDsParameters(Context c, WebserviceTransport transport, AddAccountFragmentManagerBase manager);

    public boolean isProcessWithOnlyOneStep();
}
