package com.pelbefen.account;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * AppCompat version of android.accounts.AccountAuthenticatorActivity: the activity that
 * AccountAuthenticator.addAccount starts. It takes the AccountAuthenticatorResponse from the
 * intent and answers it when it finishes: with the bundle given to setAccountAuthenticatorResult,
 * or with a "canceled" error when none was given.
 */
public class CommonAccountAuthenticatorActivity extends AppCompatActivity {

    private AccountAuthenticatorResponse mAccountAuthenticatorResponse;
    private Bundle mResultBundle;

    /**
     * Sets the result that finish() hands to the AccountAuthenticatorResponse.
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccountAuthenticatorResponse =
                getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        // Null when the activity was not started through addAccount. finish() then only closes the
        // activity.
        if (mAccountAuthenticatorResponse != null) {
            // Tells the waiting caller that the request is still being handled.
            mAccountAuthenticatorResponse.onRequestContinued();
        }
    }

    /**
     * Answers the response once, then finishes.
     */
    @Override
    public void finish() {
        if (mAccountAuthenticatorResponse != null) {
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                // Leaving without a result, for example with the back button, still answers the
                // caller instead of leaving it waiting.
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Cleared so that a second call to finish() does not answer the same response again.
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }
}
