package com.pelbefen.preference;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.pelbefen.account.AccountAuthenticator;
import com.pelbefen.authenticationids.IDsAuthentication;
import com.pelbefen.entity.HybridFlowSettings;
import com.pelbefen.entity.IdsParameters;
import com.pelbefen.util.CommonLog;

import java.util.Observable;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenResponse;

/**
 * Runs the identity server (IDS) sign-in and token renewal over {@link IDsAuthentication}.
 * <p>
 * The values of the identity server (base URL, tenant, scope, client id) come from the last SOAP
 * GetIDsParameters and the client secret from the last SOAP GetHybridFlowSettings, both kept in
 * {@link DynamicPreference}. Every token request that completes is reported to the observers
 * (the waiting async tasks): an {@link AuthorizationException} when it failed, or null when new
 * tokens were received and stored in the account, so the tasks can run again.
 */
public class IDSAuthenticationManager extends Observable {
    /**
     * Tag of every log line written by this manager and by its token callbacks.
     */
    private static final String sLOG_TAG = IDSAuthenticationManager.class.getName();

    /**
     * Name of the account the login screens store the server, user and tokens under.
     */
    private static final String sACCOUNT_NAME = "UNIT4";

    /**
     * Cleared only by killManager of the same instance, so the next getInstance builds a new
     * manager.
     */
    private static IDSAuthenticationManager sInstance;

    private IDsAuthentication mIDsAuthentication;
    private Class<?> mSuccessActivity;
    private Class<?> mFailActivity;
    private AccountAuthenticator mAccountAuthenticator;
    private boolean mHasIdsParameters;

    private IDSAuthenticationManager() {
    }

    public static synchronized IDSAuthenticationManager getInstance() {
        if (sInstance == null) {
            sInstance = new IDSAuthenticationManager();
        }

        return sInstance;
    }

