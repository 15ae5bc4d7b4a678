package com.pelbefen.expenses.preference.screen;

import android.content.Context;

import com.pelbefen.expenses.preference.ExpensesPreferenceManager;
import com.pelbefen.preference.CommonPreferenceManager;
import com.pelbefen.preference.screen.AboutPreferenceFragmentBase;

/**
 * This class overrides its parent to be able to inject the correct activity and preference manager.
 */
public class ExpensesAboutPreferenceFragment extends AboutPreferenceFragmentBase {

    /**
     * The about entry opens ExpensesAboutActivity.
     */
    @Override
    protected Class<?> getAboutActivity() {
        return ExpensesAboutActivity.class;
    }

    /**
     * A new manager is built for the given context on each call.
     */
    @Override
    protected CommonPreferenceManager getPreferenceManager(Context context) {
        return new ExpensesPreferenceManager(context);
    }
}
