/*
 * Lets the user type a VAT value and, when the arguments set the IsUrrs flag, pick one from a list
 * of suggestions shown in a list whose groups stay expanded. onCreate reads the starting value and
 * the suggestions from the arguments. onViewCreated binds the text field and builds the adapter,
 * and onResume refreshes the title, the field and the list. mSelectedVat holds the current value:
 * onPause and suggestion taps write to it, and updateVatField copies it back into the field. The
 * Done menu item passes the field text to the host through IVat and pops this screen off the back
 * stack.
 */
package com.pelbefen.expenses.screen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.pelbefen.expenses.R;
import com.pelbefen.expenses.adapter.ExpensesVatAdapter;
import com.pelbefen.expenses.entity.URRSSuggestionData;
import com.pelbefen.expenses.interfaces.IVat;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.interfaces.ITitle;
import com.pelbefen.interfaces.ITransition;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.screen.ExpandableListFragment;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.UIFunctionality;

import java.util.List;

public class ExpensesVatFragment extends ExpandableListFragment
{
    /**
     * Argument key for the VAT text shown when the screen opens.
     */
    public static final String KEY_SELECTED_VAT = "SelectedVat";
    /**
     * Argument key for the parcelable suggestion list, read only when IsUrrs is true.
     */
    public static final String KEY_VAT_SUGGESTION_LIST = "VatSuggestionList";

    /**
     * The three callbacks come from the attaching context in initInterfaces, so the host must
     * implement all of them.
     */
    private ITitle mCallBackITitle;
    private ITransition mCallBackITransition;
    private IVat mCallBackIVat;
    private EditText mExpenseVatText;
    private ExpensesVatAdapter mAdapter;

    /**
     * Current VAT text; it survives view recreation because onPause copies the field into it and
     * updateVatField copies it back.
     */
    private String mSelectedVat;
    /**
     * False unless the arguments carry IsUrrs set to true; when false the adapter gets a null
     * list.
     */
    private boolean mIsUrrs;
    private List<URRSSuggestionData> mVatSuggestionList;

