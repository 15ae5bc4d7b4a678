/*
 * Drives the system's add-account path from end to end under Robolectric. The test finds the app's
 * authenticator service through the package manager, binds it, and calls addAccount as the account
 * framework would. The intent in the returned bundle is started as the URL screen, which must
 * accept a full URL before it shows the credentials fields. Submitting them finishes the activity,
 * and a separate AccountAuthenticator reads the stored account back to check each field.
 */
package com.pelbefen.expenses.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.pelbefen.R;
import com.pelbefen.account.AccountAuthenticator;
import com.pelbefen.account.AccountSelector;
import com.pelbefen.account.AddAccountActivity;
import com.pelbefen.expenses.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The system's "Add account" through the authenticator service, then the two screens. */
@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {

    @Test
    public void systemAddAccountLeadsThroughUrlAndCredentialsToAnAccount() throws Exception {
        // The system binds the service that answers android.accounts.AccountAuthenticator for the type
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(AppHost.app().getPackageName());
        // Flags 0 and the package restriction find the service whose manifest filter answers the
        // authenticator action in this app; with no such service declared, service is null and the
        // next line throws.
        ResolveInfo service = AppHost.app().getPackageManager().resolveService(bind, 0);
        // The class comes from the manifest entry, so the test follows whichever service the app
        // registers.
        Class<? extends android.app.Service> serviceClass =
                Class.forName(service.serviceInfo.name).asSubclass(android.app.Service.class);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // For a local binder, Stub.asInterface returns the service's own implementation, so
        // addAccount below runs directly on the test thread.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.setupService(serviceClass).onBind(bind));
        // Only the first bundle is read, right after addAccount returns; nothing waits, so the
        // authenticator must answer within the call.
        List<Bundle> results = new ArrayList<>();
        // After the response come the account type, then null auth token type and required
        // features, and an empty options bundle.
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                results.add(value);
            }

            @Override
            public void onRequestContinued() {
            }

            // Errors are ignored here; an error leaves results empty, and get(0) then fails.
            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        }, "com.pelbefen.agresso", null, null, new Bundle());

        // KEY_INTENT holds the activity the framework would show the user to finish adding the
        // account.
        Intent addAccount = results.get(0).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AddAccountActivity.class.getName(), addAccount.getComponent().getClassName());
        Activity activity = AppHost.start(addAccount);
        EditText url = activity.findViewById(R.id.urlEditText);
        // The keyboard's Done takes no more than the disabled Continue button does
        url.setText("erp");
        // "erp" is not a full URL, and Done is refused just as the disabled button refuses it.
        url.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHost.idle();
        // The username field is not in the view tree yet, which shows the screen stayed on the URL
        // step.
        assertNull(activity.findViewById(R.id.usernameEditText));
        url.setText("https://erp.example/soap");
        activity.findViewById(R.id.continueButton).performClick();
        // Idling the main looper lets the credentials step's views appear before they are looked
        // up.
        AppHost.idle();
        ((EditText) activity.findViewById(R.id.usernameEditText)).setText("oliver");
        ((EditText) activity.findViewById(R.id.clientEditText)).setText("uk");
        // URL, username and client are filled, so the empty password alone keeps Continue
        // disabled.
        assertFalse("no log in with an empty password", activity.findViewById(R.id.continueButton).isEnabled());
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText("Oliver-2024");
        activity.findViewById(R.id.continueButton).performClick();

        // No idling is needed, because the activity is already finishing when the click returns.
        assertTrue(activity.isFinishing());
        // A new AccountAuthenticator reads the account store apart from the activity, so these
        // checks prove the values were persisted.
        AccountAuthenticator accounts = new AccountAuthenticator(AppHost.app(), new AccountSelector());
        assertNotNull(accounts.getAccount("UNIT4"));
        assertEquals("https://erp.example/soap", accounts.getUrl("UNIT4"));
        assertEquals("oliver", accounts.getUsername("UNIT4"));
        // The client was typed as "uk" and is read back as "UK", so it is upper-cased when stored.
        assertEquals("UK", accounts.getClient("UNIT4"));
        assertEquals("Oliver-2024", accounts.getPassword("UNIT4"));
    }
}
