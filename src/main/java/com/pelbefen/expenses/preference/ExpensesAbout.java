/*
 * Supplies the about screen's icon, back-end string, third-party policy file name and webservice
 * namespace. The product name is a title looked up with id 161, the same id the passlock and
 * preference managers use. updateSpecificAboutInfo adds nothing to the screen.
 */
package com.pelbefen.expenses.preference;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.pelbefen.expenses.R;
import com.pelbefen.interfaces.IAbout;

public class ExpensesAbout implements IAbout {

    @Override
    public int getIconResource() {
        return R.drawable.ic_aboutexpenses;
    }

    @Override
    public int getBackendStringId() {
        return R.string.unit4bw;
    }

    @Override
    public String getProductName(Context context) {
        return ExpensesDynamicPreference.getTitle(context, 161);
    }

    @Override
    public String getThirdPartyUri() {
        return "Expenses-third-party-policy.txt";
    }

    @Override
    public String getWebserviceName(Context context) {
        return ExpensesDynamicPreference.getWebserviceNamespace(context);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void updateSpecificAboutInfo(Activity activity) {
    }
}
