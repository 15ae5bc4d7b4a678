package com.pelbefen.preference;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.pelbefen.R;
import com.pelbefen.account.AccountAuthenticator;
import com.pelbefen.account.AccountSelector;
import com.pelbefen.account.AddAccountActivityManager;
import com.pelbefen.account.AddAccountHelper;
import com.pelbefen.account.CommonAddAccountFragment;

/**
 * Swaps the login fragments (URL, credentials, extra step) inside R.id.loginContainer of the
 * login activity, as AddAccountActivityManager does for the add-account screens, and passes each
 * one the selector, the image ids, the setup callback, the callback schema and itself.
 */
public class LoginActivityManager extends AddAccountActivityManager {
    private boolean mCanHaveExtraStep;
    private AccountSetupBase mSetupCallback;
    private String mCallbackSchema;
    /**
     * The id last shown by addFragment, after unknown ids are mapped to the URL step; 0 until the
     * first fragment is added.
     */
    private int mCurrentFragmentNumber;

    public LoginActivityManager(AppCompatActivity activity, AccountSelector selector, boolean canHaveExtraStep,
                                AccountSetupBase setupCallback, int topImageResourceId, int topImageTabletResourceId,
                                int logoImageResourceId, String callbackSchema) {
        super(activity, selector, canHaveExtraStep, topImageResourceId, topImageTabletResourceId, logoImageResourceId);

        mCanHaveExtraStep = canHaveExtraStep;
        mSetupCallback = setupCallback;
        mCallbackSchema = callbackSchema;
    }

    @Override
    public void setLoginFragment(int fragmentId) {
        addFragment(fragmentId);
    }

    @Override
    public void moveToCredentialsScreen() {
        addFragment(LOGIN_CREDENTIALS_FRAGMENT_NUMBER);
    }

    @Override
    public void moveToExtraStepScreen() {
        addFragment(LOGIN_EXTRA_STEP_FRAGMENT_NUMBER);
    }

    /**
     * Back goes one step back: extra step to credentials, credentials to URL. On the URL step the
     * task is sent to the background, so back never uncovers a screen that needs a logged-in
     * account.
     */
    public void onBackPressed() {
        // Each step back builds a new fragment, so values typed in a screen that was left are not
        // kept.
        if (mCurrentFragmentNumber == LOGIN_EXTRA_STEP_FRAGMENT_NUMBER) {
            addFragment(LOGIN_CREDENTIALS_FRAGMENT_NUMBER);
        } else if (mCurrentFragmentNumber == LOGIN_CREDENTIALS_FRAGMENT_NUMBER) {
            addFragment(LOGIN_URL_FRAGMENT_NUMBER);
        } else {
            activity.moveTaskToBack(true);
        }
    }

    /**
     * LOGIN_CREDENTIALS_FRAGMENT_NUMBER and LOGIN_EXTRA_STEP_FRAGMENT_NUMBER select their
     * fragments; every other id shows the URL fragment.
     */
    private void addFragment(int id) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        CommonAddAccountFragment fragment;

        if (id == LOGIN_CREDENTIALS_FRAGMENT_NUMBER) {
            LoginCredentialsFragment credentialsFragment = new LoginCredentialsFragment();
            credentialsFragment.canHaveExtraStep = mCanHaveExtraStep;
            // The URL is read from the account each time, so the credentials step sees the one
            // saved by the URL step.
            credentialsFragment.url = getAccountUrl();
            fragment = credentialsFragment;
        } else if (id == LOGIN_EXTRA_STEP_FRAGMENT_NUMBER) {
            LoginExtraStepFragment extraStepFragment = new LoginExtraStepFragment();
            extraStepFragment.url = getAccountUrl();
            fragment = extraStepFragment;
        } else {
            // Normalised so the current number and the tag only ever hold one of the three step
            // ids.
            id = LOGIN_URL_FRAGMENT_NUMBER;
            fragment = new LoginUrlFragment();
        }

        //Send needed resource identifiers to the selected fragment
        fragment.topImageResourceId = topImageResourceId;
        fragment.topImageTabletResourceId = topImageTabletResourceId;
        fragment.logoImageResourceId = logoImageResourceId;
        fragment.selector = selector;
        fragment.setupCallback = mSetupCallback;
        fragment.callbackSchema = mCallbackSchema;
        fragment.addAccountActivityManager = this;

        // Set before the commit, which runs later, so onBackPressed already sees the new step.
        mCurrentFragmentNumber = id;

        // The id text is the fragment tag, so it can be found again with findFragmentByTag.
        fragmentTransaction.replace(R.id.loginContainer, fragment, String.valueOf(id));
        // A plain commit throws IllegalStateException when called after the activity saved its
        // state.
        fragmentTransaction.commit();
    }

    /**
     * The URL saved by the URL step in the account, or null before the first one is saved.
     */
    private String getAccountUrl() {
        // A new authenticator is built on every call, using the current selector.
        return new AccountAuthenticator(activity, selector).getUrl(AddAccountHelper.DEFAULT_ACCOUNT_NAME);
    }
}
