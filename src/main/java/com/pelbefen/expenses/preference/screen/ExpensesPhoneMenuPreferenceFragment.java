/*
 * Phone settings menu for the expenses app. updatePreferences adds or removes the network section
 * according to the app setup from ExpensesDynamicPreference, lets the base class refresh the
 * screen, then locks the Wi-Fi-only switch when the setup fixes its value and enables the reminder
 * choice only while unsynced-expense notifications are on. Titles and summaries are read through
 * the shared prefManager, cast to ExpensesPreferenceManager. The minimum search length is edited
 * in a numeric EditTextDialog, and removeData clears the expense list, the travel expenses cache
 * and the external transactions storage.
 */
package com.pelbefen.expenses.preference.screen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.text.InputType;
import android.view.View;

import com.pelbefen.entity.AppSetup;
import com.pelbefen.expenses.R;
import com.pelbefen.expenses.preference.ExpensesAccountPreference;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.preference.ExpensesPreferenceManager;
import com.pelbefen.expenses.storage.ExternalTransactionsStorage;
import com.pelbefen.expenses.webservice.TravelExpensesService;
import com.pelbefen.preference.CommonAccountPreferenceBase;
import com.pelbefen.preference.CommonPreferenceManager;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.preference.screen.PasslockFragmentBase;
import com.pelbefen.preference.screen.PhoneMenuPreferenceFragmentBase;
import com.pelbefen.screen.dialog.EditTextDialog;

/**
 * Class that sets the screen intended for phones
 * This class overrides its parent to be able to inject the correct preferences, string titles and about activity.
 * It also handles the minimum search length editing and the cache cleaning operation.
 */
public class ExpensesPhoneMenuPreferenceFragment extends PhoneMenuPreferenceFragmentBase {

    @Override
    public void updatePreferences() {
        AppSetup networkAppSetup = ExpensesDynamicPreference.getSyncOverWifyOnly(getActivity());
        // A hidden setup removes the network section; otherwise the section is loaded from XML
        // only when it is missing, so repeated calls do not add it twice.
        if (networkAppSetup!= null && networkAppSetup.hidden) {
            if (this.findPreference("network") != null) {
                getPreferenceScreen().removePreference(findPreference("network"));
            }
        }else if (this.findPreference("network") == null) {
            addPreferencesFromResource(R.xml.preference_network);
        }

        super.updatePreferences();

        Preference KEY_preference = findPreference("syncOverWifiOnly");
        if (KEY_preference != null){
            // The switch stays editable when there is no setup or its value is not fixed; for
            // example, a setup with fixedValue true disables it.
            KEY_preference.setEnabled(networkAppSetup == null || !networkAppSetup.fixedValue);
        }

        // This runs after the base refresh, so the reminder's enabled state follows the current
        // unsynced-notifications setting.
        updateReminderAvailability();
    }

    @Override
    public void updateStringsFromTitles() {
        super.updateStringsFromTitles();
        // The cast requires notificationsReminder to be present and to be a ListPreference; its
        // dialog title and negative button text come from the title store.
        ListPreference listPreference = (ListPreference) findPreference("notificationsReminder");
        listPreference.setDialogTitle(ExpensesDynamicPreference.getTitle(getActivity(), 204));
        listPreference.setNegativeButtonText(DynamicPreference.getTitle(getActivity(), 47));

        // Each position in this array pairs with the same position in the title id array below, so
        // the two arrays must be changed together.
        Preference[] preferences = new Preference[]{
                findPreference("notifications"),
                findPreference("notificationsForUnsyncedExpenses"),
                findPreference("notificationsReminder"),
                findPreference("application"),
                findPreference("minimumSearchLength"),
                findPreference("network"),
                findPreference("syncOverWifiOnly")
        };
        prefManager.updatePreferences(preferences,
                new int[]{202, 203, 204, 320, 319,197, 198});
    }

    @Override
    protected CommonPreferenceManager getPreferenceManager(Context context) {
        return new ExpensesPreferenceManager(context);
    }

    @Override
    protected CommonAccountPreferenceBase getAccountPreference(Context context) {
        return new ExpensesAccountPreference(context);
    }

