/*
 * Specialises the generic Account by returning a new CodaAccountSelector each time
 * getAccountSelector is called.
 */
package com.pelbefen.account.coda;

import com.pelbefen.account.Account;
import com.pelbefen.account.AccountSelector;

/**
 * Coda Account class, extends generic Account
 */
public class CodaAccount extends Account {

    @Override
    protected AccountSelector getAccountSelector() {
        return new CodaAccountSelector();
    }

}
