/*
 * Calls the about web service, stores any parsed MobileDiagnostics in DynamicPreference, and
 * reports whether the call failed with a server certificate error. For that error, notifyUpdate
 * shows a dialog wired to the supplied click listener; otherwise it broadcasts the start of data
 * processing. In both cases it also broadcasts a request to check the mobile diagnostics.
 */
package com.pelbefen.asynctask;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pelbefen.entity.MobileDiagnostics;
import com.pelbefen.parser.CommonParser;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.util.UIFunctionality;
import com.pelbefen.webservice.ServiceException;

import org.ksoap2.serialization.SoapObject;

/**
 * AsyncTask for getting MobileDiagnostics
 */
public abstract class AboutAsyncTask extends WebserviceAsyncTaskBase {

    private View.OnClickListener mServerCertDialogListener;

    public AboutAsyncTask(Context context, View.OnClickListener dialogListener) {
        super(context, null);
        mServerCertDialogListener = dialogListener;
    }

    @Override
    protected Object getDataFromWebservice() {
        boolean serverCertError = false;
        try {
            Object response = getWebservice().about();
            // A response that is not a SoapObject, or diagnostics that parse to null, leaves the
            // stored diagnostics unchanged.
            if (response != null && response instanceof SoapObject) {
                MobileDiagnostics mobileDiagnostics = CommonParser.parseAboutResponse((SoapObject) response);
                if (mobileDiagnostics != null) {
                    DynamicPreference.setMobileDiagnostics(context, mobileDiagnostics);
                }
            }
        } catch (ServiceException se) {
            // Only a ServiceException whose message contains CheckServerTrusted: yields true; a
            // successful call returns false.
            serverCertError = se.getMessage().contains("CheckServerTrusted:");
        }

        return serverCertError;
    }

    @Override
    protected void notifyUpdate(Object object) {
        if (context != null) {
            if (object instanceof Boolean && (Boolean)object) {
                UIFunctionality.createDialog(context, null, DynamicPreference.getTitle(context, 16), null, DynamicPreference.getTitle(context, 20), null, mServerCertDialogListener, null).show();
            } else {
                context.sendBroadcast(new Intent("com.pelbefen.START_DATA_PROCESS"));
            }
            context.sendBroadcast(new Intent("com.pelbefen.CHECK_MOBILE_DIAGNOSTICS"));
        }
    }

}
