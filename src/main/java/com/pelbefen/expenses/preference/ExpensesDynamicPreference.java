package com.pelbefen.expenses.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.pelbefen.entity.AppSetup;
import com.pelbefen.entity.Title;
import com.pelbefen.expenses.entity.Currency;
import com.pelbefen.expenses.entity.CurrencyData;
import com.pelbefen.expenses.entity.Environment;
import com.pelbefen.expenses.entity.ExpenseType;
import com.pelbefen.expenses.entity.MileageData;
import com.pelbefen.expenses.util.ExpensesFileFunctionality;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.util.CommonLog;

import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The expenses app's store, in SharedPreferences, of the data the server sends: titles (shared
 * with DynamicPreference), environment, expense types, mileage data, currencies, app setup and
 * limits, plus the previous user consent status and the files saved for viewing.
 *
 * Entities are kept as JSON. The parsed value of each key is cached while the stored text is
 * unchanged, because list rows read expense types and mileage data over and over.
 */
public class ExpensesDynamicPreference extends DynamicPreference {
    /** Title ids of the Expenses and Claims tabs. */
    public static final int INDEX_EXPENSES = 161;
    public static final int INDEX_CLAIMS = 283;
    /** Title ids of the current value and more options groups of the accounting value list. */
    public static final int INDEX_CURRENT_VALUE = 220;
    public static final int INDEX_MORE_OPTIONS = 222;

    private static final String sLOG_TAG = ExpensesDynamicPreference.class.getName();

    /**
     * Every key below lives in this one private file; a different name here would leave the values
     * already stored unread.
     */
    private static final String sPREFERENCES_NAME = "ExpensesDynamicPreference";

    private static final String sKEY_ENVIRONMENT = "environment";
    private static final String sKEY_IS_ENVIRONMENT_UPDATED = "isEnvironmentUpdated";
    private static final String sKEY_EXPENSE_TYPES = "expenseTypes";
    private static final String sKEY_MILEAGE_DATA = "mileageData";
    private static final String sKEY_CURRENCY_DATA = "currencyData";
    private static final String sKEY_APP_SETUP = "appSetup";
    private static final String sKEY_MAX_FILE_SIZE = "maxFileSize";
    private static final String sKEY_PREVIOUS_USER_CONSENT_STATUS = "previousUserConsentStatus";
    private static final String sKEY_SAVED_FILES = "savedFiles";

    /** App setup entries read here. */
    private static final String sAPP_SETUP_SYNC_OVER_WIFI_ONLY = "SyncOverWifiOnly";
    private static final String sAPP_SETUP_IMAGE_ATTACHMENT_MAX_RESOLUTION = "ImageAttachmentMaxResolution";

    /** Used until the server has sent its maximum file size: 2048 KB. */
    private static final int sDEFAULT_MAX_FILE_SIZE = 2048;
    /** Used when the app setup gives no image resolution: 1024 pixels a side. */
    private static final int sDEFAULT_MAX_RESOLUTION = 1024;
    /**
     * Returned while nothing has been stored under the consent key.
     */
    private static final int sNO_USER_CONSENT_STATUS = -1;
    private static final String sEMPTY_STRING = "";

    /**
     * The TypeToken keeps the element type, so Gson builds ExpenseType and AppSetup objects from
     * the stored arrays instead of generic maps.
     */
    private static final Type sEXPENSE_TYPES_TYPE = new TypeToken<List<ExpenseType>>() {}.getType();
    private static final Type sAPP_SETUP_TYPE = new TypeToken<List<AppSetup>>() {}.getType();

    /**
     * Gson instances may be shared between threads, so this one serves every read and write.
     */
    private static final Gson sGSON = new Gson();

    /** Stored JSON text and its parsed value, by key. */
    private static final Map<String, Object[]> sCACHE = new HashMap<>();

    protected ExpensesDynamicPreference() {
    }

    /* TITLES */

