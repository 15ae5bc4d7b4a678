/*
 * Draws currency rows in grouped form, with the subheader layout for groups and a two-line layout
 * for each child, and gives every child row a white background.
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

public class ExpensesCurrencySimpleAdapter extends ExpensesDetailsSimpleAdapterBase {
    /**
     * Group ids 0 to 2 for current value, suggestions and remaining options, matching
     * ExpenseTypesSimpleAdapter's numbering.
     */
    public static final int GROUP_CURRENT_VALUE =   0;
    public static final int GROUP_SUGGESTIONS =     1;
    public static final int GROUP_MORE_OPTIONS =    2;

    public ExpensesCurrencySimpleAdapter(Context context,
                                   List<? extends Map<String, ?>> groupData,
                                   String[] groupFrom,
                                   int[] groupTo,
                                   List<? extends List<? extends Map<String, ?>>> childData,
                                   String[] childFrom,
                                   int[] childTo) {

        super(context, groupData, R.layout.subheader, groupFrom, groupTo, childData, R.layout.list_two_lines_child, childFrom, childTo);
    }

    /**
     * Reuses the recycled row or inflates list_two_lines_child, passes it through the base
     * getChildView, then applies the background.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            view = inflater.inflate(R.layout.list_two_lines_child, parent, false);
        else
            view = convertView;

        view = super.getChildView(groupPosition, childPosition, isLastChild, view, parent);

        updateChild(groupPosition, childPosition, view);

        return view;
    }

    /**
     * Only the background is set; the positions are not read, so every row in every group looks
     * the same apart from its text.
     */
    private void updateChild(int groupPosition, int childPosition, View convertView) {
        convertView.setBackgroundColor(UIFunctionality.getColor(context, R.color.white));

    }
}
