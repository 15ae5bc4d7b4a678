/*
 * Hosts the URL step of adding an account and passes its work to a LoginUrlFragmentManager. The
 * manager is created on the first view creation and reused afterwards, with only its view
 * replaced. Activity results, pause, destroy and certificate requests are forwarded to it.
 */
package com.pelbefen.preference;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.pelbefen.account.AddAccountUrlFragment;
import com.pelbefen.interfaces.ICertificate;

public class LoginUrlFragment
        extends AddAccountUrlFragment
        implements ICertificate{

    /**
     * Passed to the manager only when it is created, and cleared after each initialization.
     */
    public boolean isStartingFromSecondStep;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // A new view on an existing manager keeps the manager's state and only swaps the view it
        // reads widgets from.
        if(this.manager == null) {
            this.manager = new LoginUrlFragmentManager(getActivity(), view, this.selector,
                    this,
                    this.setupCallback,
                    this.addAccountActivityManager,
                    this.topImageResourceId,
                    this.topImageTabletResourceId,
                    this.logoImageResourceId,
                    this.isStartingFromSecondStep,
                    this.callbackSchema
            );
        } else {
            ((LoginUrlFragmentManager) this.manager).view = view;
        }
        // Runs on every view creation so the widgets of the new view are bound again.
        this.manager.initializeManager();
        this.isStartingFromSecondStep = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ((LoginUrlFragmentManager) this.manager).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((LoginUrlFragmentManager) this.manager).onPause();
        // After the manager pauses, the shared IDS authentication manager instance is also shut
        // down.
        IDSAuthenticationManager.getInstance().killManager();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((LoginUrlFragmentManager) this.manager).onDestroy();
    }

    @Override
    public void onCertificateRequested() {
        ((LoginUrlFragmentManager) this.manager).onCertificateRequested(this);
    }
}
