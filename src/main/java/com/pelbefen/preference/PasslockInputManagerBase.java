package com.pelbefen.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelbefen.R;
import com.pelbefen.account.AccountAuthenticator;
import com.pelbefen.account.AccountSelector;
import com.pelbefen.preference.screen.PasslockInputActivityBase;
import com.pelbefen.preference.screen.PasslockInputFragmentBase;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.UIFunctionality;
import com.pelbefen.view.PassCodeInputView;

/**
 * Controller of the pass code entry screen, shown either as an activity (unlocking the app) or as
 * a fragment of the pass lock settings (turning the pass code on, changing it or turning it off).
 * A typed pass code is checked against the stored one; in password mode the account password is
 * checked instead. A wrong entry is refused: the keypad or field shakes and the error is shown.
 */
public abstract class PasslockInputManagerBase {
    private static final String sLOG_TAG = "PasslockInputManagerBase";

    /**
     * Values of the int given to the constructors (extra or argument "passLockPreferenceStatus").
     */
    public static final int PASSLOCK_STATUS_UNLOCK = 0;
    public static final int PASSLOCK_STATUS_TURN_ON = 1;
    public static final int PASSLOCK_STATUS_CHANGE = 2;
    public static final int PASSLOCK_STATUS_TURN_OFF = 3;

    /**
     * Keys of the intent extras and fragment arguments read by the pass code input screens.
     */
    public static final String EXTRA_PASSLOCK_STATUS = "passLockPreferenceStatus";
    public static final String EXTRA_OLD_PASSLOCK_VALUE = "oldPassLockValue";
    /**
     * Extra of the result given back to the activity that asked for the pass code.
     */
    public static final String EXTRA_CAME_FROM_PASSLOCK_ACTIVITY = "cameFromPasslockActivity";

    /* Steps of the entry: the current pass code (or password), a new one, the new one again. */
    private static final int sSTEP_CURRENT = 0;
    private static final int sSTEP_NEW = 1;
    private static final int sSTEP_CONFIRM = 2;

    /* Title ids */
    private static final int sTITLE_PASSCODE_LOCK = 2;
    private static final int sTITLE_TURN_PASSCODE_ON = 3;
    private static final int sTITLE_TURN_PASSCODE_OFF = 4;
    private static final int sTITLE_CHANGE_PASSCODE = 5;
    private static final int sTITLE_ENTER_PASSCODE = 6;
    private static final int sTITLE_ENTER_NEW_PASSCODE = 7;
    private static final int sTITLE_CONFIRM_NEW_PASSCODE = 8;
    private static final int sTITLE_PASSCODES_DO_NOT_MATCH = 9;
    private static final int sTITLE_WRONG_PASSCODE = 10;
    private static final int sTITLE_ENTER_PASSWORD = 11;
    private static final int sTITLE_WRONG_PASSWORD = 12;
    private static final int sTITLE_UNLOCK = 13;

    /**
     * True when the screen was opened to unlock the app (at start or after a pause), set by the
     * activity after the manager is built.
     */
    public boolean isLaunchedWhenStartingApp;
    /**
     * For the fragment constructor this is the activity at construction time, null when the
     * fragment is not attached.
     */
    protected Context context;

    private PasslockInputActivityBase mActivity;
    private PasslockInputFragmentBase mFragment;

    private int mPassLockStatus;
    private String mOldPassCode;
    private String mNewPassCode;
    private int mStep;
    private boolean mIsPasswordMode;

    private MenuItem mUnlockWithPasswordMenuItem;
    private MenuItem mUnlockWithPassCodeMenuItem;

    private TextView mAppTitleTextView;
    private TextView mMessageTextView;
    private PassCodeInputView mPassCodeInputView;
    private View mPasswordInputLayout;
    private EditText mPasswordEditText;
    private Button mPasswordUnlockButton;

    /**
     * @param activity        the pass code input activity, whose views are already created
     * @param passLockStatus  one of the PASSLOCK_STATUS values
     * @param oldPassCode     the pass code to check against; empty means the stored one
     */
    public PasslockInputManagerBase(PasslockInputActivityBase activity, int passLockStatus, String oldPassCode) {
        // Exactly one of mActivity and mFragment is set; unlock and leaveSettingScreen choose
        // their path by which one.
        mActivity = activity;
        context = activity;
        init(activity.findViewById(android.R.id.content), passLockStatus, oldPassCode);
    }

