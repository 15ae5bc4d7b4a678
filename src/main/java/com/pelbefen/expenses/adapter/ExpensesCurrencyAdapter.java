/*
 * Builds the three-part currency picker list: the selected currency, suggested currencies, and the
 * rest sorted, each row showing a currency code and its description. setCurrencies resolves the
 * selected id through ExpensesDynamicPreference, fills suggestions without the selected id, then
 * the remaining list without the header or any suggestion; updateAdapter repeats this, rebuilds
 * the groups and notifies the list.
 */
package com.pelbefen.expenses.adapter;

import android.content.Context;

import com.pelbefen.expenses.R;
import com.pelbefen.expenses.entity.Currency;
import com.pelbefen.expenses.entity.URRSSuggestionData;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpensesCurrencyAdapter extends ExpensesDetailsAdapterBase<Currency> {

    /**
     * Keys of each two-line row map, paired by position with list_two_lines_value and
     * list_two_lines_description.
     */
    private static final String sSTRING_CURRENCY_CODE =     "CurrencyCode";
    private static final String sSTRING_DESCRIPTION_ABW =   "DescriptionABW";

    public ExpensesCurrencyAdapter(Context context, List<Currency> originalValues, String currentValueId, List<URRSSuggestionData> suggestions) {
        super(context);
        simpleAdapter = new ExpensesCurrencySimpleAdapter(
                context,
                parentList,
                fromParent,
                toParent,
                childList,
                fromChild,
                toChild
        );
        setCurrencies(originalValues, currentValueId, suggestions);
    }

    /**
     * Lists are refilled before the groups are rebuilt so the redraw shows the new data.
     */
    public void updateAdapter(List<Currency> originalValues, String currentValueId, List<URRSSuggestionData> suggestions) {
        setCurrencies(originalValues, currentValueId, suggestions);
        buildParentGroups();
        buildChildGroups();
        simpleAdapter.notifyDataSetChanged();
    }

    @Override
    void setChildFrom() {
        fromChild = new String[] {
                sSTRING_CURRENCY_CODE, sSTRING_DESCRIPTION_ABW
        };
    }

    @Override
    void setChildTo() {
        toChild = new int[] {
                R.id.list_two_lines_value, R.id.list_two_lines_description
        };
    }

    /**
     * One row for the selected currency: its code and descriptionABW.
     */
    @Override
    ArrayList<Map<String, String>> headerChildren() {
        ArrayList<Map<String, String>> headerChild = new ArrayList<>();

        headerChild.add(putDataChild(((Currency) headerValue).currencyCode, ((Currency) headerValue).descriptionABW));

        return headerChild;
    }

    @Override
    ArrayList<Map<String, String>> suggestionChildren() {
        ArrayList<Map<String, String>> suggestionsChildren = new ArrayList<>();

        // Null suggestions get no row.
        for (Currency suggestion : mValueSuggestions) {
            if (suggestion != null)
                suggestionsChildren.add(putDataChild(suggestion.currencyCode, suggestion.descriptionABW));
        }

        return suggestionsChildren;
    }

    @Override
    ArrayList<Map<String, String>> valueChildren() {
        ArrayList<Map<String, String>> moreOptionsChildren = new ArrayList<>();

        for (Currency option : mValues) {
            if (option != null)
                moreOptionsChildren.add(putDataChild(option.currencyCode, option.descriptionABW));
        }

        return moreOptionsChildren;
    }


    /**
     * Fresh map per row holding the code and description under the keys used by setChildFrom.
     */
    private HashMap<String, String> putDataChild(String currencyCode, String currencyDescription) {
        HashMap<String, String> map = new HashMap<>();
        map.put(sSTRING_CURRENCY_CODE, currencyCode);
        map.put(sSTRING_DESCRIPTION_ABW, currencyDescription);
        return map;
    }


    private void setCurrencies(List<Currency> originalValues, String currentValueId, List<URRSSuggestionData> suggestions) {
        // A null id is kept as the empty string in mSelectedValueId for the suggestion filter,
        // while the header lookup receives the id unchanged.
        mSelectedValueId = currentValueId == null ? "" : currentValueId;
        headerValue = ExpensesDynamicPreference.getCurrency(context, currentValueId);

        // Order matters: setMoreCurrencies excludes currencies already suggested. Example: EUR,
        // GBP, USD with EUR selected and suggestion USD give header EUR, suggestions [USD],
        // remaining [GBP].
        setCurrencySuggestions(suggestions);
        setMoreCurrencies(originalValues);
    }

    /**
     * Clears old suggestions, then resolves every suggestion id that differs from the selected id
     * into a Currency; repeated ids are each added.
     */
    private void setCurrencySuggestions(List<URRSSuggestionData> suggestions) {
        mValueSuggestions.clear();

        if (suggestions != null && !suggestions.isEmpty()) {
            for (URRSSuggestionData suggestion : suggestions)
                if (!suggestion.value.equals(mSelectedValueId))
                    mValueSuggestions.add(ExpensesDynamicPreference.getCurrency(context, suggestion.value));
        }
    }

    /**
     * Sorts the caller's list in place with CurrencyComparator, then keeps each currency not equal
     * to the header and not in the suggestions, as judged by Currency.equals.
     */
    private void setMoreCurrencies(List<Currency> originalValues) {
        mValues.clear();

        if (originalValues != null && !originalValues.isEmpty()) {
            Collections.sort(originalValues, new Currency.CurrencyComparator());

            for (Currency originalValue : originalValues)
                if (!originalValue.equals(headerValue) && mValueSuggestions.indexOf(originalValue) == -1)
                    mValues.add(originalValue);
        }
    }

}
