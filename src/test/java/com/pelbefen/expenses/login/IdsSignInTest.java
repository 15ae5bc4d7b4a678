/*
 * Covers sign-in through an identity server, with the test acting as the browser. Before each test
 * a fresh stub server is started and AppHost installs a browser, and the server is stopped
 * afterwards. The first test follows AppAuth's authorization activity out to the browser intent
 * and fetches that page over the stub's TLS context. It then delivers the page's redirect to
 * whichever activity claims it and checks the stored tokens, including that later account updates
 * keep the access token. The second test checks that an autologin URL goes to the authorization
 * step without the credentials screen.
 */
package com.pelbefen.expenses.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.pelbefen.R;
import com.pelbefen.account.AccountAuthenticator;
import com.pelbefen.account.AccountSelector;
import com.pelbefen.expenses.AppHost;
import com.pelbefen.expenses.screen.MainActivity;
import com.pelbefen.stub.IdentityHandler;
import com.pelbefen.stub.StubServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * "Continue with IDS" on the credentials screen, the browser step done by the host (the
 * authorization request the app opened is sent to the stub's identity server and its redirect is
 * handed back as the browser would), then the code exchanged for tokens and MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class IdsSignInTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        AppHost.installBrowser();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void continueWithIdsStoresTheTokenAndOpensMainActivity() throws Exception {
        Activity login = AppHost.credentialsScreen(server);
        View continueWithIds = login.findViewById(R.id.loginWithIDSButton);
        // The IDS button must be visible on the credentials screen for this path to be offered at
        // all.
        assertEquals(View.VISIBLE, continueWithIds.getVisibility());
        continueWithIds.performClick();

        // AppAuth's activity opens the sign-in page in the browser
        Intent authorize = AppHost.nextStartedActivity(5000);
        // The started intent names the authorization activity only by class, so it is built from
        // that name; setup() runs it through create, start and resume, during which it starts the
        // browser intent read next.
        ActivityController<?> authorization = Robolectric.buildActivity(
                Class.forName(authorize.getComponent().getClassName()).asSubclass(Activity.class), authorize).setup();
        Intent browser = AppHost.nextStartedActivity(5000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Pausing and stopping the activity puts it in the background while the browser is in
        // front; the redirect later brings it back.
        authorization.pause().stop();

        // the browser: the user signs in, the page redirects to the app's callback
        HttpsURLConnection page = (HttpsURLConnection) new URL(browser.getData().toString()).openConnection();
        // The stub's own client SSL context is used here instead of the default trust, so the
        // HTTPS fetch can reach the stub's server.
        page.setSSLSocketFactory(server.clientSslContext().getSocketFactory());
        String answer;
        try (InputStream in = page.getInputStream()) {
            answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // IdentityHandler pulls the redirect out of the page; a BROWSABLE VIEW intent is how a
        // browser hands such a link to an app.
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(IdentityHandler.redirectFrom(answer).toString()))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the receiver, instead of naming it, checks that the manifest really claims the
        // callback URI.
        ResolveInfo receiver = AppHost.app().getPackageManager().resolveActivity(callback, 0);
        callback.setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name);
        AppHost.start(callback);
        // The callback activity starts a further intent; that intent goes to the stopped
        // authorization activity as its new intent, and restart and resume let it act on it.
        authorization.newIntent(AppHost.nextStartedActivity(5000)).restart().resume();

        Activity back = AppHost.start(AppHost.nextStartedActivity(5000));
        // The longer wait covers the code-for-token exchange with the stub before MainActivity is
        // started.
        Intent main = AppHost.nextStartedActivity(40000);
        assertNotNull(main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        AccountAuthenticator accounts = new AccountAuthenticator(AppHost.app(), new AccountSelector());
        // The stub maps the stored access token back to the user it was issued for, which proves
        // the token came from this exchange.
        assertEquals("anna", server.data().userForAccessToken(accounts.getAccessToken("UNIT4"), null).userName);
        assertTrue(accounts.getRefreshToken("UNIT4") != null && !accounts.getRefreshToken("UNIT4").isEmpty());
        // The activity that received the authorization result finishes once the main screen is on
        // its way.
        assertTrue(back.isFinishing());

        // The account's details, then its refresh token alone, change: the access token stays readable
        String accessToken = accounts.getAccessToken("UNIT4");
        // Every account field is rewritten with the same values, and the access token must survive
        // that update.
        accounts.updateAccount("UNIT4", accounts.getUrl("UNIT4"), "anna", accounts.getClient("UNIT4"),
                accounts.getPassword("UNIT4"), "userTypeStandard");
        assertEquals(accessToken, accounts.getAccessToken("UNIT4"));
        // This overload changes only the refresh token, and the access token must still read the
        // same.
        accounts.updateAccount("UNIT4", "renewed", null);
        assertEquals(accessToken, accounts.getAccessToken("UNIT4"));
    }

    @Test
    public void autologinUrlGoesToTheBrowserWithoutTheCredentialsScreen() {
        AppHost.start(AppHost.launcherIntent());
        // A fresh launch goes to the setup screen first, so the next started activity is the URL
        // step.
        Activity login = AppHost.start(AppHost.nextStartedActivity(5000));
        ((EditText) login.findViewById(R.id.urlEditText)).setText(server.soapUrl() + "?autologin=true");
        login.findViewById(R.id.continueButton).performClick();
        // The dialog after the server check must be accepted before the flow goes on.
        AppHost.waitFor(() -> AppHost.dialogText(R.id.title) != null, 40000);
        AppHost.clickInDialog(R.id.possitiveButton);

        Intent authorize = AppHost.nextStartedActivity(40000);
        assertNotNull(authorize);
        // Instead of the credentials step, the next activity is AppAuth's authorization activity.
        assertEquals("net.openid.appauth.AuthorizationManagementActivity", authorize.getComponent().getClassName());
        assertNull(login.findViewById(R.id.usernameEditText));
    }
}
