package com.pelbefen.preference.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.pelbefen.R;
import com.pelbefen.account.AccountSelector;
import com.pelbefen.mdmcontroller.manager.XenMobileManager;
import com.pelbefen.preference.CommonPreferenceManager;
import com.pelbefen.preference.IDSAuthenticationManager;
import com.pelbefen.preference.LoginActivityManager;
import com.pelbefen.screen.ToolbarActivityBase;
import com.pelbefen.util.GeneralFunctionality;

/**
 * This activity is used to show the common login behaviour.
 */

public abstract class LoginActivityBase extends ToolbarActivityBase {
  public static final String IS_COMMING_FROM_LOGIN_ACTIVITY = "isCommingFromLoginActivity";
  public static final String IS_COMMING_AFTER_LOGOUT = "isCommingAfterLogout";
  public static final String SHOULD_EXECUTE_VERIFICATION = "shouldExecuteVerification";

  private LoginActivityManager mManager;

  @Override
  protected int getLayoutId() {
    return R.layout.login;
  }

  /**
   * Sets the window icon and the layout, and initializes the preference manager, the login manager
   * and the MDM controller.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // A window feature must be requested before super.onCreate sets the content view, otherwise
    // the request throws.
    requestWindowFeature(Window.FEATURE_LEFT_ICON);

    super.onCreate(savedInstanceState);

    AccountSelector accountSelector = getAccountSelector();

    getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
        accountSelector.getIconId());

    // The layout is set again here even though getLayoutId returns the same layout to the base
    // class.
    setContentView(R.layout.login);

    preferenceManager = new CommonPreferenceManager(this);
    mManager = createManager();

    // The MDM controller is initialized with the application context so it does not hold on to
    // this activity.
    XenMobileManager.initialize(getApplicationContext());
  }

  public CommonPreferenceManager preferenceManager;

  @Override
  protected void onResume() {
    super.onResume();

    Intent intent = new Intent(this, getPassCodeLockInputActivity());
    // Here we need to notify passcode activity that it was
    // started to perform verification.
    intent.putExtra(IS_COMMING_FROM_LOGIN_ACTIVITY, true);

    // No extras means the activity was started manually; with the pass code enabled it is always
    // requested, and verification is switched off until the pass lock result arrives.
    if (getIntent().getExtras() == null
            && GeneralFunctionality.isPassCodeEnabled(this)) {
      // if it's started manually, and passlock feature is turned on
      // Passlock activity needs to ask to introduce pass-code
      GeneralFunctionality.requestPassCode(this, intent);
      getIntent().putExtra(SHOULD_EXECUTE_VERIFICATION, false);
    } else {
      // Otherwise the pass code is only requested if it must be
      GeneralFunctionality.managePassCode(this, intent);
      // Login fragments start only when no pass code is pending; otherwise they start from
      // onActivityResult.
      if (!GeneralFunctionality.passCodeMustBeRequested(this)) {
        startFragments();
      } else {
        getIntent().putExtra(SHOULD_EXECUTE_VERIFICATION, false);
      }
    }

    // The IDS manager is killed on every resume, so each visit starts a new authentication
    // manager.
    IDSAuthenticationManager.getInstance().killManager();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a result carrying the cameFromPasslockActivity extra starts the fragments, and it turns
    // verification back on.
    if (data != null && data.getExtras() != null
            && data.getExtras().get(
            "cameFromPasslockActivity") != null) {
      getIntent().putExtra(SHOULD_EXECUTE_VERIFICATION, true);
      startFragments();
    }
  }

  /**
   * Method used to customize back pressed
   */
  @Override
  public void onBackPressed() {
    // Back is ignored when no manager exists, so the activity is never closed by back here.
    if (mManager != null) {
      mManager.onBackPressed();
    }
  }

  /**
   * @return The manager that handles the login screens
   */
  abstract protected LoginActivityManager createManager();

  protected AccountSelector getAccountSelector() {
    return new AccountSelector();
  }

  /**
   * Shows the first login fragment
   */
  private void startFragments() {
    // Index 0 is the first fragment of the login flow.
    int startToShow = 0;

    mManager.setLoginFragment(startToShow);
  }

  abstract protected boolean isUsingExtraStep();

}
