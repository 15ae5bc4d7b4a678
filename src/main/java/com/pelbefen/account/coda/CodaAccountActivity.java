package com.pelbefen.account.coda;

import com.pelbefen.account.AccountSelector;
import com.pelbefen.account.AddAccountActivity;

/**
 * Coda Account Activity class, extends generic AddAccountActivity
 */
public class CodaAccountActivity extends AddAccountActivity {

    /**
     * Uses the same Coda selector as CodaAccount, so both report one account type.
     */
    @Override
    protected AccountSelector getAccountSelector() {
        return new CodaAccountSelector();
    }

}
