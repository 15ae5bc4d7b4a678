/*
 * Checks the two ways into the app from outside. A launcher start with no stored account leads to
 * the account setup screen and its URL field. An import link, resolved through the package manager
 * as a browser would, shows a warning dialog. Accepting it rewrites the stored account from the
 * link's parameters and opens the setup screen filled in with the new URL.
 */
package com.pelbefen.expenses.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.pelbefen.R;
import com.pelbefen.account.AccountAuthenticator;
import com.pelbefen.account.AccountSelector;
import com.pelbefen.expenses.AppHost;
import com.pelbefen.expenses.preference.screen.ExpensesAccountSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The splash screen routes a fresh start to account setup, and a settings import link. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void freshStartOpensAccountSetup() {
        // A fresh Robolectric app has no account stored, so the splash screen forwards to setup.
        AppHost.start(AppHost.launcherIntent());
        Intent next = AppHost.nextStartedActivity(5000);
        assertEquals(ExpensesAccountSetupActivity.class.getName(), next.getComponent().getClassName());
        Activity setup = AppHost.start(next);
        assertNotNull(setup.findViewById(R.id.urlEditText));
    }

    @Test
    public void importLinkUpdatesTheAccountAfterTheWarning() {
        AccountAuthenticator accounts = new AccountAuthenticator(AppHost.app(), new AccountSelector());
        // Every field is set beforehand, so the test can see how the import treats each one.
        accounts.addNewAccount("UNIT4", "https://old.example/soap", "anna", "EN", "Anna-2024", "userTypeStandard");

        // The URL value is percent-encoded, the parameters after it are separated by semicolons,
        // and client is present but empty.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("pelbefen-expenses://import?url=https%3A%2F%2Fnew.example%2Fsoap;username=oliver;client="))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the link checks that the manifest claims this scheme and host for a browsable
        // view.
        ResolveInfo target = AppHost.app().getPackageManager().resolveActivity(link, 0);
        link.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        AppHost.start(link);
        assertEquals("Import settings", AppHost.dialogText(R.id.title));
        // Nothing in the account changes until the warning's positive button is pressed.
        AppHost.clickInDialog(R.id.possitiveButton);

        assertEquals("https://new.example/soap", accounts.getUrl("UNIT4"));
        assertEquals("oliver", accounts.getUsername("UNIT4"));
        // The empty client in the link leaves the stored client as it was, while the password is
        // cleared to an empty string.
        assertEquals("EN", accounts.getClient("UNIT4"));
        assertEquals("", accounts.getPassword("UNIT4"));
        // After the import the setup screen is started, carrying the new URL in its field.
        Activity setup = AppHost.start(AppHost.nextStartedActivity(5000));
        assertEquals(ExpensesAccountSetupActivity.class, setup.getClass());
        assertEquals("https://new.example/soap", ((EditText) setup.findViewById(R.id.urlEditText)).getText().toString());
    }
}
