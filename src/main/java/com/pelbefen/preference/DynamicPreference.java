package com.pelbefen.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelbefen.R;
import com.pelbefen.entity.HybridFlowSettings;
import com.pelbefen.entity.IdsParameters;
import com.pelbefen.entity.MobileDiagnostics;
import com.pelbefen.entity.Title;
import com.pelbefen.util.CommonLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Store, in SharedPreferences, of the server- and login-derived data shared by all apps: the
 * titles (user-facing texts by numeric id), the checked web-service version, SSL and host trust,
 * the identity server (IDS) parameters, the MDM auto-login flag, the back end and two timers.
 *
 * A title is the text the server sent with GetTitlesById for that id; without one, the English
 * default shipped in the "titles" string array (items "id|text") is used.
 */
public class DynamicPreference {
    private static final String sLOG_TAG = DynamicPreference.class.getName();

    /**
     * Titles live in their own file so saveTitles can clear() all of them without touching the
     * settings below.
     */
    private static final String sPREFERENCES_NAME = "DynamicPreference";
    private static final String sTITLES_PREFERENCES_NAME = "DynamicPreferenceTitles";

    private static final String sKEY_WEBSERVICE_VERSION = "webserviceVersion";
    private static final String sKEY_SSL_CONFIGURED = "sslConfigured";
    private static final String sKEY_PUBLIC_KEY_SERVER_CERTIFICATE = "publicKeyServerCertificate";
    private static final String sKEY_VERIFIED_HOSTNAMES = "verifiedHostnames";
    private static final String sKEY_ALLOW_ROOTED_DEVICES = "allowRootedDevices";
    private static final String sKEY_ALLOW_UNTRUSTED_SERVER_CERTIFICATES = "allowUntrustedServerCertificates";
    private static final String sKEY_IDS_PARAMETERS = "idsParameters";
    private static final String sKEY_HYBRID_FLOW_SETTINGS = "hybridFlowSettings";
    private static final String sKEY_AUTOLOGIN_WITHOUT_CREDENTIAL = "autologinWithoutCredential";
    private static final String sKEY_LATEST_URL = "latestUrl";
    private static final String sKEY_BACKEND = "backend";
    private static final String sKEY_LABEL_BACKEND = "labelBackend";
    private static final String sKEY_TIME_WHEN_APP_PAUSED = "timeWhenAppPaused";
    private static final String sKEY_TIME_FOR_NEXT_REFRESH = "timeForNextRefresh";

    /** Separator between the id and the text of an item of the default titles array. */
    private static final String sTITLE_SEPARATOR = "|";
    /** Joins the texts of getTextTitleFromIndexTitles. */
    private static final String sTITLES_JOIN = ". ";
    private static final String sEMPTY_STRING = "";

    /** No version has been checked yet. */
    private static final int sNO_WEBSERVICE_VERSION = -1;
    /** Time between an automatic refresh and the next one: 5 minutes. */
    private static final long sREFRESH_INTERVAL = 5 * 60 * 1000L;

    /**
     * Gson instances are thread-safe, so one is shared by all calls.
     */
    private static final Gson sGSON = new Gson();

    /** Default titles by id, read once from the titles array. */
    private static SparseArray<String> sDefaultTitles;

    /**
     * Protected with only static members: it is not instantiated, and subclasses reach protected
     * statics such as saveTitles and setBackend.
     */
    protected DynamicPreference() {
    }

    /* TITLES */

    /**
     * Returns the server's title for titleId or, without one, the default text shipped with the
     * app. An unknown id gives "", never null.
     */
    public static String getTitle(Context context, int titleId) {
        // Without a context the result is "" rather than an exception.
        if (context == null) {
            return sEMPTY_STRING;
        }

        // Titles are keyed by the decimal id, so id 7 is read from key "7", the same form
        // saveTitles writes.
        String title = getTitlesPreferences(context).getString(Integer.toString(titleId), null);

        // An empty server title also falls back to the default text.
        if (title == null || title.isEmpty()) {
            title = getDefaultTitles(context).get(titleId, sEMPTY_STRING);
        }

        return title;
    }