    @Override
    protected PasslockFragmentBase getPasslockFragment() {
        return new ExpensesPasslockFragment();
    }

    @Override
    protected Class<?> getAboutActivity() {
        return ExpensesAboutActivity.class;
    }

    @Override
    protected int[] getAppPreferencesResources() {
        return new int[]{R.xml.preference_notifications, R.xml.preference_network, R.xml.preference_application};
    }

    @Override
    protected void updateStatePreference() {
        super.updateStatePreference();

        Preference[] preferences = new Preference[]{
                findPreference("notificationsForUnsyncedExpenses"),
                findPreference("syncOverWifiOnly")
        };
        // Refreshes the checked state of the two boolean switches after the base class has updated
        // its own.
        prefManager.updateBooleanPreferences(preferences);
    }

    @Override
    protected void updateSummary() {
        super.updateSummary();

        Preference preference = findPreference("notificationsReminder");
        if(preference!=null){
            // The summary is the stored reminder value, a space, then title 205; for example, a
            // stored value of 30 gives "30 " followed by that title.
            preference.setSummary(((ExpensesPreferenceManager)prefManager).getNotificationsReminder() + " "
                    + ExpensesDynamicPreference.getTitle(getActivity(), 205));
        }
        preference = findPreference("minimumSearchLength");
        if (preference!=null) {
            preference.setSummary(Integer.toString(((ExpensesPreferenceManager)prefManager).getMinimumSearchLength()));
        }
    }

    @Override
    protected void setPreferencesListeners() {
        super.setPreferencesListeners();
        final Preference minimumSearchLength =  this.findPreference("minimumSearchLength");
        if (minimumSearchLength != null) {
            // A click opens the numeric edit dialog instead of a default editor; returning true
            // marks the click as handled.
            minimumSearchLength.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    createEditTextDialog(preference).show();
                    return true;
                }
            });
        }
    }

    @Override
    protected void removeData() {
        Context context = getContext();
        if(context!=null){
            // The reset broadcast is sent only when a context is attached; the service cache and
            // the transaction storage are cleared in every case.
            Intent intent = new Intent("com.pelbefen.expenses.RESET_EXPENSE_LIST");
            context.sendBroadcast(intent);
        }
        TravelExpensesService.INSTANCE.clearCache();
        ExternalTransactionsStorage.INSTANCE.clear();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reminder and search-length changes go to the base handler; a change to unsynced-expense
        // notifications only refreshes whether the reminder can be chosen, and all other keys are
        // ignored here.
        if(key.compareTo("notificationsReminder")==0) {
            super.onSharedPreferenceChanged(sharedPreferences, key);
        } else if(key.compareTo("minimumSearchLength")==0) {
            super.onSharedPreferenceChanged(sharedPreferences, key);
        }else if(key.compareTo("notificationsForUnsyncedExpenses") == 0) {
            updateReminderAvailability();
        }
    }

    private void updateReminderAvailability(){
        Preference notReminderPreference = findPreference("notificationsReminder");
        // Requires the notificationsReminder preference to be on the screen.
        notReminderPreference.setEnabled(((ExpensesPreferenceManager)prefManager).getNotificationsForUnsyncedExpenses());
    }

    private EditTextDialog createEditTextDialog(final Preference preference){
        // The dialog starts from the preference title and its current summary, so both must be set
        // before it opens.
        final EditTextDialog dialog = new EditTextDialog(getContext(), preference.getTitle().toString(), preference.getSummary().toString());
        dialog.setInputType(InputType.TYPE_CLASS_NUMBER);
        dialog.getPossitiveButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = dialog.getEditTextValue();
                if (value.isEmpty()) {
                    value = "0";
                }
                // An empty entry becomes "0"; the value is saved only if the change listener
                // accepts it, while the summary shows the value either way.
                if (preference.callChangeListener(value)) {
                    preference.getPreferenceManager().getSharedPreferences().edit().putString(preference.getKey(), value).apply();
                }
                preference.setSummary(value);
                dialog.cancel();
            }
        });
        dialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.create();
        dialog.selectEditTextValue();
        return dialog;
    }
}