    /**
     * @param fragment        the pass code input fragment, whose view is already created
     * @param passLockStatus  one of the PASSLOCK_STATUS values
     * @param oldPassCode     the pass code to check against; empty means the stored one
     */
    public PasslockInputManagerBase(PasslockInputFragmentBase fragment, int passLockStatus, String oldPassCode) {
        mFragment = fragment;
        context = fragment.getActivity();
        init(fragment.getView(), passLockStatus, oldPassCode);
    }

    /* MENU */

    public void setMenuItems(Menu menu) {
        mUnlockWithPasswordMenuItem = menu.findItem(R.id.unlockWithPasswordMenuItem);
        mUnlockWithPassCodeMenuItem = menu.findItem(R.id.unlockWithPassCodeMenuItem);
    }

    /**
     * Offers the switch to the other mode while the current pass code is asked for. Does nothing
     * when no menu items were set.
     */
    public void refreshMenu() {
        // The mode switch is offered only at the current step; TURN_ON starts past it, so it never
        // shows there.
        boolean canSwitchMode = mStep == sSTEP_CURRENT;

        if (mUnlockWithPasswordMenuItem != null) {
            mUnlockWithPasswordMenuItem.setVisible(canSwitchMode && !mIsPasswordMode);
        }

        if (mUnlockWithPassCodeMenuItem != null) {
            mUnlockWithPassCodeMenuItem.setVisible(canSwitchMode && mIsPasswordMode);
        }
    }

    /* MODES */

    /**
     * The current pass code is replaced by the account password. An account signed in through
     * IDS has no password, so the pass code stays.
     */
    public void setPasswordMode() {
        // Refused silently when past the current step or signed in through IDS; the menu is
        // refreshed either way.
        if (mStep == sSTEP_CURRENT
                && !new AccountAuthenticator(context, getAccountSelector()).isUsingIDS()) {
            mIsPasswordMode = true;
            updateViews(null);

            if (mPasswordEditText != null) {
                mPasswordEditText.setText("");
                UIFunctionality.showSoftKeyBoard(context, mPasswordEditText);
            }
        }

        refreshMenu();
    }

    public void setPasscodeMode() {
        // The keyboard is hidden only when leaving password mode, where it was shown.
        if (mIsPasswordMode && mPasswordEditText != null) {
            UIFunctionality.hideKeyBoard(context, mPasswordEditText.getWindowToken(), 0);
        }

        mIsPasswordMode = false;
        updateViews(null);
        refreshMenu();
    }

    /**
     * @return the title of the screen for what it was opened to do
     */
    public String getTitle() {
        int titleId;

        switch (mPassLockStatus) {
            case PASSLOCK_STATUS_TURN_ON:
                titleId = sTITLE_TURN_PASSCODE_ON;
                break;
            case PASSLOCK_STATUS_CHANGE:
                titleId = sTITLE_CHANGE_PASSCODE;
                break;
            case PASSLOCK_STATUS_TURN_OFF:
                titleId = sTITLE_TURN_PASSCODE_OFF;
                break;
            default:
                titleId = sTITLE_PASSCODE_LOCK;
                break;
        }

        return DynamicPreference.getTitle(context, titleId);
    }

    /* ABSTRACT */

    /**
     * @return the intent of the screen shown after the app is unlocked at its start
     */
    protected abstract Intent createIntentToMainActivity();

    /**
     * @return the password of the current account, checked in password mode
     */
    protected abstract String getPasswordFromAccount();

    /**
     * @return the name of the app, shown when unlocking it
     */
    protected abstract String getAppTitle();

    protected abstract AccountSelector getAccountSelector();

    /* PRIVATE */

