package com.pelbefen.expenses.expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelbefen.expenses.AppHost;
import com.pelbefen.expenses.R;
import com.pelbefen.expenses.service.SyncService;
import com.pelbefen.stub.StubData;
import com.pelbefen.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J10: an expense typed in, edited and deleted on the details screen and its pickers, sent by the
 * sync service to the stub server; the refusals the save rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpenseDetailsTest {
    private StubServer server;
    private Activity main;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void newExpenseTypedInIsSyncedAndListed() {
        openMainScreen();
        main.findViewById(R.id.expense).performClick();
        AppHost.idle();
        clickRow("Meals and refreshments");

        main.findViewById(R.id.expenseDateText).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(2024, 6, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        typeAmount("87,40");
        main.findViewById(R.id.expenseCurrencyText).performClick();
        AppHost.idle();
        clickRow("US dollar");
        main.findViewById(R.id.expenseDescriptionText).performClick();
        AppHost.idle();
        ((EditText) main.findViewById(R.id.expenseDescriptionText)).setText("Dinner in Bergen");
        shadowOf(main).clickMenuItem(R.id.menuDone);
        AppHost.idle();
        assertEquals("USD", text(R.id.expenseCurrencyText));
        assertEquals("Dinner in Bergen", text(R.id.expenseDescriptionText));
        main.findViewById(R.id.save).performClick();
        AppHost.idle();

        assertNotNull("back on the list, waiting for the sync", find("Dinner in Bergen"));
        StubData.Transaction sent = waitForTransaction("Dinner in Bergen");
        assertEquals("MEAL", sent.expenseTypeId);
        assertEquals(87.40, sent.amount, 0.001);
        assertEquals("USD", sent.currencyCode);
        assertEquals("2024-07-15T00:00:00", sent.date);
        assertTrue("listed as synced", AppHost.waitFor(() -> find("Not synchronized") == null, 15000));
        assertNotNull(find("87.40 USD"));
    }

    // ------------------------------------------------------------------------------------------

    private void openMainScreen() {
        Intent mainIntent = AppHost.signIn(server, "anna", "EN", "Anna-2024");
        AppHost.provideService(SyncService.class);
        main = AppHost.start(mainIntent);
        assertTrue(AppHost.waitFor(() -> find("Taxi to the airport") != null, 30000));
    }

    private void typeAmount(String amount) {
        EditText field = main.findViewById(R.id.expenseAmountText);
        field.requestFocus();
        field.setText(amount);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Waits until the stub's store holds an expense with that description; returns it. */
    private StubData.Transaction waitForTransaction(String description) {
        StubData.Transaction[] found = new StubData.Transaction[1];
        AppHost.waitFor(() -> {
            for (StubData.Transaction t : server.data().transactions("anna")) {
                if (description.equals(t.description)) {
                    found[0] = t;
                    return true;
                }
            }
            return false;
        }, 30000);
        assertNotNull("the stub holds '" + description + "'", found[0]);
        return found[0];
    }

    /** The shown view with that text in the activity's window, or null. */
    private View find(String text) {
        return find(main.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row of the shown list whose view holds that text (rows off screen too). */
    private void clickRow(String text) {
        AdapterView<?> list = shownList(main.getWindow().getDecorView());
        assertNotNull("a list is shown", list);
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            View row = adapter.getView(position, null, (ViewGroup) list);
            if (find(row, text) != null) {
                list.performItemClick(row, position, adapter.getItemId(position));
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no row shows '" + text + "'");
    }

    private static AdapterView<?> shownList(View view) {
        if (view.getVisibility() != View.VISIBLE || !view.isShown()) {
            return null;
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                AdapterView<?> found = shownList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