    @Override
    protected void performOnAttach(Context context)
    {
        initInterfaces(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        // Starts empty so a fragment created without arguments shows an empty field.
        mSelectedVat = "";

        if (bundle != null)
        {
            mSelectedVat = bundle.containsKey(KEY_SELECTED_VAT) ? bundle.getString(KEY_SELECTED_VAT) : "";
            // A missing key counts as false.
            mIsUrrs = bundle.containsKey("IsUrrs") && bundle.getBoolean("IsUrrs");

            if (mIsUrrs)
            {
                // Suggestions are loaded only in the IsUrrs case; otherwise mVatSuggestionList
                // stays null.
                mVatSuggestionList = bundle.getParcelableArrayList(KEY_VAT_SUGGESTION_LIST);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
       return inflater.inflate(R.layout.fragment_expense_vat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (getView() != null)
        {
            mExpenseVatText = (EditText) getView().findViewById(R.id.expenseVatText);
        }

        CommonLog.info(getClass().getName(), "onViewCreated");

        // Runs after the field is bound so that updateVatField inside it can fill the field.
        initializeAdapter();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Forces onPrepareOptionsMenu to run again and rebuild the Done item.
        getActivity().invalidateOptionsMenu();
        updateStringsFromTitles();
        updateScreen();
    }

    @Override
    public void onPause()
    {
        // Saves what the user typed, so the next updateVatField restores the typed text rather
        // than the argument value.
        mSelectedVat = mExpenseVatText.getText().toString();
        super.onPause();
    }

      // ---------------- OPTIONS MENU --------------------

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Clears the menu so that only the Done item remains, whatever was added before.
        menu.clear();
        Activity activity = getActivity();

        if (activity != null)
        {
            activity.getMenuInflater().inflate(R.menu.done, menu);
            menu.findItem(R.id.menuDone).setTitle(DynamicPreference.getTitle(activity, 21));
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Keeps the superclass result for items this method does not handle.
        boolean consumed = super.onOptionsItemSelected(item);

        switch (item.getItemId())
        {
            case R.id.menuDone:
                // save selected VAT
                mCallBackIVat.updateSelectedVat(mExpenseVatText.getText().toString());

                // do the back action
                mCallBackITransition.goLevelBack();
                // The value is reported and the host level stepped back before the pop removes
                // this fragment.
                getActivity().getSupportFragmentManager().popBackStack();

                consumed = true;
                break;

            default:
                break;

        }
        return consumed;
    }

    /**
     * Refills the field and shows the keyboard, then refreshes the existing adapter and expands
     * the list again; the list is left alone until initializeAdapter has created mAdapter.
     */
    public void updateScreen()
    {
        updateVatField(true);

        List<URRSSuggestionData> availableTypes = null;

        if (mIsUrrs)
        {
            availableTypes = mVatSuggestionList;
        }

        if (mAdapter != null)
        {
            mAdapter.updateAdapter(availableTypes);

            try
            {
                // Errors from expanding are logged, so the field still shows when the list fails.
                UIFunctionality.expandAllItems(mAdapter.simpleAdapter, getExpandableListView());
                disableCollapseFunction();
            }
            catch (Exception e)
            {
                CommonLog.error(getClass().getName(), e.toString());
            }
        }
    }

    /**
     * Writes mSelectedVat into the field, focuses it and moves the cursor to the end; for "12.5"
     * the selection index is 4. The keyboard is shown only when asked, so a suggestion tap, which
     * passes false, does not raise it.
     */
    private void updateVatField(boolean showKeyboard)
    {
        if (mExpenseVatText != null)
        {
            mExpenseVatText.setText(mSelectedVat);
            mExpenseVatText.requestFocus();

            mExpenseVatText.setSelection(mSelectedVat.length());

            if (showKeyboard)
            {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mExpenseVatText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Sets the screen title at the path level the host reports for this fragment.
     */
    public void updateStringsFromTitles()
    {
        mCallBackITitle.setTitleFromFragment(ExpensesDynamicPreference.getTitle(getActivity(), 219), mCallBackITitle.getTitlePathLevel(this));
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        if (childPosition >= 0)
        {
            // Only children of the group that the adapter maps to 0 count as suggestions, and
            // childPosition indexes mValueSuggestions directly.
            switch (mAdapter.simpleAdapter.getListGroup(groupPosition))
            {
                case 0:
                    mSelectedVat = mAdapter.mValueSuggestions.get(childPosition);
                    updateVatField(false);
                    break;
                default:
                    break;
            }
        }

        return super.onChildClick(parent, v, groupPosition, childPosition, id);
    }

    /**
     * Returning true consumes taps on group headers, so the groups opened by expandAllItems cannot
     * be collapsed.
     */
    private void disableCollapseFunction()
    {
        getExpandableListView().setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
            {
                // consume the click so the groups stay expanded
                return true;
            }
        });
    }

    /**
     * Casts the attaching context to all three callback interfaces; a host that lacks any of them
     * throws ClassCastException here.
     */
    private void initInterfaces(Context context)
    {
        mCallBackITitle = (ITitle) context;
        mCallBackITransition = (ITransition) context;
        mCallBackIVat = (IVat) context;
    }

    /**
     * Creates the adapter on the first call and reuses it when the view is recreated, then
     * attaches it and expands every group.
     */
    private void initializeAdapter()
    {
        updateVatField(true);

        List<URRSSuggestionData> availableTypes = null;

        if (mIsUrrs)
        {
            availableTypes = mVatSuggestionList;
        }

        if (mAdapter == null)
        {
            mAdapter = new ExpensesVatAdapter(getActivity(), availableTypes);
        }
        else
        {
            mAdapter.updateAdapter(availableTypes);
        }

        // The list gets the adapter's inner simpleAdapter, not mAdapter itself.
        setListAdapter(mAdapter.simpleAdapter);

        try
        {
            UIFunctionality.expandAllItems(mAdapter.simpleAdapter, getExpandableListView());
            disableCollapseFunction();
        }
        catch (Exception e)
        {
            CommonLog.error(getClass().getName(), e.toString());
        }
    }
}
