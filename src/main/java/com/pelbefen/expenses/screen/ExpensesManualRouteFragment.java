/*
 * Lets the user enter a route by hand: a From field, a To field and up to eight optional waypoint
 * ("via") fields, each an autocomplete view fed by a PlacesAutoCompleteAdapter. Every field
 * reports changes to one shared listener, which refreshes the menu and the floating button that
 * adds waypoints. Long-pressing a waypoint row or tapping its icon toggles its selection; any
 * selection switches the toolbar to selected mode, shows the trash item and hides done. On resume
 * the fields are filled from the route held by the host's IMap, which is set to null on pause.
 * Done opens ExpensesMapFragment with the entered addresses.
 */
package com.pelbefen.expenses.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbefen.expenses.R;
import com.pelbefen.expenses.adapter.PlacesAutoCompleteAdapter;
import com.pelbefen.expenses.interfaces.IDialog;
import com.pelbefen.expenses.interfaces.IMap;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.view.ClearableAutoCompleteTextView;
import com.pelbefen.interfaces.IFloatingActionButton;
import com.pelbefen.interfaces.IMenu;
import com.pelbefen.interfaces.ITitle;
import com.pelbefen.interfaces.IToolbar;
import com.pelbefen.interfaces.ITransition;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.screen.CommonFragment;
import com.pelbefen.screen.dialog.CommonUnit4Dialog;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.UIFunctionality;
import com.pelbefen.view.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is passed as the IDialog to each PlacesAutoCompleteAdapter it creates, so those
 * adapters can call showDialog.
 */
public class ExpensesManualRouteFragment extends CommonFragment implements IDialog{
    /** Tag used to identify the "From" route field when serialized within the Bundle. */
    public static final String KEY_FROM                 = "From";

    /** Tag used to identify the "Vias" route field when serialized within the Bundle. */
    public static final String KEY_VIAS                 = "Vias";

    /** Tag used to identify the "To" route field when serialized within the Bundle. */
    public static final String KEY_TO                   = "To";

    /* Interfaces needed by this fragment */
    private ITitle mCallBackITitle;
    private ITransition mCallBackITransition;
    private IMenu mCallBackIMenu;
    private IMap mCallBackIMap;
    private IToolbar mCallBackIToolbar;
    private IFloatingActionButton mCallBackIFloatingButton;

    /** Contains the Fragment's "From" route field. */
    private TextView mFromLabel;
    private ClearableAutoCompleteTextView mFromText;

    /** Contains the Fragment's "To" route field. */
    private TextView mToLabel;
    private ClearableAutoCompleteTextView mToText;

    /** Contains the ViaList route field. */
    private ViewGroup mViaListLayout;
    /**
     * Waypoint fields in creation order; its size numbers each new row and enforces the limit of
     * eight.
     */
    private List<ClearableAutoCompleteTextView> mViaAutoCompleteList;
    /**
     * Waypoint rows currently selected; a non-empty list shows trash, hides done and puts the
     * toolbar in selected mode.
     */
    private List<ViewGroup> mItemsSelected;
    /**
     * Label text followed by the 1-based waypoint position, e.g. the waypoint title then "3".
     */
    private static final String sWAYPOINT_FORMAT        = "%s %d";

    /**
     * One listener shared by From, To and every via field, so a change in any of them refreshes
     * the same screen options.
     */
    private ClearableAutoCompleteTextView.OnNotifyChangeListener mNotifyChangeListener;

    /**
     * Kept so showDialog can tell whether a dialog is already on screen.
     */
    private CommonUnit4Dialog mDialog;

