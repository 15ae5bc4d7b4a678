/*
 * Template for background web-service calls that also listens to IDSAuthenticationManager for the
 * outcome of token renewal. doInBackground calls getDataFromWebservice only when getWebservice is
 * non-null. onPostExecute either broadcasts a renew-authentication request, staying registered, or
 * unregisters and passes the result to notifyUpdate. When the manager later notifies, update
 * unregisters and then opens login on an invalid grant, shows other authorization errors, or
 * restarts the work as a new task when the data is null.
 */
package com.pelbefen.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.pelbefen.interfaces.IRefresh;
import com.pelbefen.preference.IDSAuthenticationManager;
import com.pelbefen.webservice.ErrorCode;
import com.pelbefen.webservice.WebserviceTransport;

import java.util.Observable;
import java.util.Observer;

import net.openid.appauth.AuthorizationException;

public abstract class WebserviceAsyncTaskBase extends AsyncTask<Void, Integer, Object> implements Observer {

    private IRefresh mCallBackIRefresh;
    protected Context context;

    /**
     * Leaves context null and registers no observer, so onPostExecute notifies nobody.
     */
    public WebserviceAsyncTaskBase(){}
    public WebserviceAsyncTaskBase(Context context, IRefresh callback) {
        this.context = context;
        this.mCallBackIRefresh = callback;
        IDSAuthenticationManager.getInstance().addObserver(this);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mCallBackIRefresh != null) {
            mCallBackIRefresh.setRefreshing();
        }
    }

    @Override
    protected Object doInBackground(Void... params) {
        Object data = null;
        if (getWebservice() != null) {
            data = getDataFromWebservice();
        }
        return data;
    }

    protected abstract Object getDataFromWebservice();

    protected abstract void notifyUpdate(Object result);

    protected abstract WebserviceTransport getWebservice();

    protected abstract void restartAsyncTask();

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (context != null) {
            // The task stays registered here so that the renewal outcome reaches update.
            if (ErrorCode.isAuthenticationError(result)) {
                notifyAuthenticationError();
            } else {
                IDSAuthenticationManager.getInstance().deleteObserver(this);
                notifyUpdate(result);
            }
        }
        setRefreshComplete();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        IDSAuthenticationManager.getInstance().deleteObserver(this);
    }

    protected void notifyAuthenticationError() {
        context.sendBroadcast(new Intent("com.pelbefen.RENEW_AUTHENTICATION"));
    }

    public void setRefreshComplete(){
        if (mCallBackIRefresh != null) {
            mCallBackIRefresh.setRefreshComplete();
        }
    }

    public IRefresh getCallbackRefresh() {
        return this.mCallBackIRefresh;
    }

    @Override
    public void update(Observable observable, Object data) {
        IDSAuthenticationManager.getInstance().deleteObserver(this);
        if (data instanceof AuthorizationException) {
            // An invalid-grant failure sends the user to login; any other code ends the refresh
            // and broadcasts the exception's error text.
            if(((AuthorizationException)data).code == AuthorizationException.TokenRequestErrors.INVALID_GRANT.code) {
                context.sendBroadcast(new Intent("com.pelbefen.OPEN_LOGIN"));
            } else {
                if (mCallBackIRefresh != null) {
                    mCallBackIRefresh.setRefreshComplete();
                }
                context.sendBroadcast(new Intent("com.pelbefen.DISPLAY_ERROR_MESSAGE")
                        .putExtra("com.pelbefen.DISPLAY_ERROR_MESSAGE", ((AuthorizationException) data).error));
            }
        } else if (data == null) {
            // Null data leads to a restart; any other data is ignored once the task has
            // unregistered.
            restartAsyncTask();
        }
    }
}
