/*
 * Adapts the shared account setup flow to the expenses app. It creates the expenses login task and
 * ExpensesWebservice, sends the user to MainActivity once setup is done, and supplies
 * ExpensesAccountPreference. Every extra-step hook returns an empty string, zero or null, and
 * notifyChanges and requestWebserviceData do nothing.
 */
package com.pelbefen.expenses.preference;

import android.content.Context;

import com.pelbefen.account.AddAccountFragmentManagerBase;
import com.pelbefen.asynctask.LoginSetupAsyncTaskBase;
import com.pelbefen.expenses.asynctask.ExpensesLoginSetupAsyncTask;
import com.pelbefen.expenses.screen.MainActivity;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.preference.AccountSetupBase;
import com.pelbefen.preference.CommonAccountPreferenceBase;
import com.pelbefen.webservice.WebserviceTransport;

public class ExpensesAccountSetup extends AccountSetupBase {
    @Override
    public Class<?> getActivityToRedirect(Context context) {
        return MainActivity.class;
    }

    @Override
    public LoginSetupAsyncTaskBase createAsyncTask(Context context, AddAccountFragmentManagerBase accountManager, int requestMode, boolean secondStep, int stepRequest) {
        // The secondStep flag is not passed on; the task gets only the context, account manager,
        // request mode and step request.
        return new ExpensesLoginSetupAsyncTask(context, accountManager, requestMode, stepRequest);
    }

    @Override
    public boolean isProcessWithOnlyOneStep() {
        // Returning false tells the base flow that this setup is not a single-step process.
        return false;
    }

    @Override
    public CommonAccountPreferenceBase getAccountPreference(Context context) {
        return new ExpensesAccountPreference(context);
    }

    @Override
    public void notifyChanges(Context context) {
    }

    @Override
    public void requestWebserviceData(Context context, WebserviceTransport webservice) {
        // nothing to request
    }

    @Override
    public String getWebserviceNamespace(Context context) {
        // This uses the same namespace lookup as the about screen, so both show one value.
        return ExpensesDynamicPreference.getWebserviceNamespace(context);
    }

    @Override
    public WebserviceTransport createWebservice(Context context, String username, String password, String webserviceVersion) {
        return new ExpensesWebservice(context, username, password, webserviceVersion);
    }

    @Override
    public WebserviceTransport createWebserviceExtra(Context context, String accountName, String accountPassword, String webserviceVersion) {
        // No extra webservice exists here, so callers in the base get null from this hook.
        return null;
    }

    @Override
    public String getExtraStepErrorMessage(Context context) {
        return "";
    }

    @Override
    public String getExtraStepTitle(Context context) {
        return "";
    }

    @Override
    public String getExtraStepText(Context context) {
        return "";
    }

    @Override
    public String getExtraStepHint(Context context) {
        return "";
    }

    @Override
    public int getWebserviceVersionWithExtraStep() {
        return 0;
    }
}
