package com.pelbefen.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Fragment that hosts an ExpandableListView, the fragment counterpart of ExpandableListActivity.
 * A subclass may return its own view from onCreateView; that view must contain an
 * ExpandableListView with the id android.R.id.list, and may contain a view with the id
 * android.R.id.empty that is shown while the list is empty. Without a view of its own the fragment
 * shows a plain ExpandableListView.
 */
public class ExpandableListFragment extends CommonFragment
        implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    private ExpandableListAdapter mAdapter;
    private ExpandableListView mList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The default view is the bare list with the id that onViewCreated looks for. It has no
        // empty view.
        ExpandableListView list = new ExpandableListView(inflater.getContext());
        list.setId(android.R.id.list);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list is looked up in the returned view, so a subclass layout works as long as it
        // uses this id.
        mList = (ExpandableListView) view.findViewById(android.R.id.list);
        if (mList == null) {
            // A view without the list fails here, when the view is created, instead of later on a
            // null list.
            throw new RuntimeException("The fragment's view must contain an ExpandableListView whose id is android.R.id.list");
        }
        View emptyView = view.findViewById(android.R.id.empty);
        if (emptyView != null) {
            mList.setEmptyView(emptyView);
        }
        // The fragment is its own listener. Subclasses override onChildClick and onGroupClick
        // rather than setting listeners of their own.
        mList.setOnChildClickListener(this);
        mList.setOnGroupClickListener(this);
        // An adapter set before the view existed is attached now.
        if (mAdapter != null) {
            mList.setAdapter(mAdapter);
        }
    }

    @Override
    public void onDestroyView() {
        // After this, setListAdapter only stores the adapter, and onViewCreated attaches it to the
        // next list.
        mList = null;
        super.onDestroyView();
    }

    /**
     * Sets the adapter of the list. It may be called before the view is created; the adapter is
     * then attached in onViewCreated.
     */
    public void setListAdapter(ExpandableListAdapter adapter) {
        mAdapter = adapter;
        if (mList != null) {
            mList.setAdapter(adapter);
        }
    }

    public ExpandableListAdapter getListAdapter() {
        // This returns the stored adapter even while the fragment has no view.
        return mAdapter;
    }

    /**
     * @return the list of the current view, or null while the fragment has no view
     */
    public ExpandableListView getExpandableListView() {
        return mList;
    }

    /**
     * Called when a child of the list is clicked. Override it to handle the click.
     *
     * @return true if the click was handled
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        return false;
    }

    /**
     * Called when a group of the list is clicked. Returns false, so the group expands or
     * collapses as usual.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return false;
    }
}