    /**
     * The title with the given id (see DynamicPreference.getTitle) with formatArgs filled into its
     * placeholders. A title that does not fit the arguments is returned unformatted.
     */
    public static String getTitle(Context context, int titleId, Object... formatArgs) {
        String title = DynamicPreference.getTitle(context, titleId);

        // Without arguments the title skips String.format, so a title holding a literal '%' comes
        // back unchanged.
        if (formatArgs != null && formatArgs.length > 0) {
            try {
                // Numbers follow the device locale here, so the same argument may print as "1.5"
                // or "1,5".
                title = String.format(Locale.getDefault(), title, formatArgs);
            } catch (IllegalFormatException e) {
                // The title is still returned, with its placeholders unfilled.
                CommonLog.error(sLOG_TAG, "Title " + titleId + " does not fit its arguments: " + e.toString());
            }
        }

        return title;
    }

    /**
     * Replaces the stored server titles; null clears them so the default texts are used.
     */
    public static void setTitles(Context context, List<Title> titles) {
        saveTitles(context, titles);
    }

    /**
     * The ids of all titles the app uses, as strings, for the GetTitlesById request.
     */
    public static List<String> getNeededTitlesIDs(Context context) {
        List<String> ids = new ArrayList<>();

        for (Integer id : getDefaultTitleIds(context)) {
            ids.add(Integer.toString(id));
        }

        return ids;
    }

    /* ENVIRONMENT */

    /**
     * The stored environment. Before one is stored the result has a null system and user. Never
     * null.
     */
    public static Environment getEnvironment(Context context) {
        // getJson gives null both for a missing key and for text Gson cannot read, and either case
        // falls back.
        Environment environment = getJson(context, sKEY_ENVIRONMENT, Environment.class);
        return environment != null ? environment : new Environment(null, null);
    }

    /**
     * Stores the environment and marks it as updated; null removes it. The system type and label
     * of the environment become the back end of DynamicPreference.
     */
    public static void setEnvironment(Context context, Environment environment) {
        putJson(context, sKEY_ENVIRONMENT, environment);
        // Removing the environment clears the flag as well, so the flag never reports an
        // environment that is not stored.
        setIsEnvironmentUpdated(context, environment != null);

        // With no environment or no system, the back end is cleared rather than left at an earlier
        // environment's value.
        if (environment != null && environment.system != null) {
            setBackend(context, environment.system.systemType, environment.system.label);
        } else {
            setBackend(context, null, null);
        }
    }

    /**
     * Whether the environment was received since the flag was last cleared.
     */
    public static boolean getIsEnvironmentUpdated(Context context) {
        return getPreferences(context).getBoolean(sKEY_IS_ENVIRONMENT_UPDATED, false);
    }

    public static void setIsEnvironmentUpdated(Context context, boolean isEnvironmentUpdated) {
        getPreferences(context).edit().putBoolean(sKEY_IS_ENVIRONMENT_UPDATED, isEnvironmentUpdated).apply();
    }

    /* EXPENSE TYPES */

    /**
     * The expense type with the given id, or null.
     */
    public static ExpenseType getExpenseType(Context context, String expenseTypeId) {
        if (expenseTypeId != null) {
            for (ExpenseType expenseType : getAllExpenseTypes(context)) {
                // equals is called on the argument because stored types may lack an id. When ids
                // repeat, the first one in server order wins.
                if (expenseTypeId.equals(expenseType.expenseTypeId)) {
                    return expenseType;
                }
            }
        }

        return null;
    }

    /**
     * The mileage expense types (those listed in the mileage data) when isMileage, else all the
     * others, in the server's order. Never null.
     */
    public static List<ExpenseType> getExpenseTypes(Context context, boolean isMileage) {
        // getMileageData replaces a missing id list with an empty one, so there is always a list
        // here. Without mileage data, every type counts as non-mileage.
        List<String> mileageExpenseTypeIds = getMileageData(context).mileageExpenseTypeIds;
        List<ExpenseType> expenseTypes = new ArrayList<>();

        for (ExpenseType expenseType : getAllExpenseTypes(context)) {
            // Comparing with isMileage picks either side with one test: members when it is true,
            // non-members when it is false.
            if (mileageExpenseTypeIds.contains(expenseType.expenseTypeId) == isMileage) {
                expenseTypes.add(expenseType);
            }
        }

        return expenseTypes;
    }