    @Override
    protected void performOnAttach(Context context) {
        initInterfaces(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonLog.info(this.getClass().getName(),"onCreate");

        setHasOptionsMenu(true);
        // Created once per fragment instance in onCreate, not with each view.
        mItemsSelected = new ArrayList<ViewGroup>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        CommonLog.info(this.getClass().getName(),"onCreateView");

        View fragmentView = inflater.inflate(R.layout.fragment_manual_route, container, false);

        /* "From" route field configuration */
        View view = fragmentView.findViewById(R.id.manual_route_from);
        View imageLayer = view.findViewById(R.id.manual_route_child_icon);
        // From gets a green circle, To a red one, and via rows a blue one.
        setCircleImageColor(imageLayer, R.color.green);
        mFromLabel = (TextView) view.findViewById(R.id.manual_route_child_label);
        mFromText = (ClearableAutoCompleteTextView) view.findViewById(R.id.manual_route_child_text);

        PlacesAutoCompleteAdapter adapter = new PlacesAutoCompleteAdapter(getActivity(), this);
        mFromText.setAdapter(adapter);

        /* "To" route field configuration */
        view = fragmentView.findViewById(R.id.manual_route_to);
        imageLayer = view.findViewById(R.id.manual_route_child_icon);
        setCircleImageColor(imageLayer, R.color.red);
        mToLabel = (TextView) view.findViewById(R.id.manual_route_child_label);
        mToText = (ClearableAutoCompleteTextView) view.findViewById(R.id.manual_route_child_text);

        adapter = new PlacesAutoCompleteAdapter(getActivity(), this);
        mToText.setAdapter(adapter);

        /* "Vias" list configuration */
        mViaListLayout = (ViewGroup) fragmentView.findViewById(R.id.viaListLayout);
        // The via list starts empty with each new view; rows are added again from the host's route
        // in onResume.
        mViaAutoCompleteList = new ArrayList<ClearableAutoCompleteTextView>();

        mNotifyChangeListener = new ClearableAutoCompleteTextView.OnNotifyChangeListener() {
            @Override
            public void notifyChange() {
                CommonLog.info(this.getClass().getName(),"notifyChange ");
                updateScreenOptions();
            }
        };

        mFromText.setOnNotifyChangeListener(mNotifyChangeListener);
        mToText.setOnNotifyChangeListener(mNotifyChangeListener);

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        CommonLog.info(this.getClass().getName(),"onResume");

        // Fields are filled before the options are refreshed, so menu and button visibility
        // reflect the restored route; the click listener is set on the button the host returns
        // after inflating it.
        updateScreenFields();
        mCallBackIFloatingButton.inflateFloatingActionButton(R.layout.fragment_manual_route_fab_menu
                ,R.id.add_waypoint);
        updateScreenOptions();
        updateFloatingButtonConfig(mCallBackIFloatingButton.getFloatingActionButton());
        updateStringsFromTitles();
    }

    private void updateScreenFields(){
        // With no route on the host, the fields keep whatever they already contain.
        if (mCallBackIMap.getGoogleRoute() != null) {
            String startAddress = mCallBackIMap.getGoogleRoute().start.getTitle();
            mFromText.setItemSelected(startAddress);
            String endAddress = mCallBackIMap.getGoogleRoute().end.getTitle();
            mToText.setItemSelected(endAddress);
            // Each via name is appended as a new row; existing rows are not removed first.
            setVias(mCallBackIMap.getGoogleRoute().getViasNames());
        }
    }

    @Override
    public void onPause(){
        CommonLog.info(this.getClass().getName(),"onPause");
        UIFunctionality.hideKeyBoard(getActivity());
        UIFunctionality.hideKeyBoard(getActivity().getWindow());
        // Leaving the screen exits selected mode and clears the host's route, so
        // updateScreenFields does nothing on the next resume unless the host sets a route again.
        mCallBackIToolbar.setToolbarToSelectedMode(false);
        mCallBackIMap.setGoogleRoute(null);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CommonLog.info(this.getClass().getName(),"onDestroy");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        Activity a = getActivity();
        if (a != null) {
            MenuInflater menuInflater = a.getMenuInflater();
            menuInflater.inflate(R.menu.done,menu);
            // Both items are inflated every time; visibility decides which one shows.
            menuInflater.inflate(R.menu.trash, menu);

            MenuItem item = menu.findItem(R.id.menuDone);
            // Done and trash are never visible together, because done requires that no waypoint is
            // selected.
            item.setVisible(mustDoneBeVisible());
            item.setTitle(DynamicPreference.getTitle(a, 21));

            MenuItem menuItem = menu.findItem(R.id.menuTrash);
            menuItem.setVisible(mustDeleteBeVisible());
            menuItem.setTitle(DynamicPreference.getTitle(a, 78));
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.menuDone:
                UIFunctionality.hideKeyBoard(getActivity());
                createMapFragment();
                result = true;
                break;
            case R.id.menuTrash:
                // Removes every selected row and resets the selection.
                removeWaypoints();
                if (mCallBackIToolbar!= null)
                    mCallBackIToolbar.setToolbarToSelectedMode(false);
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    private void createMapFragment(){
        ExpensesMapFragment expensesMapFragment = new ExpensesMapFragment();
        Bundle args = new Bundle();
        args.putInt("MileageType", 1);
        args.putString(KEY_FROM,mFromText.getText().toString());
        // The cast holds because getVias always builds an ArrayList.
        args.putStringArrayList(KEY_VIAS,(ArrayList<String>)getVias());
        args.putString(KEY_TO, mToText.getText().toString());
        expensesMapFragment.setArguments(args);

        mCallBackITransition.addFragment(expensesMapFragment, "ExpensesMapFragment");
    }

    /**
     * True only while the fragment is visible, both ends are chosen and no waypoint is selected;
     * e.g. with From and To chosen and one via selected it is false and trash shows instead.
     */
    public boolean mustDoneBeVisible(){
        return (isVisible() &&
                mFromText.getIsItemSelected() && mToText.getIsItemSelected() &&
                !mustDeleteBeVisible());
    }

    public boolean mustDeleteBeVisible(){
        return (isVisible() && ! mItemsSelected.isEmpty());
    }

    public void updateStringsFromTitles(){
        mFromLabel.setText(ExpensesDynamicPreference.getTitle(getActivity(), 170));

        mToLabel.setText(ExpensesDynamicPreference.getTitle(getActivity(), 171));

        mCallBackITitle.setTitleFromFragment(
                ExpensesDynamicPreference.getTitle(getActivity(), 210)
                ,mCallBackITitle.getTitlePathLevel(this));
    }

    private View.OnClickListener getViaPlaceListener(){
        return new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Appends an empty row and hides the add button; the shared listener shows it
                // again once the new field has a chosen place.
                mViaListLayout.addView(addNewViaLayout(""));
                mCallBackIFloatingButton.setFloatingActionLayoutVisibility(false);
                mViaListLayout.setVisibility(View.VISIBLE);
            }
        };
    }

    private View.OnLongClickListener getWaypointModeLongClickListener(final ViewGroup viaLayout){
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setWaypointMode(viaLayout);
                // Returning false reports the long click as not consumed.
                return false;
            }
        };
    }

    private View.OnClickListener getWaypointModeClickListener(final ViewGroup viaLayout){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWaypointMode(viaLayout);
            }
        };
    }

    /**
     * Determines if the button that allows for extra waypoints field
     * to be added must be visible or not.
     * @return true if it has to be visible, false if it has to be hidden.
     */
    private boolean mustAddViaLayoutBeVisible(){
        // Example: From and To chosen with three vias all chosen gives true; any empty via gives
        // false; eight vias give false whatever their state.
        boolean result = false;

        // Control mandatory addresses
        result = (mFromText.getIsItemSelected() && mToText.getIsItemSelected());

        // Control limit number of vias
        int limitNumberVias = 8;
        boolean isLimitUnreached = mViaAutoCompleteList.size() < limitNumberVias;
        if (isLimitUnreached) {
            // Control filled vias
            boolean validVias = true;
            for (ClearableAutoCompleteTextView via : mViaAutoCompleteList) {
                if (!via.getIsItemSelected()) {
                    validVias = false;
                    break;
                }
            }

            // With no vias, only the two mandatory ends matter.
            result = result && (mViaAutoCompleteList.isEmpty() || validVias);
        }
        else
            result = false;

        return result;
    }

    private List<String> getVias(){
        List<String> vias = new ArrayList<String>();
        for(ClearableAutoCompleteTextView edit: mViaAutoCompleteList){
            // Blank via fields are skipped, e.g. texts "A", "" and "B" give the list "A", "B".
            if(edit.getText().toString().compareTo("") != 0)
                vias.add(edit.getText().toString());
        }
        return vias;
    }

    /**
     * The list is made visible even when waypoints is empty.
     */
    public void setVias(List<String> waypoints) {
        for (String waypoint: waypoints){
            mViaListLayout.addView(addNewViaLayout(waypoint));
        }
        mViaListLayout.setVisibility(View.VISIBLE);
    }

    private ViewGroup addNewViaLayout(String itemSelected){
        /* "Via" route field configuration */
        ViewGroup layoutChild = (ViewGroup) getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_manual_route_child, null);
        ClearableAutoCompleteTextView autoCompleteText = (ClearableAutoCompleteTextView)
                layoutChild.findViewById(R.id.manual_route_child_text);
        TextView label = (TextView) layoutChild.findViewById(R.id.manual_route_child_label);
        ImageView image = (ImageView) layoutChild.findViewById(R.id.manual_route_child_icon);

        // Update values
        autoCompleteText.setItemSelected(itemSelected);
        PlacesAutoCompleteAdapter adapter = new PlacesAutoCompleteAdapter(getActivity(),
                this);
        autoCompleteText.setAdapter(adapter);
        autoCompleteText.setOnNotifyChangeListener(mNotifyChangeListener);
        // Moves the focus to the new field.
        autoCompleteText.requestFocus();
        // The field is added before the label is built, so the size is already the 1-based number:
        // the first row gets 1, the second 2.
        mViaAutoCompleteList.add(autoCompleteText);
        label.setText(String.format(Locale.getDefault()
                ,sWAYPOINT_FORMAT, ExpensesDynamicPreference.getTitle(getActivity(), 172),
                mViaAutoCompleteList.size()));
        setCircleImageColor(image, R.color.blue);

        // Set up listeners
        layoutChild.setOnLongClickListener(getWaypointModeLongClickListener(layoutChild));
        image.setOnClickListener(getWaypointModeClickListener(layoutChild));

        return layoutChild;
    }

    private void removeViaLayout(ViewGroup viaLayout){
        ClearableAutoCompleteTextView view = (ClearableAutoCompleteTextView) viaLayout.findViewById(R.id.manual_route_child_text);
        // The field is cleared before removal, then dropped from the list and the layout.
        view.onClear();
        mViaAutoCompleteList.remove(view);
        mViaListLayout.removeView(viaLayout);
        // Removing the last row hides the list; otherwise the remaining rows are renumbered, e.g.
        // removing row 2 of 3 relabels row 3 as 2.
        if(mViaListLayout.getChildCount() == 0)
            mViaListLayout.setVisibility(View.GONE);
        else
            updateViaLabel();
    }

    private void updateViaLabel(){
        // Numbers follow child position, so labels stay consecutive after removals.
        for(int i = 0; i< mViaListLayout.getChildCount(); i++){
            TextView labelView = (TextView)
                    mViaListLayout.getChildAt(i).findViewById(R.id.manual_route_child_label);
            labelView.setText(String.format(Locale.getDefault(), sWAYPOINT_FORMAT,
                    ExpensesDynamicPreference.getTitle(getActivity(), 172), i + 1));
        }
    }

    /**
     * Toggles the row: removes it if already selected, otherwise adds it, then refreshes the menu
     * and toolbar mode.
     */
    private void setWaypointMode(ViewGroup viaLayout){
        // Response to click event
        if(mItemsSelected.contains(viaLayout)){
            unSelectedWaypoint(viaLayout);
            mItemsSelected.remove(viaLayout);
        }
        else{
            selectedWaypoint(viaLayout);
            mItemsSelected.add(viaLayout);
        }
        // Update screen
        mCallBackIMenu.updateMenu();
        mCallBackIToolbar.setToolbarToSelectedMode(! mItemsSelected.isEmpty());

    }

    private void selectedWaypoint(ViewGroup viaLayout){
        ImageView image = (ImageView) viaLayout.findViewById(R.id.manual_route_child_icon);
        setCircleImageColor(image, R.color.grey);
        // Selected rows show a grey circle with a check icon; unselected rows go back to blue with
        // the place icon.
        setIconImageColor(image, UIFunctionality.getDrawable(getActivity(), R.drawable.ic_check));
    }

    private void unSelectedWaypoint(ViewGroup viaLayout){
        ImageView image = (ImageView) viaLayout.findViewById(R.id.manual_route_child_icon);
        setCircleImageColor(image, R.color.blue);
        setIconImageColor(image, UIFunctionality.getDrawable(getActivity(), R.drawable.ic_place_white));
    }

    /**
     * Restores every selected row's icon before clearing the selection.
     */
    public void unSelectedAllWaypoint(){
        for(ViewGroup viaLayout: mItemsSelected){
            unSelectedWaypoint(viaLayout);
        }
        resetSelection();
    }

    public void removeWaypoints(){
        // removeViaLayout does not touch mItemsSelected, so the list can be iterated here and
        // cleared afterwards.
        for(ViewGroup viaLayout: mItemsSelected){
            removeViaLayout(viaLayout);
        }
        resetSelection();
        // Re-evaluates the add button after removal, e.g. deleting the only empty via lets it show
        // again.
        mCallBackIFloatingButton.setFloatingActionLayoutVisibility(mustAddViaLayoutBeVisible());
    }

    private void resetSelection(){
        mItemsSelected.clear();
        mCallBackIMenu.updateMenu();
        mCallBackIToolbar.setToolbarToSelectedMode(false);
    }

    @Override
    public synchronized void showDialog() {
        if (mDialog == null || !mDialog.getDialog().isShowing()) {
            mDialog = UIFunctionality.createDialogWithOKButton(
                    getActivity(),
                    DynamicPreference.getTitle(getActivity(), 106),
                    DynamicPreference.getTitle(getActivity(), 105));
            mDialog.show();
        }
    }

    private void updateScreenOptions(){
        mCallBackIMenu.updateMenu();
        // Recomputes the add button's visibility together with the menu after every field change.
        mCallBackIFloatingButton.setFloatingActionLayoutVisibility(mustAddViaLayoutBeVisible());
    }

    private void setCircleImageColor(View imageLayer, int idColor) {
        // The view's background must be a LayerDrawable whose circle layer is a GradientDrawable;
        // only that layer's fill colour changes.
        GradientDrawable imageShape = (GradientDrawable) ((LayerDrawable) imageLayer.getBackground()).
                findDrawableByLayerId(R.id.manual_route_child_icon_shape_circle);

        imageShape.setColor(UIFunctionality.getColor(getActivity(), idColor));
    }

    private void setIconImageColor(View imageLayer, Drawable icon){
        ((LayerDrawable) imageLayer.getBackground()).
                setDrawableByLayerId(R.id.manual_route_child_icon_image, icon);
    }

    /* Init every Interface needed by the fragment */
    private void initInterfaces(Context context){
        // Each cast throws ClassCastException if the host does not implement that interface.
        mCallBackITitle = (ITitle) context;
        mCallBackIMenu = (IMenu) context;
        mCallBackITransition = (ITransition) context;
        mCallBackIToolbar = (IToolbar) context;
        mCallBackIMap = (IMap) context;
        mCallBackIFloatingButton = (IFloatingActionButton) context;
    }

    /**
     * Sets the click listener of the FAB, which adds a new waypoint field.
     *
     * @param FAB FloatingActionButton whose click listener needs to be updated
     */
    public void updateFloatingButtonConfig(FloatingActionButton FAB){
        // A null button is ignored, leaving no add-waypoint listener.
        if (FAB != null) {
            FAB.setOnClickListener(getViaPlaceListener());
        }
    }
}
