package com.pelbefen.expenses.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleExpandableListAdapter;

import com.pelbefen.expenses.R;
import com.pelbefen.util.UIFunctionality;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The base class for the details simple adapters
 */
public class ExpensesDetailsSimpleAdapterBase extends SimpleExpandableListAdapter
{

    /**
     * Kept for inflating views and resolving colours in the overrides.
     */
    Context context;
    /**
     * Filled by the owning adapter, one id per group position; empty until the first build.
     */
    public List<Integer> parentGroups;
   
    /**
     * 
     * @param groupLayout The layout file for parent (containing subheader)
     * @param childLayout The layout file for the child (containing details)
     */
    public ExpensesDetailsSimpleAdapterBase(Context context,
            List<? extends Map<String, ?>> groupData, int groupLayout,
            String[] groupFrom, int[] groupTo,
            List<? extends List<? extends Map<String, ?>>> childData,
            int childLayout, String[] childFrom, int[] childTo) 
    {
        super(context, groupData, groupLayout, groupFrom, groupTo, childData,
                childLayout, childFrom, childTo);
        this.context = context;
        parentGroups = new ArrayList<Integer>();
    }

    /**
     * Every group row gets the grey18 background, recycled or new.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        
        // Inflate the subheader layout when no view is recycled
        if (convertView == null) 
        {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.subheader, parent, false);
        }
        
        // The base class binds the mapped title fields into the view passed in.
        View returnView = super.getGroupView(groupPosition,
                isExpanded, convertView, parent);

        returnView.setBackgroundColor(UIFunctionality.getColor(context, R.color.grey18));

        return returnView;
    }
    
    /**
     * Returns the integer value for a position in the dynamic 
     * collapsible list. 
     * @param groupPosition the index
     * @return The static identifier for the type of list item
     */
    public int getListGroup(int groupPosition)
    {
        // Throws IndexOutOfBoundsException for a position outside the current groups, for example
        // when parentGroups was not rebuilt with the data.
        return parentGroups.get(groupPosition);
    }
}
