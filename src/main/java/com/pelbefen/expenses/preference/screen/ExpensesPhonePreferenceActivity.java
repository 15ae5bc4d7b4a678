/*
 * Phone settings activity for the expenses app. It supplies the expenses phone menu fragment and
 * the login and passcode activities, and it handles two broadcasts: a title update refreshes the
 * strings of the notifications and network fragments, and an app setup update rebuilds the network
 * fragment and the phone menu. Only fragments that are currently resumed are touched. While the
 * activity is visible the reminder notification is cancelled, and it is launched again on pause.
 */
package com.pelbefen.expenses.preference.screen;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelbefen.expenses.util.ExpensesGeneralFunctionality;
import com.pelbefen.preference.screen.PhoneMenuPreferenceFragmentBase;
import com.pelbefen.preference.screen.PhonePreferenceActivityBase;

/**
 * Activity for editing the user preferences in a screen intended for phones.
 * This class overrides its parent to be able to inject the classes related with the Expenses app.
 * Among other methods and areas it handles the lifecycle of the activity and the response to logout.
 */
public class ExpensesPhonePreferenceActivity extends PhonePreferenceActivityBase {
    //  ACTIVITY LIFECYCLE METHODS
    @Override
    public void onResume() {
        super.onResume();
        ExpensesGeneralFunctionality.cancelReminderNotification(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ExpensesGeneralFunctionality.launchReminderNotification(this);
    }
    //  END OF ACTIVITY LIFECYCLE METHODS

    @Override
    protected void onReceiveAdditionalActions(Context context, Intent intent) {
        // Fragments are found by tag, so these tags must match the ones used when the fragments
        // were added.
        if(intent.getAction() != null && intent.getAction().equals("com.pelbefen.UPDATE_TITLES")) {
            NotificationsPreferenceFragment notificationsPreferenceFragment = (NotificationsPreferenceFragment) getSupportFragmentManager().findFragmentByTag("NotificationsPreferenceFragment");
            if (notificationsPreferenceFragment != null && notificationsPreferenceFragment.isResumed()) {
                notificationsPreferenceFragment.updateStringsFromTitles();
            }
            NetworkPreferenceFragment networkPreferenceFragment = (NetworkPreferenceFragment) getSupportFragmentManager().findFragmentByTag("NetworkPreferenceFragment");
            if (networkPreferenceFragment != null && networkPreferenceFragment.isResumed()) {
                networkPreferenceFragment.updateStringsFromTitles();
            }
        }else if(intent.getAction().equals("com.pelbefen.UPDATE_APP_SETUP")){
            NetworkPreferenceFragment networkPreferenceFragment = (NetworkPreferenceFragment) getSupportFragmentManager().findFragmentByTag("NetworkPreferenceFragment");
            if (networkPreferenceFragment != null && networkPreferenceFragment.isResumed()) {
                networkPreferenceFragment.updatePreferences();
            }
            // The phone menu's updatePreferences reads the app setup again, adding or removing the
            // network section and locking the Wi-Fi-only switch.
            ExpensesPhoneMenuPreferenceFragment pmpf = (ExpensesPhoneMenuPreferenceFragment) getSupportFragmentManager().findFragmentByTag("PhoneMenuPreferenceFragment");
            if(pmpf != null && pmpf.isResumed())
                pmpf.updatePreferences();
        }
    }

    @Override
    protected void addAdditionalActions(IntentFilter intentFilter){
        // Adds the app setup action to the filter the base class registers, so that
        // onReceiveAdditionalActions receives it.
        intentFilter.addAction("com.pelbefen.UPDATE_APP_SETUP");
    }

    @Override
    protected PhoneMenuPreferenceFragmentBase getMenuPreferenceFragment() {
        return new ExpensesPhoneMenuPreferenceFragment();
    }

    @Override
    protected boolean includeFullPathInTitle() {
        // Phone titles show only the current screen, unlike the tablet activity, which returns
        // true.
        return false;
    }

    @Override
    protected Intent getIntentForLoginActivity() {
        Intent intent = new Intent(this, getLoginActivity());
        // The extra marks this login launch as coming after a logout, and FLAG_ACTIVITY_NO_HISTORY
        // keeps the login screen off the back stack once the user leaves it.
        intent.putExtra("isCommingAfterLogout", true);
        return intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
    }

    @Override
    public Class<?> getLoginActivity() {
        return ExpensesAccountSetupActivity.class;
    }

    @Override
    public Class<?> getPassCodeLockInputActivity() {
        return ExpensesPasslockInputActivity.class;
    }
}
