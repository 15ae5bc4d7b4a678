package com.pelbefen.preference;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.TwoStatePreference;

import com.pelbefen.account.AccountAuthenticator;
import com.pelbefen.account.AccountSelector;
import com.pelbefen.account.coda.CodaAccountSelector;

import java.util.Date;

/**
 * Typed access to the app's default SharedPreferences, the same file the preference screens write
 * to: the current account and the state of its login steps, the pass code, the client
 * certificate, the untrusted-certificate setting and the titles of the preference screens.
 *
 * Login steps: -1 environment, 0 web-service URL, 1 credentials. A step status is 0 when the step
 * was verified (OK), 1 when it failed (NOT OK) and 2 when it is not verified.
 */
public class CommonPreferenceManager {
    public static final String KEY_ABOUT = "about";
    public static final String KEY_ABOUT_CATEGORY = "about_category";
    public static final String KEY_ALLOW_UNTRUSTED_CERTIFICATES = "allow_untrusted_certificates";
    public static final String KEY_CLIENT_CERTIFICATE = "client_certificate";
    public static final String KEY_LOG_OUT = "log_out";
    public static final String KEY_PASS_CODE_LOCK = "pass_code_lock";
    public static final String KEY_SECURITY = "security";
    public static final String KEY_SESSION = "session";

    /**
     * There is no constant for the failed status (1); callers set it through setStepStatus.
     */
    private static final int sSTEP_STATUS_OK = 0;
    private static final int sSTEP_STATUS_NOT_VERIFIED = 2;

    private static final String sKEY_CURRENT_ACCOUNT_NAME = "current_account_name";
    private static final String sKEY_CURRENT_ACCOUNT_LAST_CHANGE_DATE = "current_account_last_change_date";
    private static final String sKEY_STEP_STATUS_PREFIX = "step_status_";
    private static final String sKEY_EXTRA_STEP_VALUE = "extra_step_value";
    private static final String sKEY_CLIENT_CERTIFICATE_ALIAS = "client_certificate_alias";
    private static final String sKEY_PASS_CODE = "pass_code";
    private static final String sKEY_REQUEST_PASSWORD = "request_password";

    /** The environment, URL and credentials steps, in login order. */
    private static final int[] sCONNECTION_STEPS = {-1, 0, 1};
    /**
     * This is a step number, not an index into sCONNECTION_STEPS.
     */
    private static final int sCREDENTIALS_STEP = 1;

    private static final String sEMPTY_STRING = "";

    protected Context context;
    protected SharedPreferences sharedPreferences;

    public CommonPreferenceManager(Context context) {
        this.context = context;
        // This is the default file, so these keys share one namespace with the preference screens.
        // KEY_ALLOW_UNTRUSTED_CERTIFICATES is both a screen key and read directly below.
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /* ACCOUNT AND LOGIN STEPS */

    /**
     * True when a current account is set, it still exists in the AccountManager and all login
     * steps were verified (with the extra step too when usesExtraStep).
     */
    public boolean isAppReadyToBeUsed(boolean usesExtraStep) {
        // existsCurrentAccount asks the AccountManager. An account deleted in the system settings
        // therefore makes the app not ready, even when all steps are OK.
        return existsCurrentAccount() && areConnectionStepsVerified(usesExtraStep);
    }

    /**
     * True when the environment, URL and credentials steps were all verified and, when
     * usesExtraStep, an extra step value was saved.
     */
    public boolean areConnectionStepsVerified(boolean usesExtraStep) {
        for (int step : sCONNECTION_STEPS) {
            // A step never written reads as 2 (not verified), so a fresh install is not ready.
            if (getStepStatus(step) != sSTEP_STATUS_OK) {
                return false;
            }
        }

        if (usesExtraStep) {
            String extraStepValue = getExtraStepValue();
            // An empty value counts as not done, the same as null.
            return extraStepValue != null && !extraStepValue.isEmpty();
        }

        return true;
    }

    /**
     * The name of the current account, or "" when none is set.
     */
    public String getCurrentAccountName() {
        return sharedPreferences.getString(sKEY_CURRENT_ACCOUNT_NAME, sEMPTY_STRING);
    }

    public void setCurrentAccountName(String accountName) {
        // apply writes to disk in the background, but the next read in this process already sees
        // the new value.
        sharedPreferences.edit().putString(sKEY_CURRENT_ACCOUNT_NAME, accountName).apply();
    }

    /**
     * Remembers the last change date of the current account as it was when it was verified.
     */
    public void setCurrentAccountLastChangeDate(Date lastChangeDate) {
        if (lastChangeDate != null) {
            // Stored as epoch milliseconds.
            sharedPreferences.edit().putLong(sKEY_CURRENT_ACCOUNT_LAST_CHANGE_DATE, lastChangeDate.getTime()).apply();
        } else {
            sharedPreferences.edit().remove(sKEY_CURRENT_ACCOUNT_LAST_CHANGE_DATE).apply();
        }
    }

    public void setStepStatus(int step, int status) {
        // The key is the prefix plus the step number; for example, step -1 gives "step_status_-1".
        sharedPreferences.edit().putInt(sKEY_STEP_STATUS_PREFIX + step, status).apply();
    }

    /**
     * 0 when the step was verified, 1 when it failed, 2 when it was never verified.
     */
    public int getStepStatus(int step) {
        return sharedPreferences.getInt(sKEY_STEP_STATUS_PREFIX + step, sSTEP_STATUS_NOT_VERIFIED);
    }

    /**
     * Marks the environment, URL and credentials steps as not verified, so the login has to be
     * done again.
     */
    public void setStepsStatusToNoVerified() {
        // One editor and one apply, so the three statuses change together. The extra step value is
        // left as it is.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        for (int step : sCONNECTION_STEPS) {
            editor.putInt(sKEY_STEP_STATUS_PREFIX + step, sSTEP_STATUS_NOT_VERIFIED);
        }

        editor.apply();
    }

