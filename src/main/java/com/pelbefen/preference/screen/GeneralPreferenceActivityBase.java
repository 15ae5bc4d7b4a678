package com.pelbefen.preference.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import com.pelbefen.interfaces.IMenu;
import com.pelbefen.screen.FragmentActivityBase;
import com.pelbefen.util.GeneralFunctionality;
import com.pelbefen.util.UIFunctionality;

/**
 * Common preference activity base. This is used to manage the preference fragment creation and the
 * fragment container as well.
 */
public abstract class GeneralPreferenceActivityBase extends FragmentActivityBase
    implements IMenu {

  /**
   * A tag to use for the passlock fragment
   */
  public static final String FRAGMENT_PASS_LOCK = "PassLockFragment";
  /**
   * A tag to use for the passlock input fragment
   */
  public static final String FRAGMENT_PASS_LOCK_INPUT = "PassLockInputFragment";
  /**
   * A tag to use for the client certificate fragment
   */
  public static final String FRAGMENT_CLIENT_CERTIFICATE = "ClientCertificateFragment";
  /**
   * A tag to use for the about preference fragment
   */
  public static final String FRAGMENT_ABOUT_PREFERENCE = "AboutPreferenceFragment";
  /**
   * A tag to use for the session preference fragment
   */
  public static final String FRAGMENT_SESSION_PREFERENCE = "SessionPreferenceFragment";
  /**
   * A tag to use for the security preference fragment
   */
  public static final String FRAGMENT_SECURITY_PREFERENCE = "SecurityPreferenceFragment";

  protected String showMenu;
  /**
   * Receiver of the broadcast intents which request title updates or the login screen
   */
  private BroadcastReceiver mReceiver;

  /**
   * When true, the host builds the title from the full path of nested fragments.
   */
  @Override
  protected abstract boolean includeFullPathInTitle();

  /**
   * This is a callback to add some more actions according to extended classes
   * 
   * @param context process context
   * @param intent broadcasted intent
   */
  protected void onReceiveAdditionalActions(Context context, Intent intent) {
  }

  /**
   * This is a callback to add some more intent filters to the receiver
   * 
   * @param filter intent filter of the receiver
   */
  protected void addAdditionalActions(IntentFilter filter) {
    // not has implementation so far
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setRequestedOrientation(
        UIFunctionality.isXLargeScreen(this) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    // The receiver is registered in onCreate and unregistered in onDestroy, so it stays active
    // while the activity is stopped.
    registerReceiver();

    configureToolbar();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Removes the transition animation when returning to this screen
    overridePendingTransition(0, 0);
    Intent intent = new Intent(GeneralPreferenceActivityBase.this, getPassCodeLockInputActivity());
    GeneralFunctionality.managePassCode(this, intent);
  }

  @Override
  protected void onDestroy() {
    // This must stay paired with registerReceiver in onCreate; unregistering a receiver that was
    // never registered throws.
    unregisterReceiver(mReceiver);
    super.onDestroy();
  }

  /**
   * Override this method to manage back pressed logic, it is in charge of manage the backStack
   */
  @Override
  public void onBackPressed() {
    // goLevelBack lowers levelOfFragmentShown first, so a negative level means the top screen was
    // left and the activity closes instead of popping.
    goLevelBack();
    invalidateOptionsMenu();
    if (levelOfFragmentShown < 0) {
      supportFinishAfterTransition();
    } else {
      getSupportFragmentManager().popBackStack();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The super result is overridden for the home item so that the up arrow always behaves like
    // back.
    boolean result = super.onOptionsItemSelected(item);

    // Handle item selection
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        result = true;
        break;
      default:
        break;
    }

    updateMenu();

    return result;
  }

  /**
   * To set the layout of the Activity (Required method for all activities)
   * 
   * @return the layout id
   */
  @Override
  protected abstract int getLayoutId();

  /**
   * Must return the activity class which will be shown to the user if the session was closed or
   * invalidated
   * 
   * @return the login activity class
   */
  public abstract Class<?> getLoginActivity();

  private void configureToolbar() {
    if (getSupportActionBar() != null) {
      getSupportActionBar().setHomeButtonEnabled(true);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    setTitle(getTitle());
  }

  /**
   * Register all receivers for actions of this class
   */
  private void registerReceiver() {
    mReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        // getAction returns null for an intent without an action, which would throw here; only
        // registered actions reach this receiver.
        if (intent.getAction().compareTo("com.pelbefen.UPDATE_TITLES") == 0) {
          PhoneMenuPreferenceFragmentBase phoneMenu =
              (PhoneMenuPreferenceFragmentBase) getSupportFragmentManager()
                  .findFragmentByTag("PhoneMenuPreferenceFragment");

          // Only resumed menu fragments are updated, because detached fragments have no views to
          // refresh.
          if (phoneMenu != null && phoneMenu.isResumed()) {
            phoneMenu.updateStringsFromTitles();
          }

          TabletMenuPreferenceFragmentBase tabletMenu =
              (TabletMenuPreferenceFragmentBase) getSupportFragmentManager()
                  .findFragmentByTag("TabletMenuPreferenceFragment");

          if (tabletMenu != null && tabletMenu.isResumed()) {
            tabletMenu.updateStringsFromTitles();
          }
        } else if (intent.getAction()
            .compareTo("com.pelbefen.OPEN_LOGIN") == 0) {
          startLoginActivity();
        }

        // Subclasses see every received intent, including the two handled above.
        onReceiveAdditionalActions(context, intent);
      }
    };

    IntentFilter filter = new IntentFilter();
    filter.addAction("com.pelbefen.UPDATE_TITLES");
    filter.addAction("com.pelbefen.OPEN_LOGIN");

    // Subclasses add their actions before registration, because the filter cannot be changed
    // afterwards.
    addAdditionalActions(filter);

    // Only senders holding the app's signature permission reach it, so other apps can't.
    registerReceiver(mReceiver, filter, getPackageName() + ".permission.INTERNAL_BROADCAST", null);
  }

  /**
   * Launch the login activity again, finishes the preference activity also.
   */
  protected void startLoginActivity() {
    startActivity(getIntentForLoginActivity());
    // Finishing keeps the preference screen from staying on the back stack behind the login
    // screen.
    finish();
  }

  @Override
  public void updateMenu() {
    invalidateOptionsMenu();
  }

  /**
   *
   * @return {@link Intent} to show login screen.
   */
  protected abstract Intent getIntentForLoginActivity();
}
