/*
 * Contract for an optional extra setup step: it builds its own webservice transport from name, URL
 * and namespace, and supplies that step's texts and webservice version.
 */
package com.pelbefen.interfaces;

import android.content.Context;

import com.pelbefen.webservice.WebserviceTransport;

public interface IAccountSetupExtraStep {
    public WebserviceTransport createWebserviceExtra(Context c, String webserviceName, String url, String webserviceNamespace);
    
    public String getExtraStepTitle(Context c);
    
    public String getExtraStepText(Context c);
    
    public String getExtraStepErrorMessage(Context c);

    public int getWebserviceVersionWithExtraStep();

    public String getExtraStepHint(Context context);
}
