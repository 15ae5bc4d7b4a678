package com.pelbefen.preference.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;

import com.pelbefen.R;
import com.pelbefen.interfaces.ITitle;
import com.pelbefen.interfaces.ITransition;
import com.pelbefen.preference.CommonPreferenceManager;
import com.pelbefen.preference.DynamicPreference;

/**
 * Preference fragment that gives access to the about screen.
 */
public abstract class AboutPreferenceFragmentBase extends CommonPreferenceFragment {
    protected ITransition callBackITransition;
    private ITitle mCallBackITitle;

    @Override
    public void performOnAttach(Context context) {
        // The attach hook runs before onCreate, so the title callback is set before onResume uses
        // it.
        initInterfaces(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int resId = R.xml.preference_about;

        addPreferencesFromResource(resId);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The hosting activity must implement ITitle and ITransition, otherwise the casts in
        // initInterfaces throw on attach.
        mCallBackITitle.setTitleFromFragment(
                DynamicPreference.getTitle(getActivity(), 33),
                mCallBackITitle.getTitlePathLevel(this));

        refreshStringsFromTitles();

        // The click listener is set again on every resume; it replaces the earlier one.
        setPreferencesListeners();
    }

    /**
     * This method configures the listener that opens the about screen
     */
    private void setPreferencesListeners() {
        Preference aboutPreference =
                findPreference(CommonPreferenceManager.KEY_ABOUT);

        if (aboutPreference != null) {
            aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    goToAboutScreen();
                    return true;
                }
            });
        }
    }

    /**
     * Starts the about activity
     */
    protected void goToAboutScreen() {
        startActivity(new Intent(getActivity(), getAboutActivity()));
    }

    private void refreshStringsFromTitles() {
        // Both arrays are indexed in parallel: preferences[i] takes the dynamic title with id
        // idToLoad[i].
        Preference[] preferences = new Preference[2];

        preferences[0] = findPreference(CommonPreferenceManager.KEY_ABOUT_CATEGORY);
        preferences[1] = findPreference(CommonPreferenceManager.KEY_ABOUT);

        int[] idToLoad = new int[preferences.length];

        // Dynamic title ids of the about category and the about entry
        idToLoad[0] = 156;
        idToLoad[1] = 33;

        // Either preference may be null if the XML lacks its key; updatePreferences receives the
        // array as it is.
        getPreferenceManager(getActivity()).updatePreferences(preferences, idToLoad);
    }

    private void initInterfaces(Context activity) {
        // Both casts fail with ClassCastException if the host activity does not implement the
        // interface.
        mCallBackITitle = (ITitle) activity;
        callBackITransition = (ITransition) activity;
    }

    /**
     * Method that must return the Class of the about activity used when the user wants to go to the
     * about screen
     * 
     * @return The desired about activity class
     */
    protected abstract Class<?> getAboutActivity();
    
    protected abstract CommonPreferenceManager getPreferenceManager(Context context);
}
