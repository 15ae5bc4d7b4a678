package com.pelbefen.preference;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.pelbefen.R;
import com.pelbefen.account.AccountSelector;
import com.pelbefen.account.AddAccountCredentialsFragmentManager;
import com.pelbefen.asynctask.GetHybridFlowSettings;
import com.pelbefen.interfaces.IAddAccount;
import com.pelbefen.security.SSLUtilities;
import com.pelbefen.util.DeviceInformationService;
import com.pelbefen.util.NotificationHelper;

import org.ksoap2.serialization.SoapObject;

/**
 * Credentials screen of the add-account flow; checks username, client and password or a token,
 * then goes on to the extra step or the main activity.
 */
public class LoginCredentialsFragmentManager extends AddAccountCredentialsFragmentManager {


    /**
     * Name of the private SharedPreferences file the authentication mode flag is written to.
     */
    protected static final String PREFERENCE = "Preference";

    private IAddAccount mAddAccountActivityManager;
    private Button mContinueWithIDSButton;
    private ImageButton mBackButton;
    private boolean mIsCheckingToken;
    private boolean mCanHaveExtraStep;

    /**
     * Class constructor.
     *
     * @param activity                  Activity that is using the manager
     * @param view                      View from where is the manager being used
     * @param selector                  Account selector corresponding to the current screen
     * @param addAccountActivityManager Manager used to move to the extra step screen
     * @param canHaveExtraStep          Whether the form flow may contain an extra step
     * @param url                       URL of the first account in the list
     * @param topImageResId             Id for the top image of the screen for smartphones
     * @param topImageResIdTab          Id for the top image of the screen for tablets and large screens
     * @param bottomImageResId          Id for the company logo of the screen
     * @param setupCallback             Callback corresponding to the current screen
     * @param callbackSchema            Callback schema corresponding to the current screen
     */
    public LoginCredentialsFragmentManager(Activity activity, View view, AccountSelector selector, IAddAccount addAccountActivityManager, boolean canHaveExtraStep, String url, int topImageResId, int topImageResIdTab, int bottomImageResId, AccountSetupBase setupCallback, String callbackSchema) {
        super(activity, view, selector, topImageResId, topImageResIdTab, bottomImageResId);

        this.setupCallback = setupCallback;
        this.mCanHaveExtraStep = canHaveExtraStep;
        this.url = url;
        this.newCheckedWebserviceVersion = DynamicPreference.getWebserviceVersion(activity);
        this.mAddAccountActivityManager = addAccountActivityManager;
        this.callbackSchema = callbackSchema;
    }

    @Override
    public void initializeManager() {
        // Color lists are set first so later status updates have tint lists to apply.
        setStatusColorLists();
        super.initializeManager();
        setupConnectIDsButton();
        addBackButtonListener();
        // Any token, certificate or autologin source skips manual entry and starts verification at
        // once.
        if (hasIntentAccessToken() || hasIntentIdToken() || hasCertificateInstalled() || isMdxAutologinEnabled()
                || DynamicPreference.getAutologinWithoutCredentialParameter(activity)) {
            // Fields are only hidden when a view exists; the redirection runs either way.
            if (null != view) {
                hideViews();
                startedVerificationWithAutologin = true;
            }
            handleRedirection();
        }
    }

    @Override
    public void initializeValues() {
        // The account is looked up before the base values are initialized, so a stored account's
        // data overrides those defaults.
        Account account = accountAuthenticator.getAccount("UNIT4");
        super.initializeValues();
        // Check for an existing account
        if (account != null) {
            url = accountAuthenticator.getUrl("UNIT4");
            username = accountAuthenticator.getUsername("UNIT4");
            client = accountAuthenticator.getClient("UNIT4");
            password = accountAuthenticator.getPassword("UNIT4");
        }

        // Create the webservice
        if (setupCallback != null) {
            // The webservice is built from the stored account's URL when one exists, otherwise
            // from the constructor URL.
            webservice = setupCallback.createWebservice(activity, url, setupCallback.getWebserviceNamespace(activity), "");
            webserviceExtra = setupCallback.createWebserviceExtra(activity, url, setupCallback.getWebserviceNamespace(activity), "");
        }

        // Update the credential edit text objects with the current data
        updateEditText(editTextUsername, username);
        // Assumes both edit texts were found; a null field here throws.
        updateEditText(editTextClient, client);
    }

