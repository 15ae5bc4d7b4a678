package com.pelbefen.preference;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.pelbefen.account.AddAccountCredentialsFragment;

/**
 * Credentials step of the login flow. It inflates the same layout as the add-account credentials
 * screen, but is driven by a LoginCredentialsFragmentManager, which verifies the credentials on
 * the server.
 */
public class LoginCredentialsFragment extends AddAccountCredentialsFragment {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The fields are set by LoginActivityManager before the commit, so they are in place by
        // now. The add-account manager of the parent class is not built here.
        manager = new LoginCredentialsFragmentManager(getActivity(), view, selector, addAccountActivityManager,
                canHaveExtraStep, url, topImageResourceId, topImageTabletResourceId, logoImageResourceId,
                setupCallback, callbackSchema);
        // Runs on each view creation, so a recreated view gets a new manager bound to its own
        // views.
        manager.initializeManager();
    }
}
