/*
 * Binds VAT suggestion values to an expandable list with a single suggestions group. The
 * constructor builds the simple adapter over the parent and child lists owned by the base class.
 * updateAdapter copies each suggestion's value into mValueSuggestions, rebuilds those lists in
 * place and then notifies the adapter. Header and value groups are left out, and because the
 * constructor fills suggestions without building groups, the list stays empty until updateAdapter
 * runs.
 */
package com.pelbefen.expenses.adapter;

import android.content.Context;

import com.pelbefen.expenses.R;
import com.pelbefen.expenses.entity.URRSSuggestionData;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data binding for expandable lists used in the list of vat values for an
 * expense type.
 */
public class ExpensesVatAdapter extends ExpensesDetailsAdapterBase<String>
{
    private static final String sSTRING_VAT = "Vat";    
   
    public ExpensesVatAdapter(Context context, List<URRSSuggestionData> vatData)
    {
        super(context);
        // Created after super() because it needs the from/to arrays the base constructor set; it
        // holds the same list objects, so later in-place clears and adds reach it without a new
        // adapter.
        simpleAdapter = new ExpensesVatSimpleAdapter(context, parentList, fromParent,
                toParent, childList, fromChild, toChild);
        setVatSuggestions(vatData);
    }

    public void updateAdapter(List<URRSSuggestionData> vatData)
    {
        setVatSuggestions(vatData);
        // Suggestions are replaced first because both builders test mValueSuggestions; notifying
        // last lets the view read the rebuilt lists.
        buildParentGroups();
        buildChildGroups();
        simpleAdapter.notifyDataSetChanged();
    }
    
    @Override
    void setChildFrom() 
    {
        fromChild = new String[] {sSTRING_VAT};
    }

    @Override
    void setChildTo() 
    {
        toChild = new int[] {R.id.listSingleLineText};
    }
    
    /**
     * Kept in step with buildChildGroups: both add a group only when suggestions exist, so group
     * position 0 pairs a title with its children.
     */
    @Override
    void buildParentGroups()
    {
        parentList.clear();
        
        if (simpleAdapter != null)
        {
            simpleAdapter.parentGroups.clear();            
            
            if (!mValueSuggestions.isEmpty())
            {
                parentList.add(createTitleMap(ExpensesDynamicPreference.getTitle(context, 221)));
                simpleAdapter.parentGroups.add(ExpensesVatSimpleAdapter.GROUP_SUGGESTIONS);
            }
        }
    }
       
    @Override
    void buildChildGroups() 
    {
        childList.clear();
        
        if (!mValueSuggestions.isEmpty()) // suggestions
        {
            childList.add(suggestionChildren());
        }
    }
    
    @Override
    ArrayList<Map<String, String>> suggestionChildren()
    {
        ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
        
        for (String vat : mValueSuggestions)
        {
            list.add(putDataChild(vat));
        }
        return list;
    }

    @Override
    ArrayList<Map<String, String>> headerChildren() 
    {
        return new ArrayList<Map<String, String>>();
    }

    @Override
    ArrayList<Map<String, String>> valueChildren() 
    {
        return new ArrayList<Map<String, String>>();
    }
    
    /**
     * 
     * @param vat The value to display under the Vat key
     * @return The map field containing the value for display in the XML view
     */
    private HashMap<String, String> putDataChild(String vat)
    {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put(sSTRING_VAT, vat);
        
        return item;
    }
    
    private void setVatSuggestions(List<URRSSuggestionData> vatData)
    {
        mValueSuggestions.clear();
        
        // Null or empty input leaves the suggestions empty, so no group is built.
        if (vatData != null && !vatData.isEmpty())
        {
            for (URRSSuggestionData data : vatData)
            {
                mValueSuggestions.add(data.value);
            }
        }
    }
}
