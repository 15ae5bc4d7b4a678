/*
 * Stores and reads this app's accounts through Android's AccountManager, keeping the password and
 * three tokens encrypted with an IV and salt held in each account's own user data. addAccount only
 * hands AccountManager an intent to the selector's activity; the stored data is written through
 * addNewAccount, the updateAccount overloads, resetPassword, clearToken and deleteAccount. Each
 * add and update generates a fresh IV and salt, so the update methods first decrypt the stored
 * secrets with the old pair and then re-encrypt them with the new one. Getters find an account by
 * scanning all accounts of the selector's type and decrypt with the stored pair. After adds,
 * updates and deletes, WaitAndSendBroadcast sends ACTION_UPDATE_ACCOUNTS saying whether the
 * changed account is the current one.
 */
package com.pelbefen.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.pelbefen.preference.CommonPreferenceManager;
import com.pelbefen.security.PasswordFunctionality;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.GeneralFunctionality;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * If the account is being accessed by an Activity or Service then this class is
 * called via AccountManager.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Extra on the ACTION_UPDATE_ACCOUNTS broadcast: true when the changed account's name equals
     * the current account name kept in CommonPreferenceManager.
     */
    public static final String EXTRA_IS_DEFAULT = "com.pelbefen.UPDATE_ACCOUNTS.IS_DEFAULT";
    public static final String ACTION_UPDATE_ACCOUNTS = "com.pelbefen.UPDATE_ACCOUNTS";
    public static final String USER_TYPE_STANDARD = "userTypeStandard";
    public static final String USER_TYPE_WINDOWS = "userTypeWindows";

    /**
     * User-data keys under which each account's fields are stored; IV and Salt hold the pair the
     * password and tokens are encrypted with.
     */
    private final static String sKEY_CLIENT = "client";
    private final static String sKEY_USERNAME = "username";
    private final static String sKEY_ACCESS_TOKEN = "accessToken";
    private final static String sKEY_REFRESH_TOKEN = "refreshToken";
    private final static String sKEY_CODE = "code";
    private final static String sKEY_WEBSERVICE_URL = "webserviceUrl";
    private final static String sKEY_USER_TYPE = "userType";
    private final static String sKEY_IV = "Iv";
    private final static String sKEY_SALT = "Salt";
    private final static String sKEY_LAST_CHANGE_DATE = "lastChangeDate";

    /**
     * Used to get account list
     */
    private AccountManager mAccountManager;
    /**
     * Used to build the add-account intent, to read preferences and to send the update broadcast.
     */
    private final Context mContext;
    /**
     * Supplies the account type that every lookup and write here is scoped to, and the activity
     * class addAccount launches.
     */
    private AccountSelector mSelector;


    /**
     * The AccountManager is fetched once here and reused by every method.
     */
    public AccountAuthenticator(Context context, AccountSelector selector) {

        super(context);

        mContext = context;
        mAccountManager = AccountManager.get(mContext);
        mSelector = selector;
    }

    /**
     * Returns null, as do all the framework callbacks below except addAccount, so AccountManager
     * gets no result bundle from them.
     */
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    /**
     * Returns an intent to the activity used only for capturing the account
     *
     * @param response              Set when calling from
     *                              {@link AccountAuthenticatorActivity}.
     *                              Call {@link AccountAuthenticatorResponse#onResult} when finished
     *                              adding the account
     * @param accountType           The type of account passed in the AccountManager call
     * @param authTokenType         The type of authToken passed in the AccountManager call
     * @param requiredFeatures      Used by AccountManager to ask the authenticator if it has particular features
     * @param options               Any options passed in from the {@link AccountAuthenticatorActivity}
     */
    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {

        // AccountManager starts the activity class the selector names; the response extra lets
        // that activity report the outcome back to the original caller.
        final Intent intent = new Intent(mContext, mSelector.getIntentClass());
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);  // Sets it to the activity

        // Parcels it and sends to AccountManager
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);

        return bundle;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }

    /**
     * Passes no tokens, so createUserData takes its branch that stores username and client.
     */
    public boolean addNewAccount(String accountName, String url, String username, String client, String password, String userType) {
        return addNewAccount(accountName, url, username, client, password, userType, null, null, null);
    }

    /**
     * Returns false without touching storage when the name is null or empty; otherwise returns
     * what addAccountExplicitly reports.
     */
    public boolean addNewAccount(String accountName, String url, String username, String client, String password, String userType, String accessToken, String code, String refreshToken) {
        boolean result = false;

        if (accountName != null && !accountName.isEmpty()) {
            Account account = new Account(accountName, mSelector.getAccountType());
            // A fresh IV and salt for this account; createUserData stores them in the user data so
            // the getters can later decrypt the password and tokens.
            String iv = PasswordFunctionality.generateIv();
            String salt = PasswordFunctionality.generateSalt();
            Bundle userData = createUserData(url, username, client, userType, accessToken, code, refreshToken, iv, salt);

            result = mAccountManager.addAccountExplicitly(account,
                    PasswordFunctionality.encrypt(password, iv, salt), userData);

            // The broadcast is queued whether or not addAccountExplicitly succeeded.
            new WaitAndSendBroadcast().execute(new String[]{accountName});
        }
        return result;
    }

    /**
     * Used to reset the saved password for an account
     */
    public void resetPassword(String accountName) {
        // Every field but the password is null, so url, client, username and userType keep their
        // stored values, any stored tokens are re-encrypted under the new pair, and the password
        // becomes the encrypted form of "".
        updateAccount(accountName, null, null, null, "", null, null, null, null);
    }

    /**
     * Clears the token entries without generating a new IV or salt and without sending the update
     * broadcast; password, url and the other fields stay.
     */
    public void clearToken(String accountName) {
        Account account = new Account(accountName, mSelector.getAccountType());

        mAccountManager.setUserData(account, sKEY_ACCESS_TOKEN, null);
        mAccountManager.setUserData(account, sKEY_REFRESH_TOKEN, null);
        mAccountManager.setUserData(account, sKEY_CODE, null);
    }

    /**
     * Passes no tokens, so the full overload takes its else branch, which also writes username and
     * userType.
     */
    public void updateAccount(String accountName, String url, String username, String client, String password, String userType) {
        updateAccount(accountName, url, username, client, password, userType, null, null, null);
    }

    /**
     * Does nothing, and sends no broadcast, for a null or empty name.
     */
    public void updateAccount(String accountName, String url, String username, String client, String password, String userType, String accessToken, String code, String refreshToken) {
        if (accountName != null && !accountName.isEmpty()) {
            Account account = new Account(accountName, mSelector.getAccountType());
            // The old values must be decrypted here, before the IV and salt are replaced below;
            // read afterwards, they would be decrypted with the wrong pair.
            String oldCode = getCode(accountName);
            String oldRefreshToken = getRefreshToken(accountName);
            String oldAccessToken = getAccessToken(accountName);

            //Since we're updating the account, we'll generate new Iv and Salt to secure authentication keys
            String iv = PasswordFunctionality.generateIv();
            mAccountManager.setUserData(account, sKEY_IV, iv);

            String salt = PasswordFunctionality.generateSalt();
            mAccountManager.setUserData(account, sKEY_SALT, salt);

            // The password is always overwritten, even when the argument is null, as resetPassword
            // relies on.
            mAccountManager.setPassword(account,
                    PasswordFunctionality.encrypt(password, iv, salt));

            // A null url or client leaves the stored value in place.
            if (url != null)
                mAccountManager.setUserData(account, sKEY_WEBSERVICE_URL, url);

            if (client != null)
                mAccountManager.setUserData(account, sKEY_CLIENT, client);

            // If any token is given, all three are re-encrypted with the new pair, and missing
            // ones keep their old decrypted value. Otherwise the stored old tokens are re-encrypted
            // with the new pair, and username and userType are updated.
            if ((accessToken != null && !accessToken.isEmpty()) || (code != null && !code.isEmpty())
                    || (refreshToken != null && !refreshToken.isEmpty())) {

                if (accessToken != null && !accessToken.isEmpty()) {
                    accessToken = PasswordFunctionality.encrypt(accessToken, iv, salt);
                    mAccountManager.setUserData(account, sKEY_ACCESS_TOKEN, accessToken);
                } else {
                    // Example: with only a new access token given, the code and refresh token keep
                    // their old plain values, re-encrypted here with the new pair, because their
                    // old ciphertext no longer matches the stored IV and salt.
                    oldAccessToken = PasswordFunctionality.encrypt(oldAccessToken, iv, salt);
                    mAccountManager.setUserData(account, sKEY_ACCESS_TOKEN, oldAccessToken);
                }
                if (code != null && !code.isEmpty()) {
                    code = PasswordFunctionality.encrypt(code, iv, salt);
                    mAccountManager.setUserData(account, sKEY_CODE, code);
                } else {
                    oldCode = PasswordFunctionality.encrypt(oldCode, iv, salt);
                    mAccountManager.setUserData(account, sKEY_CODE, oldCode);
                }
                if (refreshToken != null && !refreshToken.isEmpty()) {
                    refreshToken = PasswordFunctionality.encrypt(refreshToken, iv, salt);
                    mAccountManager.setUserData(account, sKEY_REFRESH_TOKEN, refreshToken);
                } else {
                    oldRefreshToken = PasswordFunctionality.encrypt(oldRefreshToken, iv, salt);
                    mAccountManager.setUserData(account, sKEY_REFRESH_TOKEN, oldRefreshToken);
                }
            } else {
                // Null old values are skipped here, so an account that never had a token still has
                // none.
                if (oldAccessToken != null)
                    mAccountManager.setUserData(account, sKEY_ACCESS_TOKEN, PasswordFunctionality.encrypt(oldAccessToken, iv, salt));
                if (oldCode != null)
                    mAccountManager.setUserData(account, sKEY_CODE, PasswordFunctionality.encrypt(oldCode, iv, salt));
                if (oldRefreshToken != null)
                    mAccountManager.setUserData(account, sKEY_REFRESH_TOKEN, PasswordFunctionality.encrypt(oldRefreshToken, iv, salt));

                if (username != null)
                    mAccountManager.setUserData(account, sKEY_USERNAME, username);

                if (userType != null)
                    mAccountManager.setUserData(account, sKEY_USER_TYPE, userType);
            }

            // getLastChangeDate parses this with the same formatter.
            mAccountManager.setUserData(account, sKEY_LAST_CHANGE_DATE, GeneralFunctionality.DATE_TIME_FORMATTER.format(Calendar.getInstance().getTime()));

            new WaitAndSendBroadcast().execute(new String[]{accountName});
        }
    }

    /**
     * Token-only update: the password and code are kept but, like any token not given,
     * re-encrypted under a fresh IV and salt.
     */
    public void updateAccount(String accountName, String refreshToken, String accessToken) {

        if (accountName != null && !accountName.isEmpty()) {
            Account account = new Account(accountName, mSelector.getAccountType());
            // All four secrets are read and decrypted before the IV and salt change below.
            String code = getCode(accountName);
            String password = getPassword(accountName);
            String oldAccessToken = getAccessToken(accountName);
            String oldRefreshToken = getRefreshToken(accountName);

            //Since we're updating the account, we'll generate new Iv and Salt to secure authentication keys
            String iv = PasswordFunctionality.generateIv();
            mAccountManager.setUserData(account, sKEY_IV, iv);

            String salt = PasswordFunctionality.generateSalt();
            mAccountManager.setUserData(account, sKEY_SALT, salt);

            // For a null or empty token, the stored value is re-encrypted with the new Iv and
            // Salt.
            if (accessToken != null && !accessToken.isEmpty()) {
                accessToken = PasswordFunctionality.encrypt(accessToken, iv, salt);
                mAccountManager.setUserData(account, sKEY_ACCESS_TOKEN, accessToken);
            } else if (oldAccessToken != null) {
                mAccountManager.setUserData(account, sKEY_ACCESS_TOKEN, PasswordFunctionality.encrypt(oldAccessToken, iv, salt));
            }

            if (refreshToken != null && !refreshToken.isEmpty()) {
                refreshToken = PasswordFunctionality.encrypt(refreshToken, iv, salt);
                mAccountManager.setUserData(account, sKEY_REFRESH_TOKEN, refreshToken);
            } else if (oldRefreshToken != null) {
                mAccountManager.setUserData(account, sKEY_REFRESH_TOKEN, PasswordFunctionality.encrypt(oldRefreshToken, iv, salt));
            }

            // Unlike the tokens above, the code is encrypted and written even when none was
            // stored.
            code = PasswordFunctionality.encrypt(code, iv, salt);
            mAccountManager.setUserData(account, sKEY_CODE, code);

            // The password must be re-encrypted too, since getPassword decrypts it with the IV and
            // salt just replaced.
            password = PasswordFunctionality.encrypt(password, iv, salt);

            mAccountManager.setPassword(account, password);
            mAccountManager.setUserData(account, sKEY_LAST_CHANGE_DATE, GeneralFunctionality.DATE_TIME_FORMATTER.format(Calendar.getInstance().getTime()));

            new WaitAndSendBroadcast().execute(new String[]{accountName});
        }
    }

    /**
     * Can be used to delete accounts from the device
     *
     * @param accountName Name of the account to be deleted
     */
    @SuppressWarnings("deprecation")
    public void deleteAccount(String accountName) {
        // Nothing happens, and no broadcast is sent, for a null or empty name or one matching no
        // account.
        if (accountName != null && !accountName.isEmpty()) {
            Account currentAccount = null;
            Account[] accounts = mAccountManager.getAccountsByType(mSelector.getAccountType());

            for (Account account : accounts) {
                if (account.name.compareTo(accountName) == 0) {
                    currentAccount = account;
                }
            }

            if (currentAccount != null) {
                // Below API 22 only the three-argument removeAccount exists; from 22 the
                // four-argument form takes an Activity, passed as null.
                if (Build.VERSION.SDK_INT < 22) {
                    mAccountManager.removeAccount(currentAccount, null, null);
                } else {
                    mAccountManager.removeAccount(currentAccount, null, null, null);
                }

                new WaitAndSendBroadcast().execute(new String[]{accountName});
            }
        }
    }

    /**
     * Retrieves the current list of accounts
     *
     * @return An array of accounts or null if the account manager or selector is missing
     */
    public Account[] getAccounts() {
        Account[] accounts = null;

        if (mAccountManager != null && mSelector != null) {
            accounts = mAccountManager.getAccountsByType(mSelector.getAccountType());
        }

        return accounts;
    }

    /**
     * One name per account of the selector's type, in the order AccountManager returns them.
     */
    public List<String> getAccountNames() {
        List<String> result = new ArrayList<>();

        for (Account account : getAccounts()) {
            result.add(account.name);
        }

        return result;
    }

    /**
     * An unfortunate process is required since there doesn't appear to be any way to query a single account
     *
     * @param accountName The name of the account to retrieve (not the username). If the name is
     *                    null or empty, null is returned
     */
    public Account getAccount(String accountName) {
        // Linear scan with an exact name comparison that stops at the first match; a
        // NullPointerException in the comparison is logged and the scan continues.
        Account account = null;

        if (accountName != null && !accountName.isEmpty()) {

            if (mAccountManager != null && mSelector != null) {
                Account[] accounts = mAccountManager.getAccountsByType(mSelector.getAccountType());

                for (Account anAccount : accounts) {
                    try {
                        if (anAccount.name.compareTo(accountName) == 0) {
                            account = anAccount;
                            break;
                        }
                    } catch (NullPointerException e) {
                        CommonLog.error(getClass().getName(), e.getMessage());
                    }
                }
            }
        }
        return account;
    }

    public String getUrl(String accountName) {
        String url = null;

        Account account = getAccount(accountName);

        if (account != null) {
            url = mAccountManager.getUserData(account, sKEY_WEBSERVICE_URL);
        }

        return url;
    }

    public String getUsername(String accountName) {
        String username = null;
        Account account = getAccount(accountName);

        if (account != null) {
            username = mAccountManager.getUserData(account, sKEY_USERNAME);
        }

        return username;
    }

    public String getClient(String accountName) {
        String client = null;
        Account account = getAccount(accountName);

        if (account != null) {
            client = mAccountManager.getUserData(account, sKEY_CLIENT);
        }

        return client;
    }

    /**
     * Returns null for a missing account or one with no password; otherwise decrypts with the
     * account's own IV and salt.
     */
    public String getPassword(String accountName) {
        String password = null;
        Account account = getAccount(accountName);

        if (account != null && mAccountManager.getPassword(account) != null) {
            password = PasswordFunctionality.decrypt(mAccountManager.getPassword(account),
                    mAccountManager.getUserData(account, sKEY_IV), mAccountManager.getUserData(account, sKEY_SALT));
        }

        return password;
    }

    public String getUserType(String accountName) {
        String userType = null;
        Account account = getAccount(accountName);

        if (account != null) {
            userType = mAccountManager.getUserData(account, sKEY_USER_TYPE);
        }

        return userType;
    }

    /**
     * True only when the access token of the account with the fixed name below decrypts to a
     * non-empty string; the lookup and decryption run twice.
     */
    public boolean isUsingIDS() {

        return (getAccessToken("UNIT4") != null && !getAccessToken("UNIT4").isEmpty());
    }

    /**
     * Returns null when there is no such account; otherwise the stored value, which may be null
     * after clearToken, is passed to decrypt with the account's IV and salt.
     */
    public String getAccessToken(String accountName) {
        String token = null;
        Account account = getAccount(accountName);

        if (account != null) {
            token = mAccountManager.getUserData(account, sKEY_ACCESS_TOKEN);
            token = PasswordFunctionality.decrypt(token, mAccountManager.getUserData(account, sKEY_IV),
                    mAccountManager.getUserData(account, sKEY_SALT));
        }

        return token;
    }

    public String getRefreshToken(String accountName) {
        String token = null;
        Account account = getAccount(accountName);

        if (account != null) {
            token = mAccountManager.getUserData(account, sKEY_REFRESH_TOKEN);
            token = PasswordFunctionality.decrypt(token, mAccountManager.getUserData(account, sKEY_IV),
                    mAccountManager.getUserData(account, sKEY_SALT));
        }

        return token;
    }

    public String getCode(String accountName) {
        String code = null;
        Account account = getAccount(accountName);

        if (account != null) {
            code = mAccountManager.getUserData(account, sKEY_CODE);
            code = PasswordFunctionality.decrypt(code, mAccountManager.getUserData(account, sKEY_IV),
                    mAccountManager.getUserData(account, sKEY_SALT));
        }

        return code;
    }

    /**
     * Returns null for a missing account or stored text the formatter cannot parse.
     */
    public Date getLastChangeDate(String accountName) {
        Date lastChangeDate = null;
        Account account = getAccount(accountName);

        if (account != null) {
            try {
                lastChangeDate = GeneralFunctionality.DATE_TIME_FORMATTER.parse(mAccountManager.getUserData(getAccount(accountName), sKEY_LAST_CHANGE_DATE));
            } catch (ParseException pe) {
                lastChangeDate = null;
            }
        }

        return lastChangeDate;
    }

    /**
     * Builds addNewAccount's initial user data. Tokens are encrypted with the given pair and only
     * non-empty ones are stored; username and client are stored only when no token is given, while
     * url, userType, the change date, IV and salt are always stored. Example: only a code given
     * yields url, encrypted code, userType, date, IV and salt, with no username or client.
     */
    private Bundle createUserData(String url, String username, String client, String userType, String accessToken, String code, String refreshToken, String iv, String salt) {
        Bundle bundle = new Bundle();

        bundle.putString(sKEY_WEBSERVICE_URL, url);

        if ((accessToken != null && !accessToken.isEmpty()) || (code != null && !code.isEmpty())
                || (refreshToken != null && !refreshToken.isEmpty())) {

            if (accessToken != null && !accessToken.isEmpty()) {
                accessToken = PasswordFunctionality.encrypt(accessToken, iv, salt);
                bundle.putString(sKEY_ACCESS_TOKEN, accessToken);
            }
            if (code != null && !code.isEmpty()) {
                code = PasswordFunctionality.encrypt(code, iv, salt);
                bundle.putString(sKEY_CODE, code);
            }
            if (refreshToken != null && !refreshToken.isEmpty()) {
                refreshToken = PasswordFunctionality.encrypt(refreshToken, iv, salt);
                bundle.putString(sKEY_REFRESH_TOKEN, refreshToken);
            }
        } else {
            bundle.putString(sKEY_USERNAME, username);
            bundle.putString(sKEY_CLIENT, client);
        }

        bundle.putString(sKEY_USER_TYPE, userType);
        bundle.putString(sKEY_LAST_CHANGE_DATE, GeneralFunctionality.DATE_TIME_FORMATTER.format(Calendar.getInstance().getTime()));
        bundle.putString(sKEY_IV, iv);
        bundle.putString(sKEY_SALT, salt);

        return bundle;
    }

    /**
     * Waits and checks off the main thread whether the changed account is the current one, then
     * broadcasts from the main thread; execute receives a one-element String array holding the
     * account name.
     */
    class WaitAndSendBroadcast extends AsyncTask {

        private WaitAndSendBroadcast() {}

        @Override
        protected Object doInBackground(Object[] objects) {

            // The String[] handed to execute becomes the params array itself, so this cast holds.
            return isCurrentAccount((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object object) {

            // Runs on the main thread with the Boolean returned by isCurrentAccount.
            broadcastUpdate(((Boolean) object).booleanValue());
        }

        /**
         * Compares the first name with the current account name from preferences; false for a null
         * or empty array or a null first element.
         */
        protected Boolean isCurrentAccount(String... accountName) {
            CommonPreferenceManager preferenceManager = new CommonPreferenceManager(mContext);
            String currentAccountName = preferenceManager.getCurrentAccountName();
            boolean isCurrentAccount = false;

            try {

                // Wait a bit to wait for the account to really get added (i.e.:
                // it's not 100% asynchronous)
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt is only logged; the check below still runs.
                CommonLog.error(this.getClass().getName(), e.toString());
            }

            // Check whether it's the default account
            if (accountName != null && accountName.length > 0
                    && accountName[0] != null
                    && accountName[0].compareTo(currentAccountName) == 0) {
                isCurrentAccount = true;
            }

            return isCurrentAccount;
        }

        protected void broadcastUpdate(Boolean isDefault) {

            super.onPostExecute(isDefault);
            // Receivers get ACTION_UPDATE_ACCOUNTS with EXTRA_IS_DEFAULT set to whether the
            // current account changed.
            Intent i = new Intent(ACTION_UPDATE_ACCOUNTS);
            i.putExtra(EXTRA_IS_DEFAULT, isDefault);
            mContext.sendBroadcast(i);
        }

    }
}