    /**
     * The value the user entered in the extra login step, saved once that step succeeded; null or
     * empty clears it.
     */
    public void setExtraStepValue(String extraStepValue) {
        // An empty value is stored as such, but areConnectionStepsVerified treats it like none.
        sharedPreferences.edit().putString(sKEY_EXTRA_STEP_VALUE, extraStepValue).apply();
    }

    private String getExtraStepValue() {
        return sharedPreferences.getString(sKEY_EXTRA_STEP_VALUE, null);
    }

    /* CERTIFICATES */

    /**
     * The KeyChain alias of the client certificate chosen by the user, or "" when none.
     */
    public String getClientCertificateAlias() {
        return sharedPreferences.getString(sKEY_CLIENT_CERTIFICATE_ALIAS, "");
    }

    public void setClientCertificateAlias(String alias) {
        sharedPreferences.edit().putString(sKEY_CLIENT_CERTIFICATE_ALIAS, alias).apply();
    }

    public void clearClientCertificate() {
        sharedPreferences.edit().remove(sKEY_CLIENT_CERTIFICATE_ALIAS).apply();
    }

    /**
     * The "allow untrusted certificates" setting of the security screen, false by default.
     */
    public boolean getAllowUntrustedCertificates() {
        // This uses the screen's own key, so the switch on the security screen and this getter
        // share one value.
        return sharedPreferences.getBoolean(KEY_ALLOW_UNTRUSTED_CERTIFICATES, false);
    }

    public void setAllowUntrustedCertificates(boolean allowUntrustedCertificates) {
        sharedPreferences.edit().putBoolean(KEY_ALLOW_UNTRUSTED_CERTIFICATES, allowUntrustedCertificates).apply();
    }

    /* PASS CODE AND PASSWORDS */

    /**
     * The saved pass code, or null when the pass code lock is off.
     */
    public String getPassCode() {
        return sharedPreferences.getString(sKEY_PASS_CODE, null);
    }

    public void setPassCode(String passCode) {
        sharedPreferences.edit().putString(sKEY_PASS_CODE, passCode).apply();
    }

    public void clearPassCode() {
        sharedPreferences.edit().remove(sKEY_PASS_CODE).apply();
    }

    /**
     * Whether the account password must be asked for again (for example after the saved
     * passwords were reset).
     */
    public boolean getRequestPassword() {
        return sharedPreferences.getBoolean(sKEY_REQUEST_PASSWORD, false);
    }

    public void setRequestPassword(boolean requestPassword) {
        sharedPreferences.edit().putBoolean(sKEY_REQUEST_PASSWORD, requestPassword).apply();
    }

    /**
     * Marks the credentials step as not verified, so the password has to be verified again.
     */
    public void setPasswordToNotVerified() {
        // Only the credentials step changes; the environment and URL steps stay verified.
        setStepStatus(sCREDENTIALS_STEP, sSTEP_STATUS_NOT_VERIFIED);
    }

