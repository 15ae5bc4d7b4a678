package com.pelbefen.authenticationids.oauth;

/**
 * A class with only public final fields used for oauth authentication
 */
public class OAuthConstants {

    /**
     * SharedPreferences file and key for verifying the last oAuth authentication type
     */
    public static final String CREDENTIALS_STORE_PREF_FILE = "oauth";
    /**
     * Key under which the last authentication type is stored in the "oauth" preference file.
     */
    public static final String KEY_AUTH_MODE = "auth_mode";
}
