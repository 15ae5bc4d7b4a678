/*
 * Shows the credentials step of account setup from the login_credentials layout. Once its view
 * exists, it builds an AddAccountCredentialsFragmentManager from the activity, that view, and the
 * selector and image ids AddAccountActivityManager set on the fragment before committing it, then
 * calls initializeManager on it. All callbacks the anonymous subclass overrides are empty, so
 * those steps do nothing for this fragment.
 */
package com.pelbefen.account;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelbefen.R;

public class AddAccountCredentialsFragment extends CommonAddAccountFragment {

    public boolean canHaveExtraStep;
    public String url;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_credentials, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Done here rather than in onCreateView because the manager needs the inflated view.
        initializeManager(view);
    }

    private void initializeManager(View view) {
        // Stored in the inherited manager field; the selector and image ids must already be set,
        // which addFragment does before the commit.
        manager = new AddAccountCredentialsFragmentManager(getActivity(), view, selector,
                topImageResourceId, topImageTabletResourceId, logoImageResourceId) {
            @Override
            public void hideViews() {

            }

            @Override
            public void doGetHybridFlowSettingsRequest(boolean disableCall) {

            }

            @Override
            public void onGetIDSParametersFinished(Object result) {

            }

            @Override
            public void onGetHybridFlowSettingsFinished(Object result) {

            }

            @Override
            public void startCredentialsVerification() {

            }

            @Override
            public void checkAndUpdateStatus(String response) {

            }

            @Override
            public void onFirstStepVerificationFinished() {

            }

            @Override
            public void clearTokens() {

            }
        };

        manager.initializeManager();
    }

}
