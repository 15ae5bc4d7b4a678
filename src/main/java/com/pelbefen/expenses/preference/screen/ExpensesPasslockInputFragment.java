/*
 * Fragment form of the expenses passcode input: gives PasslockInputFragmentBase an
 * ExpensesPasslockInputManager built from the input type and hash, plus the expenses webservice
 * account selector.
 */
package com.pelbefen.expenses.preference.screen;

import com.pelbefen.account.AccountSelector;
import com.pelbefen.expenses.preference.ExpensesPasslockInputManager;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.preference.screen.PasslockInputFragmentBase;

public class ExpensesPasslockInputFragment extends PasslockInputFragmentBase {
    @Override
    protected void initManager(int inputType, String hash){
        manager = new ExpensesPasslockInputManager(this, inputType, hash);
    }

    @Override
    protected AccountSelector getAccountSelector() {
        return ExpensesWebservice.getAccountSelector();
    }
}