    /**
     * The expense types of the given receipt type. Never null.
     */
    public static List<ExpenseType> getExpenseTypesByReceiptTypeId(Context context, String receiptTypeId) {
        List<ExpenseType> expenseTypes = new ArrayList<>();

        // A null receipt type matches nothing, not even the types that lack a receipt type.
        if (receiptTypeId != null) {
            for (ExpenseType expenseType : getAllExpenseTypes(context)) {
                if (receiptTypeId.equals(expenseType.receiptTypeId)) {
                    expenseTypes.add(expenseType);
                }
            }
        }

        return expenseTypes;
    }

    public static void setExpenseTypes(Context context, List<ExpenseType> expenseTypes) {
        putJson(context, sKEY_EXPENSE_TYPES, expenseTypes);
    }

    /**
     * The expense type the mileage data names as default, or null.
     */
    public static ExpenseType getDefaultMileageExpenseType(Context context) {
        return getExpenseType(context, getMileageData(context).defaultMileageExpenseTypeId);
    }

    /**
     * Gson yields null for JSON null array elements, and those are dropped here. The list is new
     * on each call, so callers may change it without touching the cache, but the ExpenseType
     * objects are the cached ones.
     */
    private static List<ExpenseType> getAllExpenseTypes(Context context) {
        List<ExpenseType> expenseTypes = getJson(context, sKEY_EXPENSE_TYPES, sEXPENSE_TYPES_TYPE);
        List<ExpenseType> result = new ArrayList<>();

        if (expenseTypes != null) {
            for (ExpenseType expenseType : expenseTypes) {
                if (expenseType != null) {
                    result.add(expenseType);
                }
            }
        }

        return result;
    }

    /* MILEAGE */

    /**
     * The stored mileage data. Before any is stored: no unit name, factor 1 (meters), no default
     * and no mileage expense types. Never null.
     */
    public static MileageData getMileageData(Context context) {
        MileageData mileageData = getJson(context, sKEY_MILEAGE_DATA, MileageData.class);

        if (mileageData == null) {
            mileageData = new MileageData(sEMPTY_STRING, 1, sEMPTY_STRING, new ArrayList<String>());
        } else {
            // These defaults are written into the cached object, so later reads of the same text
            // already have them.
            if (mileageData.mileageUnitName == null) {
                mileageData.mileageUnitName = sEMPTY_STRING;
            }
            if (mileageData.mileageExpenseTypeIds == null) {
                mileageData.mileageExpenseTypeIds = new ArrayList<>();
            }
        }

        return mileageData;
    }

    public static void setMileageData(Context context, MileageData mileageData) {
        putJson(context, sKEY_MILEAGE_DATA, mileageData);
    }

    /**
     * A distance in meters in the mileage unit, with two decimals and the unit name, for example
     * "12.35 km".
     */
    public static String parseDistanceIntoMileageDataUnit(Context context, double distance) {
        MileageData mileageData = getMileageData(context);
        // NumberFormat.getInstance follows the device locale and groups digits: 1234567 m with
        // factor 1 gives "1,234,567.00" in an English locale. The two-digit minimum keeps trailing
        // zeros, so 1500 m with factor 0.001 gives "1.50".
        NumberFormat format = NumberFormat.getInstance();
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);

        String text = format.format(distance * mileageData.mileageUnitFromMetersConversionFactor);

