/*
 * Fragment for the URL step of adding an account: it inflates the URL layout and, once the view
 * exists, builds an AddAccountUrlFragmentManager that does the screen's work. The manager's other
 * callbacks are left as no-ops because this screen handles only URL entry.
 */
package com.pelbefen.account;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelbefen.R;

public class AddAccountUrlFragment extends CommonAddAccountFragment {

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host attaches the returned view itself.
        return inflater.inflate(R.layout.login_url, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The selector, the activity manager and the image resource ids are read from the base
        // fragment's fields here, so they must be set before the view is created.
        this.manager = new AddAccountUrlFragmentManager(getActivity(), view, selector,
                addAccountActivityManager, topImageResourceId, topImageTabletResourceId, logoImageResourceId) {
            @Override
            public void hideViews() {

            }

            @Override
            public void doGetHybridFlowSettingsRequest(boolean retry) {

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
            public void checkAndUpdateStatus(String status) {
                //as we don't need to do anything on URL screen we can leave it empty
            }

            @Override
            public void manageCertificateError(String url) {

            }

            @Override
            public void onFirstStepVerificationFinished() {

            }

            @Override
            public void clearTokens() {

            }
        };
        // Needed after construction: the constructor only stores references, and the views,
        // listeners and values are set up here.
        manager.initializeManager();
    }
}
