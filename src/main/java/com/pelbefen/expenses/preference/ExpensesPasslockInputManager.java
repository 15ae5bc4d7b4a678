/*
 * Links the shared passcode screen to the expenses app for both activity and fragment hosts. After
 * unlocking, the user goes to account setup if no account exists and to MainActivity otherwise.
 * The saved password is read through an AccountAuthenticator for the current account name, and the
 * app title uses the same title id 161 as the about screen.
 */
package com.pelbefen.expenses.preference;

import android.content.Intent;

import com.pelbefen.account.AccountAuthenticator;
import com.pelbefen.account.AccountSelector;
import com.pelbefen.expenses.preference.screen.ExpensesAccountSetupActivity;
import com.pelbefen.expenses.screen.MainActivity;
import com.pelbefen.expenses.util.ExpensesGeneralFunctionality;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.preference.PasslockInputManagerBase;
import com.pelbefen.preference.screen.PasslockInputActivityBase;
import com.pelbefen.preference.screen.PasslockInputFragmentBase;

public class ExpensesPasslockInputManager extends PasslockInputManagerBase {

    public ExpensesPasslockInputManager(PasslockInputActivityBase activity, int savedPasscodeLength, String appTitle) {
        super(activity, savedPasscodeLength, appTitle);
    }

    public ExpensesPasslockInputManager(PasslockInputFragmentBase fragment, int savedPasscodeLength, String appTitle) {
        super(fragment, savedPasscodeLength, appTitle);
    }

    @Override
    protected Intent createIntentToMainActivity() {
        Intent intentToMainActivity;

        // On a device with no account yet, unlocking leads into setup instead of a main screen
        // that would have no account to use.
        if (!ExpensesGeneralFunctionality.existsAnyAccount(context))
            intentToMainActivity = new Intent(context, ExpensesAccountSetupActivity.class);
        else
            intentToMainActivity = new Intent(context, MainActivity.class);

        return intentToMainActivity;
    }

    @Override
    protected String getPasswordFromAccount() {
        // The authenticator uses the same account selector that getAccountSelector returns, so the
        // password lookup and the base class see the same accounts.
        AccountAuthenticator authenticator = new AccountAuthenticator(context, ExpensesWebservice.getAccountSelector());
        ExpensesPreferenceManager preferenceManager = new ExpensesPreferenceManager(context);
        return authenticator.getPassword(preferenceManager.getCurrentAccountName());
    }

    @Override
    protected String getAppTitle() {
        return ExpensesDynamicPreference.getTitle(context, 161);
    }

    @Override
    protected AccountSelector getAccountSelector() {
        return ExpensesWebservice.getAccountSelector();
    }
}
