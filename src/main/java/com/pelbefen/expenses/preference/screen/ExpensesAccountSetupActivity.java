/*
 * Login and account setup screen for the expenses app, built on LoginActivityBase. It locks the
 * screen to portrait, cancels the pending reminder notification while it is visible and schedules
 * it again when leaving. It gives the base class a LoginActivityManager wired to the expenses
 * account selector and account setup, and names the passcode input activity to open.
 */
package com.pelbefen.expenses.preference.screen;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.pelbefen.expenses.R;
import com.pelbefen.expenses.preference.ExpensesAccountSetup;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.util.ExpensesGeneralFunctionality;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.preference.LoginActivityManager;
import com.pelbefen.preference.screen.LoginActivityBase;
import com.pelbefen.util.CommonLog;

/**
 Inherits the functionality from a LoginActivityBase class
 */
public class ExpensesAccountSetupActivity extends LoginActivityBase {

    //  ACTIVITY AND FRAGMENT LIFECYCLE METHODS
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //force the orientation to be portrait
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // The reminder is cancelled on every resume and launched again in onPause, so it is only
        // pending while this screen is not in front.
        ExpensesGeneralFunctionality.cancelReminderNotification(this);
        ExpensesDynamicPreference.setIsEnvironmentUpdated(this, false);
        super.onResume();
    }

    @Override
    protected void onPause() {
        ExpensesGeneralFunctionality.launchReminderNotification(this);
        try {
            // The consent status and the environment flag are reset only once the app is ready to
            // be used; any exception from that check is logged and swallowed so that the base
            // onPause still runs.
            if(preferenceManager.isAppReadyToBeUsed(false)){
                ExpensesDynamicPreference.setPreviousUserConsentStatus(this, -1);
                ExpensesDynamicPreference.setIsEnvironmentUpdated(this, false);
            }
        } catch(Exception e) {
            CommonLog.error(this.getClass().getName(), e.toString());
        }
        super.onPause();
    }

    @Override
    protected boolean isUsingExtraStep() {
        return ExpensesWebservice.USES_EXTRA_STEP;
    }

    @Override
    protected LoginActivityManager createManager() {
        ExpensesAccountSetup expensesAccountSetup = new ExpensesAccountSetup();
        return new LoginActivityManager(this, ExpensesWebservice.getAccountSelector(), false, expensesAccountSetup, R.drawable.ic_login_top_image, 0, 0, "oauth-swift-bw-expenses");
    }

    @Override
    public Class<?> getPassCodeLockInputActivity() {
        return ExpensesPasslockInputActivity.class;
    }
    //  END OF ACTIVITY AND FRAGMENT LIFECYCLE METHODS
}
