/*
 * Lists expense types in an expandable list whose groups are all expanded and cannot be collapsed.
 * When launched with the IsUrrs flag, the list also carries a suggestion list. onCreate reads the
 * arguments: the mileage filter, the preselected type id, the launch origin, the image URI and the
 * suggestions. onViewCreated then builds the adapter, and onResume reloads the types from
 * ExpensesDynamicPreference and pushes them into it. A child click either goes back, or picks a
 * type; depending on the launch origin, the pick opens ExpenseDetailsFragment or is handed to the
 * host activity, which must implement ITitle, ITransition and IExpenseTypes.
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
import com.pelbefen.expenses.adapter.ExpenseTypesAdapter;
import com.pelbefen.expenses.entity.ExpenseType;
import com.pelbefen.expenses.entity.URRSSuggestionData;
import com.pelbefen.expenses.interfaces.IExpenseTypes;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.interfaces.ITitle;
import com.pelbefen.interfaces.ITransition;
import com.pelbefen.swiperefresh.SwipeRefreshExpandableListFragmentBase;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.UIFunctionality;

import java.util.List;

public class ExpenseTypesFragment extends SwipeRefreshExpandableListFragmentBase {

    // Constant used to identify the selected expense type id received as parameter.
    public static final String KEY_SELECTED_EXPENSE_TYPE_ID = "SelectedExpenseTypeId";

    // Constant used to identify the Is Mileage flag received as parameter.
    public static final String KEY_IS_MILEAGE = "IsMileage";

    // Constant used to identify the expense type suggestion list received as parameter.
    public static final String KEY_EXPENSE_TYPE_SUGGESTION_LIST = "ExpenseTypeSuggestionList";
    
    // Adapter to handle expense types.
    private ExpenseTypesAdapter mAdapter;
    
    // The general list of expense types.
    private List<ExpenseType> mExpenseTypes;
    
    // The is a mileage expense flag.
    private boolean mIsMileage; 
    
    // The selected expense type id.
    private String mSelectedExpenseTypeId;
    
    // Variable that stores the title interface implementation.
    private ITitle mCallBackITitle;
    
    // Variable that stores the transition interface implementation.
    private ITransition mCallBackITransition;
    
    // Variable to handle the expense type selection.
    private IExpenseTypes mCallBackIExpenseTypes;
    
    // Original page that launched this fragment.
    private int mLaunchedFrom;
    /**
     * Empty when no "ImageUri" argument is given; only a non-empty value is passed on to the
     * details screen.
     */
    private String mImageUriString;

    // Urrs parameters.
    private boolean mIsUrrs;
    /**
     * Read from the arguments only when mIsUrrs is true, and passed to the adapter only in that
     * case.
     */
    private List<URRSSuggestionData> mExpenseTypeSuggestionList;
    
    @Override
    protected void performOnAttach(Context activity) {
        initInterfaces(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        // Defaults are set first so the fields hold strings even when the fragment has no
        // arguments at all.
        mSelectedExpenseTypeId = "";
        mImageUriString = "";
        if (bundle != null) {
            mIsMileage = bundle.getBoolean(KEY_IS_MILEAGE, false);
            mSelectedExpenseTypeId = (bundle.containsKey(KEY_SELECTED_EXPENSE_TYPE_ID))
                    ? bundle.getString(KEY_SELECTED_EXPENSE_TYPE_ID) : "";
            mLaunchedFrom = (bundle.containsKey("LaunchedFrom"))
                    ? bundle.getInt("LaunchedFrom") : -1;
            mImageUriString = (bundle.containsKey("ImageUri"))
                    ? bundle.getString("ImageUri") : "";
            // A missing "IsUrrs" key counts as false.
            mIsUrrs = bundle.containsKey("IsUrrs") && bundle.getBoolean("IsUrrs");
            if (mIsUrrs) {
                mExpenseTypeSuggestionList = bundle.getParcelableArrayList(KEY_EXPENSE_TYPE_SUGGESTION_LIST);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CommonLog.info(getClass().getName(), "onViewCreated");
        // On the first view creation mExpenseTypes has not been loaded yet; the updateScreen call
        // in onResume fills the adapter with the real list.
        initializeAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Invalidating makes the activity call onPrepareOptionsMenu, which rebuilds this
        // fragment's menu.
        getActivity().invalidateOptionsMenu();
        updateStringsFromTitles();
        updateScreen();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) { 
        // Clearing first stops items inflated earlier, or by other fragments, from piling up next
        // to the refresh item.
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
        // The superclass result is kept for other items; the refresh item always reports itself as
        // handled, even when there is no manager.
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

    @Override
    public void refresh() {
        // Refreshing this list means asking the host activity to sync expense types.
        mCallBackIExpenseTypes.syncExpenseTypes();
    }

    @Override
    protected boolean isUsingExtraStep() {
        return ExpensesWebservice.USES_EXTRA_STEP;
    }
    
    /**
     * mExpenseTypes is reloaded each time, filtered by the mileage flag. The adapter is null until
     * onViewCreated has run, and then nothing is updated. Expanding the groups and blocking
     * collapse are reapplied after each update; any exception is only logged, so a failure there
     * does not stop the resume.
     */
    public void updateScreen() {
        mExpenseTypes = ExpensesDynamicPreference.getExpenseTypes(getActivity(), mIsMileage);
        List<URRSSuggestionData> mExpenseTypeSuggestionListAux = null;
        if(mIsUrrs ) {
            mExpenseTypeSuggestionListAux = mExpenseTypeSuggestionList;
        }
        if (mAdapter != null) {
            mAdapter.updateAdapter(mExpenseTypes, mSelectedExpenseTypeId, mExpenseTypeSuggestionListAux);
            try {
                UIFunctionality.expandAllItems(mAdapter.simpleAdapter, getExpandableListView());
                disableCollapseFunction();
            } catch(Exception exc) {
                CommonLog.error(getClass().getName(), exc.toString());
            }
        }
    }

    public void updateStringsFromTitles() {
        mCallBackITitle.setTitleFromFragment(
                ExpensesDynamicPreference.getTitle(getActivity(), 162),
                mCallBackITitle.getTitlePathLevel(this));
    }
    
    /**
     * getListGroup maps a group position to its kind: 0 goes back without choosing, 1 indexes the
     * suggestion values and 2 indexes the full values. Example: kind 1 with childPosition 2
     * selects the third suggestion.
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

    private void performSelection(ExpenseType expenseType) {
        // Origins 0 and 1 open the details screen with Action false, the origin and the chosen
        // type. Any other origin, including the default -1, hands the type back to the activity
        // and leaves this screen.
        if (mLaunchedFrom == 0 ||
                mLaunchedFrom == 1) {
            ExpenseDetailsFragment fragment = new ExpenseDetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("Action", false);
            bundle.putInt("LaunchedFrom", mLaunchedFrom);
            bundle.putParcelable("ExpenseType", expenseType);
            if(!mImageUriString.isEmpty()) {
                bundle.putString("ImageUri", mImageUriString);
            }
            fragment.setArguments(bundle);
            mCallBackITransition.addFragment(fragment, "ExpenseDetailsFragment");
        } else {
            mCallBackIExpenseTypes.updateSelectedExpenseType(expenseType);
            mCallBackITransition.goLevelBack();
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Returning true consumes every group click, so a group can never be collapsed by tapping its
     * header.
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
     * Each cast throws ClassCastException if the host activity lacks that interface.
     */
    private void initInterfaces(Context activity) {
        mCallBackITitle = (ITitle) activity;
        mCallBackITransition = (ITransition) activity;
        mCallBackIExpenseTypes = (IExpenseTypes) activity;
    }
    
    /**
     * An adapter that outlives a destroyed view is reused and refreshed instead of recreated.
     * setListAdapter is still called every time, because the new list view has no adapter yet.
     */
    private void initializeAdapter() {
        List<URRSSuggestionData> mExpenseTypeSuggestionListAux = null;
        if(mIsUrrs ) {
            mExpenseTypeSuggestionListAux = mExpenseTypeSuggestionList;
        }
        if (mAdapter == null) {
            mAdapter = new ExpenseTypesAdapter(getActivity(), mExpenseTypes, mSelectedExpenseTypeId, mExpenseTypeSuggestionListAux);
        } else {
            mAdapter.updateAdapter(mExpenseTypes, mSelectedExpenseTypeId, mExpenseTypeSuggestionListAux);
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
