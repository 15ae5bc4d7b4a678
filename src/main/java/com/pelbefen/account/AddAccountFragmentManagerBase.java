package com.pelbefen.account;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelbefen.R;
import com.pelbefen.asynctask.LoginSetupAsyncTaskBase;
import com.pelbefen.interfaces.IAddAccountManager;
import com.pelbefen.mdmcontroller.manager.XenMobileManager;
import com.pelbefen.preference.AccountSetupBase;
import com.pelbefen.preference.CommonAccountPreferenceBase;
import com.pelbefen.preference.CommonPreferenceManager;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.preference.IDSAuthenticationManager;
import com.pelbefen.screen.dialog.ProgressDialog;
import com.pelbefen.security.SSLUtilities;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.NotificationHelper;
import com.pelbefen.util.UIFunctionality;
import com.pelbefen.webservice.ErrorCode;
import com.pelbefen.webservice.WebserviceTransport;

import java.util.Date;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenResponse;

/**
 * AddAccountFragmentManagerBase is an abstract class that defines base behaviors and
 * generic definitions to AddAccountManager classes.
 *
 * @see AddAccountCredentialsFragmentManager
 */
public abstract class AddAccountFragmentManagerBase implements IAddAccountManager, AuthorizationService.TokenResponseCallback {

    /**
     * Tick interval in milliseconds; it also converts the remaining milliseconds to whole seconds.
     */
    private static final int sWAIT_TIME = 1000;
    /**
     * Formats to a title plus a countdown, for example "title (29 s)".
     */
    private static final String sFORMAT_VERIFICATION_PROGRESS = "%s (%s s)";

    public WebserviceTransport webservice;
    public WebserviceTransport webserviceExtra;

    public CommonPreferenceManager prefManager;

    protected boolean startedVerificationWithAutologin;
    public boolean isChecking;
    public String extraStepValue;
    public int lastCalledAsyncTaskId;
    public int newCheckedWebserviceVersion;
    protected ColorStateList colorStateListDefault;
    protected ColorStateList colorStateListError;

    protected AccountAuthenticator accountAuthenticator;
    protected LoginSetupAsyncTaskBase asyncTask;
    protected AccountSetupBase setupCallback;

    protected String callbackSchema;
    protected String code;
    protected String codeVerifier;
    protected String accessToken;
    protected String refreshToken;

    protected Activity activity;
    public View view;

    private CountDownTimer mTimer;
    private ProgressDialog mProgressDialog;

