/*
 * Gives the expenses settings their keys and typed getters on top of the shared preference
 * manager. Titles come from ExpensesDynamicPreference. The Wi-Fi-only setting defaults to an app
 * setup value, and the reminder and search-length settings are stored as strings and parsed to
 * ints. A value that is missing or not a number falls back to a fixed default.
 */
package com.pelbefen.expenses.preference;

import android.content.Context;
import android.support.v7.preference.Preference;

import com.pelbefen.entity.AppSetup;
import com.pelbefen.preference.CommonPreferenceManager;
import com.pelbefen.util.CommonLog;

public class ExpensesPreferenceManager extends CommonPreferenceManager {
    public static final String KEY_APPLICATION_PREFERENCES = "application";
    public static final String KEY_NETWORK = "network";
    public static final String KEY_SYNC_OVER_WIFI_ONLY ="syncOverWifiOnly";
    public static final String KEY_NOTIFICATIONS  = "notifications";
    public static final String KEY_NOTIFICATIONS_FOR_UNSYNCED_EXPENSES = "notificationsForUnsyncedExpenses";
    public static final String KEY_NOTIFICATIONS_REMINDER = "notificationsReminder";
    public static final String KEY_MINIMUM_SEARCH_LENGTH = "minimumSearchLength";

    /**
     * These are the fallbacks both for an unset value and for a stored string that does not parse
     * as an int.
     */
    private static final int sDEFAULT_NOTIFICATIONS_REMINDER = 5;
    private static final int sDEFAULT_MINIMUM_SEARCH_LENGTH = 0;

    public ExpensesPreferenceManager(Context context) {
        super(context);
    }

    @Override
    protected String getTitle(Context context, int stringID){
        return ExpensesDynamicPreference.getTitle(context, stringID);
    }

    @Override
    protected String getExtensionForAboutTitle() {
        return String.format(" %s", ExpensesDynamicPreference.getTitle(context, 161));
    }

    @Override
    protected boolean getFromOwnPreferences(Preference preference) {
        // Only the Wi-Fi-only and unsynced-notification keys are answered here; any other key
        // gives false.
        if (preference.getKey().compareTo(KEY_SYNC_OVER_WIFI_ONLY) == 0)
            return getSyncOverWifiOnly();
        if (preference.getKey().compareTo(KEY_NOTIFICATIONS_FOR_UNSYNCED_EXPENSES) == 0)
            return getNotificationsForUnsyncedExpenses();
        return false;
    }

    public boolean getSyncOverWifiOnly()
    {
        AppSetup syncOverWifiAppSetup = ExpensesDynamicPreference.getSyncOverWifyOnly(context);
        // An unset value takes its default from app setup. For example, defaultValue "false" gives
        // false, and Boolean.parseBoolean also gives false for any text other than "true" in any
        // case. With no app setup entry, the default is true.
        return sharedPreferences.getBoolean(KEY_SYNC_OVER_WIFI_ONLY, syncOverWifiAppSetup != null ? Boolean.parseBoolean(syncOverWifiAppSetup.defaultValue) : true);
    }

    public boolean getNotificationsForUnsyncedExpenses(){
        return sharedPreferences.getBoolean(KEY_NOTIFICATIONS_FOR_UNSYNCED_EXPENSES, true);
    }

    public int getNotificationsReminder() {
        try {
            // The value is stored as a string. For example, "10" gives 10, an unset value gives
            // "5" and so 5, and "abc" is logged and gives 5.
            return Integer.parseInt(sharedPreferences.getString(KEY_NOTIFICATIONS_REMINDER, Integer.toString(sDEFAULT_NOTIFICATIONS_REMINDER)));
        } catch(NumberFormatException e) {
            CommonLog.error(this.getClass().getName(), "Problem when reading Notifications Reminder: " + e.toString());
        }
        return sDEFAULT_NOTIFICATIONS_REMINDER;
    }

    public int getMinimumSearchLength(){
        try {
            // The same parsing applies here with a default of 0, so an unset or unreadable value
            // gives 0.
            return Integer.parseInt(sharedPreferences.getString(KEY_MINIMUM_SEARCH_LENGTH, Integer.toString(sDEFAULT_MINIMUM_SEARCH_LENGTH)));
        } catch(NumberFormatException e) {
            CommonLog.error(this.getClass().getName(), "Problem when reading Minimum Search Length: " + e.toString());
        }
        return sDEFAULT_MINIMUM_SEARCH_LENGTH;
    }
}
