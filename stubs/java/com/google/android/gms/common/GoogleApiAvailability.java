/*
 * Stand-in for Google Play services' availability check (a device service, not served by any
 * registry). isGooglePlayServicesAvailable answers ConnectionResult.SUCCESS: the app's only use
 * of Play services is this gate on the splash screen (LogoActivityBase.onPostResume), which on any
 * other answer shows an error dialog and never moves past the launcher activity, and the maps it
 * protects are themselves stand-ins here. getErrorDialog, not reached with that answer, builds a
 * plain dialog.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Always ConnectionResult.SUCCESS (see the note at the top of this file). */
    public int isGooglePlayServicesAvailable(Context context) {
        // Unlike Play services, which checks what is installed on the device, this never reports a
        // problem.
        return ConnectionResult.SUCCESS;
    }

    /**
     * A plain dialog saying Play services are unavailable; cancelling it calls cancelListener.
     * requestCode is not used.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .create();
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}
