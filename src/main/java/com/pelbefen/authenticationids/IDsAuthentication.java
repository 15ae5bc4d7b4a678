package com.pelbefen.authenticationids;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;

import com.pelbefen.authenticationids.util.Constants;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserBlacklist;
import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.browser.Browsers;
import net.openid.appauth.browser.VersionRange;
import net.openid.appauth.browser.VersionedBrowserMatcher;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

/**
 * The class which contains all neccessary functionality for identity server authentication.
 * It use appropriate library required for perform proper authentication based on developer
 * inserted credentials (client id and screte key).
 */
public class IDsAuthentication {

    /**
     * A field used for keep the client id in case only it is provided by App Developer
     */
    private String mClientId;

    /**
     * A field used for keep the client secret key in case only is provided by App Developer
     */
    private String mClientSecret;

    /**
     * The URL base path
     */
    private String mBaseUrl;

    /**
     * Tenant Id of the account
     */
    private String mTenantId;

    /**
     * Scope name for OAuth
     */
    private String mScopeName;

    /**
     * Callback schema for OAuth
     */
    private String mCallbackSchema;

    @NonNull
    private BrowserMatcher mBrowserMatcher = AnyBrowserMatcher.INSTANCE;

    /**
     * The application service which is responsible for perform various OAuth Authentication method
     */
    private AuthorizationService mAuthService;

    private static final String sSPACE = " ";
    private static final String sSLASH = "/";

    /**
     * Perform an Authentication request with proper method of OAuth.
     *
     * @param padding   context of the Main Application Window.
     * @param onSucessfullLoginActivity   Activity which will be shown after successfull authentication.
     * @param onFailedLoginActivity   Activity which will be shown after failed authentication.
     * @param mCode   authorization code
     * @param mCodeVerifier   PKCE key
     * @param refreshToken   refresh token of the specific client
     * @param mTokenResponseCallback   Callback responce after authentication request will be finished
     */
    public void doProperAuthentication(Context padding, Class<?> onSucessfullLoginActivity,
                                       Class<?> onFailedLoginActivity, String mCode, String mCodeVerifier,
                                       String refreshToken, AuthorizationService.TokenResponseCallback mTokenResponseCallback)
    {
        // An empty client id counts the same as null, so only a non-blank id selects the hybrid
        // flow.
        if (mClientId == null || mClientId.isEmpty())
        {
            doImplicitAuthentication(padding, onSucessfullLoginActivity, onFailedLoginActivity);
        }
        else
        {
            // The caller supplies code, verifier and refresh token only when resuming; the hybrid
            // path picks between a browser sign-in and a token request by whether code is empty.
            doHybridAuthentication(padding, onSucessfullLoginActivity, onFailedLoginActivity, mCode, mCodeVerifier, refreshToken, mTokenResponseCallback);
        }
    }

    /**
     * Perform OAuth Implicit type of authentication request
     *
     * @param padding   context of the Main Application Window.
     * @param onSucessfullLoginActivity   Activity which will be shown after successfull authentication.
     * @param onFailedLoginActivity   Activity which will be shown after failed authentication.
     */
    public void doImplicitAuthentication(Context padding,
                                         Class<?> onSucessfullLoginActivity,
                                         Class<?> onFailedLoginActivity)
    {
        // The authorization endpoint carries its own query string with a fresh nonce and the
        // tenant as acr_values, so each call builds a new URL.
        AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(
                Uri.parse(getAuthorizationRequestUrlWithParams(getBaseUrl(), getAuthorizationUrlParameters())),
                Uri.parse(getAccessTokenUrl()),
                null);
        // Any earlier service is disposed before a new one is made, so only one service is held at
        // a time.
        recreateAuthorizationService(padding);

        String responseType = getImplicitResponseType();

        String clientId;

        // This method is public and can be called directly, so it falls back to the shared
        // implicit client id when none was set up.
        if (mClientId == null || mClientId.isEmpty())
        {
            clientId = Constants.CLIENT_ID;
        }
        else
        {
            clientId = mClientId;
        }

        AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
                serviceConfig,
                clientId,
                responseType,
                Uri.parse(getCallbackURI()))
                .setScope(getScope());

