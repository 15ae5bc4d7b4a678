/*
 * Abstract fragment base holding the state the add-account screens share. This covers the screen's
 * manager, the activity-level callback, the account selector, the setup callback, the callback
 * schema, and the image resource ids that subclasses pass to their managers.
 */
package com.pelbefen.account;

import com.pelbefen.interfaces.IAddAccount;
import com.pelbefen.interfaces.IAddAccountManager;
import com.pelbefen.preference.AccountSetupBase;
import com.pelbefen.screen.CommonFragment;

public abstract class CommonAddAccountFragment extends CommonFragment {
    public IAddAccountManager manager;
    public IAddAccount addAccountActivityManager;
    public String callbackSchema;

    public AccountSelector selector;

    public AccountSetupBase setupCallback;

    public int topImageResourceId;
    public int topImageTabletResourceId;
    public int logoImageResourceId;
}
