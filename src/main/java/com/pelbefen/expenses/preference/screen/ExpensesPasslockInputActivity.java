/*
 * Passcode input screen for the expenses app: the base class drives the entry, while this subclass
 * builds an ExpensesPasslockInputManager from the given input type and hash, and takes accounts
 * from the expenses webservice selector. While the screen is visible the reminder notification is
 * cancelled; on pause it is launched again and the environment-updated flag is cleared.
 */
package com.pelbefen.expenses.preference.screen;

import android.os.Bundle;

import com.pelbefen.account.AccountSelector;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.preference.ExpensesPasslockInputManager;
import com.pelbefen.expenses.util.ExpensesGeneralFunctionality;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.preference.screen.PasslockInputActivityBase;

/**
 *  Inherits the functionality from a PasslockInputActivityBase class
 */
public class ExpensesPasslockInputActivity extends PasslockInputActivityBase {

    //  ACTIVITY LIFECYCLE METHODS
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        ExpensesGeneralFunctionality.cancelReminderNotification(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ExpensesGeneralFunctionality.launchReminderNotification(this);
        ExpensesDynamicPreference.setIsEnvironmentUpdated(this, false);
    }
    //  END OF ACTIVITY LIFECYCLE METHODS


    @Override
    protected void initManager(int inputType, String hash){
        // The manager goes into the inherited field that the base class works with.
        manager = new ExpensesPasslockInputManager(this, inputType, hash);
    }

    @Override
    protected AccountSelector getAccountSelector() {
        return ExpensesWebservice.getAccountSelector();
    }

    @Override
    public Class<?> getPassCodeLockInputActivity() {
        return ExpensesPasslockInputActivity.class;
    }
}
