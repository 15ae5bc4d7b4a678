/*
 * Base for the expenses webservice tasks. It supplies the expenses transport, built from the
 * context, wherever the shared base asks for a webservice.
 */
package com.pelbefen.expenses.asynctask;

import android.content.Context;

import com.pelbefen.asynctask.WebserviceAsyncTaskBase;
import com.pelbefen.expenses.webservice.WebserviceHelper;
import com.pelbefen.interfaces.IRefresh;
import com.pelbefen.webservice.WebserviceTransport;

public abstract class ExpensesWebserviceAsyncTask extends WebserviceAsyncTaskBase {

    /**
     * This constructor passes no context on to the base class.
     */
    public ExpensesWebserviceAsyncTask() { }

    public ExpensesWebserviceAsyncTask(final Context context, final IRefresh refreshAppDataIntent) {
      super(context, refreshAppDataIntent);
    }

    @Override
    protected WebserviceTransport getWebservice() {
      return WebserviceHelper.initializeWebservice(context);
    }
}
