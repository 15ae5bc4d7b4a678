/*
 * Splash activity that shows a logo full screen and checks Google Play services on every resume.
 * Once the check passes, it waits a fixed delay, opens the activity from createIntent and
 * finishes. If it was started with a data URI, it shows a dialog instead of the timed switch. Both
 * buttons move on, but the accepting one first logs out and writes the url, username and client
 * from the URI into the stored account.
 */
package com.pelbefen.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelbefen.R;
import com.pelbefen.account.AccountAuthenticator;
import com.pelbefen.account.AccountSelector;
import com.pelbefen.preference.CommonPreferenceManager;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.UIFunctionality;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

public abstract class LogoActivityBase extends Activity {
    /**
     * The splash screen stays up for 1.25 seconds before moving on.
     */
    private static final long sDURATION_SPLASH_SCREEN = 1250l; //length of time in milliseconds to show splash screen
    private static final String sURI_SEPARATOR = ";";
    private static final String sURI_VALUE_SEPARATOR = "=";
    private static final String sURI_URL = "url";
    private static final String sURI_USERNAME = "username";
    private static final String sURI_CLIENT = "client";

    /**
     * Kept so that launchSplashScreen can skip the timer and saveImportedSettings can parse the
     * URI once the user agrees.
     */
    private Uri mUriImported;//stores uri when starting app from different app
    /**
     * Created once and reused across resumes.
     */
    private Dialog mGooglePlayServicesDialog;//use any instance of dialog

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extra-large screens are locked to landscape.
        if (UIFunctionality.isXLargeScreen(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);//must be called before setContentView

        // Remove notification bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // If inflating the layout or setting the logo fails, the error is logged and the activity
        // carries on without the logo.
        try {
            setContentView(R.layout.splash_screen);

            ImageView splashUnit4Logo = (ImageView) findViewById(R.id.splash_unit4_logo);
            splashUnit4Logo.setImageDrawable(UIFunctionality.getDrawable(this, getDrawableId()));
        } catch (Exception e) {
            CommonLog.error(getClass().getName(), e.toString());
        }

        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();//imported data
            if (data != null) {
                mUriImported = data;
                showImportingSettingDialog();
            }
        }
    }

    protected abstract int getDrawableId();

    @Override
    public void onPostResume() {
        super.onPostResume();

        // The check runs again on each resume. After the user resolves the problem and comes back,
        // it passes and the splash timer starts.
        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(LogoActivityBase.this);
        if (errorCode != ConnectionResult.SUCCESS) {
            if (mGooglePlayServicesDialog == null) {
                // Cancelling the error dialog finishes the activity rather than continuing without
                // Play services.
                mGooglePlayServicesDialog = GoogleApiAvailability.getInstance().getErrorDialog(this, errorCode, 0,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                LogoActivityBase.this.finish();
                            }
                        });
            }

            // This stops the same dialog from being shown twice on repeated resumes.
            if (!mGooglePlayServicesDialog.isShowing()) {
                mGooglePlayServicesDialog.show();
            }
        } else {
            launchSplashScreen();
        }
    }

    public void launchSplashScreen() {
        // When a URI was imported, no timer is scheduled, so only the dialog's buttons lead to the
        // next activity.
        if (mUriImported == null) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    startNextActivity();
                }
            };

            Timer timerForSplashScreen = new Timer();
            timerForSplashScreen.schedule(task, sDURATION_SPLASH_SCREEN);
        }
    }

    private void showImportingSettingDialog() {
        // The first listener imports the settings and then moves on; the second moves on without
        // importing.
        com.pelbefen.screen.dialog.CommonUnit4Dialog dialog = UIFunctionality.createDialogWithIcon(LogoActivityBase.this, DynamicPreference.getTitle(LogoActivityBase.this, 159),
                DynamicPreference.getTitle(LogoActivityBase.this, 160),
                DynamicPreference.getTitle(LogoActivityBase.this, 108),
                DynamicPreference.getTitle(LogoActivityBase.this, 47),
                ContextCompat.getDrawable(LogoActivityBase.this, R.drawable.ic_securitywarning),
                ContextCompat.getColor(LogoActivityBase.this, R.color.red),
                ContextCompat.getColor(LogoActivityBase.this, R.color.red),
                ContextCompat.getColor(LogoActivityBase.this, R.color.blue),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logOut();//this guarantees the settings are reset
                        saveImportedSettings();

                        startNextActivity();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startNextActivity();
                    }
                });

        dialog.show();
    }

    private void saveImportedSettings() {
        AccountAuthenticator accountAuthenticator = new AccountAuthenticator(this, new AccountSelector());
        // The whole URI string is split, scheme and host included. Items without a recognised key
        // are ignored.
        String uriString = mUriImported.toString();

        String url = "";
        String username = "";
        String client = "";

        // One item. Values.
        String[] uriStringWithOutName = uriString.split(sURI_SEPARATOR);
        for (String item : uriStringWithOutName) {
            String[] itemSeparated = item.split(sURI_VALUE_SEPARATOR, -1);
            // Splitting with limit -1 keeps a trailing empty part, so "client=" gives ["client",
            // ""] and an empty value rather than "client". With several "=", the value is what
            // follows the last one.
            String key = itemSeparated[0];// Key is always first in pair
            String value = itemSeparated[itemSeparated.length - 1];// Value is always last in pair (empty when none is given)

            // For url, any key containing the word matches; username and client must match
            // exactly. If a key repeats, the last occurrence wins.
            if (key.contains(sURI_URL)) {
                url = getFormattedValue(value);
            } else if (key.equals(sURI_USERNAME)) {
                username = getFormattedValue(value);
            } else if (key.equals(sURI_CLIENT)) {
                client = getFormattedValue(value);
            }
        }

        // Not updating values that are empty, replacing them with values from currently set
        url = (url.isEmpty()) ? accountAuthenticator.getUrl("UNIT4") : url;
        // For example, an empty client from "client=" falls back to the client already stored on
        // the account.
        username = (username.isEmpty()) ? accountAuthenticator.getUsername("UNIT4") : username;
        client = (client.isEmpty()) ? accountAuthenticator.getClient("UNIT4") : client;

        updateAccountWithData(accountAuthenticator, url, username, client);
    }

    private void updateAccountWithData(AccountAuthenticator accountAuthenticator, String url, String username, String client) {
        // An existing account is updated; otherwise a new one is added with an empty password. The
        // url compared here is the value after the fallback, so a URI without a url keeps the
        // stored password.
        if (accountAuthenticator.getAccount("UNIT4") != null) {
            // The stored password is kept only while the account keeps pointing at the same server
            String password = TextUtils.equals(url, accountAuthenticator.getUrl("UNIT4")) ? accountAuthenticator.getPassword("UNIT4") : "";
            accountAuthenticator.updateAccount("UNIT4", url, username, client, password, "userTypeStandard");
        } else {
            accountAuthenticator.addNewAccount("UNIT4", url, username, client, "", "userTypeStandard");
        }
    }

    private String getFormattedValue(String value) {
        // All single quotes are stripped before decoding. Then "+" becomes a space and percent
        // escapes such as "%2F" become "/".
        value = value.replace("'", "");

        try {
            //decode from URL to remove pluses and other chars
            value = URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            value = "";
        }
        return value;
    }

    private void logOut() {
        new CommonPreferenceManager(this).logOut();
    }

    /**
     * The base returns null. Subclasses override this to name the screen that follows the splash.
     */
    public Intent createIntent() {
        return null;
    }

    private void startNextActivity() {
        startActivity(createIntent());//starts next activity
        // A fade replaces the default transition. Finishing means back navigation does not return
        // to the splash screen.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }
}