    /**
     * The titles of the given ids, in order, joined with ". " (for example "Invalid user name or
     * password. Please check your credentials"). A null list gives "".
     */
    public static String getTextTitleFromIndexTitles(Context context, List<Integer> titleIndexes) {
        StringBuilder text = new StringBuilder();

        if (titleIndexes != null) {
            for (Integer titleIndex : titleIndexes) {
                if (titleIndex != null) {
                    // The separator goes only between titles, and null ids add nothing. For
                    // example, [3, null, 5] gives "<title 3>. <title 5>".
                    if (text.length() > 0) {
                        text.append(sTITLES_JOIN);
                    }
                    text.append(getTitle(context, titleIndex));
                }
            }
        }

        return text.toString();
    }

    /**
     * Replaces all server titles by the given ones. Null or empty clears them, so the default
     * texts are shown until new titles arrive. Titles with a non-numeric id are skipped.
     */
    protected static void saveTitles(Context context, List<Title> titles) {
        // An Editor applies clear() before its puts, whatever the call order, so ids absent from
        // the new list are removed.
        SharedPreferences.Editor editor = getTitlesPreferences(context).edit().clear();

        if (titles != null) {
            for (Title title : titles) {
                if (title != null && title.id != null && title.value != null) {
                    try {
                        // The id is normalized to match the keys getTitle builds; for example, "
                        // 012 " is stored as "12".
                        editor.putString(Integer.toString(Integer.parseInt(title.id.trim())), title.value);
                    } catch (NumberFormatException e) {
                        CommonLog.warn(sLOG_TAG, "Title with a non-numeric id skipped: " + title.id);
                    }
                }
            }
        }

        editor.apply();
    }

    /**
     * The ids of all titles that ship with the app, in the order of the titles array.
     */
    protected static List<Integer> getDefaultTitleIds(Context context) {
        SparseArray<String> defaultTitles = getDefaultTitles(context);
        // keyAt walks SparseArray keys in ascending order, so the list is sorted by id. An id
        // repeated in the array appears once.
        List<Integer> ids = new ArrayList<>(defaultTitles.size());

        for (int i = 0; i < defaultTitles.size(); i++) {
            ids.add(defaultTitles.keyAt(i));
        }

        return ids;
    }

    /**
     * synchronized, so concurrent first calls build the cache only once. It is built from the
     * first caller's resources and kept for the life of the process.
     */
    private static synchronized SparseArray<String> getDefaultTitles(Context context) {
        if (sDefaultTitles == null) {
            SparseArray<String> defaultTitles = new SparseArray<>();

            try {
                for (String item : context.getResources().getStringArray(R.array.titles)) {
                    int separator = item.indexOf(sTITLE_SEPARATOR);

                    // Items without "|" and items that start with it, so have no id, are skipped.
                    if (separator > 0) {
                        try {
                            // The text is everything after the first "|", so "5|a|b" maps 5 to
                            // "a|b". A repeated id keeps the last text.
                            defaultTitles.put(Integer.parseInt(item.substring(0, separator).trim()),
                                    item.substring(separator + 1));
                        } catch (NumberFormatException e) {
                            CommonLog.error(sLOG_TAG, "Bad item in the titles array: " + item);
                        }
                    }
                }
            } catch (Resources.NotFoundException e) {
                CommonLog.error(sLOG_TAG, "The titles array is missing: " + e.toString());
            }

            // Assigned even when empty or partial, so a broken array is not read again on every
            // call.
            sDefaultTitles = defaultTitles;
        }

        return sDefaultTitles;
    }

    /* WEBSERVICE VERSION */

    /**
     * The web-service version checked at login, or -1 when none has been checked yet.
     */
    public static int getWebserviceVersion(Context context) {
        return getPreferences(context).getInt(sKEY_WEBSERVICE_VERSION, sNO_WEBSERVICE_VERSION);
    }

    public static void setWebserviceVersion(Context context, int webserviceVersion) {
        getPreferences(context).edit().putInt(sKEY_WEBSERVICE_VERSION, webserviceVersion).apply();
    }

    /* SSL */

    /**
     * Whether the trust manager and hostname verifier are in place. Written from the thread that
     * sets them up and read by the web-service calls waiting for it.
     */
    public static boolean getSSLConfigured(Context context) {
        return getPreferences(context).getBoolean(sKEY_SSL_CONFIGURED, false);
    }

    public static void setSSLConfigured(Context context, boolean sslConfigured) {
        getPreferences(context).edit().putBoolean(sKEY_SSL_CONFIGURED, sslConfigured).apply();
    }

