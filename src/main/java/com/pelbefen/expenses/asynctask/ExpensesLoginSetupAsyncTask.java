/*
 * Plugs the expenses webservice into the shared login-setup flow. It names the supported
 * webservice versions and their namespaces, and makes the second-step call.
 */
package com.pelbefen.expenses.asynctask;

import android.content.Context;

import com.pelbefen.account.AddAccountFragmentManagerBase;
import com.pelbefen.asynctask.LoginSetupAsyncTaskBase;
import com.pelbefen.expenses.webservice.ExpensesWebservice;

public class ExpensesLoginSetupAsyncTask extends LoginSetupAsyncTaskBase {

  public ExpensesLoginSetupAsyncTask(final Context activity, final AddAccountFragmentManagerBase dialog,
      final int authType, final int stepsCount) {
    super(activity, dialog, authType, stepsCount);
  }

  @Override
  protected int[] getWebserviceVersions() {
    // Versions pair by index with the namespaces below: version 0 with getNamespace(0), version 1
    // with getNamespace(1).
    return new int[] { 0, 1 };
  }

  @Override
  protected String[] getNamespaceVersions() {
    return new String[] { ExpensesWebservice.getNamespace(0), ExpensesWebservice.getNamespace(1) };
  }

  @Override
  protected Object doCallForStepTwo() {
      return ((ExpensesWebservice) webservice).getEnvironment(false);
  }
}
