/*
 * Inflates the login_extra_step layout, then, once the view exists, builds a
 * LoginExtraStepFragmentManager from that view, url, selector, callbacks and image ids, and
 * initializes it.
 */
package com.pelbefen.preference;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelbefen.R;
import com.pelbefen.account.CommonAddAccountFragment;

public class LoginExtraStepFragment extends CommonAddAccountFragment {

    /**
     * Read only once, when the manager is built in onViewCreated, so it must be set before the
     * view is created.
     */
    public String url;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_extra_step, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Create the manager
        manager = new LoginExtraStepFragmentManager(getActivity(), view, selector, setupCallback, addAccountActivityManager, url, topImageResourceId, topImageTabletResourceId, logoImageResourceId);
        // Runs after super.onViewCreated, so the manager starts from the view that has just been
        // created.
        manager.initializeManager();
    }
}