    private void init(View rootView, int passLockStatus, String oldPassCode) {
        mPassLockStatus = passLockStatus;
        mOldPassCode = oldPassCode;
        // With no pass code set there is nothing to check: TURN_ON (1) starts at sSTEP_NEW (1),
        // while UNLOCK, CHANGE and TURN_OFF start at sSTEP_CURRENT (0).
        mStep = passLockStatus == PASSLOCK_STATUS_TURN_ON ? sSTEP_NEW : sSTEP_CURRENT;

        // Without a root view every view stays null; each later use checks for null, so the screen
        // stays inert.
        if (rootView != null) {
            mAppTitleTextView = (TextView) rootView.findViewById(R.id.passlockInputAppTitleTextView);
            mMessageTextView = (TextView) rootView.findViewById(R.id.passlockInputMessageTextView);
            mPassCodeInputView = (PassCodeInputView) rootView.findViewById(R.id.passCodeInputView);
            mPasswordInputLayout = rootView.findViewById(R.id.passwordInputLayout);
            mPasswordEditText = (EditText) rootView.findViewById(R.id.passwordEditText);
            mPasswordUnlockButton = (Button) rootView.findViewById(R.id.passwordUnlockButton);
        } else {
            CommonLog.error(sLOG_TAG, "The pass code input views are not created");
        }

        addListeners();
        updateViews(null);
    }

