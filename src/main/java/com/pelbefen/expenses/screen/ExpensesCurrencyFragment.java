/*
 * Currency picker showing an expandable list of the currencies from ExpensesDynamicPreference's
 * currency data. When launched with the IsUrrs flag, it adds a suggestion list. The call order
 * matches the other list screens: interfaces are cast on attach, arguments are read in onCreate,
 * the adapter is built in onViewCreated, and the title and data are applied in onResume. A chosen
 * currency is always handed to the host activity through ICurrency, followed by a step back.
 * Groups stay expanded and cannot be collapsed.
 */
package com.pelbefen.expenses.screen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.pelbefen.expenses.R;
import com.pelbefen.expenses.adapter.ExpensesCurrencyAdapter;
import com.pelbefen.expenses.entity.Currency;
import com.pelbefen.expenses.entity.URRSSuggestionData;
import com.pelbefen.expenses.interfaces.ICurrency;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.interfaces.ITitle;
import com.pelbefen.interfaces.ITransition;
import com.pelbefen.swiperefresh.SwipeRefreshExpandableListFragmentBase;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.UIFunctionality;

import java.util.List;

public class ExpensesCurrencyFragment extends SwipeRefreshExpandableListFragmentBase {

    // Constant used to identify the selected currency code received as parameter.
    public static final String KEY_SELECTED_CURRENCY_CODE = "SelectedCurrencyCode";

    // Constant used to identify the Currency Suggestion List received as parameter.
    public static final String KEY_CURRENCY_SUGGESTION_LIST = "CurrencySuggestionList";

    // Adapter to handle currencies.
    private ExpensesCurrencyAdapter mAdapter;
    
    // The general list of currencies.
    private List<Currency> mCurrencies;
    
    // The selected currency code.
    private String mSelectedCurrencyCode;
    
    // Variable that stores the title interface implementation.
    private ITitle mCallBackITitle;
    
    // Variable that stores the transition interface implementation.
    private ITransition mCallBackITransition;
    
    // Variable to handle the currency selection.
    private ICurrency mCallBackICurrency;
    
    // Urrs parameters.
    private boolean mIsUrrs;
    /**
     * Only read from the arguments when mIsUrrs is true; it reaches the adapter only in that case.
     */
    private List<URRSSuggestionData> mCurrencySuggestionList;
    
