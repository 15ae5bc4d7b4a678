/*
 * Drives the server-URL step of adding an account: it reads the address from the URL field, stores
 * its client and autologin query parameters, accepts only https, and then either finishes the
 * first step at once or starts an asynchronous check built by the setup callback. Check results
 * return through checkAndUpdateStatus, which maps them to status 0 (success) or 1 (failure). On
 * success, updateStatusScreen stores the account, marks it current and opens the main activity.
 * After the first step, an IDs-parameters task decides between an IDs connection and the
 * credentials screen. The url, username, client and tokens are shared state, written to one fixed
 * account key through the account authenticator.
 */
package com.pelbefen.preference;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.pelbefen.R;
import com.pelbefen.account.AccountSelector;
import com.pelbefen.account.AddAccountUrlFragmentManager;
import com.pelbefen.asynctask.GetHybridFlowSettings;
import com.pelbefen.asynctask.LoginSetupAsyncTaskBase;
import com.pelbefen.asynctask.WebserviceAsyncTaskBase;
import com.pelbefen.interfaces.IAddAccount;
import com.pelbefen.interfaces.ICertificate;
import com.pelbefen.interfaces.IFragment;
import com.pelbefen.mdmcontroller.entity.Credentials;
import com.pelbefen.mdmcontroller.manager.XenMobileManager;
import com.pelbefen.screen.dialog.CommonUnit4Dialog;
import com.pelbefen.security.SSLUtilities;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.DeviceInformationService;
import com.pelbefen.util.NotificationHelper;
import com.pelbefen.util.UIFunctionality;
import com.pelbefen.webservice.WebserviceTransport;

import java.net.MalformedURLException;
import java.net.URL;

import org.ksoap2.serialization.SoapObject;

/**
 * URL-step manager whose lifecycle methods are called by the hosting screen. It reuses the
 * inherited fields (url, webservice, asyncTask, tokens) and adds certificate handling and
 * imported-credential handling.
 */
public class LoginUrlFragmentManager extends AddAccountUrlFragmentManager implements IFragment
{
    /**
     * Most recent dialog only; each new dialog replaces it, so onPause and onDestroy cancel just
     * the latest one.
     */
    private CommonUnit4Dialog mDialog;
    private ICertificate mCertificateCallback;
    /**
     * True while the IDs token path runs; updateStatusScreen then skips the shake animation and
     * tint. verifyStep resets it.
     */
    private boolean mIsCheckingToken;
    /**
     * Set at the end of initializeManager, so automatic verification on MDX autologin happens only
     * on the first call.
     */
    private boolean mWasManagerInitialized;
    /**
     * Client parameter parsed from the last verified URL; null until verifyStep runs, and reset in
     * initializeValues.
     */
    private String mClientFromUrl;
    /**
     * Client taken from imported credentials; while empty, saveAccount keeps the client already
     * stored.
     */
    private String mClient;
    /**
     * Delay in milliseconds before the URL is checked again after a client certificate is chosen.
     */
    private static final int sWAIT_TIME = 1000;
    /**
     * Task started by checkUrl, kept apart from the inherited asyncTask so each launcher cancels
     * only its own predecessor.
     */
    private LoginSetupAsyncTaskBase mAsyncTask;
    /**
     * When true, initializeManager skips the URL step and goes straight to the credentials screen.
     */
    private boolean mIsStartingFromSecondStep;
    private String mUsername;

    /**
     * Username and client start empty, which saveAccount and saveClientValue read as "keep the
     * stored value".
     */
    public LoginUrlFragmentManager(Activity pActivity, View pView, AccountSelector pAccountSelector, ICertificate pCertificateCallback, AccountSetupBase pAccountSetupBase, IAddAccount pAddAccountCallback, int pTitleInCaseSuccess, int pImageToChangeInCaseOfError, int pLayoutSelected, boolean pIsStartingFromSecondStep, String pCallbackSchema)
    {
        super(pActivity, pView, pAccountSelector, pAddAccountCallback, pTitleInCaseSuccess, pImageToChangeInCaseOfError, pLayoutSelected);

        callbackSchema = pCallbackSchema;
        mCertificateCallback = pCertificateCallback;
        setupCallback = pAccountSetupBase;
        mIsStartingFromSecondStep = pIsStartingFromSecondStep;
        mUsername = "";
        mClient = "";
    }

