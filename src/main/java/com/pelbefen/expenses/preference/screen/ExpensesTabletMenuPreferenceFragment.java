/*
 * Tablet settings menu for the expenses app that adds two app-specific entries, notifications and
 * network, at list positions 0 and 1. A click on either one adds the matching fragment through the
 * transition callback under the tablet activity's tags. Every click, these two included, is then
 * passed on to the base class.
 */
package com.pelbefen.expenses.preference.screen;

import android.view.View;
import android.widget.ListView;

import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.preference.screen.AboutPreferenceFragmentBase;
import com.pelbefen.preference.screen.SecurityPreferenceFragmentBase;
import com.pelbefen.preference.screen.SessionPreferenceFragmentBase;
import com.pelbefen.preference.screen.TabletMenuPreferenceFragmentBase;

/**
 * This overrides its parent to be able to inject correct instances of its involved preferences.
 */
public class ExpensesTabletMenuPreferenceFragment extends TabletMenuPreferenceFragmentBase {

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        switch (position) {
            case sNOTIFICATIONS:
                callBackITransition.addFragment(new NotificationsPreferenceFragment(), ExpensesTabletPreferenceActivity.FRAGMENT_NOTIFICATIONS_PREFERENCE);
                break;

            case sNETWORK:
                callBackITransition.addFragment(new NetworkPreferenceFragment(), ExpensesTabletPreferenceActivity.FRAGMENT_NETWORK_PREFERENCE);
                break;
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected SecurityPreferenceFragmentBase getSecurityPreferenceFragment() {
        return new ExpensesSecurityPreferenceFragment();
    }

    @Override
    protected SessionPreferenceFragmentBase getSessionPreferenceFragment() {
        return new ExpensesSessionPreferenceFragment();
    }

    @Override
    protected AboutPreferenceFragmentBase getAboutPreferenceFragment() {
        return new ExpensesAboutPreferenceFragment();
    }

    @Override
    protected int getNumberOfSpecificPreferences() {
        // Tells the base menu that two entries belong to this subclass; the number must match the
        // position constants below.
        return 2;
    }

    @Override
    public void updateStringsFromTitles() {
        // Fills the labels of the two entries from the title store before the base class updates
        // the rest.
        preferences[sNOTIFICATIONS] = ExpensesDynamicPreference.getTitle(getActivity(), 202);
        preferences[sNETWORK] = ExpensesDynamicPreference.getTitle(getActivity(), 197);
        super.updateStringsFromTitles();
    }

    private static final int sNOTIFICATIONS = 0;
    private static final int sNETWORK = 1;
}
