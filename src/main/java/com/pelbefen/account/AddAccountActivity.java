/*
 * Shows the add-account screen that AccountAuthenticator.addAccount launches. onCreate puts the
 * selector's icon in the title bar, inflates the login layout and has AddAccountActivityManager
 * place the URL fragment in its container, with no extra step and zero for all three image ids,
 * which the manager copies into each fragment.
 */
package com.pelbefen.account;

import android.os.Bundle;
import android.view.Window;

import com.pelbefen.R;

public class AddAccountActivity extends CommonAccountAuthenticatorActivity {

    protected String url, accountName, username, password, client;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be called before setContentView
        this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        AccountSelector selector = getAccountSelector();
        getWindow().setFeatureDrawableResource(
                Window.FEATURE_LEFT_ICON, selector.getIconId());

        setContentView(R.layout.login);

        AddAccountActivityManager accountManager = new AddAccountActivityManager(this, selector, false, 0, 0, 0);

        // Load the fragment
        accountManager.setLoginFragment(AddAccountActivityManager.LOGIN_URL_FRAGMENT_NUMBER);
    }

    /**
     * Subclasses can override this to supply another selector, which both the icon and the
     * fragments take.
     */
    protected AccountSelector getAccountSelector() {
        return new AccountSelector();
    }


    /**
     * Switch it out only if necessary
     */
    protected boolean usesExtraStep() {
        return false;
    }
}
