/*
 * Backs a drag-and-drop list with a SimpleAdapter whose rows each show text supplied by the
 * subclass, a drag-handle icon and a checkbox. The constructor copies the given items into a list
 * of its own, builds one single-key map per item and wraps that map list in the SimpleAdapter. The
 * drag callbacks hide and recolour the dragged row. A drop reorders the item list and rebuilds the
 * rows through notifyChanges. Subclasses provide the row text and the checked state, and decide
 * what a checkbox toggle does to an item.
 */
package com.pelbefen.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelbefen.R;
import com.pelbefen.interfaces.IDragListener;
import com.pelbefen.interfaces.IDropListener;
import com.pelbefen.util.UIFunctionality;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class if you want to use drag and drop in listview
 */
public abstract class DragAndDropAdapterBase<ItemType> implements IDragListener, IDropListener {

    private final static String sKEY_VALUE = "Value";
    private final static int sBACKGROUND_COLOR = R.color.grey8;
    private final static int sCOLOR_DRAG_AND_DROP = R.color.grey18;

    protected Context context;
    public SimpleAdapter simpleAdapter;
    protected List<ItemType> items;

    /**
     * Row data handed to simpleAdapter; it is cleared and refilled in place, never replaced,
     * because the adapter keeps this same list object.
     */
    private List<Map<String, String>> mList;
    private String[] mFrom;
    private int[] mTo;

    public DragAndDropAdapterBase(Context context, List<ItemType> items) {
        this.context = context;
        // The caller's list is copied, so reordering by drops changes only this adapter's list,
        // not the list passed in.
        this.items = new ArrayList<ItemType>();
        if (items != null) {
            setItems(items);
        }

        // mFrom, mTo and mList must exist before createAdapter runs, because it passes all three
        // to the SimpleAdapter constructor.
        setFrom();
        setTo();
        mList = new ArrayList<Map<String, String>>();
        setList();
        createAdapter();
    }

    public List<ItemType> getItems() {
        return items;
    }

    public void notifyChanges() {
        setList();
        simpleAdapter.notifyDataSetChanged();
    }

    private void setItems(List<ItemType> items) {
        this.items.clear();
        for (ItemType item : items) {
            this.items.add(item);
        }
    }

    private void updateChild(View childView, int position) {
        updateImageView(childView);
        updateCheckBox(childView, position);
    }

    private void updateImageView(View childView) {
        ImageView imageView = (ImageView)childView.findViewById(R.id.listSingleLineIcon);
        imageView.setImageDrawable(UIFunctionality.getDrawable(context, R.drawable.ic_drag_handle));
    }

    private void updateCheckBox(View childView, int position) {
        final AppCompatCheckBox checkbox = (AppCompatCheckBox)childView.findViewById(R.id.dragDropCheckbox);
        // The listener is detached first because a recycled row still carries the listener of its
        // earlier item, and setChecked would otherwise call updateChecked for that item.
        checkbox.setOnCheckedChangeListener(null);
        final ItemType item = items.get(position);
        checkbox.setChecked(isChecked(item));
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The new checked value is ignored; the subclass decides the item's new state from
                // the item alone.
                updateChecked(item);
            }
        });
    }

    protected abstract boolean isChecked(ItemType object);

    protected abstract void updateChecked(ItemType object);

    protected abstract String getText(ItemType object);

    @Override
    public void onStartDrag(View v) {
        v.setVisibility(View.INVISIBLE);
        v.setBackgroundColor(UIFunctionality.getColor(context, sCOLOR_DRAG_AND_DROP));
    }

    @Override
    public void onDrag(int x, int y, ListView listView) {

    }

    @Override
    public void onStopDrag(View v) {
        v.setVisibility(View.VISIBLE);
        v.setBackgroundColor(UIFunctionality.getColor(context, sBACKGROUND_COLOR));
    }

    @Override
    public void onDrop(int from, int to) {
        // The target index applies to the list after removal: with [A, B, C], from 0 and to 2
        // first removes A to give [B, C], then inserts it at 2, giving [B, C, A].
        ItemType tempUser = items.get(from);
        items.remove(from);
        items.add(to, tempUser);
        notifyChanges();
    }

    private void createAdapter() {
        simpleAdapter = new SimpleAdapter(context, mList, R.layout.list_drag_and_drop_child, mFrom, mTo){

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // SimpleAdapter builds the row and fills listSingleLineText from the Value key;
                // the icon and checkbox are then set for this position.
                View v = super.getView(position, convertView, parent);
                if (v == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = inflater.inflate(R.layout.list_drag_and_drop_child, parent, false);
                }

                updateChild(v, position);
                return v;
            }
        };
    }

    private void setFrom() {
        mFrom = new String[] {sKEY_VALUE};
    }

    private void setTo() {
        mTo = new int[] {R.id.listSingleLineText};
    }

    private void setList() {
        mList.clear();
        if (items != null) {
            for (ItemType object : items) {
                mList.add(putData(getText(object)));
            }
        }
    }

    private HashMap<String, String> putData(String data) {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put(sKEY_VALUE, data);
        return item;
    }

}
