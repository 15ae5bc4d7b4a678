package com.pelbefen.expenses.preference.screen;

import com.pelbefen.expenses.preference.ExpensesAbout;
import com.pelbefen.interfaces.IAbout;
import com.pelbefen.preference.screen.AboutActivityBase;

/**
 * This class overrides its parent to be able to inject the correct IAbout class.
 */
public class ExpensesAboutActivity extends AboutActivityBase {
    /**
     * The passcode lock screen opened from here is the Expenses one, so the lock flow stays inside
     * this app.
     */
    @Override
    public Class<?> getPassCodeLockInputActivity() {
        return ExpensesPasslockInputActivity.class;
    }

    /**
     * Each call builds a new ExpensesAbout.
     */
    @Override
    protected IAbout getAboutCallback() {
        return new ExpensesAbout();
    }
}
