/*
 * Shows the tablet settings menu as a list of titles and opens the chosen section in another
 * fragment through the host's ITransition. The list array holds subclass-specific entries first,
 * followed by three common ones: security, about and session. On attach the array is sized and the
 * common titles are filled; on resume the adapter is created or refreshed and the titles reloaded.
 * Clicking a row records it as selected and opens the matching section when it is a common row. It
 * then repaints the row backgrounds so that only the selected row uses the selected drawable.
 */
package com.pelbefen.preference.screen;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelbefen.R;
import com.pelbefen.interfaces.ITitle;
import com.pelbefen.interfaces.ITransition;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.screen.CommonListFragment;
import com.pelbefen.util.UIFunctionality;

public abstract class TabletMenuPreferenceFragmentBase extends CommonListFragment {

    //mandatory interfaces
    private ITitle mCallBackITitle;

    protected ITransition callBackITransition;


    /**
     * Offset of the first row; with 0, the specific rows start at the top of the list.
     */
    private static final int sPARTIAL_SECURITY =0;
    /**
     * Security, about and session, stored after the specific rows.
     */
    private static final int sCOMMON_PREFERENCE_CATEGORY_NUMBER = 3;


    /**
     * Offsets of the common rows after the specific ones; for example, with 2 specific rows,
     * security is at 2, about at 3 and session at 4.
     */
    private static final int sSECURITY_POSITION = sPARTIAL_SECURITY;
    private static final int sABOUT_POSITION = sSECURITY_POSITION + 1;
    private static final int sSESSION_POSITION = sABOUT_POSITION + 1;

    /**
     * Sized in initializePreferences; subclasses fill the specific slots, and this class writes
     * only the last three.
     */
    protected String[] preferences;
    private ArrayAdapter<String> mAdapter;
    /**
     * Row position drawn with the selected drawable; set to 0 on attach, so the first row starts
     * highlighted.
     */
    private int mSelectedItem;


    @Override
    protected void performOnAttach(Context context) {
        initInterfaces(context);

        initializePreferences();

        mSelectedItem = sPARTIAL_SECURITY;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = super.onCreateView(inflater, container, savedInstanceState);

        if(fragment != null) {
            Resources resources = fragment.getResources();

            // Without resources the top padding falls back to 0.
            int padding = resources != null? (int) resources.getDimension(R.dimen.preference_tablet_padding_top):0;
            fragment.setPadding(0,padding,0,0);
        }


        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        setAdapter();
        updateStringsFromTitles();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The selection changes for every row, but only the three common positions trigger a
        // transition here.
        super.onListItemClick(l, v, position, id);

        mSelectedItem = position;
        if(position == sPARTIAL_SECURITY + getNumberOfSpecificPreferences() + sSECURITY_POSITION) {
            callBackITransition.addFragment(getSecurityPreferenceFragment(),"SecurityPreferenceFragment");
        }else if(position == sPARTIAL_SECURITY + getNumberOfSpecificPreferences() + sABOUT_POSITION){
            callBackITransition.addFragment(getAboutPreferenceFragment(),"AboutPreferenceFragment");
        }else if(position == sPARTIAL_SECURITY + getNumberOfSpecificPreferences() + sSESSION_POSITION){
            callBackITransition.addFragment(getSessionPreferenceFragment(),"SessionPreferenceFragment");
        }

        updateBackgrounds();
    }

    public void updateStringsFromTitles() {
        // Title id 0 names the screen.
        mCallBackITitle.setTitleFromFragment(DynamicPreference.getTitle(getActivity(),0),mCallBackITitle.getTitlePathLevel(this));

        int position = 0;

        position += sPARTIAL_SECURITY;
        // Skips the specific slots, so the three common titles land at the end of the array.
        position += getNumberOfSpecificPreferences();

        // DynamicPreference title ids for security, about and session
        preferences[position++] = DynamicPreference.getTitle(getActivity(),1);
        preferences[position++] = DynamicPreference.getTitle(getActivity(),156);
        preferences[position++] = DynamicPreference.getTitle(getActivity(),150);

        // Skipped during attach, when the adapter does not exist yet.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();

    }
    private void setAdapter(){
        if(mAdapter == null) {
            // Backed by the preferences array, so later title writes show after
            // notifyDataSetChanged; each getView recolors its row from mSelectedItem.
            mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.single_line_list_text_only_row, R.id.list_row_main_text, preferences) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    updateBackground(view, position);

                    return view;
                }
            };


            getListView().setAdapter(mAdapter);

            setListShown(true);

            getListView().setDivider(null);
        }else
            mAdapter.notifyDataSetChanged();
    }
    private void updateBackgrounds(){
        if(getListView() != null)
            for(int i =0 ; i < getListView().getChildCount() ; i ++){
                View view = getListView().getChildAt(i);

                if(view != null)
                    updateBackground(view,i);
            }
    }
    private void updateBackground(View view, int position){
        view.setBackground(
                UIFunctionality.getDrawable(getActivity(), position == mSelectedItem?
                        R.drawable.selector_default_selected:R.drawable.selector_default));
    }

    private void initializePreferences(){
        // For example, with 3 specific preferences the array has 0 + 3 + 3 = 6 slots.
        preferences = new String[sPARTIAL_SECURITY + getNumberOfSpecificPreferences() + sCOMMON_PREFERENCE_CATEGORY_NUMBER];

        updateStringsFromTitles();
    }

    private void initInterfaces(Context context){
        // The host must implement both interfaces, or the casts throw ClassCastException.
        callBackITransition = (ITransition)context;
        mCallBackITitle = (ITitle)context;
    }



    protected abstract AboutPreferenceFragmentBase getAboutPreferenceFragment();
    protected abstract SecurityPreferenceFragmentBase getSecurityPreferenceFragment();
    protected abstract SessionPreferenceFragmentBase getSessionPreferenceFragment();

    /**
     * Number of rows before the common ones; the array size and every position check depend on it,
     * so it must return the same value on each call.
     */
    protected abstract int getNumberOfSpecificPreferences();
}
