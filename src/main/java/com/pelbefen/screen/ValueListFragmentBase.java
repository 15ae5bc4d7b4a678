/*
 * Shows a searchable list of Value entries and hands the row the user taps to the host activity.
 * Arguments are read in onCreate, and the host is cast to ITitle and IUpdateValue on attach.
 * Without type-ahead, every query change filters the loaded list locally. With type-ahead, the
 * subclass's requestValueList fetches data, and updateList accepts a reply only when its requestor
 * id equals the filter that started it. When custom input is allowed, a header row echoes the
 * typed text so it can be picked as a new Value; after any tap the fragment pops itself with
 * onBackPressed.
 */
package com.pelbefen.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbefen.R;
import com.pelbefen.adapter.ValueSimpleAdapter;
import com.pelbefen.entity.Value;
import com.pelbefen.interfaces.ITitle;
import com.pelbefen.interfaces.IUpdateValue;
import com.pelbefen.interfaces.IUpdateValueList;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.GeneralFunctionality;
import com.pelbefen.util.UIFunctionality;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class ValueListFragmentBase extends CommonListFragment implements IUpdateValueList {
    /**
     * Argument keys read by readData; callers put these into the fragment's arguments Bundle
     * before it is created.
     */
    public static final String KEY_TITLE = "com.pelbefen.screens.KEY_TITLE";
    public static final String KEY_TYPE = "com.pelbefen.screens.KEY_TYPE";
    public static final String KEY_TYPE_AHEAD = "com.pelbefen.screens.KEY_TYPE_AHEAD";
    public static final String KEY_MIN_CHARACTERS_FOR_SEARCHING = "com.pelbefen.screens.KEY_MIN_CHARACTERS_FOR_SEARCHING";
    public static final String KEY_ALLOW_CUSTOM_CASE = "com.pelbefen.screens.KEY_ALLOW_CUSTOM_CASE";
    public static final String KEY_SELECTED_VALUE_ID = "com.pelbefen.screens.KEY_SELECTED_VALUE_ID";
    /* Less-Than sign */
    private static final String sLESS_THAN_SIGN = "<";
    /* Greater-Than sign */
    private static final String sGREATER_THAN_SIGN = ">";
    /**
     * Passed back unchanged to IUpdateValue.updateData so the host can tell which field the
     * selection belongs to.
     */
    protected String type;
    /**
     * Current query text; starts as "" in onCreate and is only replaced by non-null queries in
     * refreshValueList.
     */
    protected String filter;
    /**
     * mRequestorId holds the filter of the latest type-ahead request, or "" after the list was
     * cleared for being too short.
     */
    private String mRequestorId, mTitle, mSelectedValueId;
    private int mMinCharactersForSearching;
    /**
     * Latest unfiltered data; mFilteredValueList is rebuilt from it by filterValueList and is what
     * the adapter shows.
     */
    private List<? extends Value> mValueList;
    private List<Value> mFilteredValueList;
    /**
     * Header row inflated once by updateHeader; its text is also parsed back by getWrittenText
     * when the header is tapped.
     */
    private TextView mTapHereToUseHeader;
    private boolean mTypeAhead, mAllowCustomCase;
    private IUpdateValue mCallBackIUpdateValue;
    private ITitle mCallBackITitle;

    @Override
    protected void performOnAttach(Context context) {
        // The host context must implement both ITitle and IUpdateValue, or the casts in
        // initInterfaces throw ClassCastException.
        initInterfaces(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonLog.info(this.getClass().getName(), "onCreate");
        setHasOptionsMenu(true);
        // Set before readData and before any listener fires, so filter is never null in the
        // filtering and header code.
        filter = "";
        readData();
    }

    @Override
    public void onResume() {
        super.onResume();
        UIFunctionality.hideKeyBoard(getActivity().getWindow());
        // Re-applies the title on each resume, then rebuilds the list for the current filter as if
        // it were typed, so the minimum length still applies.
        mCallBackITitle.setTitleFromFragment(mTitle, mCallBackITitle.getTitlePathLevel(this));
        refreshValueList(filter, true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and the search item inflated again on every prepare, so items are
        // not duplicated.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.search, menu);
        MenuItem menuItem = menu.findItem(R.id.search);
        GeneralFunctionality.customizeSearch(getActivity(), menuItem, createSearchListener(), createOnEditorActionListener(menuItem));
        // Expands the search view and focuses it so the user can type straight away.
        enableSearchAndShowKeyboard(menuItem);
        super.onPrepareOptionsMenu(menu);
    }

    private void enableSearchAndShowKeyboard(MenuItem menuItem) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menuItem.expandActionView();
        menuItem.getActionView().requestFocus();
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        super.onListItemClick(lv, v, position, id);
        // With no data ever loaded, the tap is ignored but the screen still closes below.
        if (mValueList != null) {
            Value selectedValue = null;
            // The ListView id is used as an index into whichever list the adapter was built from:
            // the filtered list when filter has non-blank text, otherwise the full list. A
            // negative id, as for a header row, or an index past the end leaves selectedValue
            // null.
            if (id >= 0) {
                try {
                    if (filter.trim().length() > 0) {
                        selectedValue = mFilteredValueList.get((int) id);
                    } else {
                        selectedValue = mValueList.get((int) id);
                    }
                } catch (IndexOutOfBoundsException e) {
                    CommonLog.error(this.getClass().getName(), "No selection is done: " + e.toString());
                }
            }
            if (selectedValue == null) {
                // No matching row means the header was tapped, so a new Value is built from the
                // typed text with an empty second field.
                selectedValue = new Value(getWrittenText(), "");
            }
            try {
                mCallBackIUpdateValue.updateData(type, selectedValue);
            } catch (Exception e) {
                CommonLog.error(this.getClass().getName(), "Error updating value: " + e.getMessage());
            }
        }
        getActivity().onBackPressed();
    }

    private SearchView.OnQueryTextListener createSearchListener() {
        SearchView.OnQueryTextListener lQueryTextListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting passes typeAhead false, which skips the minimum-length check and
                // always requests data in type-ahead mode.
                refreshValueList(query, false);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Each keystroke passes typeAhead true, so short queries clear the list instead of
                // requesting data.
                refreshValueList(query, true);
                return true;
            }
        };

        return lQueryTextListener;
    }

    private TextView.OnEditorActionListener createOnEditorActionListener(final MenuItem pMenuItem) {
        TextView.OnEditorActionListener lOnEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean actionDone = false;
                // Only the IME search action is handled; returning false for other actions lets
                // the editor process them.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Clearing focus before refreshing hides the input cursor and typically the
                    // keyboard.
                    pMenuItem.getActionView().clearFocus();
                    refreshValueList(v.getText().toString(), false);
                    actionDone = true;
                }
                return actionDone;
            }
        };

        return lOnEditorActionListener;
    }

    @Override
    public void showProgress(boolean show) {
        // Passing show true hides the list so the ListFragment progress indicator is displayed.
        boolean listShown = !show;
        try {
            // setListShown can throw when the list view is not available; the failure is only
            // logged.
            setListShown(listShown);
        } catch (Exception e) {
            CommonLog.error(this.getClass().getName(), "Problem setting list as shown");
        }
    }

    @Override
    public void updateList(String pRequestorId, List<? extends Value> pValueList, String pInput) {
        // In type-ahead mode a reply is dropped unless its requestor id equals mRequestorId.
        // Example: the user types "abc" after "ab", so a late reply for "ab" is discarded. Without
        // type-ahead every reply is accepted.
        if (!mTypeAhead || (mRequestorId != null && pRequestorId != null && mRequestorId.compareTo(pRequestorId) == 0)) {
            mValueList = pValueList;
            filterValueList();
            refreshListView(false);
        }
    }

    /**
     * Returns "" on success or "ERROR: " plus the exception message; passing true empties the held
     * list in place before the adapter is rebuilt.
     */
    public String refreshListView(boolean pClearList) {
        String message = "";
        try {
            if (mValueList == null) {
                mValueList = new ArrayList<Value>();
            }
            if (pClearList) {
                mValueList.clear();
                filterValueList();
            }
            showProgress(false);
            // A new adapter is built on every refresh from the filtered list, with the selected id
            // and current filter passed in.
            setListAdapter(new ValueSimpleAdapter(getActivity(), mFilteredValueList, mSelectedValueId, filter).simpleAdapter);
            scrollToPosition();
        } catch (Exception e) {
            CommonLog.error(this.getClass().getName(), e.toString());
            message = String.format(Locale.getDefault(), "ERROR: %s", e.getMessage());
        }
        return message;
    }

    /**
     * Stores the query, then filters locally or, in type-ahead mode, clears or requests data.
     * Example with a minimum of 3: typing "ab" sets mRequestorId to "" and empties the list;
     * typing "abc" sets it to "abc", calls requestValueList and shows progress until updateList
     * answers.
     */
    private void refreshValueList(String aFilter, boolean typeAhead) {
        if (aFilter != null) {
            filter = aFilter;
        }
        if (!mTypeAhead) {
            filterValueList();
            refreshListView(false);
        } else {
            if (typeAhead && filter.length() < mMinCharactersForSearching) {
                if (filter.length() < mMinCharactersForSearching) {
                    mRequestorId = "";
                    refreshListView(true); // clear list
                }
            } else {
                mRequestorId = filter;
                requestValueList();
                showProgress(true);
            }
        }
        // The header is refreshed after every query so its echo of the typed text stays current.
        if (mAllowCustomCase) {
            updateHeader();
        }
    }

    /**
     * Subclasses start loading data for the current filter and are expected to deliver it through
     * updateList with filter as the requestor id.
     */
    abstract protected void requestValueList();

    /**
     * Protected so subclasses can take more callbacks from the host; an override that skips these
     * casts leaves the callbacks null.
     */
    protected void initInterfaces(Context context) {
        mCallBackITitle = (ITitle) context;
        mCallBackIUpdateValue = (IUpdateValue) context;
    }

    /**
     * Every setting falls back to "", false or 0 when a key or the whole Bundle is missing; a
     * minimum of 0 means every type-ahead query triggers a request.
     */
    protected void readData() {
        Bundle b = getArguments();
        if (b != null) {
            mTitle = b.getString(KEY_TITLE, "");
            mTypeAhead = b.getBoolean(KEY_TYPE_AHEAD, false);
            type = b.getString(KEY_TYPE, "");
            mMinCharactersForSearching = b.getInt(KEY_MIN_CHARACTERS_FOR_SEARCHING, 0);
            mAllowCustomCase = b.getBoolean(KEY_ALLOW_CUSTOM_CASE, false);
            mSelectedValueId = b.getString(KEY_SELECTED_VALUE_ID, "");
        } else {
            mTitle = "";
            mTypeAhead = false;
            type = "";
            mMinCharactersForSearching = 0;
            mAllowCustomCase = false;
            mSelectedValueId = "";
        }
    }

    @SuppressLint("InflateParams")
    private void updateHeader() {
        try {
            // The header is added only while the list has none, so repeated queries reuse one
            // header row.
            if (getListView() != null && getListView().getHeaderViewsCount() == 0) {
                mTapHereToUseHeader = (TextView) getActivity().getLayoutInflater().inflate(R.layout.value_list_custom, null);
                getListView().addHeaderView(mTapHereToUseHeader);
            }
            updateHeaderText();
        } catch (Exception e) {
            // if exception, fail silently to no harm
        }
    }

    private void updateHeaderText() {
        if (mTapHereToUseHeader != null) {
            // With an empty filter the header shows a DynamicPreference title; otherwise it shows
            // the filter wrapped in angle brackets, such as "<abc>", which getWrittenText later
            // strips.
            String textToUse = filter.isEmpty() ?
                    DynamicPreference.getTitle(getActivity(), 136) :
                    String.format("%s%s%s", sLESS_THAN_SIGN, filter, sGREATER_THAN_SIGN);

            mTapHereToUseHeader.setText(String.format("%s %s", DynamicPreference.getTitle(getActivity(), 137), textToUse));
        }
    }

    /**
     * Returns the text between the angle brackets of the header, or "" when the header text equals
     * the empty-filter label with its brackets removed.
     */
    private String getWrittenText() {
        String title = removedSignedFromText(getHeaderText());
        String text = hasTheEmptyString(title) ? "" : title;
        return text;
    }

    private String getHeaderText() {
        String title = "";
        if (this.mTapHereToUseHeader != null) {
            title = this.mTapHereToUseHeader.getText().toString();
        }
        return title;
    }

    private String removedSignedFromText(String text) {
        if (hasTextTheValue(text, sGREATER_THAN_SIGN)) {
            // Takes the text between the first "<" and the first ">": for "Use <abc>" this yields
            // "abc".
            return text.substring(text.indexOf(sLESS_THAN_SIGN) + 1, text.indexOf(sGREATER_THAN_SIGN));
        } else {
            return text;
        }
    }

    private boolean hasTextTheValue(String text, String value) {
        return text.contains(value);
    }

    private boolean hasTheEmptyString(String title) {
        String label = removedSignedFromText(DynamicPreference.getTitle(getActivity(), 136));
        return (title.compareTo(label)) == 0;
    }

    /**
     * Scrolling errors, such as a list view that does not exist yet, are swallowed so a refresh
     * still completes.
     */
    private void scrollToPosition() {
        try {
            if (getListView() != null) {
                getListView().smoothScrollToPosition(getActualItemPosition());
            }
        } catch (Exception e) {
            // if exception, fail silently to no harm
        }
    }

    /**
     * Returns -1 when no entry matches isValueContained; otherwise the first match's index in the
     * full list, shifted by one when custom input adds a header, so index 2 becomes row 3.
     */
    private int getActualItemPosition() {
        int position = -1;
        if (this.mValueList != null) {
            for (int index = 0; index < this.mValueList.size(); index++) {
                if (isValueContained(this.mValueList.get(index))) {
                    position = index;
                    if (mAllowCustomCase) {
                        position = index + 1;
                    }
                    break;
                }
            }
        }
        return position;
    }

    /**
     * Subclasses decide which entry counts as the current selection, which is used only for
     * scrolling.
     */
    abstract protected boolean isValueContained(Value value);

    /**
     * Rebuilds the filtered list from scratch on each call. A blank filter copies every entry,
     * null ones included; otherwise null entries are skipped and an entry is kept when value or
     * description contains the filter, ignoring case. For example, "ber" matches "Berlin".
     */
    private void filterValueList() {
        mFilteredValueList = new ArrayList<Value>();
        if (mValueList != null) {
            if (filter.trim().length() == 0) {
                mFilteredValueList = new ArrayList<Value>(mValueList);
            } else {
                for (Value entity : mValueList) {
                    if (entity != null && (entity.value.toLowerCase().contains(filter.toLowerCase()) || entity.description.toLowerCase().contains(filter.toLowerCase()))) {
                        mFilteredValueList.add(entity);
                    }
                }
            }
        }
    }

}