    /**
     * Ends the current manager: the authorization service is disposed, the set-up values and the
     * observers are dropped, and the next {@link #getInstance()} gives a new manager. A token
     * request already sent still reaches the callback given for it.
     */
    public void killManager() {
        // Locks the class, the same lock the static synchronized getInstance uses, so a new
        // instance can't be created while this one is being cleared.
        synchronized (IDSAuthenticationManager.class) {
            if (mIDsAuthentication != null) {
                mIDsAuthentication.disposeAuthorizationService();
                mIDsAuthentication = null;
            }

            mSuccessActivity = null;
            mFailActivity = null;
            mAccountAuthenticator = null;
            mHasIdsParameters = false;
            deleteObservers();

            // A manager ended after a newer one was created leaves the newer one in place.
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    /**
     * Prepares the authentication with the identity server values stored by the last
     * GetIDsParameters and GetHybridFlowSettings calls.
     *
     * @param activity                 Activity used to read the stored values
     * @param successActivity          Activity the browser sign-in returns to when it succeeds
     * @param failActivity             Activity the browser sign-in returns to when it fails or is cancelled
     * @param callbackSchema           Scheme of the redirect URI ("scheme://oauth-callback/unit4ids")
     * @param accountAuthenticator     Authenticator of the account that receives the new tokens
     * @param isProcessWithOnlyOneStep Whether the login has only the URL step; the OAuth requests
     *                                 are the same in both cases, so it changes nothing here
     */
    public void setupManager(Activity activity, Class<?> successActivity, Class<?> failActivity, String callbackSchema,
                             AccountAuthenticator accountAuthenticator, boolean isProcessWithOnlyOneStep) {
        // A second setup would otherwise leave the previous authorization service undisposed.
        if (mIDsAuthentication != null) {
            mIDsAuthentication.disposeAuthorizationService();
        }

        mIDsAuthentication = new IDsAuthentication();
        mSuccessActivity = successActivity;
        mFailActivity = failActivity;
        mAccountAuthenticator = accountAuthenticator;

        IdsParameters idsParameters = DynamicPreference.getIdsParameters(activity);
        HybridFlowSettings hybridFlowSettings = DynamicPreference.getHybridFlowParameters(activity);

        // Only the base URL is checked: tenant, scope and client id are passed on even when null.
        mHasIdsParameters = idsParameters != null
                && idsParameters.baseURL != null && !idsParameters.baseURL.isEmpty();

        if (mHasIdsParameters) {
            // AppAuth refuses a null additional parameter, so a missing secret is sent empty.
            String clientSecret = hybridFlowSettings != null && hybridFlowSettings.clientSecret != null
                    ? hybridFlowSettings.clientSecret : "";

            mIDsAuthentication.setupAuthValues(idsParameters.baseURL,
                    idsParameters.tenantID,
                    idsParameters.scopeName,
                    idsParameters.clientId,
                    clientSecret,
                    callbackSchema);
        } else {
            CommonLog.error(sLOG_TAG, "No identity server parameters are stored");
        }
    }

    /**
     * Starts the authentication: the browser sign-in when no authorization code is given (or no
     * client id is configured), otherwise the token request for the code, or for the refresh token
     * when one is given.
     *
     * @param activity      Activity that starts the browser sign-in
     * @param code          Authorization code received with the redirect, or null
     * @param codeVerifier  PKCE verifier of the request that gave the code, or null
     * @param refreshToken  Refresh token of the account, or null
     * @param callback      Receives the token response after the observers were told; may be null
     * @throws android.content.ActivityNotFoundException when no browser can show the sign-in
     * @throws IllegalStateException when {@link #setupManager} was not called first
     */
    public void doIDSAuthentication(Activity activity, String code, String codeVerifier, String refreshToken,
                                    @Nullable AuthorizationService.TokenResponseCallback callback) {
        if (mIDsAuthentication == null) {
            throw new IllegalStateException("setupManager must be called before doIDSAuthentication");
        }

        // Built before the parameters check so that the failure below reaches the observers and
        // the caller's callback the same way a server answer does.
        TokenCallback tokenCallback = new TokenCallback(this, mAccountAuthenticator, callback);

        if (!mHasIdsParameters) {
            // Without the identity server values no request can be made; the account has to sign
            // in again, which is what an invalid grant tells the waiting tasks.
            tokenCallback.onTokenRequestCompleted(null, AuthorizationException.fromOAuthTemplate(
                    AuthorizationException.TokenRequestErrors.INVALID_GRANT,
                    null,
                    "No identity server parameters are stored",
                    null));
            return;
        }

        mIDsAuthentication.doProperAuthentication(activity,
                mSuccessActivity,
                mFailActivity,
                code,
                codeVerifier,
                refreshToken,
                tokenCallback);
    }

    /**
     * Stores the received tokens in the account, tells the observers of the manager that made the
     * request, then hands the response on to the caller's callback.
     */
    private static class TokenCallback implements AuthorizationService.TokenResponseCallback {
        /**
         * The manager that made the request, not the current instance: after killManager its
         * observers are deleted, so a late answer tells nobody.
         */
        private final IDSAuthenticationManager mManager;
        private final AccountAuthenticator mAccountAuthenticator;
        private final AuthorizationService.TokenResponseCallback mCallback;

        TokenCallback(IDSAuthenticationManager manager, AccountAuthenticator accountAuthenticator,
                      AuthorizationService.TokenResponseCallback callback) {
            mManager = manager;
            mAccountAuthenticator = accountAuthenticator;
            mCallback = callback;
        }

        @Override
        public void onTokenRequestCompleted(@Nullable TokenResponse tokenResponse, @Nullable AuthorizationException ex) {
            // Tokens are stored before the observers are told, so a task that runs again reads the
            // new ones.
            if (tokenResponse != null) {
                // Empty tokens leave the stored ones in place.
                if (mAccountAuthenticator != null && mAccountAuthenticator.getAccount(sACCOUNT_NAME) != null) {
                    mAccountAuthenticator.updateAccount(sACCOUNT_NAME, tokenResponse.refreshToken, tokenResponse.accessToken);
                }

                // Null tells the observers that the request succeeded.
                mManager.notifyResult(null);
            } else if (ex != null) {
                CommonLog.error(sLOG_TAG, "Token request failed: " + ex.error + " " + ex.errorDescription);
                mManager.notifyResult(ex);
            }

            // With neither a response nor an exception, no observer is told, but the caller still
            // gets the call.
            if (mCallback != null) {
                mCallback.onTokenRequestCompleted(tokenResponse, ex);
            }
        }
    }

    private void notifyResult(AuthorizationException ex) {
        // Observable sends nothing unless the changed flag is set, and clears the flag after each
        // notification.
        setChanged();
        notifyObservers(ex);
    }
}
