/*
 * Stand-in for Google Play services' ConnectionResult (a device service, not served by any
 * registry): only the status code the app compares against.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    /** Play services are available. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
