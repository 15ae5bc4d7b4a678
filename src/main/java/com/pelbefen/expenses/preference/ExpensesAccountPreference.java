/*
 * Plugs the expenses app into the shared account preference base. A reset needs no extra steps
 * here, and every call to getAccountSelector returns a new AccountSelector instead of a shared
 * one.
 */
package com.pelbefen.expenses.preference;

import android.content.Context;

import com.pelbefen.account.AccountSelector;
import com.pelbefen.preference.CommonAccountPreferenceBase;
import com.pelbefen.preference.CommonPreferenceManager;

public class ExpensesAccountPreference extends CommonAccountPreferenceBase {
    public ExpensesAccountPreference(Context context) {
        super(context);
    }

        @Override
    protected void resetExtraSteps(CommonPreferenceManager preferenceManager){
            // nothing to reset
    }

    @Override
    protected AccountSelector getAccountSelector() {
        return new AccountSelector();
    }
}
