package com.pelbefen.expenses.preference.screen;

import android.content.Context;
import android.content.Intent;

import com.pelbefen.expenses.storage.ExternalTransactionsStorage;
import com.pelbefen.expenses.webservice.TravelExpensesService;
import com.pelbefen.preference.screen.SessionPreferenceFragmentBase;

/**
 * Class that implements the functionality of the PreferenceFragment for the screen that shows session related preferences.
 * This class overrides its parent to be able to remove the Expenses app data.
 */
public class ExpensesSessionPreferenceFragment extends SessionPreferenceFragmentBase {
    @Override
    protected void removeData() {
        // This is the same clean-up as the phone menu: the broadcast is sent only when a context
        // exists, and the service cache and stored transactions are always cleared.
        Context context = getContext();
        if(context!=null){
            Intent intent = new Intent("com.pelbefen.expenses.RESET_EXPENSE_LIST");
            context.sendBroadcast(intent);
        }
        TravelExpensesService.INSTANCE.clearCache();
        ExternalTransactionsStorage.INSTANCE.clear();
    }
}
