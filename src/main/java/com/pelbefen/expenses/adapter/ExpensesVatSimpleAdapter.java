/*
 * Displays the VAT suggestion list, fixing the subheader and single-line child layouts so callers
 * pass only the data lists and key/view mappings. Group rows keep the base adapter's grey
 * background and child rows are painted white.
 */
package com.pelbefen.expenses.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelbefen.expenses.R;
import com.pelbefen.util.UIFunctionality;

import java.util.List;
import java.util.Map;

/**
 * The data binding for expandable lists used in the list of vat values for an
 * expense type.
 */
public class ExpensesVatSimpleAdapter extends ExpensesDetailsSimpleAdapterBase
{
    /**
     * Stored in parentGroups for the suggestions group, so getListGroup returns it for that
     * position.
     */
    public static final int GROUP_SUGGESTIONS = 0;

    public ExpensesVatSimpleAdapter(Context context,
            List<? extends Map<String, ?>> groupData, 
            String[] groupFrom, int[] groupTo,
            List<? extends List<? extends Map<String, ?>>> childData, 
            String[] childFrom, int[] childTo)
    {
        super(context,
                groupData, 
                R.layout.subheader,
                groupFrom, 
                groupTo, 
                childData, 
                R.layout.list_single_line_child, 
                childFrom,
                childTo);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused as is; super then writes the Vat value into listSingleLineText.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.list_single_line_child,
                    parent, false);
        }
        
        View returnView = super.getChildView(groupPosition, childPosition, 
                isLastChild, convertView, parent);
        // Set on every call, including recycled rows.
        returnView.setBackgroundColor(UIFunctionality.getColor(context, R.color.white));
        
        return returnView;
    }
}
