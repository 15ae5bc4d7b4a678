/*
 * Renders expense type rows in three groups under subheaders, adding an icon to each child row.
 * The owning ExpenseTypesAdapter passes in the selected type and the suggestion and remaining
 * lists, and updateChild picks the icon from the list of the row's group by child position.
 */
package com.pelbefen.expenses.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelbefen.expenses.R;
import com.pelbefen.expenses.entity.ExpenseType;
import com.pelbefen.util.UIFunctionality;

import java.util.List;
import java.util.Map;

public class ExpenseTypesSimpleAdapter extends ExpensesDetailsSimpleAdapterBase {

    /**
     * Set by ExpenseTypesAdapter through the setters below; they hold the caller's list
     * references, not copies.
     */
    private ExpenseType mSelectedExpenseType;
    private List<ExpenseType> mExpenseTypesList;
    private List<ExpenseType> mSuggestionList;

    /**
     * Group ids compared against getListGroup's result: current value, suggestions and remaining
     * options.
     */
    public static final int GROUP_CURRENT_VALUE =   0;
    public static final int GROUP_SUGGESTIONS =     1;
    public static final int GROUP_MORE_OPTIONS =    2;

    public ExpenseTypesSimpleAdapter(Context context,
                                   List<? extends Map<String, ?>> groupData,
                                   String[] groupFrom,
                                   int[] groupTo,
                                   List<? extends List<? extends Map<String, ?>>> childData,
                                   String[] childFrom,
                                   int[] childTo) {

        // Group headers use the subheader layout and children the single-line layout with an icon.
        super(context, groupData, R.layout.subheader, groupFrom, groupTo, childData, R.layout.list_single_line_with_avatar, childFrom, childTo);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Reuses the recycled row when given, else inflates a new one, passes it through the base
        // getChildView, then sets background and icon.
        View view = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            view = inflater.inflate(R.layout.list_single_line_with_avatar, parent, false);
        else
            view = convertView;

        view = super.getChildView(groupPosition, childPosition, isLastChild, view, parent);
        updateChild(groupPosition, childPosition, view);
        return view;
    }

    /**
     * Resets each row to a white background, then sets the icon at listSingleLineIcon: the
     * current-value group uses the selected type, the other two groups index their list by
     * childPosition, always with the full-size icons.
     */
    private void updateChild(int groupPosition, int childPosition, View convertView) {
        convertView.setBackgroundColor(UIFunctionality.getColor(context, R.color.white));

        ImageView iconView = null;

        switch (getListGroup(groupPosition)) {
            case GROUP_CURRENT_VALUE: {
                iconView = (ImageView)convertView.findViewById(R.id.listSingleLineIcon);
                ExpenseTypesAdapter.updateIcon(iconView, mSelectedExpenseType, false);
                break;
            }

            case GROUP_SUGGESTIONS: {
                iconView = (ImageView)convertView.findViewById(R.id.listSingleLineIcon);
                ExpenseTypesAdapter.updateIcon(iconView, mSuggestionList.get(childPosition), false);
                break;
            }

            case GROUP_MORE_OPTIONS: {
                iconView = (ImageView)convertView.findViewById(R.id.listSingleLineIcon);
                ExpenseTypesAdapter.updateIcon(iconView, mExpenseTypesList.get(childPosition), false);
                break;
            }

            // Unrecognised groups keep whatever icon the view already had.
            default:
                break;
        }

    }

    public void setSelectedExpenseType(ExpenseType expenseType) {
        mSelectedExpenseType = expenseType;
    }

    public void setSuggestionList(List<ExpenseType> suggestionList) {
        mSuggestionList = suggestionList;
    }

    public void setExpenseTypes(List<ExpenseType> expenseTypes) {
        mExpenseTypesList = expenseTypes;
    }
}
