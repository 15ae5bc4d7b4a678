/*
 * Passcode lock fragment for the expenses app that gives PasslockFragmentBase the expenses
 * passcode input fragment to show.
 */
package com.pelbefen.expenses.preference.screen;

import com.pelbefen.preference.screen.PasslockFragmentBase;
import com.pelbefen.preference.screen.PasslockInputFragmentBase;

public class ExpensesPasslockFragment extends PasslockFragmentBase {

    @Override
    protected PasslockInputFragmentBase getPasslockInputFragment() {
        return new ExpensesPasslockInputFragment();
    }
}
