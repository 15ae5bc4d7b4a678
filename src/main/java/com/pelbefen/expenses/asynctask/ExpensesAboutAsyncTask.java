package com.pelbefen.expenses.asynctask;

import android.content.Context;
import android.view.View;

import com.pelbefen.asynctask.AboutAsyncTask;
import com.pelbefen.expenses.webservice.WebserviceHelper;
import com.pelbefen.webservice.WebserviceTransport;

/**
 * About task that uses this app's webservice setup.
 */
public class ExpensesAboutAsyncTask extends AboutAsyncTask {

  private View.OnClickListener mServerCertDialogListener;

  /**
   * Constructor of the <b>ExpensesAboutAsyncTask</b>
   * @param context the context from which the <b>ExpensesAboutAsyncTask</b> is constructed.
   * @param serverCertDialogListener the listener for the server certificate dialog.
   */
  public ExpensesAboutAsyncTask(final Context context, final View.OnClickListener serverCertDialogListener) {
    super(context, serverCertDialogListener);
    mServerCertDialogListener = serverCertDialogListener;
  }

  @Override
  protected void restartAsyncTask() {
    // An AsyncTask runs only once, so a restart builds a new task with the same listener.
    new ExpensesAboutAsyncTask(context, mServerCertDialogListener).execute();
  }

  @Override
  protected WebserviceTransport getWebservice() {
    // Builds a new transport on each call from the current context.
    return WebserviceHelper.initializeWebservice(context);
  }
}
