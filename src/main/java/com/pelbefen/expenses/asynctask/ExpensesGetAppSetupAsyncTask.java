/*
 * Runs the shared app-setup task against the expenses webservice. It keeps the preference helper
 * so a restart can build an identical task.
 */
package com.pelbefen.expenses.asynctask;

import android.content.Context;

import com.pelbefen.asynctask.GetAppSetupAsyncTask;
import com.pelbefen.expenses.webservice.WebserviceHelper;
import com.pelbefen.interfaces.IAppSetupPreference;
import com.pelbefen.webservice.WebserviceTransport;

public class ExpensesGetAppSetupAsyncTask extends GetAppSetupAsyncTask {

  /**
   * Kept only for restartAsyncTask.
   */
  private IAppSetupPreference mPreference;

  public ExpensesGetAppSetupAsyncTask(final Context context, final IAppSetupPreference preferenceHelper) {
    super(context, preferenceHelper);
    mPreference = preferenceHelper;
  }

  @Override
  protected void restartAsyncTask() {
    // A new instance is needed because an AsyncTask can run only once.
    new ExpensesGetAppSetupAsyncTask(context, mPreference).execute();
  }

  @Override
  protected WebserviceTransport getWebservice() {
    return WebserviceHelper.initializeWebservice(context);
  }
}
