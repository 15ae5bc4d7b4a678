package com.pelbefen.expenses.preference.screen;

import com.pelbefen.preference.screen.PasslockFragmentBase;
import com.pelbefen.preference.screen.SecurityPreferenceFragmentBase;

/**
 * Class for editing the security related global preference.
 * This class overrides its parent to be able to inject the correct involved classes.
 */
public class ExpensesSecurityPreferenceFragment extends SecurityPreferenceFragmentBase {

    @Override
    protected PasslockFragmentBase getPasslockFragment() {
        // This gives the Expenses passcode fragment to the shared security screen.
        return new ExpensesPasslockFragment();
    }
}
