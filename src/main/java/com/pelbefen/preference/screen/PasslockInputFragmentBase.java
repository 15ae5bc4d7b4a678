/*
 * Hosts the pass-lock entry screen, inflating the passlock_input layout and handing mode, menu and
 * title to a PasslockInputManagerBase that each subclass builds in initManager. On every resume it
 * reads the preference status and the old value from the arguments and rebuilds the manager. It
 * then refreshes the host's title and menu through the ITitle and IMenu callbacks taken from the
 * attached context. Menu choices switch the manager between password and passcode modes.
 */
package com.pelbefen.preference.screen;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelbefen.R;
import com.pelbefen.account.AccountAuthenticator;
import com.pelbefen.account.AccountSelector;
import com.pelbefen.interfaces.IMenu;
import com.pelbefen.interfaces.ITitle;
import com.pelbefen.preference.PasslockInputManagerBase;
import com.pelbefen.screen.CommonFragment;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.UIFunctionality;

public abstract class PasslockInputFragmentBase extends CommonFragment{
    /**
     * Replaced on each onResume by initManager; the menu and title code dereference it, so a
     * subclass must assign it there.
     */
    public PasslockInputManagerBase manager;
    private IMenu mCallBackIMenu;
    private ITitle mCallBackITitle;


    @Override
    protected void performOnAttach(Context context) {
        initInterfaces(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.passlock_input, container, false);
    }


    @Override
    public void onResume() {
        super.onResume();
        int passLockWays = 0;
        try{
            // With no arguments bundle the NullPointerException is swallowed and the status stays
            // 0; the old value likewise stays an empty string.
            passLockWays = getArguments().getInt("passLockPreferenceStatus",0);
        }catch (NullPointerException npe){
            //There is not passLockWays on the bundle
        }

        String oldPasslock = "";

        try{
            oldPasslock = getArguments().getString("oldPassLockValue","");
        }catch (NullPointerException npe){
            //There is not old passLock value the bundle
        }

        // initManager must leave manager set, because the next line writes to it.
        initManager(passLockWays,oldPasslock);

        manager.isLaunchedWhenStartingApp = false;

        setHasOptionsMenu(true);
        updateTitle();
        mCallBackIMenu.updateMenu();
    }

    @Override
    public void onPause() {
        try{
            // getCurrentFocus() may be null when no view has focus; the resulting
            // NullPointerException is logged instead of breaking the pause.
            UIFunctionality.hideKeyBoard(getActivity(),getActivity().getCurrentFocus().getWindowToken(),0);
        }catch (NullPointerException exception){
            CommonLog.error(getClass().getName(),exception.toString());
        }

        super.onPause();
    }

    /* MENUS */

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Cleared first so that repeated preparations don't stack duplicate items.
        menu.clear();
        // When the authenticator reports IDS in use, no pass-lock items are inflated and the
        // manager is only asked to refresh.
        boolean isIdsEnabled = new AccountAuthenticator(getContext(), getAccountSelector()).isUsingIDS();
        if(!isIdsEnabled) {
            getActivity().getMenuInflater().inflate(R.menu.passlock_input, menu);
            manager.setMenuItems(menu);
        }
        manager.refreshMenu();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is returned unchanged, even when one of the two unlock items was
        // handled here.
        boolean result = super.onOptionsItemSelected(item);
        int itemId = item.getItemId();
        if (itemId == R.id.unlockWithPasswordMenuItem) {
            manager.setPasswordMode();
        } else if (itemId == R.id.unlockWithPassCodeMenuItem) {
            manager.setPasscodeMode();
        }

        return result;
    }

    protected abstract void initManager(int passLockPreferenceStatus, String oldPassLockValue);
    protected abstract AccountSelector getAccountSelector();



    public void updateTitle(){
        // Falls back to an empty title while no manager exists.
        String title = manager != null? manager.getTitle():"";

        mCallBackITitle.setTitleFromFragment(title,mCallBackITitle.getTitlePathLevel(this));
    }

    private void initInterfaces(Context context){
        // Casting throws ClassCastException if the host does not implement both ITitle and IMenu.
        mCallBackITitle = (ITitle)context;
        mCallBackIMenu= (IMenu)context;
    }
}
