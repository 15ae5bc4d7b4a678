package com.pelbefen.expenses.adapter;

import android.content.Context;

import com.pelbefen.expenses.R;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The base class for expandable list adapters with header, suggestion and value groups.
 * <T> the object type of the main entity field. 
 */
public abstract class ExpensesDetailsAdapterBase<T>
{
    /**
     * The same key is listed in fromParent and put by createTitleMap, so both must change
     * together.
     */
    private static final String sSTRING_TITLE = "Title";
    
    public List<T> mValues;
    public List<T> mValueSuggestions;
    public String mSelectedValueId;
    
    String[] fromParent;
    int[] toParent;
    List<Map<String, String>> parentList;
    String[] fromChild;
    int[] toChild;
    List<ArrayList<Map<String, String>>> childList;
    
    T headerValue;
    
    public ExpensesDetailsSimpleAdapterBase simpleAdapter;
    
    Context context;
    
    /**
     * The from/to arrays and lists are built here, before any subclass creates its simple adapter,
     * which takes these exact list instances and reads them on each refresh.
     */
    ExpensesDetailsAdapterBase(Context context)
    {        
        this.context = context;
        setFromParent();
        setToParent();
        // These lists are only cleared and refilled later, never replaced, because the simple
        // adapter holds the instances passed to it.
        parentList = new ArrayList<Map<String, String>>();
        
        setChildFrom();
        setChildTo();
        childList = new ArrayList<ArrayList<Map<String, String>>>();
        
        mValues = new ArrayList<T>();
        mValueSuggestions = new ArrayList<T>();
    }
    
    abstract void setChildFrom();
    abstract void setChildTo();    
    
    abstract ArrayList<Map<String, String>> headerChildren();
    abstract ArrayList<Map<String, String>> suggestionChildren();
    abstract ArrayList<Map<String, String>> valueChildren();    
    
    /**
     * 
     * @param value - the text stored under the "Title" key
     * @return The map for a parent row
     */
    HashMap<String, String> createTitleMap(String value)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(sSTRING_TITLE, value);
        return map;
    }
    
    /**
     * Leaves parentList empty and skips the group ids while simpleAdapter is null, so call this
     * only after a subclass has set it.
     */
    void buildParentGroups() 
    {
        parentList.clear();
        
        if (simpleAdapter != null)
        {
            // parentGroups must stay index-aligned with parentList: entry i gives the fixed group
            // type of displayed group i.
            simpleAdapter.parentGroups.clear();
            
            // Populate the parent groups, header, suggestions, and values if they have items        
            if (headerValue != null)
            {
                parentList.add(createTitleMap(ExpensesDynamicPreference.getTitle(context, 220)));
                // Ids are fixed per kind (0 header, 1 suggestions, 2 values) while positions
                // shift, so with no header the suggestions group sits at position 0 with id 1.
                simpleAdapter.parentGroups.add(Integer.valueOf(0));
            }
            
            if (!mValueSuggestions.isEmpty())
            {
                parentList.add(createTitleMap(ExpensesDynamicPreference.getTitle(context, 221)));
                simpleAdapter.parentGroups.add(Integer.valueOf(1));
            }
            
            if (!mValues.isEmpty())
            {
                parentList.add(createTitleMap(ExpensesDynamicPreference.getTitle(context, 222)));
                simpleAdapter.parentGroups.add(Integer.valueOf(2));
            } 
        }
    }
    
    /**
     * Must add groups under the same conditions and in the same order as buildParentGroups, or
     * child rows land under the wrong title.
     */
    void buildChildGroups()
    {
        childList.clear();
        
        // Populate the child groups, header, suggestions, and values if they have items
        if (headerValue != null) // header
        {
            childList.add(headerChildren());
        }
        
        if (!mValueSuggestions.isEmpty()) // suggestions
        {
            childList.add(suggestionChildren());
        }
        
        if (!mValues.isEmpty()) // values
        {
            childList.add(valueChildren());
        }
    }
       
    /**
     * Sets the key to the "Title" field of the parent list 
     */
    private void setFromParent() 
    {
        fromParent = new String[] {sSTRING_TITLE};
    }
    
    /**
     * Sets the view id of the parent "subheader" 
     */
    private void setToParent() 
    {
        toParent = new int[] {R.id.subheader};
    }
}
