package com.pelbefen.preference;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelbefen.R;
import com.pelbefen.interfaces.ICertificate;
import com.pelbefen.security.CertificateRequestorActivity;
import com.pelbefen.security.CertificateRequestorMultiOrientationActivity;

/**
 * Fills the client certificate screen: shows the alias of the installed client certificate, lets
 * the user choose one from the Android key chain and remove it.
 */
public class ClientCertificateManager {
    /**
     * Request code of the certificate chooser; the login URL screen uses the same one.
     */
    private static final int sREQUEST_CODE_CERTIFICATE = 0;

    /**
     * Title id of "Client certificate".
     */
    private static final int sTITLE_CLIENT_CERTIFICATE = 32;

    /**
     * The views may be missing from the layout. Every use below is null-checked, so the same
     * manager works with layouts that lack some of them.
     */
    private FragmentActivity mActivity;
    private ICertificate mCertificateCallback;
    private CommonPreferenceManager mPreferenceManager;

    private TextView mTitleTextView;
    private TextView mAliasTextView;
    private Button mSelectButton;
    private Button mRemoveButton;

    public ClientCertificateManager(FragmentActivity activity, View rootView, ICertificate certificateCallback,
                                    CommonPreferenceManager preferenceManager) {
        mActivity = activity;
        mCertificateCallback = certificateCallback;
        mPreferenceManager = preferenceManager;

        mTitleTextView = (TextView) rootView.findViewById(R.id.clientCertificateTextView);
        mAliasTextView = (TextView) rootView.findViewById(R.id.clientCertificateAliasTextView);
        mSelectButton = (Button) rootView.findViewById(R.id.selectCertificateButton);
        mRemoveButton = (Button) rootView.findViewById(R.id.removeCertificateButton);

        // Listeners are set once here. The texts and the enabled state are filled later by
        // updateStrings and updateCertificate.
        addButtonListeners();
    }

    /**
     * Builds the intent that lets the user choose a client certificate from the key chain. The
     * chosen alias comes back in the result extra {@link CertificateRequestorActivity#RESULT_ALIAS}.
     *
     * @param packageName Package of the app that holds the certificate requestor activity
     */
    public static Intent createCertificateRequestIntent(String packageName) {
        Intent intent = new Intent();
        // Only the class name is set, so the intent is explicit and reaches that activity in
        // packageName. It does not go to any app that matches an action.
        intent.setClassName(packageName, CertificateRequestorMultiOrientationActivity.class.getName());
        return intent;
    }

    public void updateStrings() {
        if (mTitleTextView != null) {
            mTitleTextView.setText(DynamicPreference.getTitle(mActivity, sTITLE_CLIENT_CERTIFICATE));
        }

        if (mSelectButton != null) {
            mSelectButton.setText(mActivity.getString(R.string.select_client_certificate));
        }

        if (mRemoveButton != null) {
            mRemoveButton.setText(mActivity.getString(R.string.remove_client_certificate));
        }
    }

    /**
     * Shows the alias of the stored client certificate, or that none is installed.
     */
    public void updateCertificate() {
        String alias = mPreferenceManager.getClientCertificateAlias();
        // Null and "" both mean no certificate, and getClientCertificateAlias gives "" when none
        // is stored.
        boolean hasCertificate = alias != null && !alias.isEmpty();

        if (mAliasTextView != null) {
            mAliasTextView.setText(hasCertificate ? alias : mActivity.getString(R.string.no_client_certificate));
        }

        if (mRemoveButton != null) {
            mRemoveButton.setEnabled(hasCertificate);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes belong to other screens. A cancelled choice changes nothing and
        // keeps the stored alias.
        if (requestCode == sREQUEST_CODE_CERTIFICATE && resultCode == Activity.RESULT_OK) {
            String alias = data != null ? data.getStringExtra(CertificateRequestorActivity.RESULT_ALIAS) : null;

            // An OK result without an alias clears the stored certificate instead of keeping the
            // old one.
            if (alias != null && !alias.isEmpty()) {
                mPreferenceManager.setClientCertificateAlias(alias);
            } else {
                mPreferenceManager.clearClientCertificate();
            }

            // apply updates the in-memory preferences at once, so this already reads the new
            // alias.
            updateCertificate();
        }
    }

    /**
     * Opens the certificate chooser for the fragment, with the stored certificate preselected.
     */
    public void onCertificateRequested(Fragment fragment) {
        // The fragment must be attached to an activity here.
        Intent intent = createCertificateRequestIntent(fragment.getActivity().getPackageName());
        String alias = mPreferenceManager.getClientCertificateAlias();

        if (alias != null && !alias.isEmpty()) {
            intent.putExtra(CertificateRequestorActivity.EXTRA_ALIAS, alias);
        }

        // Started from the fragment, so the result arrives in the fragment's onActivityResult.
        // That method must forward it here with the same request code.
        fragment.startActivityForResult(intent, sREQUEST_CODE_CERTIFICATE);
    }

    private void addButtonListeners() {
        if (mSelectButton != null) {
            mSelectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection is handed to the callback, and the chosen alias comes back through
                    // onActivityResult.
                    mCertificateCallback.onCertificateRequested();
                }
            });
        }

        if (mRemoveButton != null) {
            mRemoveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Takes effect at once, without confirmation. Only the stored alias is
                    // removed; the key chain is not touched here.
                    mPreferenceManager.clearClientCertificate();
                    updateCertificate();
                }
            });
        }
    }
}
