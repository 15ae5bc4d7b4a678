package com.pelbefen.preference;

import android.content.Context;

import com.pelbefen.account.AccountAuthenticator;
import com.pelbefen.account.AccountSelector;

import java.util.Date;

/**
 * Makes one of the stored accounts the current one. Each app says which account type it uses
 * (getAccountSelector) and what per-account state of its extra steps must be dropped when the
 * current account changes (resetExtraSteps).
 */
public abstract class CommonAccountPreferenceBase {
    protected Context context;

    public CommonAccountPreferenceBase(Context context) {
        this.context = context;
    }

    /**
     * Stores accountName as the current account, provided such an account exists. When it
     * replaces another account the extra steps are reset first. The account's last change date is
     * copied so later checks can tell whether the account was changed afterwards.
     */
    public void setAccountToCurrent(String accountName) {
        // A name that has no account of this app's account type is ignored, and nothing is stored.
        AccountAuthenticator accountAuthenticator = new AccountAuthenticator(context, getAccountSelector());

        if (accountAuthenticator.getAccount(accountName) != null) {
            CommonPreferenceManager preferenceManager = new CommonPreferenceManager(context);

            if (!accountName.equals(preferenceManager.getCurrentAccountName())) {
                // The reset runs only when the account really changes, and also when no account
                // was set before (""). Choosing the current account again keeps its extra-step
                // state.
                resetExtraSteps(preferenceManager);
            }

            preferenceManager.setCurrentAccountName(accountName);

            Date lastChangeDate = accountAuthenticator.getLastChangeDate(accountName);

            // A null date leaves the previously stored date in place.
            if (lastChangeDate != null) {
                preferenceManager.setCurrentAccountLastChangeDate(lastChangeDate);
            }
        }
    }

    protected abstract void resetExtraSteps(CommonPreferenceManager preferenceManager);

    protected abstract AccountSelector getAccountSelector();
}
