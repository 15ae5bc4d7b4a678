/*
 * Builds the three-part picker list of expense types: the selected type, suggested types, and all
 * remaining types, each row showing the type's description. setExpenseTypes resolves the selected
 * id to a header value, fills the suggestions without the selected id, then fills the remaining
 * list without the header or any suggestion, and hands these to the ExpenseTypesSimpleAdapter,
 * which draws each row's icon. The static tables map icon file names to full-size and 16dp
 * drawables for both classes. updateAdapter repeats the filling, rebuilds the groups and notifies
 * the list to redraw.
 */
package com.pelbefen.expenses.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.pelbefen.expenses.R;
import com.pelbefen.expenses.entity.ExpenseType;
import com.pelbefen.expenses.entity.URRSSuggestionData;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpenseTypesAdapter extends ExpensesDetailsAdapterBase<ExpenseType> {

    /**
     * Map key under which each child row stores its description; setChildFrom pairs it with the
     * listSingleLineText view.
     */
    private static final String sEXPENSE_TYPE_TITLE = "ExpenseTypeTitle";

    private static final String sGENERAL = "general.png";
    private static final String sROADTOLL = "roadtoll.png";
    private static final String sBED = "bed.png";
    private static final String sCAKE = "cake.png";
    private static final String sPHONE = "phone.png";
    private static final String sCAR = "car.png";
    private static final String sTRAIN = "train.png";
    private static final String sSUITCASE = "suitcase.png";
    private static final String sPARKING = "parking.png";
    private static final String sENTERTAINMENT = "entertainment.png";
    private static final String sBUS = "bus.png";
    private static final String sGAS = "gas.png";
    private static final String sCOFFEE = "coffee.png";
    private static final String sCARRENTAL = "carrental.png";
    private static final String sBOAT = "boat.png";
    private static final String sAIRPLANE = "airplane.png";
    private static final String sFOOD = "food.png";
    private static final String sHOLIDAY = "holiday.png";
    private static final String sSNACKS = "snacks.png";
    private static final String sTAXI = "taxi.png";
    private static final String sFRUIT = "fruit.png";
    /**
     * Icon file name to full-size drawable; both maps hold the same 21 lower-case file names,
     * filled by the static block.
     */
    private static final Map<String, Integer> sTYPES_MAP = new HashMap<>();

    private static final Map<String, Integer> sSMALL_TYPES_MAP = new HashMap<>();

    /**
     * Lower-cases the file name and looks it up in the 16dp map when small is true, else the
     * full-size map; unknown names fall back to the general icon. Example: "Taxi.PNG" becomes
     * "taxi.png" and maps to ic_taxi, while "ship.png" yields ic_generalcost.
     */
    public static int getIconId (String expenseTypeIconFileName, boolean small) {
        Map<String, Integer> sTypesMap = small ? sSMALL_TYPES_MAP : sTYPES_MAP;

        return sTypesMap.get(expenseTypeIconFileName.toLowerCase()) != null ? sTypesMap.get(expenseTypeIconFileName.toLowerCase()) : sTypesMap.get(sGENERAL);
    }

    /**
     * A null expense type shows the empty-type icon instead of going through the file-name lookup.
     */
    public static void updateIcon(ImageView icon, ExpenseType expenseType, boolean small) {
        if (expenseType != null)
            icon.setImageResource(getIconId(expenseType.iconFileName, small));
        else
            icon.setImageResource(R.drawable.ic_emptyexpensetype);
    }

    static {
        // Several file names share a drawable: cake, coffee and snacks show bar costs, bus and
        // train railway, car and roadtoll mileage. sGENERAL must stay in each map, since getIconId
        // falls back to it.
        sTYPES_MAP.put(sAIRPLANE, R.drawable.ic_airlines);
        sTYPES_MAP.put(sBED, R.drawable.ic_hotel);
        sTYPES_MAP.put(sBOAT, R.drawable.ic_boat);
        sTYPES_MAP.put(sBUS, R.drawable.ic_railway);
        sTYPES_MAP.put(sCAKE, R.drawable.ic_barcosts);
        sTYPES_MAP.put(sCAR, R.drawable.ic_mileage_type);
        sTYPES_MAP.put(sCARRENTAL, R.drawable.ic_carrental);
        sTYPES_MAP.put(sCOFFEE, R.drawable.ic_barcosts);
        sTYPES_MAP.put(sENTERTAINMENT, R.drawable.ic_entertainment);
        sTYPES_MAP.put(sFOOD, R.drawable.ic_foodrestaurant);
        sTYPES_MAP.put(sFRUIT, R.drawable.ic_fruit);
        sTYPES_MAP.put(sGAS, R.drawable.ic_fuel);
        sTYPES_MAP.put(sGENERAL, R.drawable.ic_generalcost);
        sTYPES_MAP.put(sHOLIDAY, R.drawable.ic_leisure);
        sTYPES_MAP.put(sPARKING, R.drawable.ic_parking);
        sTYPES_MAP.put(sPHONE, R.drawable.ic_phone);
        sTYPES_MAP.put(sROADTOLL, R.drawable.ic_mileage_type);
        sTYPES_MAP.put(sSNACKS, R.drawable.ic_barcosts);
        sTYPES_MAP.put(sSUITCASE, R.drawable.ic_retail);
        sTYPES_MAP.put(sTAXI, R.drawable.ic_taxi);
        sTYPES_MAP.put(sTRAIN, R.drawable.ic_railway);

        sSMALL_TYPES_MAP.put(sAIRPLANE, R.drawable.ic_airlines_16dp);
        sSMALL_TYPES_MAP.put(sBED, R.drawable.ic_hotel_16dp);
        sSMALL_TYPES_MAP.put(sBOAT, R.drawable.ic_boat_16dp);
        sSMALL_TYPES_MAP.put(sBUS, R.drawable.ic_railway_16dp);
        sSMALL_TYPES_MAP.put(sCAKE, R.drawable.ic_barcosts_16dp);
        sSMALL_TYPES_MAP.put(sCAR, R.drawable.ic_mileage_type_16dp);
        sSMALL_TYPES_MAP.put(sCARRENTAL, R.drawable.ic_carrental_16dp);
        sSMALL_TYPES_MAP.put(sCOFFEE, R.drawable.ic_barcosts_16dp);
        sSMALL_TYPES_MAP.put(sENTERTAINMENT, R.drawable.ic_entertainment_16dp);
        sSMALL_TYPES_MAP.put(sFOOD, R.drawable.ic_foodrestaurant_16dp);
        sSMALL_TYPES_MAP.put(sFRUIT, R.drawable.ic_fruit_16dp);
        sSMALL_TYPES_MAP.put(sGAS, R.drawable.ic_fuel_16dp);
        sSMALL_TYPES_MAP.put(sGENERAL, R.drawable.ic_generalcost_16dp);
        sSMALL_TYPES_MAP.put(sHOLIDAY, R.drawable.ic_leisure_16dp);
        sSMALL_TYPES_MAP.put(sPARKING, R.drawable.ic_parking_16dp);
        sSMALL_TYPES_MAP.put(sPHONE, R.drawable.ic_phone_16dp);
        sSMALL_TYPES_MAP.put(sROADTOLL, R.drawable.ic_mileage_type_16dp);
        sSMALL_TYPES_MAP.put(sSNACKS, R.drawable.ic_barcosts_16dp);
        sSMALL_TYPES_MAP.put(sSUITCASE, R.drawable.ic_retail_16dp);
        sSMALL_TYPES_MAP.put(sTAXI, R.drawable.ic_taxi_16dp);
        sSMALL_TYPES_MAP.put(sTRAIN, R.drawable.ic_railway_16dp);
    }

    public ExpenseTypesAdapter(Context context, List<ExpenseType> originalValues, String currentValueId, List<URRSSuggestionData> suggestions) {
        super(context);
        // simpleAdapter must exist before setExpenseTypes runs, since that method casts it and
        // passes it the selected type and lists.
        simpleAdapter =  new ExpenseTypesSimpleAdapter(
                context,
                parentList,
                fromParent,
                toParent,
                childList,
                fromChild,
                toChild
        );
        setExpenseTypes(originalValues, currentValueId, suggestions);
    }

    /**
     * Refills the three lists first so that the rebuilt parent and child groups and the redraw
     * from notifyDataSetChanged use the new data.
     */
    public void updateAdapter(List<ExpenseType> originalValues, String currentValueId, List<URRSSuggestionData> suggestions) {
        setExpenseTypes(originalValues, currentValueId, suggestions);
        buildParentGroups();
        buildChildGroups();
        simpleAdapter.notifyDataSetChanged();
    }

    /**
     * fromChild and toChild are matched by position: the single sEXPENSE_TYPE_TITLE key fills the
     * one text view of each row.
     */
    @Override
    void setChildFrom() {
        fromChild = new String[] {
                sEXPENSE_TYPE_TITLE
        };
    }

    @Override
    void setChildTo() {
        toChild = new int[] {
                R.id.listSingleLineText
        };
    }

    /**
     * A single row holding the selected type's description; it reads headerValue, set by
     * setExpenseTypes.
     */
    @Override
    ArrayList<Map<String, String>> headerChildren() {
        ArrayList<Map<String, String>> headerChild = new ArrayList<>();

        headerChild.add(putDataChild(((ExpenseType)headerValue).description));

        return headerChild;
    }

    @Override
    ArrayList<Map<String, String>> suggestionChildren() {
        ArrayList<Map<String, String>> suggestionsChildren = new ArrayList<>();

        // Null entries get no row.
        for (ExpenseType suggestion : mValueSuggestions) {
            if (suggestion != null)
                suggestionsChildren.add(putDataChild(suggestion.description));
        }

        return suggestionsChildren;
    }

    @Override
    ArrayList<Map<String, String>> valueChildren() {
        ArrayList<Map<String, String>> moreOptionsChildren = new ArrayList<>();

        // Rows follow the sorted order that setMoreExpenseTypes left in mValues.
        for (ExpenseType option : mValues) {
            if (option != null)
                moreOptionsChildren.add(putDataChild(option.description));
        }

        return moreOptionsChildren;
    }


    /**
     * Each row is a fresh single-entry map from sEXPENSE_TYPE_TITLE to the text shown.
     */
    private HashMap<String, String> putDataChild(String description) {
        HashMap<String, String> map = new HashMap<>();
        map.put(sEXPENSE_TYPE_TITLE, description);
        return map;
    }


    private void setExpenseTypes(List<ExpenseType> originalValues, String currentValueId, List<URRSSuggestionData> suggestions) {
        // An absent id becomes the empty string so the suggestion filter can call equals on it;
        // the header is looked up through ExpensesDynamicPreference with that id.
        mSelectedValueId = currentValueId == null ? "" : currentValueId;
        headerValue = ExpensesDynamicPreference.getExpenseType(context, mSelectedValueId);

        // Suggestions must be filled before the remaining list, because setMoreExpenseTypes drops
        // any type already suggested. Example: types A, B, C with B selected and suggestion C give
        // header B, suggestions [C] and remaining [A].
        setExpenseTypeSuggestions(suggestions);
        setMoreExpenseTypes(originalValues);

        ((ExpenseTypesSimpleAdapter)simpleAdapter).setSelectedExpenseType((ExpenseType)headerValue);
        ((ExpenseTypesSimpleAdapter)simpleAdapter).setSuggestionList(mValueSuggestions);
        ((ExpenseTypesSimpleAdapter)simpleAdapter).setExpenseTypes(mValues);
    }

    /**
     * Clears the previous suggestions, then resolves each non-null suggestion id other than the
     * selected one into an ExpenseType; repeated ids are each added.
     */
    private void setExpenseTypeSuggestions(List<URRSSuggestionData> suggestions) {
        mValueSuggestions.clear();

        if (suggestions != null && !suggestions.isEmpty()) {
            for (URRSSuggestionData suggestion : suggestions)
                if (suggestion != null && !suggestion.value.equals(mSelectedValueId))
                    mValueSuggestions.add(ExpensesDynamicPreference.getExpenseType(context, suggestion.value));
        }
    }

    /**
     * Sorts the caller's list in place with ExpenseTypeComparator, then keeps each non-null type
     * that is neither equal to the header nor already suggested; indexOf relies on
     * ExpenseType.equals for that check.
     */
    private void setMoreExpenseTypes(List<ExpenseType> originalValues) {
        mValues.clear();

        if (originalValues != null && !originalValues.isEmpty()) {
            Collections.sort(originalValues, new ExpenseType.ExpenseTypeComparator());

            for (ExpenseType originalValue : originalValues)
                if (originalValue != null && !originalValue.equals(headerValue) && mValueSuggestions.indexOf(originalValue) == -1)
                    mValues.add(originalValue);
        }
    }
}
