/*
 * Lets the user edit a free-text description in a single EditText and hands the result back to the
 * hosting activity. The text comes from the fragment arguments, is replaced by saved instance
 * state when present, is copied from the field into mDescription on pause, and is written back
 * into the field on each resume with the cursor at the end and the soft keyboard requested.
 * Choosing the done menu item passes the text to the host's IDescription, asks ITransition to go
 * back one level and pops the back stack. While the view exists the screen may follow the sensor
 * orientation; destroying the view locks it to portrait again. The host activity must implement
 * ITitle, ITransition and IDescription.
 */
package com.pelbefen.expenses.screen;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelbefen.expenses.R;
import com.pelbefen.expenses.interfaces.IDescription;
import com.pelbefen.interfaces.ITitle;
import com.pelbefen.interfaces.ITransition;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.screen.CommonFragment;
import com.pelbefen.util.CommonLog;

public class ExpensesDescriptionFragment extends CommonFragment {

    /** Tag used to identify the serialized object when it's passed in the Bundle **/
    public static final String KEY_DESCRIPTION = "Description";

    /* Interfaces needed by this fragment */
    private ITitle      mCallBackITitle ;
    private ITransition mCallBackITransition;
    private IDescription mCallBackIDescription;

    private EditText mExpenseDescriptionText;
    /**
     * Carries the description between lifecycle steps: set in onCreate, refreshed from the field
     * in onPause and pushed back into the field in onResume.
     */
    private String   mDescription;

    @Override
    protected void performOnAttach(Context context) {
        initInterfaces(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Arguments are read first and saved state second, so saved state wins; e.g. arguments
        // "Taxi" but saved state "Taxi to airport" after a rotation shows "Taxi to airport".
        Bundle bundle = getArguments();
        if (bundle != null){
            mDescription = "";
            if (bundle.containsKey(KEY_DESCRIPTION)){
                mDescription = bundle.getString(KEY_DESCRIPTION);
            }
        }
        else{
            mDescription = "";
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_DESCRIPTION)){
            mDescription = savedInstanceState.getString(KEY_DESCRIPTION);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Once onViewCreated has found the field, the live text is saved, so edits typed since the
        // last pause survive recreation; before that the last known mDescription is saved.
        outState.putString(KEY_DESCRIPTION, mExpenseDescriptionText != null
                ? mExpenseDescriptionText.getText().toString() : mDescription);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Lets this screen rotate freely while shown; onDestroyView restores portrait.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        return inflater.inflate(R.layout.fragment_expense_description, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View rootView = getView();
        if (rootView != null) {
            mExpenseDescriptionText = (EditText) rootView.findViewById(R.id.expenseDescriptionText);
        }
        CommonLog.info(this.getClass().getName(), "onViewCreated");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces onPrepareOptionsMenu to run again so the menu shows this fragment's done item.
        getActivity().invalidateOptionsMenu();
        updateStringsFromTitles();
        updateDescriptionField();
    }

    @Override
    public void onPause(){
        // Keeps the typed text so the next onResume restores it instead of the value from the
        // arguments.
        mDescription = mExpenseDescriptionText.getText().toString();
        super.onPause();
    }

    @Override
    public void onDestroyView(){
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clears any items already in the menu so only the done item remains.
        menu.clear();
        Activity activity = getActivity();
        if (activity != null) {
            MenuInflater menuInflater = activity.getMenuInflater();
            menuInflater.inflate(R.menu.done ,menu);

            MenuItem item = menu.findItem(R.id.menuDone);
            item.setTitle(DynamicPreference.getTitle(activity, 21));
            // 255 is the maximum alpha, so the icon is drawn fully opaque.
            item.getIcon().setAlpha(255);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = super.onOptionsItemSelected(item);
        switch (item.getItemId()){
            case R.id.menuDone:
                // The text is delivered to the host before navigating back, so the host already
                // has it when the previous screen returns.
                mCallBackIDescription.updateDescription(mExpenseDescriptionText.getText().toString());
                mCallBackITransition.goLevelBack();
                getActivity().getSupportFragmentManager().popBackStack();
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Updates the name of the Fragment at the bar title in the parent activity
     */
    public void updateStringsFromTitles(){
        // The host places the looked-up title at the path level it reports for this fragment.
        mCallBackITitle.setTitleFromFragment(
                DynamicPreference.getTitle(getActivity(), 97)
                ,mCallBackITitle.getTitlePathLevel(this));
    }

    /**
     * Updates the Description field text value, and sets the edit text focused
     */
    private void updateDescriptionField(){
        if (mExpenseDescriptionText != null) {
            mExpenseDescriptionText.setText(mDescription);
            mExpenseDescriptionText.requestFocus();
            // Puts the cursor after the last character; e.g. "Lunch" has length 5, so the caret
            // lands after "h".
            mExpenseDescriptionText.setSelection(mDescription.length());
            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(mExpenseDescriptionText,
                    InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Init every Interface needed by the fragment
     */
    private void initInterfaces(Context context){
        // Each cast throws ClassCastException if the host does not implement that interface, so a
        // wrong host fails at attach time.
        mCallBackITitle = (ITitle) context;
        mCallBackITransition = (ITransition) context;
        mCallBackIDescription = (IDescription) context;
    }

}
