package com.pelbefen.preference;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.pelbefen.R;
import com.pelbefen.interfaces.ITransition;
import com.pelbefen.preference.screen.GeneralPreferenceActivityBase;
import com.pelbefen.preference.screen.PasslockInputFragmentBase;

/**
 * Controller of the pass lock settings screen. With no pass code it offers to turn it on; with
 * one it offers to change it or turn it off. Each choice opens the pass code input fragment,
 * which asks for the codes and stores or clears the pass code.
 */
public class PasslockManager {
    /* Title ids */
    private static final int sTITLE_TURN_PASSCODE_ON = 3;
    private static final int sTITLE_TURN_PASSCODE_OFF = 4;
    private static final int sTITLE_CHANGE_PASSCODE = 5;

    /**
     * Opens the input fragment; set by the settings fragment after the manager is built.
     */
    public ITransition callBackITransition;

    private FragmentActivity mActivity;
    private String mCurrentPasscode;
    private PasslockInputFragmentBase mPasslockInputFragment;

    private TextView mTurnOnTextView;
    private TextView mChangeTextView;
    private TextView mTurnOffTextView;
    private boolean mIsInputOpened;

    /**
     * @param activity              activity that shows the pass lock settings view
     * @param currentPasscode       the stored pass code, null or empty when the lock is off
     * @param passlockInputFragment the fragment opened to type the codes
     */
    public PasslockManager(FragmentActivity activity, String currentPasscode,
                           PasslockInputFragmentBase passlockInputFragment) {
        mActivity = activity;
        // Null is stored as empty, so the rest of the class and the input fragment never see null.
        // An empty code means the lock is off.
        mCurrentPasscode = currentPasscode != null ? currentPasscode : "";
        mPasslockInputFragment = passlockInputFragment;

        mTurnOnTextView = (TextView) activity.findViewById(R.id.turnPasscodeOnTextView);
        mChangeTextView = (TextView) activity.findViewById(R.id.changePasscodeTextView);
        mTurnOffTextView = (TextView) activity.findViewById(R.id.turnPasscodeOffTextView);

        // Both steps skip any text view that the layout does not have.
        updateViews();
        addListeners();
    }

    private void updateViews() {
        // Either only "turn on" is shown, or "change" and "turn off" are shown together. They are
        // never shown at the same time.
        boolean isPasscodeOn = !mCurrentPasscode.isEmpty();

        updateTextView(mTurnOnTextView, sTITLE_TURN_PASSCODE_ON, !isPasscodeOn);
        updateTextView(mChangeTextView, sTITLE_CHANGE_PASSCODE, isPasscodeOn);
        updateTextView(mTurnOffTextView, sTITLE_TURN_PASSCODE_OFF, isPasscodeOn);
    }

    private void updateTextView(TextView textView, int titleId, boolean visible) {
        if (textView != null) {
            textView.setText(DynamicPreference.getTitle(mActivity, titleId));
            textView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void addListeners() {
        addListener(mTurnOnTextView, PasslockInputManagerBase.PASSLOCK_STATUS_TURN_ON);
        addListener(mChangeTextView, PasslockInputManagerBase.PASSLOCK_STATUS_CHANGE);
        addListener(mTurnOffTextView, PasslockInputManagerBase.PASSLOCK_STATUS_TURN_OFF);
    }

    private void addListener(TextView textView, final int passLockStatus) {
        if (textView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPasslockInput(passLockStatus);
                }
            });
        }
    }

    /**
     * Opens the input fragment for the given status, with the current pass code to check against.
     * The fragment is opened once per manager (a new one is built when the settings come back),
     * so a second tap before the fragment is shown does nothing.
     */
    private void openPasslockInput(int passLockStatus) {
        if (callBackITransition != null && mPasslockInputFragment != null && !mIsInputOpened) {
            // This is set before the fragment is added, so a quick second tap on any of the three
            // rows is ignored. Nothing in this class resets it.
            mIsInputOpened = true;

            Bundle arguments = new Bundle();
            arguments.putInt(PasslockInputManagerBase.EXTRA_PASSLOCK_STATUS, passLockStatus);
            // For "turn on" this is the empty string.
            arguments.putString(PasslockInputManagerBase.EXTRA_OLD_PASSLOCK_VALUE, mCurrentPasscode);
            // The arguments must be set before the fragment is added. The flag keeps this from
            // running on the same instance twice.
            mPasslockInputFragment.setArguments(arguments);

            callBackITransition.addFragment(mPasslockInputFragment,
                    GeneralPreferenceActivityBase.FRAGMENT_PASS_LOCK_INPUT);
        }
    }
}
