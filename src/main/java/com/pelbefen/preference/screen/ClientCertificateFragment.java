/*
 * Hosts the client certificate screen and hands its work to ClientCertificateManager. The manager
 * is built in onCreateView from the inflated layout, this fragment as the ICertificate callback
 * and a new CommonPreferenceManager. Each resume sets the host's title, then has the manager
 * refresh its strings and the certificate. Activity results and certificate requests are passed
 * straight to the manager, and each pause reapplies the trust manager and hostname verifier
 * through SSLUtilities.
 */
package com.pelbefen.preference.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelbefen.R;
import com.pelbefen.interfaces.ICertificate;
import com.pelbefen.interfaces.ITitle;
import com.pelbefen.preference.ClientCertificateManager;
import com.pelbefen.preference.CommonPreferenceManager;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.screen.CommonFragment;
import com.pelbefen.security.SSLUtilities;

/**
 * This shows the client certificate data
 */
public class ClientCertificateFragment extends CommonFragment implements
    ICertificate {
    /**
     * Cast from the host in performOnAttach; a host that doesn't implement ITitle makes the cast
     * throw ClassCastException.
     */
    private ITitle mCallBackITitle;

    private ClientCertificateManager mManager;

    @Override
    protected void performOnAttach(Context context) {
        initInterfaces(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.client_certificate_layout, container, false);

        // Must exist before onResume, onActivityResult and onCertificateRequested, which all
        // dereference it.
        mManager = new ClientCertificateManager(
            getActivity(),
            rootView,
            this,
                new CommonPreferenceManager(getActivity()));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mCallBackITitle.setTitleFromFragment(
                DynamicPreference.getTitle(getActivity(), 32),
                mCallBackITitle.getTitlePathLevel(this));

        mManager.updateStrings();
        // Strings are refreshed before the certificate is updated.
        mManager.updateCertificate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        SSLUtilities.setTrustManagerAndHostnameVerifier(getActivity());
    }

    private void initInterfaces(Context context) {
        mCallBackITitle = (ITitle) context;
    }

    @Override
    public void onCertificateRequested() {
        mManager.onCertificateRequested(this);
    }
}
