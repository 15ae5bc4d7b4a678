/*
 * Builds the account-setup webservice transport from a name, URL and namespace, and supplies that
 * namespace.
 */
package com.pelbefen.interfaces;

import android.content.Context;

import com.pelbefen.webservice.WebserviceTransport;

public interface IAccountSetupWebservice {
    public WebserviceTransport createWebservice(Context context, String webserviceName, String url, String webserviceNamespace);

    public String getWebserviceNamespace(Context c);
}
