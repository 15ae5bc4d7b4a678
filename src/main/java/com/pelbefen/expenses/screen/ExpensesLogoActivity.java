/*
 * Splash screen, locked to portrait, whose createIntent chooses the next screen: account setup
 * when no verified account exists, otherwise the passlock input screen (flagged as launched at app
 * start) when a passcode is enabled, otherwise MainActivity. getDrawableId supplies the splash
 * image.
 */
package com.pelbefen.expenses.screen;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.pelbefen.expenses.R;
import com.pelbefen.expenses.preference.ExpensesPreferenceManager;
import com.pelbefen.expenses.preference.screen.ExpensesAccountSetupActivity;
import com.pelbefen.expenses.preference.screen.ExpensesPasslockInputActivity;
import com.pelbefen.expenses.util.ExpensesGeneralFunctionality;
import com.pelbefen.screen.LogoActivityBase;

public class ExpensesLogoActivity extends LogoActivityBase {

    private static final long sEMPTY_TIME = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public Intent createIntent() {
        Intent intent = null;
        // The account is checked first, so the passcode screen can only appear once setup is
        // complete.
        if (!isAccountVerified()) {
            intent = new Intent(this, ExpensesAccountSetupActivity.class);
        } else {
            if (ExpensesGeneralFunctionality.isPassCodeEnabled(this)) {
                intent = new Intent(this, ExpensesPasslockInputActivity.class);
                intent.putExtra("isLaunchedWhenStartingApp", true);
            } else {
                intent = new Intent(this, MainActivity.class);
            }
        }
        return intent;
    }

    @Override
    protected int getDrawableId(){
        return R.drawable.splash_screen;
    }

    /**
     * Checks if the user has already set up an account and also if it has been verified.
     * @return true - if the account is set up and has been verified, false - otherwise.
     */
    private boolean isAccountVerified(){
        ExpensesPreferenceManager expensesPreferenceManager =
                new ExpensesPreferenceManager(this);
        // Both conditions must hold; with no account, isAppReadyToBeUsed is not called because &&
        // short-circuits.
        return ExpensesGeneralFunctionality.existsAnyAccount(this) &&
                expensesPreferenceManager.isAppReadyToBeUsed(false);
    }
}