    /**
     * Replaces the saved password of every account of the app with an empty one.
     */
    public void resetAllAccountPasswords() {
        // Both account types are covered, so Coda accounts are reset too.
        for (AccountSelector selector : getAccountSelectors()) {
            AccountAuthenticator authenticator = new AccountAuthenticator(context, selector);

            for (Account account : getAccounts(authenticator)) {
                authenticator.resetPassword(account.name);
            }
        }
    }

    /**
     * Removes the IDS tokens and the saved password of every account of the app. The accounts
     * themselves (URL, user name, client) are kept.
     */
    public void clearAuthenticationTokensAndPasswords() {
        for (AccountSelector selector : getAccountSelectors()) {
            AccountAuthenticator authenticator = new AccountAuthenticator(context, selector);

            for (Account account : getAccounts(authenticator)) {
                authenticator.clearToken(account.name);
                authenticator.resetPassword(account.name);
            }
        }
    }

    /**
     * Ends the session: tokens and passwords are removed and the login steps must be verified
     * again. The accounts and settings are kept.
     */
    public void logOut() {
        // The current account name is kept, so the next login starts with the same account.
        clearAuthenticationTokensAndPasswords();
        setStepsStatusToNoVerified();
    }

    /* PREFERENCE SCREENS */

    /**
     * Gives each preference the title of the id at the same index; null preferences are skipped.
     * The about entry gets getExtensionForAboutTitle appended.
     */
    public void updatePreferences(Preference[] preferences, int[] titleIds) {
        if (preferences != null && titleIds != null) {
            // Pairs stop at the shorter array, and any further preferences keep their titles.
            for (int i = 0; i < preferences.length && i < titleIds.length; i++) {
                Preference preference = preferences[i];

                if (preference != null) {
                    String title = getTitle(context, titleIds[i]);

                    if (KEY_ABOUT.equals(preference.getKey())) {
                        // Matched by key, so the about entry gets its suffix wherever it sits in
                        // the array.
                        title += getExtensionForAboutTitle();
                    }

                    preference.setTitle(title);
                }
            }
        }
    }

    /**
     * Sets each two-state preference (switch or check box) to its stored value; others and nulls
     * are skipped.
     */
    public void updateBooleanPreferences(Preference[] preferences) {
        if (preferences != null) {
            for (Preference preference : preferences) {
                if (preference instanceof TwoStatePreference) {
                    // Subclasses that override getFromOwnPreferences never see this key.
                    boolean checked = KEY_ALLOW_UNTRUSTED_CERTIFICATES.equals(preference.getKey())
                            ? getAllowUntrustedCertificates()
                            : getFromOwnPreferences(preference);

                    ((TwoStatePreference) preference).setChecked(checked);
                }
            }
        }
    }

    /**
     * The title with the given id. Apps override this to use their own title store.
     */
    protected String getTitle(Context context, int titleId) {
        return DynamicPreference.getTitle(context, titleId);
    }

    /**
     * Text appended to the title of the about entry, "" by default.
     */
    protected String getExtensionForAboutTitle() {
        return sEMPTY_STRING;
    }

    /**
     * The stored value of an app-specific boolean preference, false when none is stored.
     */
    protected boolean getFromOwnPreferences(Preference preference) {
        // A preference without a key reads as false.
        return preference.getKey() != null && sharedPreferences.getBoolean(preference.getKey(), false);
    }

    /* AUXILIARY METHODS */

    private boolean existsCurrentAccount() {
        String currentAccountName = getCurrentAccountName();

        if (currentAccountName.isEmpty()) {
            return false;
        }

        for (AccountSelector selector : getAccountSelectors()) {
            // The name counts when it exists under either account type.
            if (new AccountAuthenticator(context, selector).getAccount(currentAccountName) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * The account types the apps use: the standard one and the Coda one.
     */
    private AccountSelector[] getAccountSelectors() {
        return new AccountSelector[]{new AccountSelector(), new CodaAccountSelector()};
    }

    private Account[] getAccounts(AccountAuthenticator authenticator) {
        Account[] accounts = authenticator.getAccounts();
        // A null from getAccounts is treated as no accounts, so the loops above need no null
        // check.
        return accounts != null ? accounts : new Account[0];
    }
}