    @Override
    protected void performOnAttach(Context activity) {
        initInterfaces(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        // Empty string by default, so the adapter receives a code even without arguments.
        mSelectedCurrencyCode = "";
        if (bundle != null) {
            mSelectedCurrencyCode = (bundle.containsKey(KEY_SELECTED_CURRENCY_CODE))
                    ? bundle.getString(KEY_SELECTED_CURRENCY_CODE) : "";
            // A missing "IsUrrs" key counts as false.
            mIsUrrs = bundle.containsKey("IsUrrs") && bundle.getBoolean("IsUrrs");
            if (mIsUrrs) {
                mCurrencySuggestionList = bundle.getParcelableArrayList(KEY_CURRENCY_SUGGESTION_LIST);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CommonLog.info(getClass().getName(), "onViewCreated");
        // mCurrencies is still unset on the first view creation; updateScreen in onResume supplies
        // the loaded list.
        initializeAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces onPrepareOptionsMenu to run again, so this screen shows its refresh item.
        getActivity().invalidateOptionsMenu();
        updateStringsFromTitles();
        updateScreen();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) { 
        // Cleared before inflating, so the menu holds only the refresh item plus whatever the
        // superclass adds.
        menu.clear();
        Activity activity = getActivity();
        if (activity != null) {
            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(R.menu.refresh_white, menu);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh item always counts as handled; other items keep the superclass result.
        boolean result = super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.refreshWhiteMenuItem:
                if (getManager() != null) {
                    getManager().refreshIfAppIsReady();
                }
                result = true;
                break;
        }
        return result;
    }

    /**
     * This screen has no data source of its own to sync, so the refresh hook is left empty.
     */
    @Override
    public void refresh() {
        // Do nothing.
    }

    @Override
    protected boolean isUsingExtraStep() {
        // Unlike the expense types screen, this one always reports false here.
        return false;
    }
    
    /**
     * The currencies are re-read on each call. The adapter is updated only once onViewCreated has
     * created it. Failures while expanding the groups are logged rather than thrown.
     */
    public void updateScreen() {
        mCurrencies = ExpensesDynamicPreference.getCurrencyData(getActivity()).currencies;
        List<URRSSuggestionData> mCurrencySuggestionListAux = null;
        if(mIsUrrs) {
            mCurrencySuggestionListAux = mCurrencySuggestionList;
        }
        if (mAdapter != null) {
            mAdapter.updateAdapter(mCurrencies, mSelectedCurrencyCode, mCurrencySuggestionListAux);
            try {
                UIFunctionality.expandAllItems(mAdapter.simpleAdapter, getExpandableListView());
                disableCollapseFunction();
            } catch(Exception exc) {
                CommonLog.error(getClass().getName(), exc.toString());
            }
        }
    }

    public void updateStringsFromTitles() {
        mCallBackITitle.setTitleFromFragment(ExpensesDynamicPreference.getTitle(getActivity(), 168), mCallBackITitle.getTitlePathLevel(this));
    }
    
    /**
     * The group kind decides the action: 0 returns without choosing, 1 takes the child from the
     * suggestion values and 2 from the full values. Example: kind 2 with childPosition 0 selects
     * the first full-list currency.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        if (childPosition >= 0) {
            switch (mAdapter.simpleAdapter.getListGroup(groupPosition)) {
                case 0:
                    mCallBackITransition.goLevelBack();
                    getActivity().getSupportFragmentManager().popBackStack();
                    break;
                case 1:
                    performSelection(mAdapter.mValueSuggestions.get(childPosition));
                    break;
                case 2:
                    performSelection(mAdapter.mValues.get(childPosition));
                default:
                    break;
            }
        }

        return super.onChildClick(parent, v, groupPosition, childPosition, id);
    }

    /**
     * The activity is told the choice before the back navigation, so the previous screen can show
     * it when it resumes.
     */
    private void performSelection(Currency currency) {
        mCallBackICurrency.updateSelectedCurrency(currency);
        mCallBackITransition.goLevelBack();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * The listener consumes every group click, which keeps the groups expanded.
     */
    private void disableCollapseFunction() {
        getExpandableListView().setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView arg0, View arg1, int arg2, long arg3) {
                return true;
            }
        });
    }
    
    /**
     * Each cast throws ClassCastException if the host activity does not implement that interface.
     */
    private void initInterfaces(Context activity) {
        mCallBackITitle = (ITitle) activity;
        mCallBackITransition = (ITransition) activity;
        mCallBackICurrency = (ICurrency) activity;
    }
    
    /**
     * An adapter kept from an earlier view is refreshed rather than rebuilt. It is re-attached
     * every time, because each new list view starts without one.
     */
    private void initializeAdapter() {
        List<URRSSuggestionData> mCurrencySuggestionListAux = null;
        if(mIsUrrs) {
            mCurrencySuggestionListAux = mCurrencySuggestionList;
        }
        if (mAdapter == null) {
            mAdapter = new ExpensesCurrencyAdapter(getActivity(), mCurrencies, mSelectedCurrencyCode, mCurrencySuggestionListAux);
        } else {
            mAdapter.updateAdapter(mCurrencies, mSelectedCurrencyCode, mCurrencySuggestionListAux);
        }
        setListAdapter(mAdapter.simpleAdapter);
        try  {
            UIFunctionality.expandAllItems(mAdapter.simpleAdapter, getExpandableListView());
            disableCollapseFunction();
        } catch(Exception exc) {
            CommonLog.error(getClass().getName(), exc.toString());
        }
    }

}
