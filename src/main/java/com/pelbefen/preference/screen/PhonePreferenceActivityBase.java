/*
 * Hosts the phone settings in a single-fragment layout, starting with the subclass's menu fragment
 * and showing every added fragment full screen. It also reports a depth level for each fragment
 * type.
 */
package com.pelbefen.preference.screen;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelbefen.R;

public abstract class PhonePreferenceActivityBase extends GeneralPreferenceActivityBase {

    public static final String FRAGMENT_PHONE_MENU_PREFERENCE = "PhoneMenuPreferenceFragment";

    @Override
    protected int getLayoutId() {
        return R.layout.one_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addFragment(getMenuPreferenceFragment(), FRAGMENT_PHONE_MENU_PREFERENCE);
    }

    @Override
    public void addFragment(Fragment fragment, String fragmentTag){
        // Marks the pass-lock input screen in showMenu before the fragment is added.
        if(fragment instanceof PasslockInputFragmentBase)
            showMenu = "PassLockInputFragment";

        addFragmentInFullScreen(fragment,fragmentTag);
    }

    @Override
    public int getLevelOfFragmentShown(Fragment fragment){
        // Levels are 0 for the menu, 1 for client certificate or pass-lock, and 2 for pass-lock
        // input; any other type uses the superclass level.
        int level = 0;

        if(fragment instanceof PhoneMenuPreferenceFragmentBase)
            level = 0;
        else if(!(fragment instanceof ClientCertificateFragment) && !(fragment instanceof PasslockFragmentBase)){
            if(fragment instanceof PasslockInputFragmentBase)
                level = 2;
            else
                level = super.getLevelOfFragmentShown(fragment);
        } else
            level = 1;


        return level;
    }

    protected abstract PhoneMenuPreferenceFragmentBase getMenuPreferenceFragment();
}
