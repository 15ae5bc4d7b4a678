package com.pelbefen.expenses.screen;

import android.os.Bundle;

import com.pelbefen.entity.Value;
import com.pelbefen.expenses.entity.Currency;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.screen.ValueListFragmentBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Value list that offers currencies when the type is 0 and marks the one matching the current
 * value.
 */
public class ExpensesValueListFragment extends ValueListFragmentBase {
    /** Tag used to identify the current value when serialized within the Bundle. */
    public static final String KEY_CURRENT_VALUE = "com.pelbefen.screens.KEY_CURRENT_VALUE";

    /** Value compared against the list entries to find the one currently chosen. */
    private String mCurrentValue;

    @Override
    public void onResume() {
        super.onResume();
        requestValueList();
    }

    @Override
    protected void readData() {
        super.readData();

        Bundle bundle = getArguments();
        if (bundle != null){
            // The current value is read from KEY_CURRENT_VALUE and defaults to "".
            mCurrentValue = bundle.getString(KEY_CURRENT_VALUE, "");
        } else{
            mCurrentValue = "";
        }
    }

    @Override
    protected boolean isValueContained(Value value) {
        // A value matches only for type 0, by comparing its value with mCurrentValue.
        return (value != null && getTypeAsInteger() == 0 &&
                value.value.compareTo(mCurrentValue) == 0);
    }

    @Override
    protected void requestValueList(){
        List<Value> valueData = new ArrayList<Value>();
        // Only type 0 fills the list, using the currencies sorted with ValueComparator; any other
        // type leaves the list unchanged.
        if (getTypeAsInteger() == 0) {
            for (Currency currency : ExpensesDynamicPreference
                    .getCurrencyData(getActivity()).currencies) {
                valueData.add(new Value(currency.currencyCode, currency.descriptionABW));
            }

            Collections.sort(valueData, new Value.ValueComparator());
            updateList(null, valueData, "");
        }
    }

    /** Parses the current data type used to fill the list into an Integer. */
    private int getTypeAsInteger() {
        int result = -1;
        try{
            // A type that is not a number gives -1, so it matches no list.
            result = Integer.valueOf(type);
        } catch (NumberFormatException e){}
        return result;
    }
}
