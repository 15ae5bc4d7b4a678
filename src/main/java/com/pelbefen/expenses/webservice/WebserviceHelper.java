package com.pelbefen.expenses.webservice;

import android.content.Context;

import com.pelbefen.account.AccountAuthenticator;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.preference.ExpensesPreferenceManager;

/**
 * Builds the SOAP client of the current account.
 */
public class WebserviceHelper {

    private WebserviceHelper() {
    }

    /**
     * Creates an ExpensesWebservice for the current account: its server URL, the namespace chosen
     * at login, and its credentials, which are the access token (with the client) when the account
     * signed in through the identity server, otherwise username, client and password.
     *
     * @return The web service, or null when there is no current account or it has no URL
     */
    public static ExpensesWebservice initializeWebservice(Context context) {
        ExpensesPreferenceManager preferenceManager = new ExpensesPreferenceManager(context);
        String accountName = preferenceManager.getCurrentAccountName();
        AccountAuthenticator accountAuthenticator = new AccountAuthenticator(context, ExpensesWebservice.getAccountSelector());

        // The account must still exist in the authenticator before its URL or credentials are
        // read. A stored name whose account was removed gives null.
        if (accountAuthenticator.getAccount(accountName) == null) {
            return null;
        }

        String url = accountAuthenticator.getUrl(accountName);

        // Without a URL no client is built, so callers must handle null in both cases.
        if (url == null || url.isEmpty()) {
            return null;
        }

        // The constructor takes the namespace and the method; each call sets its own method.
        ExpensesWebservice webservice = new ExpensesWebservice(context, url,
                ExpensesDynamicPreference.getWebserviceNamespace(context), "");

        // A non-empty access token selects the token credentials; username and password are then
        // left out.
        webservice.setCredentials(accountAuthenticator.getUsername(accountName),
                accountAuthenticator.getClient(accountName),
                accountAuthenticator.getPassword(accountName),
                accountAuthenticator.getAccessToken(accountName));

        return webservice;
    }
}