    /**
     * Hide the soft keyboard.
     */
    public void closeKeyboard(EditText editText) {
        InputMethodManager inputMethodService = (InputMethodManager)editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodService != null) {
            inputMethodService.hideSoftInputFromWindow(
                    editText.getWindowToken(),
                    0);
        }
    }

    /**
     * Request the creation and presentation of a Progress Dialog on the screen, with a default message.
     */
    public void setAndShowProgressDialog() {
        // An earlier dialog is cancelled first, so only one progress dialog stays open.
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }

        mProgressDialog = UIFunctionality.createProgressDialog(
                activity,
                DynamicPreference.getTitle(activity, 43),
                false);

        mProgressDialog.show();
    }

    /**
     * Put the Progress Dialog object in its initial state, with window cancel NOT available and a default message set.
     */
    public void setInitialProgressForDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.getProgressBar().setProgress(0);

            if (mProgressDialog.getDialog() != null) {
                mProgressDialog.getDialog().setCancelable(false);
            }

            // Default
            String title = DynamicPreference.getTitle(activity, 44);
            mProgressDialog.setMessageText(title);

            // Any running timer is stopped before a new one starts, so two countdowns never update
            // the same dialog.
            finishTimer();

            startTimer();
        }
    }

    /**
     * Create and start the timer that is used to terminate the execution of the verification
     * with a failure status after a while with no connection to the server.
     */
    public void startTimer() {
        // Gives up 30 seconds after the timer starts, with a tick each second.
        int waitToCheckConnection = 30000;

        mTimer =  new CountDownTimer(waitToCheckConnection, sWAIT_TIME) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (mProgressDialog != null) {
                    // Integer division truncates: 29500 ms shows as 29 s.
                    int remainingSeconds = (int)(millisUntilFinished / sWAIT_TIME);

                    mProgressDialog.setMessageText(
                            String.format(sFORMAT_VERIFICATION_PROGRESS,
                                    DynamicPreference.getTitle(activity, 44),
                                    remainingSeconds));
                }
            }

            @Override
            public void onFinish() {
                // asyncTask may be null if no task has started; the NPE is logged so that the
                // dialog below is still cancelled.
                try {
                    // Mark as error
                    asyncTask.stepStatus = "NOT OK: " +
                            DynamicPreference.getTitle(activity, 17);

                    checkAndUpdateStatus(asyncTask.stepStatus);
                }
                catch (NullPointerException e) {
                    CommonLog.error(this.getClass().getName(), e.toString());
                }

                if (mProgressDialog != null &&
                        mProgressDialog.getDialog() != null &&
                        mProgressDialog.getDialog().isShowing()) {

                    try {
                        mProgressDialog.cancel();
                    }
                    catch (Exception e) {
                        CommonLog.error(this.getClass().getName(), e.toString());
                    }
                }
            }
        };

        mTimer.start();
    }

    /**
     * Cancel and nullify the timer if one was previously created.
     */
    public void finishTimer() {
        if ( mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Callback method called after doing the authentication request.
     * saves the received tokens (refresh token and access token) and then
     * start the verification of the credentials manually.
     *
     * @param tokenResponse         Token received from the request
     * @param ex                    Exception thrown from the request
     *
     * @see AuthorizationService#performTokenRequest(TokenRequest, AuthorizationService.TokenResponseCallback)
     */
    @Override
    public void onTokenRequestCompleted(@Nullable TokenResponse tokenResponse, @Nullable AuthorizationException ex) {
        // Only non-empty tokens replace the stored ones, so an empty refresh token keeps the
        // earlier value.
        if (tokenResponse != null) {
            if (tokenResponse.refreshToken != null &&
                    !tokenResponse.refreshToken.isEmpty()) {

                this.refreshToken = tokenResponse.refreshToken;
            }

            if (tokenResponse.accessToken != null &&
                    !tokenResponse.accessToken.isEmpty()) {

                this.accessToken = tokenResponse.accessToken;
            }

            // Save account data
            saveAccount();

            SSLUtilities.setTrustManagerAndHostnameVerifier(activity);

            // Start a verification of credentials manually
            cancelProgressDialog();
            startCredentialsVerification();
        } else if (ex != null) {
            // With neither a response nor an exception, nothing happens and the progress dialog
            // stays open.
            cancelProgressDialog();
            showSnackBar(ex.error, NotificationHelper.SnackBarColor.NEGATIVE);
        }
    }

    /**
     * Set the States Lists of to be used on editTextUsername, editTextClient, and editTextPassword in different Statuses
     *
     */
    protected void setStatusColorLists() {
        colorStateListError = new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{
                        UIFunctionality.getColor(activity, R.color.red)
                }
        );

        // States are matched in order: focused first, then the empty fallback, so focused fields
        // show blue and the rest grey.
        colorStateListDefault = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_focused},
                        new int[]{}
                },
                new int[]{
                        UIFunctionality.getColor(activity, R.color.blue),
                        UIFunctionality.getColor(activity, R.color.grey34)
                }
        );
    }

    /**
     * Verify if the error message of the webservice verification is an certificate error.
     *
     * @param message               Error message from the webservice
     */
    protected boolean isCertificateError(String message) {
        // message must not be null; no null check is made.
        return message.contains("CertPathValidatorException") ||
                message.contains("was not verified");
    }

    /**
     * Verify if a error SnackBar can be shown and do it if possible.
     *
     * @param message               Error message from the webservice to be shown on the SnackBar
     */
    protected void manageErrorSnackBar(String message) {
        if (mustShowErrorSnackBar(message)) {
            showSnackBar(getModifiedErrorMessage(message),
                         NotificationHelper.SnackBarColor.NEGATIVE);
        }
    }

    /**
     * Verify if the error message of the webservice verification is an connection error.
     *
     * @param message               Error message from the webservice
     */
    protected boolean isConnectionError(String message) {
        return message.contains(ErrorCode.SSL_PROTOCOL_EXCEPTION.errorCode) ||
                message.contains(Integer.toString(ErrorCode.CONNECTION_FORBIDDEN.code));
    }

    /**
     * Extract some non relevant text that may be shown on the web service error message.
     *
     * @param message               Error message from the webservice
     */
    protected String getModifiedErrorMessage(String message) {
        // Strip the "NOT OK" status prefix from the error message
        if ((message.length() > "NOT OK".length() + 2) &&
                (message.contains("NOT OK"))) {

            message = message.substring(
                    ("NOT OK".length() + 2));
        }

        // An authentication error code is replaced with a localized title.
        if (message.contains(ErrorCode.AUTHENTICATION_ERROR.errorCode)) {
            message = DynamicPreference.getTitle(activity, 39);
        }

        return message;
    }

    /**
     * Get the Status of the Verification of the webservice
     *
     * @param errorMessage               Error message from the webservice
     */
    protected int getStatus(String errorMessage) {
        // Returns 0 for exactly "OK", 1 for any text starting with "NOT OK", and 2 for anything
        // else.
        int status = (errorMessage.compareTo("OK") == 0) ? 0 : 2;

        return errorMessage.startsWith("NOT OK") ? 1 : status;
    }

    /**
     * Save in the Shared Preferences instance the values for the first step (environment step),
     * so that the button of the error alert dialog can be used.
     */
    protected void saveFirstStepStatus() {
        saveLastChangedData();

        if (prefManager != null) {
            // Set Environment View as un-completed
            prefManager.setStepStatus(-1, 0);

            // Set Authentication View as un-completed
            prefManager.setStepStatus(0, 0);
        }
    }

    /**
     * Save in the Shared Preferences instance the values for the second step (credentials step),
     * so that the button of the error alert dialog can be used.
     */
    protected void saveSecondStepStatus() {
        saveLastChangedData();

        if (prefManager != null) {
            // Set Authentication View as un-completed
            prefManager.setStepStatus(1, 0);
        }
    }

    /**
     * Set the active account to the current account.
     */
    protected void setAccountAsCurrent() {
        CommonAccountPreferenceBase accountPreferenceBase = setupCallback.getAccountPreference(activity);

        if (accountPreferenceBase != null) {
            accountPreferenceBase.setAccountToCurrent("UNIT4");
        }

        // A negative value means no version was checked, so the stored version is kept.
        if (newCheckedWebserviceVersion >= 0) {
            // Set verified new Version
            DynamicPreference.setWebserviceVersion(activity, newCheckedWebserviceVersion);
        }

        // Set public key to communicate with server
        setPublicKeyServerCertificate();

        // Request webservice data
        setupCallback.requestWebserviceData(activity, webservice);
    }

    /**
     * Get the values of the access token and code after the user finish the log in in the authentication page and this
     * manager need to be created by this step.
     * Also initiate the verification of credentials after the redirection.
     */
    protected void handleRedirection() {
        setAccessTokenAndCodeFromIntent();
        continueVerificationAfterRedirection();
    }

    /**
     * Manage the intent and finish the current activity, when the setup is complete and the last screen was completed.
     */
    protected void navigateToMainActivity() {
        Intent intent = new Intent(activity, setupCallback.getActivityToRedirect(activity));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);

        activity.finish();
    }

    /**
     * Do the connection with the IDS server.
     */
    protected void doIDsConnection() {
        setAndShowProgressDialog();

        // Clear access token
        this.accessToken = null;

        this.readFields();
        this.saveAccount();

        IDSAuthenticationManager idsAuthenticationManager = IDSAuthenticationManager.getInstance();

        idsAuthenticationManager.setupManager(activity,
                activity.getClass(),
                activity.getClass(),
                callbackSchema,
                accountAuthenticator,
                setupCallback.isProcessWithOnlyOneStep());

        try {
            idsAuthenticationManager.doIDSAuthentication(
                    activity,
                    code,
                    codeVerifier,
                    refreshToken,
                    this);

        } catch (ActivityNotFoundException e) {
            CommonLog.error(this.getClass().getName(), "No suitable browser is available to perform the authorization flow");
            cancelProgressDialog();
        }
    }

    /**
     * Check if there is a key stored in the preferences
     *
     * @return                  The boolean result of checking the existence, void or not of a certificate
     */
    protected boolean hasCertificateInstalled() {
        return prefManager != null &&
               prefManager.getClientCertificateAlias() != null &&
               !prefManager.getClientCertificateAlias().isEmpty();
    }

    /**
     * Check if there is access token seeing the intent's data
     *
     * @return                   The boolean result of checking the access token existence on the intent
     */
    protected boolean hasIntentAccessToken() {
        return activity.getIntent().getData() != null &&
                activity.getIntent().getData().getQuery() != null &&
                activity.getIntent().getData().getQuery().contains("access_token");
    }

    /**
     * Check if there is an id token seeing the intent's data
     *
     * @return                   The boolean result of checking the id token existence on the intent
     */
    protected boolean hasIntentIdToken() {
        return activity.getIntent().getData() != null &&
                activity.getIntent().getData().getQuery() != null &&
                activity.getIntent().getData().getQuery().contains("id_token");
    }

    /**
     * Check if MDX is Installed, configuration for Autologin enabled and if was configurated for Autologin
     *
     * @return                   The boolean result of these checks
     */
    protected boolean isMdxAutologinEnabled() {
        // getCredentials is called up to three times; the flag must parse as "true", ignoring
        // case.
        return XenMobileManager.isManaged(activity) &&
               XenMobileManager.getCredentials(activity) != null &&
               XenMobileManager.getCredentials(activity).isAutologinEnabled != null &&
               Boolean.parseBoolean(XenMobileManager.getCredentials(activity).isAutologinEnabled);
    }

    private boolean mustShowErrorSnackBar(String message) {
        // Only errors that are neither certificate nor connection errors and carry text after the status
        return !isCertificateError(message) &&
               !isConnectionError(message) &&
               message.length() > ("NOT OK".length() + 2);
    }

    private void continueVerificationAfterRedirection() {
        // Verification runs when the extra is absent or true, and is skipped only when it is
        // explicitly false.
        if (activity.getIntent() == null ||
                activity.getIntent().getExtras() == null ||
                activity.getIntent().getExtras().get("shouldExecuteVerification") == null ||
                activity.getIntent().getExtras().getBoolean("shouldExecuteVerification")) {
            if (this.code != null && !this.code.isEmpty()) {
                this.readFields();
                // A code present means a redirect came back, so the hybrid flow runs, with a flag
                // for whether an access token came with it.
                this.doGetHybridFlowSettingsRequest(this.accessToken != null && !this.accessToken.isEmpty());
            } else {
                startCredentialsVerification();
            }

            // The extra and the data are cleared so the same redirect is not processed twice, for
            // example after recreation.
            resetIntent();
        }
    }

    private void resetIntent() {
        // Reset extra
        activity.getIntent().removeExtra("shouldExecuteVerification");
        activity.getIntent().setData(null);
    }

    private void saveLastChangedData() {
        Date accountLastChange = accountAuthenticator.getLastChangeDate("UNIT4");

        if ((prefManager != null) && (accountLastChange != null)) {
            prefManager.setCurrentAccountLastChangeDate(accountLastChange);
        }
    }

    private void setPublicKeyServerCertificate() {
        if (SSLUtilities.PUBLIC_KEY != null && !SSLUtilities.PUBLIC_KEY.isEmpty()) {
            DynamicPreference.setPublicKeyServerCertificate(activity, SSLUtilities.PUBLIC_KEY);
        }
    }

    private void setAccessTokenAndCodeFromIntent() {
        // Cleared first, so a response without a code leaves both null instead of carrying over
        // old values.
        this.code = null;
        this.codeVerifier = null;

        AuthorizationResponse resp = AuthorizationResponse.fromIntent(activity.getIntent());

        if (resp != null) {
            if (setupCallback.isUsingIdToken()) {
                // The id token is stored in accessToken when the setup uses id tokens.
                this.accessToken = resp.idToken;
            } else {
                this.accessToken = resp.accessToken;
            }

            if (resp.authorizationCode != null &&
                    !resp.authorizationCode.isEmpty()) {
                this.code = resp.authorizationCode;

                // The PKCE verifier is kept with the code; the token exchange needs both.
                this.codeVerifier = resp.request.codeVerifier;
            }
        }
    }

    /**
     * Cancel the current verification that is in progress.
     */
    @Override
    public void cancelVerification() {
        cancelProgressDialog();
    }

    /**
     * Initiate the cancellation of the current verification progress dialog.
     */
    public void cancelProgressDialog() {
        this.isChecking = false;
        finishTimer();

        // Assumes getDialog() is not null whenever mProgressDialog exists.
        if (mProgressDialog != null && mProgressDialog.getDialog().isShowing()) {
            try {
                mProgressDialog.cancel();
            } catch (IllegalArgumentException e) {
                CommonLog.error(this.getClass().getName(), e.toString());
            }
        }
    }
}
