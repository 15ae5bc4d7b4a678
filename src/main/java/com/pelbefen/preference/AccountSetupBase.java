package com.pelbefen.preference;

import android.content.Context;

import com.pelbefen.account.AddAccountFragmentManagerBase;
import com.pelbefen.asynctask.GetIDsParametersAsyncTask;
import com.pelbefen.asynctask.LoginSetupAsyncTaskBase;
import com.pelbefen.asynctask.WebserviceAsyncTaskBase;
import com.pelbefen.interfaces.IAccountSetup;
import com.pelbefen.interfaces.IAccountSetupExtraStep;
import com.pelbefen.interfaces.IAccountSetupWebservice;
import com.pelbefen.webservice.WebserviceTransport;

/**
 * The app-specific strategy of the login flow: which webservice is built, which task verifies
 * each login step, where the user goes after login and the texts of the extra step. Each app
 * supplies one subclass; the login managers only talk to this type.
 */
public abstract class AccountSetupBase implements IAccountSetup, IAccountSetupWebservice, IAccountSetupExtraStep {

    /**
     * These abstract re-declarations make every app's subclass implement the three interfaces in
     * full. Only isUsingIdToken and getAsyncTaskForGetIDsParameters have a default here.
     */
    @Override
    public abstract Class<?> getActivityToRedirect(Context context);

    @Override
    public abstract LoginSetupAsyncTaskBase createAsyncTask(Context context, AddAccountFragmentManagerBase manager, int requestMode, boolean secondStep, int stepRequest);

    @Override
    public abstract boolean isProcessWithOnlyOneStep();

    @Override
    public abstract CommonAccountPreferenceBase getAccountPreference(Context context);

    @Override
    public abstract void notifyChanges(Context context);

    @Override
    public abstract void requestWebserviceData(Context context, WebserviceTransport webservice);

    @Override
    public abstract String getWebserviceNamespace(Context context);

    /**
     * The extra-step webservice has its own factory, so a subclass can build it differently from
     * the one made by createWebservice.
     */
    @Override
    public abstract WebserviceTransport createWebservice(Context context, String url, String namespace, String method);

    @Override
    public abstract WebserviceTransport createWebserviceExtra(Context context, String url, String namespace, String method);

    @Override
    public abstract String getExtraStepErrorMessage(Context context);

    @Override
    public abstract String getExtraStepTitle(Context context);

    @Override
    public abstract String getExtraStepText(Context context);

    @Override
    public abstract String getExtraStepHint(Context context);

    @Override
    public abstract int getWebserviceVersionWithExtraStep();

    /**
     * False: the access token of the sign-in response is kept and sent to the server. A setup
     * whose server expects the id token instead overrides this.
     */
    @Override
    public boolean isUsingIdToken() {
        return false;
    }

    /**
     * The task that reads the IDS parameters from the server once the URL step is verified; it
     * reports back to the manager through onGetIDSParametersFinished.
     */
    @Override
    public WebserviceAsyncTaskBase getAsyncTaskForGetIDsParameters(Context context, WebserviceTransport webservice, AddAccountFragmentManagerBase manager) {
        // A new task is made on every call and bound to the given manager. Overriding this method
        // is the only way a subclass changes how the IDS parameters are read.
        return new GetIDsParametersAsyncTask(context, webservice, manager);
    }
}
