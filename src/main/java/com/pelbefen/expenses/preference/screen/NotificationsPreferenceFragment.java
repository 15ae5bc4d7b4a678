/*
 * Notification settings screen whose preferences are loaded from XML once, in onCreate. Each
 * resume sets the title and refreshes the texts, the switch state, the reminder summary and
 * whether the reminder can be used. It then listens for shared-preference changes until onPause,
 * so live updates happen only while the screen is visible. The reminder entry is enabled only
 * while the unsynced-expenses notification setting is on. The host activity must implement ITitle.
 */
package com.pelbefen.expenses.preference.screen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import com.pelbefen.expenses.R;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.preference.ExpensesPreferenceManager;
import com.pelbefen.interfaces.ITitle;
import com.pelbefen.preference.screen.CommonPreferenceFragment;

public class NotificationsPreferenceFragment extends CommonPreferenceFragment 
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    // Empty space to add to a label to separate it from another one.
    public static final String sSUMMARY_EMPTY_SPACE = " ";

    // Variable that stores the title interface implementation.
    private ITitle mCallBackITitle;

    // Reference to the preference manager object.
    private ExpensesPreferenceManager mPrefManager;
    
    @Override
    protected void performOnAttach(Context activity) {
        initInterfaces(activity);
        initPrefManager(activity);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here rather than in onResume, so the entries are created once per fragment
        // instance.
        addPreferencesFromResource(R.xml.preference_notifications);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mCallBackITitle.setTitleFromFragment(
                ExpensesDynamicPreference.getTitle(getActivity(), 202),
                mCallBackITitle.getTitlePathLevel(this));
        updatePreferences();
        // Registered after updatePreferences, so the listener only reacts to changes made after
        // the screen is refreshed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the registration in onResume; without it the listener would stay attached while
        // the screen is paused.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    public void updatePreferences() {
        updateStringsFromTitles();
        updateStatePreference();
        updateSummary();
        updateReminderAvailability();
    }

    public void updateStringsFromTitles() {
        ListPreference reminderPreference = (ListPreference) findPreference("notificationsReminder");
        // The dialog title uses the same title number, 204, as the reminder entry itself.
        reminderPreference.setDialogTitle(ExpensesDynamicPreference.getTitle(getActivity(), 204));
        Preference[] preferences = {
                findPreference("notifications"),
                findPreference("notificationsForUnsyncedExpenses"),
                findPreference("notificationsReminder")
        };
        int[] titles = {
                202,
                203,
                204
        };
        // Preferences and title numbers are paired by array position.
        mPrefManager.updatePreferences(preferences, titles);
    }
    
    private void updateStatePreference() {
        Preference[] preferences = {
                findPreference("notificationsForUnsyncedExpenses")
        };
        mPrefManager.updateBooleanPreferences(preferences);
    }
    
    /**
     * The summary is the stored reminder value, a space, then title 205. For example, a stored "3"
     * gives "3 " followed by that title text.
     */
    private void updateSummary() {
        Preference notificationsReminderPreference = findPreference("notificationsReminder");
        if (notificationsReminderPreference != null) {
            notificationsReminderPreference.setSummary(mPrefManager.getNotificationsReminder()
                    + sSUMMARY_EMPTY_SPACE + ExpensesDynamicPreference.getTitle(getActivity(), 205));
        }
    }
    
    /**
     * Reads the current stored value, so calling this after each change keeps the reminder's
     * enabled state in step with the unsynced-expenses setting.
     */
    private void updateReminderAvailability() {
        findPreference("notificationsReminder").setEnabled(
                mPrefManager.getNotificationsForUnsyncedExpenses());        
    }

    private void initInterfaces(Context activity) {
        mCallBackITitle = (ITitle) activity;
    }

    private void initPrefManager(Context activity) {
        mPrefManager = new ExpensesPreferenceManager(activity);
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String preferenceKey) {
        if (preferenceKey.compareTo("notificationsReminder") == 0) {
            updateSummary();
        } else if (preferenceKey.compareTo("notificationsForUnsyncedExpenses") == 0) {
            updateReminderAvailability();
        }
    }
}
