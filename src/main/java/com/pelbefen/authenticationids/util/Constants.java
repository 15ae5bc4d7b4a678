/*
 * Holds the string pieces that the authentication class joins into OAuth response types, scopes,
 * endpoint paths and request parameter names.
 */
package com.pelbefen.authenticationids.util;

/**
 * A class with various constants used for OAuth requests and responses
 */
public class Constants {
    public static final String IMPLICIT_RESPONSE_TYPE_TOKEN = "token";
    public static final String IMPLICIT_RESPONSE_TYPE_ID_TOKEN = "id_token";
    public static final String HYBRID_RESPONSE_TYPE_CODE = "code";
    /**
     * Client id used by the implicit flow when no client id has been set up.
     */
    public static final String CLIENT_ID = "native_client_implicit";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String ID_TOKEN = "id_token";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String OAUTH_SCOPE_OPENID = "openid";
    public static final String OAUTH_SCOPE_OFFLINE_ACCESS = "offline_access";
    /**
     * Endpoint paths appended to the base URL after a trailing slash is ensured.
     */
    public static final String OAUTH_AUTORIZE = "connect/authorize";
    public static final String OAUTH_ACCESS_TOKEN = "connect/token";
    public static final String OAUTH_TENANT = "tenant";
    public static final String OAUTH_CALLBACK = "oauth-callback/unit4ids";
    public static final String STATE = "state";
    public static final String NONCE = "nonce";
    public static final String ACR_VALUES = "acr_values";

    /**
     * Private so the class is never instantiated.
     */
    private Constants() {
        // No impl.
    }
}
