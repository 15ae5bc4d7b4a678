package com.pelbefen.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The authenticator service: the system binds to it (intent action
 * android.accounts.AccountAuthenticator) to reach the AccountAuthenticator of the account type
 * that getAccountSelector gives. Products with their own account type override
 * getAccountSelector.
 */
public class Account extends Service {

    private AccountAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built in onCreate rather than in a field initializer, because the service has no context
        // before then. Every bind gets this one authenticator.
        mAuthenticator = new AccountAuthenticator(this, getAccountSelector());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }

    protected AccountSelector getAccountSelector() {
        return new AccountSelector();
    }
}