    @Override
    public void updateTitles() {
        super.updateTitles();
        if (null != mContinueWithIDSButton) {
            mContinueWithIDSButton.setText(DynamicPreference.getTitle(activity, 149));
        }
    }

    @Override
    public void initializeViews() {
        super.initializeViews();
        mContinueWithIDSButton = (Button) view.findViewById(R.id.loginWithIDSButton);
        if (null != mContinueWithIDSButton) {
            // Kept hidden until setupConnectIDsButton decides its visibility from the IDS
            // preference.
            mContinueWithIDSButton.setVisibility(View.GONE);
        }
        mBackButton = (ImageButton) activity.findViewById(R.id.backButton);
        if (null != mBackButton) {
            mBackButton.setVisibility(View.VISIBLE);
            mBackButton.setEnabled(true);
        }
    }

    @Override
    public void addLogInButtonListener() {
        // Button listeners
        if (logInButton != null) {
            logInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logIn();
                }
            });
        }
    }

    @Override
    public void updateLogInButtonText() {
        if (logInButton != null)
            logInButton.setText(DynamicPreference.getTitle(activity, 152));
    }

    @Override
    public void verifyStep() {
        // Close the keyboard
        if (editTextUsername != null) {
            closeKeyboard(editTextUsername);
        }

        if (editTextClient != null) {
            closeKeyboard(editTextClient);
        }

        if (editTextPassword != null) {
            closeKeyboard(editTextPassword);
        }

        // Disable the log in button
        if (logInButton != null)
            logInButton.setEnabled(false);
        // Read the current field data
        readFields();
        // A present access token selects the token check; otherwise the typed credentials are
        // sent.
        if (accessToken == null) {
            checkCredentials(false);
        } else {
            checkCredentials(true);
        }
    }

    @Override
    public void checkAndUpdateStatus(String errorMessage) {
        int status = getStatus(errorMessage);
        // Status may be changed from 0 to 1 by the device diagnostic before the screen is updated.
        status = checkResultAndShowFeedback(errorMessage, status);
        updateStatusScreen(status);


    }

    @Override
    public void onFirstStepVerificationFinished() {
    }

    @Override
    public void clearTokens() {
        // Clears the stored token as well as the in-memory code, access and refresh tokens.
        accountAuthenticator.clearToken("UNIT4");
        code = null;
        accessToken = null;
        refreshToken = null;
    }

    @Override
    public void saveAccount() {
        // Check if there is an account to be updated on the authenticator
        if (accountAuthenticator.getAccount("UNIT4") != null) {
            // Update the account
            accountAuthenticator.clearToken("UNIT4");
            accountAuthenticator.updateAccount("UNIT4", url, username, client,
                    password, "userTypeStandard", accessToken, code, refreshToken);
        } else {
            // Create a new account
            accountAuthenticator.addNewAccount("UNIT4", url, username, client,
                    password, "userTypeStandard", accessToken, code, refreshToken);
        }
    }

    @Override
    public void hideViews() {
        // Assumes view and logInButton are non-null; initializeManager only calls this when view
        // is set.
        view.setVisibility(View.GONE);
        logInButton.setVisibility(View.GONE);
        // Clean the editTexts
        updateEditText(editTextUsername, "");
        updateEditText(editTextClient, "");
        updateEditText(editTextPassword, "");
    }

    @Override
    public void startCredentialsVerification() {
        verifyStep();
    }

    /**
     * This method is called when the user taps on the log in button.
     */
    protected void logIn() {
        // Clearing the token forces verifyStep to check the typed credentials instead of a token.
        accessToken = null;

        // Start the first credential verification step
        verifyStep();
    }

    /**
     * Checks if the extra step in the current form flow should be displayed.
     *
     * @return True if the extra step in the current form flow should be displayed; false otherwise
     */
    protected boolean isUsingExtraStep() {
        // True if either the version checked in this flow or the stored version equals the
        // extra-step version.
        return (newCheckedWebserviceVersion == setupCallback.getWebserviceVersionWithExtraStep())
                || DynamicPreference.getWebserviceVersion(activity) == setupCallback.getWebserviceVersionWithExtraStep();
    }


    /**
     * Checks if the result of the first step is a success, and if it is not shows
     * the proper message describing the error getting the status that should be shown.
     *
     * @param errorMessage Error message to be modified and shown if the result is not a success
     * @param status       Current status of the first step of the form flow
     * @return The new status of the form flow
     */
    protected int checkResultAndShowFeedback(String errorMessage, int status) {
        // Stays -1 unless the diagnostic branch picks an error title.
        int errorResourceId = -1;

        switch (status) {
            case 0:
                // Verify the device if it is rooted or jailbroken
                if (null != SSLUtilities.TEMPORAL_MOBILE_DIAGNOSTIC) {
                    int failedMdxLoginOption;
                    // Only fails when the diagnostic forbids rooted devices and isDeviceRooted
                    // returns true for this device.
                    if (!SSLUtilities.TEMPORAL_MOBILE_DIAGNOSTIC.allowRootedDevices && DeviceInformationService.isDeviceRooted(activity.getApplicationContext())) {
                        failedMdxLoginOption = 103;
                        errorResourceId = 128;
                    } else {
                        failedMdxLoginOption = -1;
                    }

                    if (failedMdxLoginOption > 0) {
                        // Show message
                        showSnackBar(DynamicPreference.getTitle(activity, errorResourceId), NotificationHelper.SnackBarColor.NEGATIVE);

                        // Turns a successful credential check into a failure, so
                        // updateStatusScreen clears the tokens.
                        status = 1;
                    }
                }

                break;
            case 1:
                // Errors are silent during autologin so the user sees no message for a check they
                // did not start.
                if (!startedVerificationWithAutologin) {
                    // Show the error message
                    manageErrorSnackBar(getModifiedErrorMessage(errorMessage));
                }

                break;
            default:
                break;
        }

        return status;
    }

    @Override
    public void doGetHybridFlowSettingsRequest(boolean useToken) {
        // Read the data in the editTexts
        readFields();
        // The account is saved before the request so the stored client and token match what is
        // sent.
        saveAccount();

        if (useToken) {
            // Token mode sends only the client and access token, with username and password null.
            webservice.setCredentials(null, client, null, accessToken);
        } else {
            webservice.setCredentials(username, client, password);
        }

        new GetHybridFlowSettings(activity, webservice, this, selector).execute();
    }

    @Override
    public void onGetIDSParametersFinished(Object result) {

    }

    @Override
    public void onGetHybridFlowSettingsFinished(Object result) {
        // A SoapObject result means the settings were read and the IDS connection proceeds; a
        // String is an error message; anything else is ignored.
        if (result != null && result instanceof SoapObject) {
            doIDsConnection();
        } else if (result != null && result instanceof String) {
            String errorMessage = getModifiedErrorMessage((String) result);
            showSnackBar(errorMessage, NotificationHelper.SnackBarColor.NEGATIVE);
        }
    }

    public void updateStatusScreen(int status) {
        // Re-enables the button that verifyStep disabled, whatever the outcome.
        if (logInButton != null)
            logInButton.setEnabled(true);

        if (status == 0) {
            // The extra step needs both the constructor flag and a matching webservice version.
            if (mCanHaveExtraStep && isUsingExtraStep()) {
                saveAccount();
                setAccountAsCurrent();
                navigateToExtraStep();
            } else {
                // Both step statuses are saved only on the path that skips the extra step.
                saveFirstStepStatus();
                saveSecondStepStatus();
                saveAccount();
                setAccountAsCurrent();
                navigateToMainActivity();
            }
        } else {
            // Clean the token
            clearTokens();

            // Update the screen
            if (startedVerificationWithAutologin && view != null && logInButton != null) {
                view.setVisibility(View.VISIBLE);
                logInButton.setVisibility(View.VISIBLE);
            }
            // Refills only empty username or client fields from the stored account.
            reloadCredentials();
        }

        // A token check shakes the IDS button and leaves field tints at the default, since 2 is
        // not 1.
        if (!mIsCheckingToken) {
            showAnimation(status);
            updateEditTextStatusColor(status);
        } else {
            showContinueWithIdsAnimation(status);
            updateEditTextStatusColor(2);
        }

        // Reset last so the autologin checks above still see the flag for this result.
        startedVerificationWithAutologin = false;
    }

    private void navigateToExtraStep() {
        mAddAccountActivityManager.moveToExtraStepScreen();
    }

    private void addBackButtonListener() {
        if (null != mBackButton) {
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });

        }
    }

    private void showContinueWithIdsAnimation(int status) {
        // Shakes only on failure and only when the button is visible.
        if (null != mContinueWithIDSButton && mContinueWithIDSButton.getVisibility() == View.VISIBLE && status == 1) {
            mContinueWithIDSButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
        }
    }

    private void showAnimation(int status) {
        // Fields do not shake after an autologin attempt, as the user typed nothing.
        if (status == 1 && editTextUsername != null && editTextClient != null && editTextPassword != null && !startedVerificationWithAutologin) {
            editTextUsername.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
            editTextClient.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
            editTextPassword.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
        }
    }

    private void updateEditTextStatusColor(int status) {
        if (!startedVerificationWithAutologin && editTextUsername != null && editTextClient != null && editTextPassword != null) {
            // Status 1 tints all three fields with the error color; any other status restores the
            // default.
            if (status == 1) {
                ((AppCompatAutoCompleteTextView) editTextUsername).setSupportBackgroundTintList(colorStateListError);
                ((AppCompatAutoCompleteTextView) editTextClient).setSupportBackgroundTintList(colorStateListError);
                ((AppCompatAutoCompleteTextView) editTextPassword).setSupportBackgroundTintList(colorStateListError);
            } else {
                ((AppCompatAutoCompleteTextView) editTextUsername).setSupportBackgroundTintList(colorStateListDefault);
                ((AppCompatAutoCompleteTextView) editTextClient).setSupportBackgroundTintList(colorStateListDefault);
                ((AppCompatAutoCompleteTextView) editTextPassword).setSupportBackgroundTintList(colorStateListDefault);
            }
        }
    }

    private void checkCredentials(boolean hasAuthorizationCode) {
        // Stop the execution of any previous request
        if (asyncTask != null)
            asyncTask.cancel(true);

        asyncTask = null;
        // Each new task gets the next id, so results from older tasks can be told apart.
        lastCalledAsyncTaskId++;
        if (hasAuthorizationCode) {
            // The token check takes the client from the stored account rather than the field.
            webservice.setCredentials(null, accountAuthenticator.getClient("UNIT4"), null, accessToken);
        } else {
            webservice.setCredentials(username, client, password);
        }
        asyncTask = setupCallback.createAsyncTask(activity, this, 1, false, lastCalledAsyncTaskId);
        isChecking = true;
        // Remembered so updateStatusScreen gives feedback on the IDS button instead of the fields.
        mIsCheckingToken = hasAuthorizationCode;

        // Execute the AsyncTask
        if (asyncTask != null)
            asyncTask.execute();
    }

    /**
     * Changes the text of an editText to the passed value.
     *
     * @param text  EditText to be updated
     * @param value New value to be assigned
     */
    private void updateEditText(EditText text, String value) {
        text.setText(value);
    }

    private void reloadCredentials() {
        if (accountAuthenticator.getAccount("UNIT4") != null) {
            if (username == null || username.isEmpty()) {
                username = accountAuthenticator.getUsername("UNIT4");
                if (null != editTextUsername) {
                    updateEditText(editTextUsername, username);
                }
            }

            if (client == null || client.isEmpty()) {
                client = accountAuthenticator.getClient("UNIT4");

                if (editTextClient != null) {
                    updateEditText(editTextClient, client);
                }
            }
        }
    }

    private void addContinueWithIdsButtonListener() {
        if (null != mContinueWithIDSButton) {
            mContinueWithIDSButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled at once so repeated taps do not start several IDS connections.
                    mContinueWithIDSButton.setEnabled(false);
                    // Old tokens are dropped before the IDS connection so they are not reused.
                    clearTokens();
                    doIDsConnection();
                }
            });
        }
    }

    private void setupConnectIDsButton() {
        if (null != mContinueWithIDSButton) {

            // INVISIBLE, not GONE, keeps the button's layout space when IDS is off.
            mContinueWithIDSButton.setVisibility(DynamicPreference.hasIdsEnabled(activity) ? View.VISIBLE : View.INVISIBLE);
            mContinueWithIDSButton.setEnabled(DynamicPreference.hasIdsEnabled(activity));
            addContinueWithIdsButtonListener();
            setKeyAuthMode();
        }
    }

    private void setKeyAuthMode() {
        // Save the authentication mode flag into preferences
        SharedPreferences prefs = activity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        // The flag is always written as true whenever the IDS button is present, whether IDS is on
        // or off.
        prefs.edit().putBoolean("auth_mode", true).apply();
    }
}
