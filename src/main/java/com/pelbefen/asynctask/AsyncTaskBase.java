/*
 * Runs getData on a background thread and routes the outcome back on the UI thread. A result goes
 * to notifyUpdate; an exception goes to onPostException and then either to an
 * authentication-renewal broadcast or to the error callback. While it runs, the task observes
 * IDSAuthenticationManager, so after a renewal it can restart itself through restartAsyncTask or
 * report the failure. The refresh callback is told to start before execution and to complete on
 * cancellation or on an authorization error.
 */
package com.pelbefen.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.pelbefen.interfaces.IError;
import com.pelbefen.interfaces.IRefresh;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.preference.IDSAuthenticationManager;
import com.pelbefen.webservice.ErrorCode;
import com.pelbefen.webservice.WebserviceTransport;

import java.util.Observable;
import java.util.Observer;

import net.openid.appauth.AuthorizationException;

/**
 * AsyncTask class to communicate with platform
 */
public abstract class AsyncTaskBase extends AsyncTask<Void, Integer, AsyncTaskResult<Object>> implements Observer {

    /**
     * Formats to NOT OK followed by a colon and a space; showErrorMessage removes this prefix from
     * messages.
     */
    private static final String sERROR_HEADER = String.format("%s: ", "NOT OK");

    protected Context context;
    private IRefresh mCallBackIRefresh;
    private IError mErrorCallback;

    public AsyncTaskBase(Context context, IRefresh callBack, IError errorCallback) {
        this.context = context;
        mCallBackIRefresh = callBack;
        mErrorCallback = errorCallback;
        // Registers for authentication outcomes; update removes the registration, and so do
        // success, cancellation and a non-authentication error.
        IDSAuthenticationManager.getInstance().addObserver(this);
    }

    /**
     * This constructor sets no context or callbacks and does not register with the authentication
     * manager.
     */
    public AsyncTaskBase() {
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        setRefreshing();
    }

    @Override
    protected AsyncTaskResult<Object> doInBackground(Void... params) {
        Object data;
        try {
            data = getData();
        } catch(Exception e) {
            data = e;
        }
        AsyncTaskResult<Object> result = new AsyncTaskResult<Object>(data);
        // Whether getData throws an Exception or returns one, the result carries it in the
        // exception field and leaves object null.
        if (data instanceof Exception) {
            result =  new AsyncTaskResult<Object>((Exception) data);
        }
        return result;
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Object> result) {
        super.onPostExecute(result);
        if (context != null) {
            if (result.exception != null || result.object instanceof Exception) {
                onPostException(result);

                // On an authentication error the task stays registered, so that update receives
                // the outcome of the renewal this broadcast requests.
                if (ErrorCode.isAuthenticationError(result.exception)) {
                    notifyAuthenticationError();
                } else {
                    IDSAuthenticationManager.getInstance().deleteObserver(this);
                    showErrorMessage(result.exception.getMessage());
                }
            } else {
                IDSAuthenticationManager.getInstance().deleteObserver(this);
                notifyUpdate(result.object);
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // AsyncTask calls onCancelled instead of onPostExecute, so deregistration and refresh
        // completion must happen here.
        IDSAuthenticationManager.getInstance().deleteObserver(this);
        setRefreshComplete();
    }

    protected Object getData() {
        return null;
    }

    protected abstract WebserviceTransport getWebservice();

    protected abstract void notifyUpdate(Object object);

    protected abstract void onPostException(Object object);

    protected abstract void restartAsyncTask();

    private void showErrorMessage(Object object) {
        if (mErrorCallback != null) {
            // A null or non-String message falls back to DynamicPreference title 37; otherwise the
            // header is stripped, so NOT OK: Timeout becomes Timeout.
            String errorMessage = object == null || !(object instanceof String) ? DynamicPreference.getTitle(context, 37) : ((String)object).replace(sERROR_HEADER, "");
            mErrorCallback.showErrorMessage(errorMessage);
        }
    }

    private void setRefreshing() {
        if (mCallBackIRefresh != null) {
            mCallBackIRefresh.setRefreshing();
        }
    }

    private void setRefreshComplete() {
        if (mCallBackIRefresh != null) {
            mCallBackIRefresh.setRefreshComplete();
        }
    }

    protected void notifyAuthenticationError() {
        context.sendBroadcast(new Intent("com.pelbefen.RENEW_AUTHENTICATION"));
    }

    protected IError getErrorCallback() {
        return mErrorCallback;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Deregistering first means each task handles at most one authentication notification.
        IDSAuthenticationManager.getInstance().deleteObserver(this);
        if (data instanceof AuthorizationException) {
            // An invalid grant broadcasts OPEN_LOGIN; any other authorization error ends the
            // refresh and broadcasts the error text.
            if (((AuthorizationException) data).code == AuthorizationException.TokenRequestErrors.INVALID_GRANT.code) {
                context.sendBroadcast(new Intent("com.pelbefen.OPEN_LOGIN"));
            } else {
                if (mCallBackIRefresh != null) {
                    mCallBackIRefresh.setRefreshComplete();
                }
                context.sendBroadcast(new Intent("com.pelbefen.DISPLAY_ERROR_MESSAGE").putExtra("com.pelbefen.DISPLAY_ERROR_MESSAGE", ((AuthorizationException) data).error));
            }
        } else if (data == null) {
            // A null notification restarts the task; any other data only ends the registration.
            restartAsyncTask();
        }
    }

}
