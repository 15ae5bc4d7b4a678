/*
 * Shows a list of Value objects through a SimpleAdapter with a two-line row layout, each row being
 * a map of the value's value and description fields. The constructor copies the given values, maps
 * them into mList and hands that list to the adapter; updateAdapter later refills the same list
 * and notifies the adapter. Subclasses can adjust each row view through updateChild, which getView
 * calls after SimpleAdapter has bound the text.
 */
package com.pelbefen.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.pelbefen.R;
import com.pelbefen.entity.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class with way to use Values with simple adapter
 */
public class ValueSimpleAdapter {

    private static final String sFIELD_VALUE = "Value";
    private static final String sFIELD_DESCRIPTION = "Description";

    private List<Value> mValues;
    private String mSelectedValueId;
    private String mFilter;

    public SimpleAdapter simpleAdapter;
    private List<Map<String, String>> mList;
    private String[] mFrom;
    private int[] mTo;

    public ValueSimpleAdapter(Context context, List<? extends Value> values, String selectedValueId, String filter) {
        this.mValues= new ArrayList<Value>();
        if (values != null) {
            for (Value value : values) {
                this.mValues.add(value);
            }
        }
        // A null selected id is stored as an empty string.
        this.mSelectedValueId = selectedValueId == null ? "" : selectedValueId;
        this.mFilter = filter;

        setFrom();
        setTo();
        mList = new ArrayList<Map<String, String>>();
        setList();
        createAdapter(context);
    }

    /**
     * With reset false the new values are appended, so three existing values plus two new ones
     * give five rows; with reset true only the new values remain.
     */
    public void updateAdapter(List<? extends Value> values, boolean reset) {
        if (reset) {
            mValues.clear();
        }
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                mValues.add(values.get(i));
            }
        }

        setList();
        simpleAdapter.notifyDataSetChanged();
    }

    public void updateFilter(String filter) {
        mFilter = filter;
    }

    protected void updateChild(View childView, int position) { }

    public int getNumberOfItems() {
        return mValues != null ? mValues.size() : 0;
    }

    public Value getValue(int position) {
        // Positions at or past the end return null rather than throwing.
        return mValues != null && position < mValues.size() ? mValues.get(position) : null;
    }

    private void createAdapter(Context context) {
        simpleAdapter = new SimpleAdapter(context, mList, R.layout.list_two_lines_child, mFrom, mTo){

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                updateChild(v, position);
                return v;
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                // Wraps the unregisterDataSetObserver in a try-catch, to prevent it from crashing
                if (observer!= null){
                    try {
                        super.unregisterDataSetObserver(observer);
                    } catch (IllegalStateException e) {
                    }
                }
            }
        };
    }

    private void setFrom() {
        // mFrom and mTo are matched by position, so the value text goes to list_two_lines_value
        // and the description goes to list_two_lines_description.
        mFrom = new String[] {sFIELD_VALUE, sFIELD_DESCRIPTION};
    }

    private void setTo(){
        mTo = new int[] {R.id.list_two_lines_value, R.id.list_two_lines_description};
    }

    private void setList(){
        // mList is cleared in place because the SimpleAdapter holds this same list object.
        mList.clear();
        if (mValues != null) {
            for (Value value : mValues) {
                mList.add(putData(value.value, value.description));
            }
        }
    }

    private HashMap<String, String> putData(String value, String description) {
        HashMap<String,String> item = new HashMap<String,String>();
        item.put(sFIELD_VALUE, value);
        item.put(sFIELD_DESCRIPTION, description);
        return item;
    }

}
