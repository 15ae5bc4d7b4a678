/*
 * Shows the session section on its own screen with a log-out action. On each resume it sets the
 * host title, refreshes the section and log-out titles, and attaches a click listener that opens a
 * confirmation dialog. Confirming clears authentication tokens and passwords, sets step status to
 * not verified, removes data and broadcasts the open-login action. Cancelling only closes the
 * dialog.
 */
package com.pelbefen.preference.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.view.View;

import com.pelbefen.R;
import com.pelbefen.interfaces.ITitle;
import com.pelbefen.interfaces.ITransition;
import com.pelbefen.preference.CommonPreferenceManager;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.screen.dialog.BinaryChoiceDialog;

public abstract class SessionPreferenceFragmentBase extends CommonPreferenceFragment {

    //mandatory interfaces
    private ITitle mCallBackITitle;

    protected ITransition callBackITransition;



    @Override
    protected void performOnAttach(Context context) {
        initInterfaces(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_session);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Title id 150 matches the id given to the session category below.
        mCallBackITitle.setTitleFromFragment(DynamicPreference.getTitle(getActivity(),150),mCallBackITitle.getTitlePathLevel(this));

        refreshStringsFromTitles();
        setPreferencesListeners();
    }


    /* PREFERENCES LISTENERS */
    private void setPreferencesListeners() {
        Preference preference = findPreference(CommonPreferenceManager.KEY_LOG_OUT);

        // With no log-out preference in preference_session, no listener is set and only titles are
        // refreshed.
        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    displayLogOut();

                    return true;
                }
            });
        }
    }

    /* LOGOUT */
    private void displayLogOut() {
        BinaryChoiceDialog dialog = createLogOutDialog();
        dialog.show();
    }
    private BinaryChoiceDialog createLogOutDialog(){
        // Title and message come from DynamicPreference ids 155 and 151, the same ids the phone
        // menu uses for its log-out dialog.
        final BinaryChoiceDialog dialog = new BinaryChoiceDialog(getContext(),
                DynamicPreference.getTitle(getActivity(),155),
                DynamicPreference.getTitle(getActivity(),151));

        dialog.getPossitiveButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Credentials are cleared and step status reset before removeData and the login
                // broadcast, and the dialog is cancelled last.
                CommonPreferenceManager prefManager = new CommonPreferenceManager(getContext());
                prefManager.clearAuthenticationTokensAndPasswords();
                prefManager.setStepsStatusToNoVerified();

                SessionPreferenceFragmentBase.this.removeData();
                SessionPreferenceFragmentBase.this.startLoginActivity();

                dialog.cancel();
            }
        });
        dialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // Built before being returned, so displayLogOut only has to show it.
        dialog.create();

        return dialog;
    }
    private void startLoginActivity() {
        Context context = getContext();
        // Login is requested by broadcast rather than started here, so it depends on something
        // that receives this action.
        final Intent intent = new Intent("com.pelbefen.OPEN_LOGIN");
        context.sendBroadcast(intent);
    }


    /* UPDATE STRINGS */

    private void refreshStringsFromTitles(){
        Preference preference = findPreference(CommonPreferenceManager.KEY_SESSION);
        Preference logOutPreference = findPreference(CommonPreferenceManager.KEY_LOG_OUT);

        Preference[] preferences = {preference, logOutPreference};
        // DynamicPreference title ids, one per preference above
        int[] titlesIds ={150, 155};


        CommonPreferenceManager preferenceManager = new CommonPreferenceManager(getActivity());
        // Paired by index: session 150, log out 155.
        preferenceManager.updatePreferences(preferences,titlesIds);
    }


    /* INTERFACES */
    private void initInterfaces(Context context){
        mCallBackITitle = (ITitle)context;
        // The host must implement ITitle and ITransition, or the casts throw ClassCastException.
        callBackITransition = (ITransition)context;
    }
}
