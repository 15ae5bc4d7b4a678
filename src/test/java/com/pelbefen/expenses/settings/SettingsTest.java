/*
 * Drives the settings screens reached from the signed-in main screen, using Robolectric and a stub
 * server. It covers turning the passcode on, changing it and turning it off, unlocking with the
 * account password, Wi-Fi-only sync, the about screen, log out and the tablet two-pane layout.
 * openSettings signs in, builds MainActivity, waits for a start-up preference, clicks the settings
 * menu item and starts the matching settings activity. The main field holds that controller so
 * stopServer can destroy it. nextStarted skips unrelated started activities, and typePasscode maps
 * digits to keypad buttons and idles so screen changes settle before assertions.
 */
package com.pelbefen.expenses.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbefen.R;
import com.pelbefen.account.AccountAuthenticator;
import com.pelbefen.account.AccountSelector;
import com.pelbefen.expenses.AppHost;
import com.pelbefen.expenses.entity.ExternalTransactionBase;
import com.pelbefen.expenses.entity.ExternalTransactionUploadData;
import com.pelbefen.expenses.database.ExpensesDatabaseManager;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.preference.ExpensesPreferenceManager;
import com.pelbefen.expenses.preference.screen.ExpensesAboutActivity;
import com.pelbefen.expenses.preference.screen.ExpensesAccountSetupActivity;
import com.pelbefen.expenses.preference.screen.ExpensesPasslockInputActivity;
import com.pelbefen.expenses.preference.screen.ExpensesPhonePreferenceActivity;
import com.pelbefen.expenses.preference.screen.ExpensesSecurityPreferenceFragment;
import com.pelbefen.expenses.preference.screen.ExpensesTabletMenuPreferenceFragment;
import com.pelbefen.expenses.preference.screen.ExpensesTabletPreferenceActivity;
import com.pelbefen.expenses.preference.screen.NotificationsPreferenceFragment;
import com.pelbefen.expenses.screen.MainActivity;
import com.pelbefen.expenses.service.SyncService;
import com.pelbefen.stub.StubServer;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Settings (phone and tablet), passcode, about and log out, reached from the main screen's settings item. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private StubServer server;
    /**
     * Null until openSettings runs; the log-out test closes it itself and sets it back to null, so
     * stopServer only destroys a controller that is still open.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        if (main != null) {
            main.destroy();
        }
        server.stop();
    }

    @Test
    public void passcodeSetInSettingsIsAskedOnNextStart() {
        FragmentActivity settings = openSettings();
        turnPasscodeOn(settings, "1357");

        // Starting the launcher intent again plays the next app start; with the passcode on, the
        // lock activity must be among the activities it starts.
        AppHost.start(AppHost.launcherIntent());
        Activity lock = AppHost.start(nextStarted(ExpensesPasslockInputActivity.class));
        // A wrong code shows the error and keeps the lock open; only the right code then starts
        // MainActivity.
        typePasscode(lock, "2468");
        assertEquals("Wrong passcode. Try again.", text(lock, R.id.passlockInputMessageTextView));
        assertFalse(lock.isFinishing());
        typePasscode(lock, "1357");
        assertNotNull(nextStarted(MainActivity.class));
    }

    @Test
    public void accountPasswordUnlocksInsteadOfThePasscode() {
        FragmentActivity settings = openSettings();
        turnPasscodeOn(settings, "1357");

        AppHost.start(AppHost.launcherIntent());
        Activity lock = AppHost.start(nextStarted(ExpensesPasslockInputActivity.class));
        // The menu item switches the lock to a password field: a password other than the signed-in
        // account's is refused, then the signed-in account's password unlocks.
        shadowOf(lock).clickMenuItem(R.id.unlockWithPasswordMenuItem);
        EditText password = (EditText) lock.findViewById(R.id.passwordEditText);
        password.setText("Oliver-2024");
        lock.findViewById(R.id.passwordUnlockButton).performClick();
        assertEquals("Wrong password. Try again.", text(lock, R.id.passlockInputMessageTextView));
        password.setText("Anna-2024");
        lock.findViewById(R.id.passwordUnlockButton).performClick();
        assertNotNull(nextStarted(MainActivity.class));
    }

    @Test
    public void changingThePasscodeAsksForTheCurrentOneAndTheSameNewOneTwice() {
        // The passcode screens need no account.
        FragmentActivity settings = (FragmentActivity) AppHost.start(
                new Intent(AppHost.app(), ExpensesPhonePreferenceActivity.class));
        // Turning the passcode on takes the same code twice, so 1111 becomes the current one.
        turnPasscodeOn(settings, "1111");

        settings.findViewById(R.id.changePasscodeTextView).performClick();
        AppHost.idle();
        // The change flow asks for the current code first (2222 is refused, 1111 accepted), then
        // the new one twice; 2222 then 3333 do not match and restart the pair, and 2222 twice sets
        // it.
        typePasscode(settings, "2222");
        assertEquals("Wrong passcode. Try again.", text(settings, R.id.passlockInputMessageTextView));
        typePasscode(settings, "1111");
        typePasscode(settings, "2222");
        typePasscode(settings, "3333");
        assertEquals("The passcodes do not match. Try again.", text(settings, R.id.passlockInputMessageTextView));
        typePasscode(settings, "2222");
        typePasscode(settings, "2222");

        // Turning the passcode off now needs the new code: the old 1111 is refused, 2222 turns it
        // off and the on/off items swap visibility.
        settings.findViewById(R.id.turnPasscodeOffTextView).performClick();
        AppHost.idle();
        typePasscode(settings, "1111");
        assertEquals("Wrong passcode. Try again.", text(settings, R.id.passlockInputMessageTextView));
        typePasscode(settings, "2222");
        assertEquals(View.VISIBLE, settings.findViewById(R.id.turnPasscodeOnTextView).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.turnPasscodeOffTextView).getVisibility());
    }

    @Test
    public void wifiOnlySyncWaitsForWifi() {
        // SyncService is provided and the active network set to mobile before sign-in, so the
        // Wi-Fi-only setting toggled next is what decides whether the upload goes out.
        AppHost.provideService(SyncService.class);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        FragmentActivity settings = openSettings();
        clickPreference(settings, ExpensesPreferenceManager.KEY_SYNC_OVER_WIFI_ONLY);
        settings.finish();

        // One new local transaction; the server list for the signed-in account holds 2 before the
        // upload and should reach 3 once it is sent.
        new ExpensesDatabaseManager(AppHost.app()).storeExternalTransactionUploadData(new ExternalTransactionUploadData(
                new ExternalTransactionBase("wifi-1", 120.0, 0, new Date(), "MEAL", "NOK", "", "Dinner",
                        null, null, null, null, null, null, null, null, null, null), "", null));
        // A condition that is never true makes this a fixed 4000 ms window whose result is
        // ignored; the count must still be 2, so nothing went up over mobile.
        AppHost.waitFor(() -> false, 4000);
        assertEquals(2, server.data().transactions("anna").size());

        // Switching the active network to Wi-Fi must let the held upload through within 20000 ms.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertTrue(AppHost.waitFor(() -> server.data().transactions("anna").size() == 3, 20000));
    }

    @Test
    public void aboutShowsTheServersNames() {
        FragmentActivity settings = openSettings();
        clickPreference(settings, "about");
        Activity about = AppHost.start(nextStarted(ExpensesAboutActivity.class));

        // The product name and version come from the app; the back end, web service and
        // certificate lines are expected to carry the stub server's answers.
        assertEquals("Expenses", text(about, R.id.aboutProductNameTextView));
        assertEquals("Version 4.3.5", text(about, R.id.aboutVersionTextView));
        assertEquals("Expenses stub server", text(about, R.id.aboutBackendTextView));
        assertEquals("http://services.travelvendor.example/MobileAppTravelService/TravelV201212",
                text(about, R.id.aboutWebserviceTextView));
        assertEquals("Allow untrusted certificates: Yes", text(about, R.id.aboutAllowUntrustedCertificatesTextView));
    }

    @Test
    public void logOutClearsTheAccountAndOpensAccountSetupWhereSigningInAgainWorks() {
        FragmentActivity settings = openSettings();
        clickPreference(settings, "log_out");
        AppHost.clickInDialog(R.id.possitiveButton);

        // Log out must start account setup flagged as coming after logout, finish both settings
        // and main, clear the stored password and leave the app not ready to be used.
        Intent setup = nextStarted(ExpensesAccountSetupActivity.class);
        assertTrue(setup.getBooleanExtra("isCommingAfterLogout", false));
        assertTrue(settings.isFinishing());
        assertTrue(main.get().isFinishing());
        assertEquals("", new AccountAuthenticator(AppHost.app(), new AccountSelector()).getPassword("UNIT4"));
        assertFalse(new ExpensesPreferenceManager(AppHost.app()).isAppReadyToBeUsed(false));
        Activity login = AppHost.start(setup);
        assertNotNull(login.findViewById(R.id.urlEditText));

        // Signing in again uses the server's current About answer, not the one the main screen stored.
        AppHost.close(main);
        // Cleared after closing so stopServer does not destroy the same controller a second time.
        main = null;
        // past the setup screens the log out opened and the main screen's permission request
        while (AppHost.nextStartedActivity(0) != null) {
        }
        // Signing in from the post-logout state must work again and lead to MainActivity.
        Intent again = AppHost.signIn(server, "anna", "EN", "Anna-2024");
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletSettingsShowTheChosenScreenBesideTheMenu() {
        // With the xlarge-land qualifier, settings open in the tablet activity: the menu sits on
        // the left and notifications show on the right by default.
        FragmentActivity settings = openSettings(ExpensesTabletPreferenceActivity.class);
        FragmentManager fragments = settings.getSupportFragmentManager();
        assertTrue(fragments.findFragmentById(R.id.fragment_left_screen) instanceof ExpensesTabletMenuPreferenceFragment);
        assertTrue(fragments.findFragmentById(R.id.fragment_right_screen) instanceof NotificationsPreferenceFragment);

        ListView menu = ((ListFragment) fragments.findFragmentById(R.id.fragment_left_screen)).getListView();
        // Position and id 2 is the menu entry that must bring security into the right pane; no row
        // view is passed because the click is handled by position.
        menu.performItemClick(null, 2, 2);
        AppHost.idle();
        assertTrue(fragments.findFragmentById(R.id.fragment_right_screen) instanceof ExpensesSecurityPreferenceFragment);
        assertEquals("Settings > Security", settings.getTitle().toString());
    }

    /** Signs in, shows the main screen once its start-up data is in, and opens its settings item. */
    private FragmentActivity openSettings() {
        return openSettings(ExpensesPhonePreferenceActivity.class);
    }

    private FragmentActivity openSettings(Class<? extends Activity> expected) {
        Intent mainIntent = AppHost.signIn(server, "anna", "EN", "Anna-2024");
        main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        // The Wi-Fi-only preference turning non-null within 30000 ms is taken as the main screen's
        // start-up data having arrived; only then is the settings item clicked.
        assertTrue(AppHost.waitFor(() -> ExpensesDynamicPreference.getSyncOverWifyOnly(AppHost.app()) != null, 30000));
        shadowOf(main.get()).clickMenuItem(R.id.settingsMenuItem);
        Intent settings = nextStarted(expected);
        // The main screen is paused and stopped before settings starts, as Android does when a new
        // activity covers it.
        main.pause().stop();
        return (FragmentActivity) AppHost.start(settings);
    }

    private static void turnPasscodeOn(FragmentActivity settings, String code) {
        // Opens the passcode screen from the preference list; turning it on asks for the code
        // twice as a confirmation.
        clickPreference(settings, "pass_code_lock");
        settings.findViewById(R.id.turnPasscodeOnTextView).performClick();
        AppHost.idle();
        typePasscode(settings, code);
        typePasscode(settings, code);
    }

    private static void clickPreference(FragmentActivity settings, String key) {
        // The list is found by its tag PhoneMenuPreferenceFragment, so this helper works only
        // where settings added that fragment; idling lets the click's screen change complete.
        PreferenceFragmentCompat menu = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("PhoneMenuPreferenceFragment");
        menu.findPreference(key).performClick();
        AppHost.idle();
    }

    private static void typePasscode(Activity activity, String digits) {
        int[] buttons = {R.id.passCodeButton0, R.id.passCodeButton1, R.id.passCodeButton2, R.id.passCodeButton3,
                R.id.passCodeButton4, R.id.passCodeButton5, R.id.passCodeButton6, R.id.passCodeButton7,
                R.id.passCodeButton8, R.id.passCodeButton9};
        for (char digit : digits.toCharArray()) {
            // The array index is the digit's value: '7' - '0' gives 7, so the click goes to
            // passCodeButton7; the string must hold only the digits 0 to 9.
            activity.findViewById(buttons[digit - '0']).performClick();
        }
        // One idle after all digits lets queued work from the clicks run before callers read the
        // message.
        AppHost.idle();
    }

    /** The next activity started with that class, skipping others started before it. */
    private static Intent nextStarted(Class<? extends Activity> cls) {
        Intent intent;
        do {
            // Each call waits up to 10000 ms; intents with no component or for another class are
            // dropped. The loop ends on a match or when nothing more is started, and in that case
            // the assertion fails.
            intent = AppHost.nextStartedActivity(10000);
        } while (intent != null && (intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(cls.getName())));
        assertNotNull(cls.getSimpleName() + " not started", intent);
        return intent;
    }

    private static void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        // The shadow's networks are cleared so this one is the only one; the network id is derived
        // from the type, so TYPE_MOBILE (0) gives 1 and TYPE_WIFI (1) gives 2.
        shadowOf(manager).clearAllNetworks();
        shadowOf(manager).addNetwork(ShadowNetwork.newInstance(type + 1), info);
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
