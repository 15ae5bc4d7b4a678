/*
 * Covers sign-in by URL and credentials against a stub server, started fresh for each test and
 * stopped afterwards. The success path reaches the main screen, remembers the accepted
 * certificate's host and the untrusted-certificate setting, and a later launch skips login. The
 * error paths each show a snackbar or dialog while the user stays on the same step. These paths
 * are a rooted device that the server's settings refuse, a URL that is not the service, a wrong
 * password, and a plain http URL.
 */
package com.pelbefen.expenses.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.pelbefen.R;
import com.pelbefen.expenses.AppHost;
import com.pelbefen.expenses.screen.MainActivity;
import com.pelbefen.preference.CommonPreferenceManager;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * URL (with the accept dialog on the way) then credentials against the stub server, and the
 * error paths of both steps.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void urlThenCredentialsOpensMainActivity() {
        // signIn goes through both steps and returns the intent started after them, which must
        // name MainActivity.
        Intent main = AppHost.signIn(server, "anna", "EN", "Anna-2024");
        assertNotNull(main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The accepted self-signed certificate's host is remembered
        assertTrue(DynamicPreference.getVerifiedHostnames(AppHost.app()).contains("127.0.0.1"));
        assertTrue(new CommonPreferenceManager(AppHost.app()).getAllowUntrustedCertificates());
        // Once signed in, the next start goes straight to the main screen
        AppHost.start(AppHost.launcherIntent());
        assertEquals(MainActivity.class.getName(), AppHost.nextStartedActivity(5000).getComponent().getClassName());
    }

    @Test
    public void rootedDeviceIsRefusedWhenTheServersAboutForbidsIt() {
        server.data().setAllowRootedDevices(false);
        // Test-keys build tags are the sign of a rooted device, and the server data set above
        // forbids such devices.
        ShadowBuild.setTags("test-keys");
        Activity login = AppHost.credentialsScreen(server);
        AppHost.submitCredentials(login, "anna", "EN", "Anna-2024");

        AppHost.waitFor(() -> AppHost.snackbarText(login) != null, 40000);
        // The expected text is read from the stored dynamic preferences, not from a fixed string.
        assertEquals(DynamicPreference.getTitle(login, 128), AppHost.snackbarText(login));
        // A wait of 0 asserts that no activity has been started at all.
        assertNull(AppHost.nextStartedActivity(0));
    }

    @Test
    public void urlThatIsNotTheServiceShowsAnErrorAndStaysOnTheUrlStep() {
        AppHost.start(AppHost.launcherIntent());
        Activity login = AppHost.start(AppHost.nextStartedActivity(5000));
        ((EditText) login.findViewById(R.id.urlEditText)).setText(server.baseUrl() + "/nothing/here");
        login.findViewById(R.id.continueButton).performClick();
        AppHost.waitFor(() -> AppHost.dialogText(R.id.title) != null, 40000);
        AppHost.clickInDialog(R.id.possitiveButton);

        AppHost.waitFor(() -> AppHost.snackbarText(login) != null, 40000);
        assertEquals("The server response could not be read", AppHost.snackbarText(login));
        // The credentials fields never appear, so the user stays on the URL step.
        assertNull(login.findViewById(R.id.usernameEditText));
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStaysOnLogin() {
        Activity login = AppHost.credentialsScreen(server);
        AppHost.submitCredentials(login, "anna", "EN", "wrong");

        AppHost.waitFor(() -> AppHost.snackbarText(login) != null, 40000);
        // The server's own message is shown as it is.
        assertEquals("Invalid user name or password", AppHost.snackbarText(login));
        assertNull(AppHost.nextStartedActivity(0));
        // The credentials fields stay on screen so the user can try again.
        assertNotNull(login.findViewById(R.id.usernameEditText));
    }

    @Test
    public void plainHttpUrlIsRefused() {
        AppHost.start(AppHost.launcherIntent());
        Activity login = AppHost.start(AppHost.nextStartedActivity(5000));
        ((EditText) login.findViewById(R.id.urlEditText)).setText(server.soapUrl().replace("https://", "http://"));
        login.findViewById(R.id.continueButton).performClick();

        // The refusal is checked without waiting, so it must happen on the click itself, before
        // any connection.
        assertEquals("Connection not allowed", AppHost.dialogText(R.id.title));
        assertEquals(login.getString(R.string.connection_not_allowed), AppHost.dialogText(R.id.dialog_message));
        // A wait that never succeeds just lets a second pass, so any late move to the credentials
        // step would have happened before the check below.
        AppHost.waitFor(() -> false, 1000);
        assertNull(login.findViewById(R.id.usernameEditText));
    }
}