    /**
     * The public key (hex) of the server certificate saved at login, or "" before any login.
     */
    public static String getPublicKeyServerCertificate(Context context) {
        return getPreferences(context).getString(sKEY_PUBLIC_KEY_SERVER_CERTIFICATE, sEMPTY_STRING);
    }

    public static void setPublicKeyServerCertificate(Context context, String publicKey) {
        getPreferences(context).edit().putString(sKEY_PUBLIC_KEY_SERVER_CERTIFICATE, publicKey).apply();
    }

    /**
     * The host names whose untrusted certificate the user accepted. Never null; changing the
     * returned set changes nothing stored.
     */
    public static Set<String> getVerifiedHostnames(Context context) {
        // The set from getStringSet must not be modified, so a copy is returned. Storing that copy
        // also makes putStringSet see a new set in setVerifiedHostnames.
        return new HashSet<>(getPreferences(context).getStringSet(sKEY_VERIFIED_HOSTNAMES, new HashSet<String>()));
    }

    /**
     * Adds one host name to the verified host names.
     */
    public static void setVerifiedHostnames(Context context, String hostname) {
        // Null or empty host names are ignored.
        if (hostname != null && !hostname.isEmpty()) {
            Set<String> hostnames = getVerifiedHostnames(context);
            hostnames.add(hostname);
            getPreferences(context).edit().putStringSet(sKEY_VERIFIED_HOSTNAMES, hostnames).apply();
        }
    }

    public static void deleteVerifiedHostnames(Context context) {
        getPreferences(context).edit().remove(sKEY_VERIFIED_HOSTNAMES).apply();
    }

    /**
     * The server's mobile diagnostics from its About answer. Until one is stored, rooted devices
     * and untrusted server certificates are both allowed, so nothing is restricted before the
     * server has said so. Never null.
     */
    public static MobileDiagnostics getMobileDiagnostics(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return new MobileDiagnostics(preferences.getBoolean(sKEY_ALLOW_ROOTED_DEVICES, true),
                preferences.getBoolean(sKEY_ALLOW_UNTRUSTED_SERVER_CERTIFICATES, true));
    }

    public static void setMobileDiagnostics(Context context, MobileDiagnostics mobileDiagnostics) {
        // Null leaves the stored values as they are, so the permissive defaults do not come back.
        if (mobileDiagnostics != null) {
            getPreferences(context).edit()
                    .putBoolean(sKEY_ALLOW_ROOTED_DEVICES, mobileDiagnostics.allowRootedDevices)
                    .putBoolean(sKEY_ALLOW_UNTRUSTED_SERVER_CERTIFICATES, mobileDiagnostics.allowUntrustedServerCertificates)
                    .apply();
        }
    }

    /* IDS */

    /**
     * Stores the identity server parameters; null clears them.
     */
    public static void setIdsParameters(Context context, IdsParameters idsParameters) {
        putJson(context, sKEY_IDS_PARAMETERS, idsParameters);
    }

    public static void clearIdsParameters(Context context) {
        getPreferences(context).edit().remove(sKEY_IDS_PARAMETERS).apply();
    }

    /**
     * The stored identity server parameters, or null.
     */
    public static IdsParameters getIdsParameters(Context context) {
        return getJson(context, sKEY_IDS_PARAMETERS, IdsParameters.class);
    }

    /**
     * Stores the hybrid flow settings (client secret); null clears them.
     */
    public static void setHybridFlowParameters(Context context, HybridFlowSettings hybridFlowSettings) {
        putJson(context, sKEY_HYBRID_FLOW_SETTINGS, hybridFlowSettings);
    }

    public static void clearHybridFlowSettings(Context context) {
        getPreferences(context).edit().remove(sKEY_HYBRID_FLOW_SETTINGS).apply();
    }

    /**
     * The stored hybrid flow settings, or null.
     */
    public static HybridFlowSettings getHybridFlowParameters(Context context) {
        return getJson(context, sKEY_HYBRID_FLOW_SETTINGS, HybridFlowSettings.class);
    }

    /**
     * True when IDS parameters are stored and their IsIDSEnabled text reads "true" or "1".
     */
    public static boolean hasIdsEnabled(Context context) {
        IdsParameters idsParameters = getIdsParameters(context);
        // Surrounding spaces are trimmed and case is ignored: " TRUE " and "1" count, "yes" does
        // not.
        String isIdsEnabled = idsParameters != null && idsParameters.isIDSEnabled != null
                ? idsParameters.isIDSEnabled.trim() : sEMPTY_STRING;

        return Boolean.parseBoolean(isIdsEnabled) || "1".equals(isIdsEnabled);
    }

