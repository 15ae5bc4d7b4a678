/*
 * Runs the shared titles task against the expenses webservice. It keeps the requested title ids
 * and the callback so restartAsyncTask can rebuild the same request.
 */
package com.pelbefen.expenses.asynctask;

import android.content.Context;

import com.pelbefen.asynctask.GetTitlesAsyncTask;
import com.pelbefen.expenses.webservice.WebserviceHelper;
import com.pelbefen.interfaces.IUpdateTitles;
import com.pelbefen.webservice.WebserviceTransport;

import java.util.List;

public class ExpensesGetTitlesAsyncTask extends GetTitlesAsyncTask {

  /**
   * Both fields are read only by restartAsyncTask. The restarted task gets the same list object,
   * so later edits by the caller reach it.
   */
  private List<String> mNeededTitlesIDs;
  private IUpdateTitles mCallback;

  public ExpensesGetTitlesAsyncTask(final Context context, final List<String> neededTitlesIDs,
          final IUpdateTitles callback) {
    super(context, neededTitlesIDs, callback);
    mNeededTitlesIDs = neededTitlesIDs;
    mCallback = callback;
  }

  @Override
  protected void restartAsyncTask() {
    // A fresh task is built because an AsyncTask instance can run only once.
    new ExpensesGetTitlesAsyncTask(context, mNeededTitlesIDs, mCallback).execute();
  }

  @Override
  protected WebserviceTransport getWebservice() {
    return WebserviceHelper.initializeWebservice(context);
  }
}
