/*
 * Tablet settings activity for the expenses app. It shows the expenses tablet menu with full-path
 * titles and reacts to title and app setup broadcasts by refreshing the notifications and network
 * fragments it finds by tag. It places those two fragments at level 0 of the shown hierarchy. A
 * login after logout opens the account setup activity without keeping it in history, and the
 * reminder notification is cancelled while the activity is visible and launched again on pause.
 */
package com.pelbefen.expenses.preference.screen;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;

import com.pelbefen.expenses.util.ExpensesGeneralFunctionality;
import com.pelbefen.preference.screen.TabletMenuPreferenceFragmentBase;
import com.pelbefen.preference.screen.TabletPreferenceActivityBase;

/**
 * This overrides its parent to be able to inject correct classes. Other functionality is the same.
 */
public class ExpensesTabletPreferenceActivity extends TabletPreferenceActivityBase {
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
        // Only resumed fragments are refreshed; fragments that are not shown or not yet resumed
        // are left alone.
        if(intent.getAction() != null && intent.getAction().equals("com.pelbefen.UPDATE_TITLES")) {
            NotificationsPreferenceFragment notificationsPreferenceFragment = (NotificationsPreferenceFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_NOTIFICATIONS_PREFERENCE);
            if (notificationsPreferenceFragment != null && notificationsPreferenceFragment.isResumed()) {
                notificationsPreferenceFragment.updateStringsFromTitles();
            }
            NetworkPreferenceFragment networkPreferenceFragment = (NetworkPreferenceFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_NETWORK_PREFERENCE);
            if (networkPreferenceFragment != null && networkPreferenceFragment.isResumed()) {
                networkPreferenceFragment.updateStringsFromTitles();
            }
        }else if(intent.getAction().equals("com.pelbefen.UPDATE_APP_SETUP")){
            NetworkPreferenceFragment networkPreferenceFragment = (NetworkPreferenceFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_NETWORK_PREFERENCE);
            if (networkPreferenceFragment != null && networkPreferenceFragment.isResumed()) {
                networkPreferenceFragment.updatePreferences();
            }
            ExpensesPhoneMenuPreferenceFragment pmpf = (ExpensesPhoneMenuPreferenceFragment) getSupportFragmentManager().findFragmentByTag("PhoneMenuPreferenceFragment");
            if(pmpf != null && pmpf.isResumed())
                pmpf.updatePreferences();
        }
    }

    @Override
    protected void addAdditionalActions(IntentFilter intentFilter){
        intentFilter.addAction("com.pelbefen.UPDATE_APP_SETUP");
    }

    @Override
    public int getLevelOfFragmentShown(Fragment fragment) {
        // Both app-specific fragments are added straight from the menu, so they report level 0;
        // any other fragment follows the base rule.
        if(fragment instanceof NotificationsPreferenceFragment || fragment instanceof NetworkPreferenceFragment) {
            return 0;
        }
        return super.getLevelOfFragmentShown(fragment);
    }

    @Override
    public int getTitlePathLevel(Fragment fragment) {
        // For the two app-specific fragments the base level is raised by levelOfFragmentShown plus
        // one; for example, a base level of 1 with levelOfFragmentShown 0 gives 2.
        int level = super.getTitlePathLevel(fragment);
        if (fragment instanceof NetworkPreferenceFragment || fragment instanceof NotificationsPreferenceFragment) {
            level += levelOfFragmentShown + 1;
        }
        return level;
    }

    @Override
    protected TabletMenuPreferenceFragmentBase getMenuPreferenceFragment() {
        return new ExpensesTabletMenuPreferenceFragment();
    }

    @Override
    protected boolean includeFullPathInTitle() {
        // Titles show the full path here, unlike the phone activity, which returns false.
        return true;
    }

    @Override
    protected Intent getIntentForLoginActivity() {
        Intent intent = new Intent(this, getLoginActivity());
        // The extra tells the login screen that it follows a logout; FLAG_ACTIVITY_NO_HISTORY
        // drops it from the back stack once the user leaves it.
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

    /**
     * ExpensesTabletMenuPreferenceFragment adds fragments under these tags and the broadcast
     * handling above looks them up by them, so changing a tag on one side alone breaks those
     * lookups.
     */
    public static final String FRAGMENT_NOTIFICATIONS_PREFERENCE = "NotificationsPreferenceFragment";
    public static final String FRAGMENT_NETWORK_PREFERENCE = "NetworkPreferenceFragment";
}
