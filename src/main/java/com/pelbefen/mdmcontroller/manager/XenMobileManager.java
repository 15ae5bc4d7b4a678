package com.pelbefen.mdmcontroller.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.pelbefen.mdmcontroller.entity.Credentials;

/**
 * Reads the managed configuration that a device-management app (XenMobile or any other EMM)
 * hands this app through Android's application restrictions. The app counts as managed when that
 * configuration holds any value.
 */
public class XenMobileManager {
    public static final String KEY_SERVER_URL = "serverUrl";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_CLIENT = "client";
    public static final String KEY_IS_AUTOLOGIN_ENABLED = "isAutologinEnabled";

    /**
     * Application the change receiver is registered with, and the configuration last read for it
     * (null when it must be read again).
     */
    private static Context sApplicationContext;
    private static Bundle sRestrictions;

    private XenMobileManager() {
    }

    /**
     * Reads the managed configuration and keeps it for this application, and listens for the
     * changes the device-management app makes to it, so later reads see the new values.
     */
    public static synchronized void initialize(Context context) {
        Context applicationContext = getApplicationContext(context);

        // The receiver is registered only when the application differs from the one kept. A
        // repeated call with the same application only reloads the configuration.
        if (sApplicationContext != applicationContext) {
            applicationContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    synchronized (XenMobileManager.class) {
                        // This only drops the kept configuration. The next getRestrictions call
                        // reads the new values.
                        sRestrictions = null;
                    }
                }
            }, new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
            sApplicationContext = applicationContext;
        }

        // The configuration is always read again, so a repeated initialize refreshes what is kept.
        sRestrictions = readRestrictions(applicationContext);
    }

    public static boolean isManaged(Context context) {
        // Any key counts, including keys this class never reads.
        return !getRestrictions(context).isEmpty();
    }

    /**
     * @return The server URL, username, client and autologin flag of the managed configuration
     *         (absent texts as "", an absent flag as null), or null when it holds none of them
     */
    public static Credentials getCredentials(Context context) {
        Bundle restrictions = getRestrictions(context);

        // Null only when none of the four keys is present. One key is enough, and the others take
        // their defaults.
        if (!restrictions.containsKey(KEY_SERVER_URL)
                && !restrictions.containsKey(KEY_USERNAME)
                && !restrictions.containsKey(KEY_CLIENT)
                && !restrictions.containsKey(KEY_IS_AUTOLOGIN_ENABLED)) {
            return null;
        }

        // A bool true becomes "true" through String.valueOf, so callers compare the same text for
        // either kind of restriction.
        Object autologin = restrictions.get(KEY_IS_AUTOLOGIN_ENABLED);

        // The flag may be configured as a bool or as a string restriction.
        return new Credentials(getText(restrictions, KEY_SERVER_URL),
                getText(restrictions, KEY_USERNAME),
                getText(restrictions, KEY_CLIENT),
                autologin != null ? String.valueOf(autologin) : null);
    }

    /**
     * The kept configuration is used only for the application that was initialized; any other
     * context reads it directly.
     */
    private static synchronized Bundle getRestrictions(Context context) {
        Context applicationContext = getApplicationContext(context);

        // This avoids handing one application's kept configuration to another.
        if (applicationContext != sApplicationContext) {
            return readRestrictions(applicationContext);
        }

        if (sRestrictions == null) {
            sRestrictions = readRestrictions(applicationContext);
        }

        return sRestrictions;
    }

    private static Context getApplicationContext(Context context) {
        // When the context gives no application context, the context itself is used both as the
        // key and for reading.
        return context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static Bundle readRestrictions(Context context) {
        Bundle restrictions = null;
        RestrictionsManager restrictionsManager =
                (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);

        // Without the service, the configuration counts as empty and the app as unmanaged.
        if (restrictionsManager != null) {
            restrictions = restrictionsManager.getApplicationRestrictions();
        }

        // No configuration at all counts the same as an empty one.
        return restrictions != null ? restrictions : new Bundle();
    }

    private static String getText(Bundle restrictions, String key) {
        Object value = restrictions.get(key);
        // Non-string restriction types, such as an int, are kept as their text.
        return value != null ? String.valueOf(value) : "";
    }
}
