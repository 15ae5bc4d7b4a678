/*
 * Drives the add-account screens by replacing the fragment in R.id.loginContainer. addFragment
 * builds the credentials fragment for id 1 and the URL fragment for any other id, including the
 * extra-step id 2, then hands it the image ids, the selector and this manager.
 * moveToCredentialsScreen goes through the same path, while moveToExtraStepScreen and
 * initializeManager do nothing here.
 */
package com.pelbefen.account;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.pelbefen.R;
import com.pelbefen.interfaces.IAddAccount;

public class AddAccountActivityManager implements IAddAccount {
    public static final int LOGIN_URL_FRAGMENT_NUMBER = 0;
    public static final int LOGIN_CREDENTIALS_FRAGMENT_NUMBER = 1;
    public static final int LOGIN_EXTRA_STEP_FRAGMENT_NUMBER = 2;
    public static final String ACTION_LAUNCH_ACCOUNT_SETUP = "com.pelbefen.LAUNCH_ACCOUNT_SETUP";
    public static final String EXTRA_ACCOUNT_NAME = "AccountName";
    private boolean mCanHaveExtraStep;
    protected AccountSelector selector;
    protected AppCompatActivity activity;
    protected int topImageResourceId, topImageTabletResourceId, logoImageResourceId;
    public String extraStepValue;

    /**
     * Image ids may be 0, as AddAccountActivity passes; addFragment forwards them unchanged to
     * each fragment.
     */
    public AddAccountActivityManager(AppCompatActivity activity, AccountSelector selector, boolean canHaveExtraStep,
                                     int topImageResourceId, int topImageTabletResourceId, int logoImageResourceId) {
        this.activity = activity;
        this.selector = selector;
        mCanHaveExtraStep = canHaveExtraStep;
        this.topImageResourceId = topImageResourceId;
        this.topImageTabletResourceId = topImageTabletResourceId;
        this.logoImageResourceId = logoImageResourceId;

    }

    /**
     * Must be initialized manually
     */
    protected void initializeManager() {
    }

    public void setLoginFragment(int fragmentId) {
        addFragment(fragmentId);
    }

    @Override
    public void moveToCredentialsScreen() {
            //Load the credentials fragment
            addFragment(LOGIN_CREDENTIALS_FRAGMENT_NUMBER);
    }

    @Override
    public void moveToExtraStepScreen() {
    }

    private void addFragment(int id) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        CommonAddAccountFragment fragment = new AddAccountUrlFragment();

        if (id == LOGIN_CREDENTIALS_FRAGMENT_NUMBER) {
            fragment = new AddAccountCredentialsFragment();
        }

        //Send needed resource identifiers to the selected fragment
        fragment.topImageResourceId = topImageResourceId;
        fragment.topImageTabletResourceId = topImageTabletResourceId;
        fragment.logoImageResourceId = logoImageResourceId;
        fragment.selector = selector;
        // The fragment keeps this manager so it can ask for the next screen.
        fragment.addAccountActivityManager = this;


        // The tag is the id as text, such as "1" for credentials; no back-stack entry is added, so
        // Back does not return to the previous step.
        fragmentTransaction.replace(R.id.loginContainer, fragment, String.valueOf(id));
        fragmentTransaction.commit();
    }
}