    private void addListeners() {
        if (mPassCodeInputView != null) {
            mPassCodeInputView.eraseAllCharacters();
            mPassCodeInputView.setOnPassCodeFilledListener(new PassCodeInputView.OnPassCodeFilledListener() {
                @Override
                public void OnPassCodeFilled() {
                    // Read before erasing, which clears it; erasing before handling leaves the
                    // keypad empty for the next entry.
                    String passCode = mPassCodeInputView.getPassCode();
                    mPassCodeInputView.eraseAllCharacters();
                    onPassCodeEntered(passCode);
                }
            });
        }

        if (mPasswordUnlockButton != null) {
            mPasswordUnlockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPasswordEntered();
                }
            });
        }

        if (mPasswordEditText != null) {
            mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only Done is handled; other actions return false so the system handles them.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        onPasswordEntered();
                        handled = true;
                    }
                    return handled;
                }
            });
        }
    }

    private void onPassCodeEntered(String passCode) {
        switch (mStep) {
            case sSTEP_CURRENT:
                if (passCode.equals(getPassCodeToCheck())) {
                    onCurrentPassCodeAccepted();
                } else {
                    refuse(mPassCodeInputView, sTITLE_WRONG_PASSCODE);
                }
                break;

            case sSTEP_NEW:
                // Any filled code is taken as the new one; it is only checked against the
                // confirmation.
                mNewPassCode = passCode;
                mStep = sSTEP_CONFIRM;
                updateViews(null);
                break;

            case sSTEP_CONFIRM:
                // On a mismatch the first entry is dropped and both have to be typed again.
                if (passCode.equals(mNewPassCode)) {
                    // The pass code is stored only after both entries match.
                    new CommonPreferenceManager(context).setPassCode(mNewPassCode);
                    leaveSettingScreen();
                } else {
                    mNewPassCode = null;
                    mStep = sSTEP_NEW;
                    refuse(mPassCodeInputView, sTITLE_PASSCODES_DO_NOT_MATCH);
                }
                break;

            default:
                break;
        }
    }

    private void onPasswordEntered() {
        if (mPasswordEditText != null && mIsPasswordMode && mStep == sSTEP_CURRENT) {
            String typedPassword = mPasswordEditText.getText().toString();
            String password = getPasswordFromAccount();

            // A missing or empty account password never matches, so an empty field can't unlock.
            if (password != null && !password.isEmpty() && password.equals(typedPassword)) {
                UIFunctionality.hideKeyBoard(context, mPasswordEditText.getWindowToken(), 0);
                mPasswordEditText.setText("");
                // Password mode is left before going on, so CHANGE asks for the new pass code on
                // the keypad.
                mIsPasswordMode = false;
                onCurrentPassCodeAccepted();
            } else {
                mPasswordEditText.setText("");
                refuse(mPasswordEditText, sTITLE_WRONG_PASSWORD);
            }
        }
    }

    /**
     * The current pass code (or the password) is right: unlock, turn the pass code off, or go on
     * with the new pass code.
     */
    private void onCurrentPassCodeAccepted() {
        // TURN_ON never gets here, since it starts past the current step; UNLOCK falls to the
        // default.
        switch (mPassLockStatus) {
            case PASSLOCK_STATUS_CHANGE:
                mStep = sSTEP_NEW;
                updateViews(null);
                refreshMenu();
                break;

            case PASSLOCK_STATUS_TURN_OFF:
                new CommonPreferenceManager(context).clearPassCode();
                leaveSettingScreen();
                break;

            default:
                unlock();
                break;
        }
    }

    /**
     * Started for a result (a screen that asked for the pass code after a pause, or login), the
     * activity answers RESULT_OK; started at app start it opens the main screen instead.
     */
    private void unlock() {
        if (mActivity != null) {
            // getCallingActivity is null only when the activity was not started for a result.
            if (mActivity.getCallingActivity() == null && isLaunchedWhenStartingApp) {
                mActivity.startActivity(createIntentToMainActivity());
            } else {
                Intent result = new Intent();
                result.putExtra(EXTRA_CAME_FROM_PASSLOCK_ACTIVITY, true);
                mActivity.setResult(Activity.RESULT_OK, result);
            }

            // The activity is finished on both paths.
            mActivity.finish();
        } else {
            leaveSettingScreen();
        }
    }

    /**
     * Goes back to the pass lock settings (fragment) or to the caller (activity).
     */
    private void leaveSettingScreen() {
        if (mFragment != null) {
            FragmentActivity activity = mFragment.getActivity();
            if (activity != null) {
                // A detached fragment has no activity, and then the screen stays as it is.
                activity.onBackPressed();
            }
        } else if (mActivity != null) {
            // Unlike unlock, this result carries no extra.
            mActivity.setResult(Activity.RESULT_OK);
            mActivity.finish();
        }
    }

    private String getPassCodeToCheck() {
        String passCode = mOldPassCode;

        // An empty or null old pass code falls back to the stored one.
        if (passCode == null || passCode.isEmpty()) {
            passCode = new CommonPreferenceManager(context).getPassCode();
        }

        // Never null, so the comparison in onPassCodeEntered always has a value.
        return passCode != null ? passCode : "";
    }

    private void refuse(View view, int errorTitleId) {
        // The fade warning belongs to the keypad only; both views shake.
        if (view != null && view == mPassCodeInputView) {
            mPassCodeInputView.showFadeWarning();
        }

        if (view != null) {
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
        }

        // The error replaces the prompt until the next updateViews(null).
        updateViews(DynamicPreference.getTitle(context, errorTitleId));
    }

    /**
     * Shows the views of the current mode and the prompt of the current step, or the given error
     * message instead of the prompt.
     */
    private void updateViews(String errorMessage) {
        // Password views appear only at the current step; the new and confirm steps always use the
        // keypad.
        boolean showPassword = mIsPasswordMode && mStep == sSTEP_CURRENT;

        if (mAppTitleTextView != null) {
            // The app name is shown only when unlocking, not in the pass lock settings.
            boolean isUnlocking = mPassLockStatus == PASSLOCK_STATUS_UNLOCK;
            mAppTitleTextView.setVisibility(isUnlocking ? View.VISIBLE : View.GONE);
            // Cleared outside unlocking so the settings screens show no app name.
            mAppTitleTextView.setText(isUnlocking ? getAppTitle() : "");
        }

        if (mMessageTextView != null) {
            mMessageTextView.setText(errorMessage != null ? errorMessage : getPrompt(showPassword));
        }

        if (mPassCodeInputView != null) {
            mPassCodeInputView.setVisibility(showPassword ? View.GONE : View.VISIBLE);
        }

        if (mPasswordInputLayout != null) {
            mPasswordInputLayout.setVisibility(showPassword ? View.VISIBLE : View.GONE);
        }

        if (mPasswordUnlockButton != null) {
            mPasswordUnlockButton.setText(DynamicPreference.getTitle(context, sTITLE_UNLOCK));
        }
    }

    private String getPrompt(boolean showPassword) {
        int titleId;

        if (mStep == sSTEP_NEW) {
            titleId = sTITLE_ENTER_NEW_PASSCODE;
        } else if (mStep == sSTEP_CONFIRM) {
            titleId = sTITLE_CONFIRM_NEW_PASSCODE;
        } else {
            // The current step asks for the password or the pass code, depending on the mode.
            titleId = showPassword ? sTITLE_ENTER_PASSWORD : sTITLE_ENTER_PASSCODE;
        }

        return DynamicPreference.getTitle(context, titleId);
    }
}
