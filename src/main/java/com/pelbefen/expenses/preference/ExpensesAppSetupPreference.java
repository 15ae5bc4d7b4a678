/*
 * Forwards an app setup list from the shared code to ExpensesDynamicPreference, using the context
 * given at construction.
 */
package com.pelbefen.expenses.preference;

import android.content.Context;

import com.pelbefen.entity.AppSetup;
import com.pelbefen.interfaces.IAppSetupPreference;

import java.util.List;

public class ExpensesAppSetupPreference implements IAppSetupPreference {

    private Context mContext;

    public ExpensesAppSetupPreference(Context context) {
        mContext = context;
    }

    @Override
    public void setAppSetup(List<AppSetup> appSetupList) {
        ExpensesDynamicPreference.setAppSetup(mContext, appSetupList);
    }
}