    @Override
    public void initializeManager()
    {
        super.initializeManager();
        // Read before any verification can start, so every path below sees the stored webservice
        // version.
        newCheckedWebserviceVersion = DynamicPreference.getWebserviceVersion(activity);
        if (!mIsStartingFromSecondStep)
        {
            setStatusColorLists();
            if (hasIntentAccessToken() || hasIntentIdToken())
            {
                handleRedirection();
            }
            else
            {
                if (!mWasManagerInitialized && !isIntentAfterLogOut() && isMdxAutologinEnabled())
                {
                    verifyStep();
                }
            }
        }
        else
        {
            addAccountActivityManager.moveToCredentialsScreen();
        }
        mWasManagerInitialized = true;
    }

    @Override
    public void initializeValues()
    {
        super.initializeValues();

        Credentials lPossibleCredentials = XenMobileManager.getCredentials(activity.getApplicationContext());

        if (areImportedCredentialsNew(lPossibleCredentials))
        {
            url = lPossibleCredentials.serverUrl;
            mUsername = lPossibleCredentials.username;
            mClient = lPossibleCredentials.client;
            mDialog = UIFunctionality.createDialogWithOKButton(activity, "", DynamicPreference.getTitle(activity, 158));
            mDialog.show();
        }

        // Both webservices are built after the import, so they point at the imported URL when one
        // was adopted.
        if (setupCallback != null)
        {
            webservice = setupCallback.createWebservice(activity, url, setupCallback.getWebserviceNamespace(activity), "");
            webserviceExtra = setupCallback.createWebserviceExtra(activity, url, setupCallback.getWebserviceNamespace(activity), "");
        }

        if (urlEditText != null)
        {
            urlEditText.setText(url);
        }

        lastCalledAsyncTaskId = 0;
        prefManager = new CommonPreferenceManager(activity);
        // Cleared so onGetIDSParametersFinished treats the client as absent until verifyStep
        // parses a URL.
        mClientFromUrl = null;
    }

    @Override
    public void initializeViews()
    {
        super.initializeViews();

        ImageButton lBackButton = (ImageButton) activity.findViewById(R.id.backButton);

        if (lBackButton != null)
        {
            if (UIFunctionality.isLandscape(activity))
            {
                lBackButton.setVisibility(View.INVISIBLE);
                lBackButton.setEnabled(false);
            }
        }
    }