        Intent successIntent = new Intent(padding, onSucessfullLoginActivity);
        Intent failedItent = getCancelIntent(padding, onFailedLoginActivity);

        // Both pending intents use request code 0 and flags 0; intents that differ only in extras
        // resolve to the same pending intent.
        mAuthService.performAuthorizationRequest(
                authRequestBuilder.build(),
                PendingIntent.getActivity(padding, 0, successIntent, 0),
                PendingIntent.getActivity(padding, 0, failedItent, 0),
                mAuthService.createCustomTabsIntentBuilder()
                        .setToolbarColor(getColorCompat(padding, R.color.grey120))
                        .setSecondaryToolbarColor(getColorCompat(padding, R.color.black))
                        .build());
    }

    /**
     * Perform OAuth Hybrid type of authentication request
     *
     * @param padding   context of the Main Application Window.
     * @param onSucessfullLoginActivity   Activity which will be shown after successfull authentication.
     * @param onFailedLoginActivity   Activity which will be shown after failed authentication.
     * @param code   authorization code
     * @param codeVerifier   PKCE key
     * @param refreshToken   refresh token of the specific client
     * @param tokenResponseCallback   Callback responce after authentication request will be finished
     */
    public void doHybridAuthentication(Context padding,
                                       Class<?> onSucessfullLoginActivity,
                                       Class<?> onFailedLoginActivity,
                                       String code,
                                       String codeVerifier,
                                       String refreshToken,
                                       AuthorizationService.TokenResponseCallback tokenResponseCallback)
    {
        // The service is rebuilt on every call, including the token exchange, which therefore runs
        // on the newly created service.
        recreateAuthorizationService(padding);

        // With no authorization code yet, the browser flow is started; the code arrives later
        // through the success activity and is passed back in to exchange it.
        if(code == null || code.isEmpty())
        {
            AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(
                    Uri.parse(getAuthorizationRequestUrlWithParams(getBaseUrl(), getAuthorizationUrlParameters())),
                    Uri.parse(getAccessTokenUrl()),
                    null);

            String responseType = getHybridResponseType();

            // The client id here is never empty, as doProperAuthentication routes blank ids to the
            // implicit flow.
            AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
                    serviceConfig,
                    mClientId,
                    responseType,
                    Uri.parse(getCallbackURI()))
                    .setScope(getHybridScope());

            Intent successIntent = new Intent(padding, onSucessfullLoginActivity);
            Intent failedItent = getCancelIntent(padding, onFailedLoginActivity);

            mAuthService.performAuthorizationRequest(
                    authRequestBuilder.build(),
                    PendingIntent.getActivity(padding, 0, successIntent, 0),
                    PendingIntent.getActivity(padding, 0, failedItent, 0),
                    mAuthService.createCustomTabsIntentBuilder()
                            .setToolbarColor(getColorCompat(padding, R.color.grey120))
                            .setSecondaryToolbarColor(getColorCompat(padding, R.color.black))
                            .build());

        }
        else
        {
            // The token exchange never opens the authorization URL, so an empty parameter map is
            // enough; the URL still ends with "?".
            AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(
                    Uri.parse(getAuthorizationRequestUrlWithParams(getBaseUrl(), new HashMap<String, String>())),
                    Uri.parse(getAccessTokenUrl()),
                    null);

            AuthState authState = new AuthState(serviceConfig);
            requestToken(code, codeVerifier, refreshToken, tokenResponseCallback, serviceConfig, authState);
        }
    }

    /**
     * Setup client id and client secret key values
     *
     * @param baseUrl   The URL base path
     * @param tenantId   Your tenantId of the account
     * @param scope   Name of scopes needed by your application (e.g. "profile")
     * @param clientId   Client id of the account, could be null
     * @param clientSecret   Client secret key of the account, could be null
     * @param callbackSchema   Callback Schema
     */
    public void setupAuthValues(String baseUrl, String tenantId, String scope, String clientId, String clientSecret, String callbackSchema)
    {
        // Passing null here clears any earlier client id, switching doProperAuthentication back to
        // the implicit flow.
        mClientId = clientId;
        mClientSecret = clientSecret;
        setupAuthValues(baseUrl, tenantId, scope, callbackSchema);
    }

    /**
     * Setup basic authentication values which should be same for both auth types (Hybrid/Implicit)
     *
     * @param baseUrl   The URL base path
     * @param tenantId   Your tenantId of the account
     * @param scope   Name of scopes needed by your application (e.g. "profile")
     * @param callbackSchema   Callback Schema
     */
    public void setupAuthValues(String baseUrl, String tenantId, String scope, String callbackSchema)
    {
        // These must be set before any authentication call; getBaseUrl and getAccessTokenUrl
        // dereference mBaseUrl directly.
        mBaseUrl = baseUrl;
        mTenantId = tenantId;
        mScopeName = scope;
        mCallbackSchema = callbackSchema;
    }

    /**
     * Disposing OAuth Authentication Service
     */
    public void disposeAuthorizationService()
    {
        if (mAuthService != null)
        {
            mAuthService.dispose();
        }
    }

    @NonNull
    private Intent getCancelIntent(Context padding, Class<?> onFailedLoginActivity) {
        Intent failedItent = new Intent(padding, onFailedLoginActivity);
        failedItent.putExtra("failed", true);
        // CLEAR_TOP removes activities above an existing instance of the failure activity, so
        // returning from the browser does not stack it.
        failedItent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return failedItent;
    }

    private Map<String, String> getAuthorizationUrlParameters() {
        Map<String, String> parameters = new HashMap<>();
        // A new random nonce is made on every URL build, so a value read back later differs from
        // the one sent.
        parameters.put(Constants.NONCE, generateRandomString());
        parameters.put(Constants.ACR_VALUES, getTenant());
        return parameters;
    }

    private static String generateRandomString()
    {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    private String getBaseUrl()
    {
        mBaseUrl = mBaseUrl.endsWith(sSLASH) ? mBaseUrl : mBaseUrl + sSLASH;
        // Unicode format characters such as zero-width spaces are stripped from the authorize URL
        // only, not the token URL.
        return String.format("%s%s", mBaseUrl.replaceAll("[\\p{Cf}]", ""), Constants.OAUTH_AUTORIZE);
    }

    private String getAccessTokenUrl()
    {
        mBaseUrl = mBaseUrl.endsWith(sSLASH) ? mBaseUrl : mBaseUrl + sSLASH;
        return String.format("%s%s", mBaseUrl, Constants.OAUTH_ACCESS_TOKEN);
    }

    private String getCallbackURI() {
        return String.format("%s://%s", mCallbackSchema, Constants.OAUTH_CALLBACK);
    }

    private String getScope()
    {
        return Constants.OAUTH_SCOPE_OPENID + sSPACE + mScopeName;
    }

    private String getHybridScope()
    {
        return Constants.OAUTH_SCOPE_OPENID + sSPACE + Constants.OAUTH_SCOPE_OFFLINE_ACCESS + sSPACE + mScopeName;
    }

    private String getTenant() {
        // For tenant id "abc" this gives "tenant:abc".
        return String.format("%s:%s", Constants.OAUTH_TENANT, mTenantId);
    }

    private String getImplicitResponseType() {
        return String.format("%s %s", Constants.IMPLICIT_RESPONSE_TYPE_TOKEN, Constants.IMPLICIT_RESPONSE_TYPE_ID_TOKEN);
    }

    private String getHybridResponseType() {
        // Gives "code token id_token".
        return String.format("%s %s %s", Constants.HYBRID_RESPONSE_TYPE_CODE, Constants.IMPLICIT_RESPONSE_TYPE_TOKEN, Constants.IMPLICIT_RESPONSE_TYPE_ID_TOKEN);
    }

    private void recreateAuthorizationService(Context padding) {
        disposeAuthorizationService();
        mAuthService = createAuthorizationService(padding);
    }

    private static String getAuthorizationRequestUrlWithParams(String url, Map<String, String> params)
    {
        StringBuilder parameters = new StringBuilder();

        // Values are appended without URL encoding, and each pair ends with "&", so {nonce=n}
        // yields "?nonce=n&".
        if (params != null)
        {
            Set<String> keys = params.keySet();
            parameters.append("?");

            for (Object key : keys)
            {
                String keyValue = String.format("%s=%s&", key, params.get(key));

                parameters.append(keyValue);
            }
        }
        return url + parameters;
    }

    private AuthorizationService createAuthorizationService(Context padding)
    {
        // This builder is configured but not used; the service below is built from a second
        // builder that only sets the browser blacklist.
        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
        builder.setBrowserMatcher(mBrowserMatcher);
        builder.setConnectionBuilder(DefaultConnectionBuilder.INSTANCE);

        // Samsung Internet is excluded from the browsers used for sign in
        BrowserBlacklist browserBlacklist = new BrowserBlacklist(
                new VersionedBrowserMatcher(
                        Browsers.SBrowser.PACKAGE_NAME,
                        Browsers.SBrowser.SIGNATURE_SET,
                        true,
                        VersionRange.ANY_VERSION));

        // The blacklist excludes Samsung Internet of any version from hosting the sign-in.
        return new AuthorizationService(padding, new AppAuthConfiguration.Builder()
                .setBrowserMatcher(browserBlacklist)
                .build());
    }

    @TargetApi(Build.VERSION_CODES.M)
    @SuppressWarnings("deprecation")
    private int getColorCompat(Context context, @ColorRes int color) {
        // Context.getColor exists from API 23; older releases use the deprecated Resources call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(color);
        } else {
            return context.getResources().getColor(color);
        }
    }

    private void requestToken(String code,
                              String codeVerifier,
                              String refreshToken,
                              AuthorizationService.TokenResponseCallback tokenResponseCallback,
                              AuthorizationServiceConfiguration serviceConfig,
                              AuthState authState)
    {
        TokenRequest.Builder tokenRequestBuilder = new TokenRequest.Builder(serviceConfig, mClientId);
        // A non-empty refresh token switches the grant to refresh_token; code and verifier are
        // still set on the request.
        String grantType = "authorization_code";

        if (refreshToken != null && !refreshToken.isEmpty())
        {
            grantType = "refresh_token";
            tokenRequestBuilder.setRefreshToken(refreshToken);
        }

        ClientAuthentication clientAuth;
        try
        {
            clientAuth = authState.getClientAuthentication();
        }
        catch (ClientAuthentication.UnsupportedAuthenticationMethod ex)
        {
            // If the client authentication method is unsupported, the callback is never invoked.
            return;
        }

        HashMap<String, String> additionalParams = new HashMap<>();
        // The secret is sent as an extra form parameter; a null secret is left out of the map.
        if (mClientSecret != null)
        {
            additionalParams.put(Constants.CLIENT_SECRET, mClientSecret);
        }

        TokenRequest request = tokenRequestBuilder
                .setGrantType(grantType)
                .setRedirectUri(Uri.parse(getCallbackURI()))
                .setCodeVerifier(codeVerifier)
                .setAuthorizationCode(code)
                .setAdditionalParameters(additionalParams)
                .build();

        mAuthService.performTokenRequest(request, clientAuth, tokenResponseCallback);
    }
}