        // No trailing space is added when there is no unit name.
        return mileageData.mileageUnitName.isEmpty() ? text : text + " " + mileageData.mileageUnitName;
    }

    /* CURRENCIES */

    /**
     * The offered currency with the given code, or null.
     */
    public static Currency getCurrency(Context context, String currencyCode) {
        if (currencyCode != null) {
            for (Currency currency : getCurrencyData(context).currencies) {
                // Null entries in the stored list are skipped.
                if (currency != null && currencyCode.equals(currency.currencyCode)) {
                    return currency;
                }
            }
        }

        return null;
    }

    /**
     * The stored currency data; before any is stored, no default and no currencies. Never null.
     * The list is a copy, so callers may sort it.
     */
    public static CurrencyData getCurrencyData(Context context) {
        CurrencyData currencyData = getJson(context, sKEY_CURRENCY_DATA, CurrencyData.class);

        // A new CurrencyData is built on each call instead of handing out the cached instance.
        return currencyData != null
                ? new CurrencyData(currencyData.defaultCurrency, currencyData.currencies)
                : new CurrencyData(null, null);
    }

    public static void setCurrencyData(Context context, CurrencyData currencyData) {
        putJson(context, sKEY_CURRENCY_DATA, currencyData);
    }

    /**
     * The code of the default currency, or "" when there is none.
     */
    public static String getDefaultCurrencyCode(Context context) {
        Currency defaultCurrency = getCurrencyData(context).defaultCurrency;
        return defaultCurrency != null && defaultCurrency.currencyCode != null
                ? defaultCurrency.currencyCode : sEMPTY_STRING;
    }

    public static boolean isDefaultCurrency(Context context, String currencyCode) {
        String defaultCurrencyCode = getDefaultCurrencyCode(context);
        // The emptiness test comes first, so without a default currency no code matches.
        return !defaultCurrencyCode.isEmpty() && defaultCurrencyCode.equals(currencyCode);
    }

    /* LIMITS */

    /**
     * The maximum attachment size in kilobytes; 2048 until the server has sent one.
     */
    public static int getMaxFileSize(Context context) {
        return getPreferences(context).getInt(sKEY_MAX_FILE_SIZE, sDEFAULT_MAX_FILE_SIZE);
    }

    public static void setMaxFileSize(Context context, int maxFileSize) {
        getPreferences(context).edit().putInt(sKEY_MAX_FILE_SIZE, maxFileSize).apply();
    }

    /**
     * The maximum width and height, in pixels, of an image attachment: the default value of the
     * ImageAttachmentMaxResolution app setup, or 1024.
     */
    public static int getMaxResolution(Context context) {
        AppSetup appSetup = AppSetup.getAppSetupFromList(getAppSetup(context), sAPP_SETUP_IMAGE_ATTACHMENT_MAX_RESOLUTION);
        int maxResolution = sDEFAULT_MAX_RESOLUTION;

        if (appSetup != null && appSetup.defaultValue != null) {
            try {
                // The value is parsed as a double and truncated, so "1024.0" is accepted and
                // "1600.7" gives 1600. Zero, negative values and "NaN" (which casts to 0) keep the
                // default. Values above Integer.MAX_VALUE are clamped to it by the cast.
                int value = (int) Double.parseDouble(appSetup.defaultValue.trim());
                if (value > 0) {
                    maxResolution = value;
                }
            } catch (NumberFormatException e) {
                // The default resolution stays in force.
                CommonLog.error(sLOG_TAG, "Bad image resolution in the app setup: " + appSetup.defaultValue);
            }
        }

        return maxResolution;
    }

    /* APP SETUP */

    /**
     * The stored app setup entries, empty before any are stored. Never null.
     */
    public static List<AppSetup> getAppSetup(Context context) {
        List<AppSetup> appSetup = getJson(context, sKEY_APP_SETUP, sAPP_SETUP_TYPE);
        // The empty list is not stored, so every call before setAppSetup builds a new one.
        return appSetup != null ? appSetup : new ArrayList<AppSetup>();
    }

    public static void setAppSetup(Context context, List<AppSetup> appSetup) {
        putJson(context, sKEY_APP_SETUP, appSetup);
    }

    /**
     * The SyncOverWifiOnly app setup entry, or null.
     */
    public static AppSetup getSyncOverWifyOnly(Context context) {
        return AppSetup.getAppSetupFromList(getAppSetup(context), sAPP_SETUP_SYNC_OVER_WIFI_ONLY);
    }

    /* WEBSERVICE */

    /**
     * The namespace of the web-service version checked at login.
     */
    public static String getWebserviceNamespace(Context context) {
        return ExpensesWebservice.getNamespace(getWebserviceVersion(context));
    }

    /* USER CONSENT */

    /**
     * The receipt-service consent status last acted on, or -1 when none.
     */
    public static int getPreviousUserConsentStatus(Context context) {
        return getPreferences(context).getInt(sKEY_PREVIOUS_USER_CONSENT_STATUS, sNO_USER_CONSENT_STATUS);
    }

    public static void setPreviousUserConsentStatus(Context context, int userConsentStatus) {
        getPreferences(context).edit().putInt(sKEY_PREVIOUS_USER_CONSENT_STATUS, userConsentStatus).apply();
    }

    /* SAVED FILES */

    /**
     * Records a file written to the app's download folder, so deleteSavedFiles can remove it.
     */
    public static void addSavedFile(Context context, String filename) {
        // Null and empty names are not recorded, and a name recorded twice is kept once.
        if (filename != null && !filename.isEmpty()) {
            // The set returned by getStringSet must not be modified, so a copy is changed and
            // written back.
            Set<String> savedFiles = new HashSet<>(getPreferences(context).getStringSet(sKEY_SAVED_FILES, new HashSet<String>()));
            savedFiles.add(filename);
            getPreferences(context).edit().putStringSet(sKEY_SAVED_FILES, savedFiles).apply();
        }
    }

    /**
     * Deletes every recorded file from the download folder and forgets them.
     */
    public static void deleteSavedFiles(Context context) {
        Set<String> savedFiles = getPreferences(context).getStringSet(sKEY_SAVED_FILES, new HashSet<String>());

        for (String filename : savedFiles) {
            ExpensesFileFunctionality.getInstance().removeFileFromStorage(context, filename);
        }

        // The whole key is removed after the loop rather than name by name.
        getPreferences(context).edit().remove(sKEY_SAVED_FILES).apply();
    }

    /* STORAGE */

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(sPREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static void putJson(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();

        if (value != null) {
            // A null value removes the key, so getJson returns null and each getter falls back to
            // its default. apply updates the in-memory preferences at once, so an immediate read
            // sees the new text.
            editor.putString(key, sGSON.toJson(value));
        } else {
            editor.remove(key);
        }

        editor.apply();
    }

    @SuppressWarnings("unchecked")
    private static <T> T getJson(Context context, String key, Type type) {
        // SharedPreferences does its own locking, so only the cache access below is synchronized.
        String json = getPreferences(context).getString(key, null);

        if (json == null) {
            return null;
        }

        // HashMap is not synchronized, and the getters can run on several threads.
        synchronized (sCACHE) {
            Object[] cached = sCACHE.get(key);

            // The cache is checked against the stored text, not just the key, so any write of new
            // text makes the next read parse again without explicit eviction.
            if (cached != null && json.equals(cached[0])) {
                // The cached instance itself is returned, so a change made to it is seen by every
                // later reader of the same text.
                return (T) cached[1];
            }

            T value = null;

            try {
                value = sGSON.fromJson(json, type);
            } catch (JsonParseException e) {
                CommonLog.error(sLOG_TAG, "Stored " + key + " cannot be read: " + e.toString());
            }

            // A failed parse is cached as null, so unchanged unreadable text is neither parsed nor
            // logged again.
            sCACHE.put(key, new Object[]{json, value});
            return value;
        }
    }
}