    @Override
    public void addLogInButtonListener()
    {
        if (logInButton != null)
        {
            logInButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    verifyStep();
                }
            });
        }
    }

    @Override
    public void verifyStep()
    {
        closeKeyboard(urlEditText);
        mIsCheckingToken = false;
        hideSnackBar();

        if (urlEditText != null)
        {
            url = urlEditText.getText().toString();

            if (WebserviceTransport.isValidUrl(url))
            {
                // Client, autologin flag, latest URL and suggestions are saved before the https
                // test, so a valid http URL is still stored even though it is refused below.
                saveClient(url);
                saveAutologinFromUrl(url);
                DynamicPreference.setLatestURL(activity, url);
                updateSuggestedURLs();
                // Clears any certificate details left over from an earlier server before the new
                // check.
                SSLUtilities.SERVER_CERTIFICATE_INFO = null;

                if (url.startsWith("https://"))
                {
                    checkFirstStepIfNeeded();
                }
                else
                {
                    mDialog = UIFunctionality.createDialogWithOKButton(activity, DynamicPreference.getTitle(activity, 116), activity.getResources().getString(R.string.connection_not_allowed));
                    mDialog.show();
                }
            }
            else
            {
                showSnackBar(DynamicPreference.getTitle(activity, 40), NotificationHelper.SnackBarColor.NEGATIVE);
            }
        }
    }

    @Override
    public void onPause()
    {
        destroyDialog();
    }

    @Override
    public void onDestroy()
    {
        destroyDialog();
    }

    @Override
    public void checkAndUpdateStatus(String pResultObj)
    {
        updateStatusScreen(checkResultAndShowFeedback(pResultObj, getStatus(pResultObj)));
    }

    @Override
    public void cancelVerification()
    {
        super.cancelVerification();

        if (logInButton != null)
        {
            logInButton.setEnabled(true);
        }
    }

    @Override
    public void readFields()
    {
        super.readFields();
        if (webservice != null) webservice.setUrl(url);
        if (webserviceExtra != null) webserviceExtra.setUrl(url);
    }

    @Override
    public void onFirstStepVerificationFinished()
    {
        saveAccount();
        saveFirstStepStatus();

        WebserviceAsyncTaskBase lAsyncTaskForGetIDsParameters = setupCallback.getAsyncTaskForGetIDsParameters(activity, webservice, this);

        if (lAsyncTaskForGetIDsParameters != null)
        {
            lAsyncTaskForGetIDsParameters.execute();
        }
    }

    @Override
    public void clearTokens()
    {
        accessToken = null;
        refreshToken = null;
        code = null;
        saveAccount();
    }

    @Override
    public void hideViews()
    {
        view.setVisibility(View.GONE);
        logInButton.setVisibility(View.GONE);
    }

    @Override
    public void doGetHybridFlowSettingsRequest(boolean pIsCreatingUser)
    {
        readFields();
        saveAccount();
        webservice.setCredentials(null, mClient, null, accessToken);
        new GetHybridFlowSettings(activity, webservice, this, selector).execute();
    }

    @Override
    public void onGetIDSParametersFinished(Object pResultObj)
    {
        if (pResultObj != null && !(pResultObj instanceof String) && DynamicPreference.hasIdsEnabled(activity) && DynamicPreference.hasIdsAutologinEnabled(activity))
        {
            // With no client in the URL, an empty client is stored so the account does not keep an
            // earlier client for the IDs login.
            if (mClientFromUrl == null || mClientFromUrl.isEmpty())
            {
                saveClientValue("");
            }

            mIsCheckingToken = true;
            doIDsConnection();
        }
        else if (pResultObj != null && pResultObj instanceof String)
        {
            manageErrorSnackBar((String) pResultObj);
        }
        else
        {
            addAccountActivityManager.moveToCredentialsScreen();
        }
    }

    @Override
    public void onGetHybridFlowSettingsFinished(Object pResultObj)
    {
        if (pResultObj != null && pResultObj instanceof SoapObject)
        {
            doIDsConnection();
        }
        else if (pResultObj != null && pResultObj instanceof String)
        {
            clearTokens();
            manageErrorSnackBar((String) pResultObj);
        }
    }

    @Override
    public void saveAccount()
    {
        if (accountAuthenticator.getAccount("UNIT4") != null)
        {
            accountAuthenticator.updateAccount("UNIT4", url, mUsername.isEmpty() ? accountAuthenticator.getUsername("UNIT4") : mUsername, mClient.isEmpty() ? accountAuthenticator.getClient("UNIT4") : mClient, accountAuthenticator.getPassword("UNIT4"), "userTypeStandard", accessToken, code, refreshToken);
        }
        else
        {
            accountAuthenticator.addNewAccount("UNIT4", url, mUsername, mClient, "", "userTypeStandard", accessToken, code, refreshToken);
        }
    }

    @Override
    public void startCredentialsVerification()
    {
        if (asyncTask != null)
        {
            asyncTask.cancel(true);
        }

        asyncTask = null;
        lastCalledAsyncTaskId++;
        webservice.setCredentials(null, accountAuthenticator.getClient("UNIT4"), null, accessToken);
        asyncTask = setupCallback.createAsyncTask(activity, this, 1, false, lastCalledAsyncTaskId);
        isChecking = true;

        if (asyncTask != null)
        {
            asyncTask.execute();
        }
    }

    @Override
    public void manageCertificateError(String pResultObj)
    {
        if (isCertificateError(pResultObj))
        {
            askUserToAcceptUntrustedCertificates(0);
        }
    }

    public void launchCheckProcess(int pTaskId, boolean pIsCheckingGC)
    {
        if (logInButton != null)
        {
            logInButton.setEnabled(false);
        }

        readFields();
        checkUrl(pTaskId, pIsCheckingGC);
    }

    public void checkUrl(int pTaskId, boolean pIsCheckingGC)
    {
        if (mAsyncTask != null)
        {
            mAsyncTask.cancel(true);
        }

        mAsyncTask = null;
        lastCalledAsyncTaskId++;
        mAsyncTask = setupCallback.createAsyncTask(activity, this, pTaskId, pIsCheckingGC, lastCalledAsyncTaskId);
        isChecking = true;

        if (mAsyncTask != null)
        {
            mAsyncTask.execute();
        }
    }

    public void updateStatusScreen(int pStatus)
    {
        if (pStatus == 0)
        {
            saveFirstStepStatus();
            saveSecondStepStatus();
            saveAccount();
            setAccountAsCurrent();
            navigateToMainActivity();
        }
        else
        {
            if (startedVerificationWithAutologin && view != null && logInButton != null)
            {
                view.setVisibility(View.VISIBLE);
                logInButton.setVisibility(View.VISIBLE);
            }
        }

        if (!mIsCheckingToken)
        {
            showAnimation(pStatus);
            updateEditTextStatusColor(pStatus);
        }

        // Reset on every result, so a later manual check does not restore the views again.
        startedVerificationWithAutologin = false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 0 && resultCode == Activity.RESULT_OK)
        {
            String lLocation = data != null ? data.getStringExtra("CertificateRequestor.alias") : null;

            if (lLocation != null && !lLocation.isEmpty())
            {
                prefManager.setClientCertificateAlias(lLocation);
                waitAndRecheckWebServiceURL();
            }
            else
            {
                prefManager.clearClientCertificate();
            }
        }
    }

    public void onCertificateRequested(Fragment pFragment)
    {
        Intent lIntent = ClientCertificateManager.createCertificateRequestIntent(pFragment.getActivity().getPackageName());
        pFragment.startActivityForResult(lIntent, 0);
    }

    private boolean isIntentAfterLogOut()
    {
        return activity.getIntent().getExtras() != null && activity.getIntent().getExtras().containsKey("isCommingAfterLogout");
    }

    private void saveClient(String pURL)
    {
        mClientFromUrl = WebserviceTransport.getParameterFromUrl(pURL, "client");

        if (mClientFromUrl != null && !mClientFromUrl.isEmpty())
        {
            webservice.setCredentials("", mClientFromUrl, "");
            saveClientValue(mClientFromUrl);
        }
    }

    private void saveAutologinFromUrl(String pURL)
    {
        // Boolean.parseBoolean gives true only for "true" in any case, and false for null, so each
        // verification without the parameter stores false.
        boolean lAutologin = Boolean.parseBoolean(WebserviceTransport.getParameterFromUrl(pURL, "autologin"));
        DynamicPreference.setAutologinWithoutCredentialParameter(activity, lAutologin);
    }

    private void waitAndRecheckWebServiceURL()
    {
        // The Handler binds to the calling thread's looper, and after the delay it restarts the
        // URL check with task id 0.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                checkUrl(0, false);
            }
        }, sWAIT_TIME);
    }

    private void saveClientValue(String pClient)
    {
        if (accountAuthenticator.getAccount("UNIT4") != null)
        {
            accountAuthenticator.updateAccount("UNIT4", url, mUsername.isEmpty() ? accountAuthenticator.getUsername("UNIT4") : mUsername, pClient, accountAuthenticator.getPassword("UNIT4"), "userTypeStandard");
        }
        else
        {
            accountAuthenticator.addNewAccount("UNIT4", url, mUsername, pClient, "", "userTypeStandard");
        }
    }

    private void showAnimation(int pStatus)
    {
        if (pStatus == 1 && urlEditText != null)
        {
            urlEditText.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
        }
    }

    private void updateEditTextStatusColor(int pStatus)
    {
        if (urlEditText != null)
        {
            if (pStatus == 1)
            {
                ((AppCompatAutoCompleteTextView) urlEditText).setSupportBackgroundTintList(colorStateListError);
            }
            else
            {
                ((AppCompatAutoCompleteTextView) urlEditText).setSupportBackgroundTintList(colorStateListDefault);
            }
        }
    }

    private void askUserToAcceptUntrustedCertificates(final int pTaskId)
    {
        mDialog = UIFunctionality.createDialog(activity, DynamicPreference.getTitle(activity, 15), DynamicPreference.getTitle(activity, 16), null, DynamicPreference.getTitle(activity, 20), DynamicPreference.getTitle(activity, 47), new View.OnClickListener()
        {
            public void onClick(View v)
            {
                try
                {
                    DynamicPreference.setVerifiedHostnames(activity, new URL(url).getHost());
                }
                catch (MalformedURLException e)
                {
                    CommonLog.info(getClass().getName(), e.getMessage());
                }

                CommonPreferenceManager lPreferenceManager = new CommonPreferenceManager(activity);
                lPreferenceManager.setAllowUntrustedCertificates(true);
                mDialog.cancel();

                if (setupCallback != null && setupCallback.isProcessWithOnlyOneStep())
                {
                    onFirstStepVerificationFinished();
                }
                else
                {
                    checkUrl(pTaskId, false);
                }
            }
        }, null);
        mDialog.show();
    }

    private boolean areImportedCredentialsNew(Credentials pImportedCredentials)
    {
        return pImportedCredentials != null && ((!pImportedCredentials.serverUrl.isEmpty() && !url.equals(pImportedCredentials.serverUrl)) || (!pImportedCredentials.username.isEmpty() && !mUsername.equals(pImportedCredentials.username)) || (!pImportedCredentials.client.isEmpty() && !mClient.equals(pImportedCredentials.client)));
    }

    protected void checkFirstStepIfNeeded()
    {
        if (setupCallback.isProcessWithOnlyOneStep())
        {
            onFirstStepVerificationFinished();
        }
        else
        {
            launchCheckProcess(0, false);
        }
    }

    protected int checkResultAndShowFeedback(String pResultObj, int pStatus)
    {
        switch (pStatus)
        {
            case 0:
                if (SSLUtilities.TEMPORAL_MOBILE_DIAGNOSTIC != null)
                {
                    int lIdErrorMessage = -1;
                    int lRooted = -1;

                    if (!SSLUtilities.TEMPORAL_MOBILE_DIAGNOSTIC.allowRootedDevices && DeviceInformationService.isDeviceRooted(activity.getApplicationContext()))
                    {
                        lIdErrorMessage = 128;
                        lRooted = 103;
                    }

                    // lRooted serves only as a flag: it becomes positive when the check above
                    // fails.
                    if (lRooted > 0)
                    {
                        showSnackBar(DynamicPreference.getTitle(activity, lIdErrorMessage), NotificationHelper.SnackBarColor.NEGATIVE);
                        pStatus = 1;
                    }
                }
                break;
            case 1:
                manageNotOkResult(pResultObj);
                manageErrorSnackBar(pResultObj);
                break;
        }

        return pStatus;
    }

    private void destroyDialog()
    {
        if (mDialog != null)
        {
            mDialog.cancel();
        }
    }

    private void manageNotOkResult(String pResultObj)
    {
        manageCertificateError(pResultObj);
        manageConnectionError(pResultObj);
    }

    private void manageConnectionError(String pResultObj)
    {
        if (isConnectionError(pResultObj))
        {
            mCertificateCallback.onCertificateRequested();
        }
    }
}
