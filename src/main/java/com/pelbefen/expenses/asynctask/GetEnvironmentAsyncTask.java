package com.pelbefen.expenses.asynctask;

import android.content.Context;
import android.content.Intent;

import com.pelbefen.expenses.entity.Environment;
import com.pelbefen.expenses.interfaces.IDataProcess;
import com.pelbefen.expenses.parser.ExpensesWebserviceParser;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.parser.CommonParser;

import org.ksoap2.serialization.SoapObject;

/**
 * The Class GetEnvironmentAsyncTask calls the web service to obtain the environment
 * for the Expenses app.
 */
public class GetEnvironmentAsyncTask extends ExpensesWebserviceAsyncTask {

    /** The object that implements the IDataProcess interface. */
    private IDataProcess mCallBackIDataProcess;

    /** The boolean that indicates if must notify update or not. */
    private boolean mMustNotifyUpdate;

    /**
     * Instantiates a new get environment async task.
     * @param context the context
     * @param callBackIDataProcess the object that implements the IDataProcess
     * interface
     * @param mustNotifyUpdate flag to indicate if after the process must send broadcast
     * intent
     */
    public GetEnvironmentAsyncTask(Context context, IDataProcess callBackIDataProcess,
                                   boolean mustNotifyUpdate) {
        super(context, null);
        this.mCallBackIDataProcess = callBackIDataProcess;
        this.mMustNotifyUpdate = mustNotifyUpdate;
    }

    /*
    * (non-Javadoc)
    * @see com.pelbefen.expenses.asynctask.ExpensesWebserviceAsyncTask#getDataFromWebservice()
    */
    @Override
    protected Object getDataFromWebservice() {
        // The raw response is returned even when parsing succeeds, so callers get the web service
        // result rather than the Environment.
        Object result = null;

        ExpensesWebservice webservice = (ExpensesWebservice) getWebservice();

        if (null != webservice) {
            result = webservice.getEnvironment(true);

            if(CommonParser.isPossibleToParseResponse(result)) {
                Environment environment = ExpensesWebserviceParser.parseGetEnvironmentResult((SoapObject) result);

                // The environment is stored even if the parser returns null, which overwrites the
                // previously stored one.
                if(context != null) {
                    ExpensesDynamicPreference.setEnvironment(context, environment);

                    // The broadcast is sent from the background thread right after storing, so
                    // receivers always see the new environment; it is skipped when there is no
                    // context.
                    if(mMustNotifyUpdate) {
                        notifyAction();
                    }
                }
            }
        }

        return result;
    }

    /*
    * (non-Javadoc)
    * @see com.pelbefen.expenses.asynctask.ExpensesWebserviceAsyncTask#notifyUpdate(java.lang.Object)
    */
    @Override
    protected void notifyUpdate(Object result) {
        // Resumes the caller's multi-step data load; a null callback means the task was started on
        // its own.
        if(mCallBackIDataProcess != null) {
            mCallBackIDataProcess.continueGetDataProcess();
        }
    }

    /*
    * (non-Javadoc)
    * @see com.pelbefen.expenses.asynctask.ExpensesWebserviceAsyncTask#restartAsyncTask()
    */
    @Override
    protected void restartAsyncTask() {
        // Carries the broadcast flag over so a restarted task behaves like the original.
        GetEnvironmentAsyncTask newTask = new GetEnvironmentAsyncTask(context, mCallBackIDataProcess,
                mMustNotifyUpdate);
        newTask.execute();
    }

    /**
     * Broadcasts that the environment was updated.
     */
    private void notifyAction() {
        if(context != null) {
            Intent intent = new Intent("com.pelbefen.expenses.ACTION_ENVIRONMENT_UPDATED");
            context.sendBroadcast(intent);
        }
    }

}
