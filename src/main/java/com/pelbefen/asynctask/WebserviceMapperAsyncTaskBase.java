/*
 * Base for tasks that call the web service with a SoapObjectMapper created for each instance and
 * wrap the outcome in an AsyncTaskResult. doInBackground catches any exception thrown by
 * getDataFromWebservice and wraps it as an error result, so it does not escape the background
 * thread.
 */
package com.pelbefen.asynctask;

import android.content.Context;

import com.pelbefen.interfaces.IError;
import com.pelbefen.interfaces.IRefresh;
import com.pelbefen.parser.mapper.SoapObjectMapper;

public abstract class WebserviceMapperAsyncTaskBase extends AsyncTaskBase {

    protected SoapObjectMapper mapper;

    public WebserviceMapperAsyncTaskBase(Context context, IRefresh callback, IError callbackError)
    {
        super(context, callback, callbackError);
        mapper = new SoapObjectMapper();
    }

    @Override
    protected AsyncTaskResult<Object> doInBackground(Void... params) {
        Object data = null;
        try {
            data = getDataFromWebservice();
        } catch (Exception ex) {
            data = ex;
        }

        AsyncTaskResult result = new AsyncTaskResult<>(data);

        if(data instanceof Exception) {
            result = new AsyncTaskResult<>((Exception) data);
        }

        return result;
    }

    /**
     * Returns null unless overridden, which yields a result that holds null.
     */
    protected Object getDataFromWebservice() { return null; }

    @Override
    protected abstract void notifyUpdate(Object result);
    protected abstract String getErrorDialogTitle();

}