    /**
     * True when IDS is enabled and the login URL asked for auto-login (autologin=true), so the
     * identity server sign-in starts without the credentials form.
     */
    public static boolean hasIdsAutologinEnabled(Context context) {
        return hasIdsEnabled(context) && getAutologinWithoutCredentialParameter(context);
    }

    /* LOGIN URL */

    /**
     * The autologin parameter of the last login URL.
     */
    public static boolean getAutologinWithoutCredentialParameter(Context context) {
        return getPreferences(context).getBoolean(sKEY_AUTOLOGIN_WITHOUT_CREDENTIAL, false);
    }

    public static void setAutologinWithoutCredentialParameter(Context context, boolean autologin) {
        getPreferences(context).edit().putBoolean(sKEY_AUTOLOGIN_WITHOUT_CREDENTIAL, autologin).apply();
    }

    public static void setLatestURL(Context context, String url) {
        getPreferences(context).edit().putString(sKEY_LATEST_URL, url).apply();
    }

    /* BACKEND */

    /**
     * The back-end system type of the environment (for example "UNIT4EXPENSES"), or null.
     */
    public static String getBackend(Context context) {
        return getPreferences(context).getString(sKEY_BACKEND, null);
    }

    /**
     * The display label of the back end, or null when the environment gave none.
     */
    public static String getLabelBackend(Context context) {
        String label = getPreferences(context).getString(sKEY_LABEL_BACKEND, null);
        // An empty label is reported as null, the same as none.
        return label == null || label.isEmpty() ? null : label;
    }

    /**
     * Stores the back end and its label as the app's environment gives them; nulls clear them.
     */
    protected static void setBackend(Context context, String backend, String labelBackend) {
        // Both are written in one apply, so the back end and its label always change together.
        getPreferences(context).edit()
                .putString(sKEY_BACKEND, backend)
                .putString(sKEY_LABEL_BACKEND, labelBackend)
                .apply();
    }

    /* TIMERS */

    /**
     * The time (ms) the app was last paused, or 0 when it was not paused since.
     */
    public static long getTimeWhenAppPaused(Context context) {
        return getPreferences(context).getLong(sKEY_TIME_WHEN_APP_PAUSED, 0L);
    }

    public static void setTimeWhenAppPaused(Context context) {
        // This is wall-clock time, so changing the device clock moves it.
        getPreferences(context).edit().putLong(sKEY_TIME_WHEN_APP_PAUSED, System.currentTimeMillis()).apply();
    }

    public static void resetTimeWhenAppPaused(Context context) {
        // 0 is also the value read when nothing was ever stored.
        getPreferences(context).edit().putLong(sKEY_TIME_WHEN_APP_PAUSED, 0L).apply();
    }

    /**
     * The time (ms) from which an automatic refresh is due, or 0 when none was set.
     */
    public static long getTimeForNextRefresh(Context context) {
        return getPreferences(context).getLong(sKEY_TIME_FOR_NEXT_REFRESH, 0L);
    }

    /**
     * Makes the next automatic refresh due 5 minutes from now.
     */
    public static void setTimeForNextRefresh(Context context) {
        getPreferences(context).edit()
                .putLong(sKEY_TIME_FOR_NEXT_REFRESH, System.currentTimeMillis() + sREFRESH_INTERVAL)
                .apply();
    }

    /* STORAGE */

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(sPREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getTitlesPreferences(Context context) {
        return context.getSharedPreferences(sTITLES_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static void putJson(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();

        // A null value removes the key, so getJson then returns null.
        if (value != null) {
            editor.putString(key, sGSON.toJson(value));
        } else {
            editor.remove(key);
        }

        editor.apply();
    }

    private static <T> T getJson(Context context, String key, Class<T> type) {
        String json = getPreferences(context).getString(key, null);
        T value = null;

        if (json != null) {
            try {
                // Unreadable JSON is logged and read as null, like a missing value. The stored
                // text is left in place.
                value = sGSON.fromJson(json, type);
            } catch (JsonSyntaxException e) {
                CommonLog.error(sLOG_TAG, "Stored " + key + " cannot be read: " + e.toString());
            }
        }

        return value;
    }
}
