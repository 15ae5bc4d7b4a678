/*
 * Shows a network settings screen whose content depends on a setup entry read from
 * ExpensesDynamicPreference. When that entry is marked hidden the screen is emptied; otherwise the
 * network preferences XML is added, once. The host activity (cast to ITitle) and a preference
 * manager are captured in performOnAttach, before onResume uses them. Each resume sets the screen
 * title, then rebuilds visibility, texts and the enabled state of the Wi-Fi-only switch.
 */
package com.pelbefen.expenses.preference.screen;

import android.content.Context;
import android.support.v7.preference.Preference;

import com.pelbefen.entity.AppSetup;
import com.pelbefen.expenses.R;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.preference.ExpensesPreferenceManager;
import com.pelbefen.interfaces.ITitle;
import com.pelbefen.preference.screen.CommonPreferenceFragment;

public class NetworkPreferenceFragment extends CommonPreferenceFragment {

    // Variable that stores the title interface implementation.
    private ITitle mCallBackITitle;

    // Reference to the preference manager object.
    private ExpensesPreferenceManager mPrefManager;
    
    /**
     * Must run before onResume, because onResume dereferences both mCallBackITitle and
     * mPrefManager.
     */
    @Override
    protected void performOnAttach(Context activity) {
        initInterfaces(activity);
        initPrefManager(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        mCallBackITitle.setTitleFromFragment(
                ExpensesDynamicPreference.getTitle(getActivity(), 197),
                mCallBackITitle.getTitlePathLevel(this));
        updatePreferences();
    }

    /**
     * The "network" preference is the marker for whether the XML is loaded. Checking it stops
     * repeated resumes from adding the entries twice, and removeAll runs only when something is
     * actually shown. Example: a null setup entry loads the XML if it is absent and leaves the
     * switch enabled.
     */
    public void updatePreferences() {
        AppSetup syncOverWifyOnly = ExpensesDynamicPreference.getSyncOverWifyOnly(getActivity());
        if (syncOverWifyOnly != null && syncOverWifyOnly.hidden) {
            if (findPreference("network") != null) {
                getPreferenceScreen().removeAll();
            }
        } else if (findPreference("network") == null) {
            addPreferencesFromResource(R.xml.preference_network);
        }
        updateStringsFromTitles();
        // The switch is enabled when there is no setup entry or its fixedValue is false;
        // fixedValue true disables it.
        updateStatePreference(syncOverWifyOnly == null || !syncOverWifyOnly.fixedValue);
    }

    /**
     * The two arrays are matched by index: the first preference gets title 197 and the second gets
     * 198. After removeAll, both lookups can return null.
     */
    public void updateStringsFromTitles() {
        Preference[] preferences = {
                findPreference("network"),
                findPreference("syncOverWifiOnly")
        };
        int[] titles = {
                197,
                198
        };
        mPrefManager.updatePreferences(preferences, titles);
    }

    /**
     * The null check covers a screen that updatePreferences has emptied.
     */
    private void updateStatePreference(boolean isSyncOverWifyOnlyEnabled) {
        Preference[] preferences = {findPreference("syncOverWifiOnly")};
        mPrefManager.updateBooleanPreferences(preferences);
        if (preferences[0] != null) {
            preferences[0].setEnabled(isSyncOverWifyOnlyEnabled);
        }
    }

    private void initInterfaces(Context activity) {
        mCallBackITitle = (ITitle) activity;
    }

    private void initPrefManager(Context activity) {
        mPrefManager = new ExpensesPreferenceManager(activity);
    }
    
}
