/*
 * Drives the main screen under Robolectric against a stub server started for each test: a test
 * signs in, opens MainActivity with the sync service provided, works the expense details screen
 * and its pickers, then waits until the stub's store shows what the sync sent. The server, the
 * activity controller and its activity are shared state, set in startServer and openMainScreen and
 * released in stopServer, which closes the screen before stopping the server. The helpers find
 * shown views by their exact text and tap list rows through their adapters, so rows that are not
 * laid out can be reached too.
 */
package com.pelbefen.expenses.expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelbefen.expenses.AppHost;
import com.pelbefen.expenses.R;
import com.pelbefen.expenses.screen.MainActivity;
import com.pelbefen.expenses.service.SyncService;
import com.pelbefen.stub.StubData;
import com.pelbefen.stub.StubServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * An expense typed in, edited and deleted on the details screen and its pickers, sent by the
 * sync service to the stub server; the refusals the save rests on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExpenseDetailsTest {
    private StubServer server;
    /**
     * Set by openMainScreen; stopServer closes it through AppHost.close.
     */
    private ActivityController<MainActivity> screen;
    /**
     * The activity every view helper searches, so openMainScreen must run before them.
     */
    private Activity main;

    @Before
    public void startServer() throws Exception {
        // The app's process state is reset before the server starts, so nothing kept by an earlier
        // test leaks in.
        AppHost.freshProcess();
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        // Its timers would go on syncing into the next test's database.
        AppHost.close(screen);
        // Turned off after every test, since one test turns it on and it would otherwise stay on
        // for the next.
        AppHost.trustStubAsPlatform(false);
        server.stop();
    }

    @Test
    public void newExpenseTypedInIsSyncedAndListed() {
        openMainScreen();
        main.findViewById(R.id.expense).performClick();
        AppHost.idle();
        // clickRow taps the row with that text in whichever shown list holds it, here the list of
        // expense types.
        clickRow("Meals and refreshments");

        main.findViewById(R.id.expenseDateText).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 6 is July: the stub receives 2024-07-15T00:00:00, as
        // checked below.
        picker.getDatePicker().updateDate(2024, 6, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Typed with a comma as the decimal mark; the stub receives 87.40.
        typeAmount("87,40");
        main.findViewById(R.id.expenseCurrencyText).performClick();
        AppHost.idle();
        clickRow("US dollar");
        main.findViewById(R.id.expenseDescriptionText).performClick();
        AppHost.idle();
        ((EditText) main.findViewById(R.id.expenseDescriptionText)).setText("Dinner in Bergen");
        // The Done menu item confirms the typed description before the fields are checked.
        shadowOf(main).clickMenuItem(R.id.menuDone);
        AppHost.idle();
        assertEquals("USD", text(R.id.expenseCurrencyText));
        assertEquals("Dinner in Bergen", text(R.id.expenseDescriptionText));
        main.findViewById(R.id.save).performClick();
        AppHost.idle();

        // The row is listed right after Save, before the sync has reached the stub.
        assertNotNull("back on the list, waiting for the sync", find("Dinner in Bergen"));
        StubData.Transaction sent = waitForTransaction("Dinner in Bergen");
        assertEquals("MEAL", sent.expenseTypeId);
        assertEquals(87.40, sent.amount, 0.001);
        assertEquals("USD", sent.currencyCode);
        assertEquals("2024-07-15T00:00:00", sent.date);
        // A synced row drops its "Not synchronized" label.
        assertTrue("listed as synced", AppHost.waitFor(() -> find("Not synchronized") == null, 15000));
        // The list shows the amount with a dot and the currency code: 87.40 USD.
        assertNotNull(find("87.40 USD"));
    }

    @Test
    public void editChangesTheExpenseOnTheStubAndDeleteQueuesItsRemoval() {
        // A back end that takes VAT and cost categories (claims with the public API), where the
        // project is a required cost category (the details screen shows only required ones).
        server.data().system().systemType = "UNIT4EXPENSES";
        server.data().system().useClaims = true;
        // Dim2 (the project) made required, so the details screen shows the expense_detail_dim2
        // field used below.
        server.data().accounting().get("Dim2").isRequired = true;
        // The REST client (OkHttp) trusts only the device's certificates: the device trusts the stub's.
        AppHost.trustStubAsPlatform(true);
        openMainScreen();
        // The stub's expense 5002, as the checks on transaction("anna", "5002") below show.
        clickRow("Lunch with a customer");

        main.findViewById(R.id.expenseTypeLayout).performClick();
        AppHost.idle();
        clickRow("Taxi and ride services");
        typeAmount("41");
        main.findViewById(R.id.expenseVatText).performClick();
        AppHost.idle();
        ((EditText) main.findViewById(R.id.expenseVatText)).setText("25");
        shadowOf(main).clickMenuItem(R.id.menuDone);
        AppHost.idle();
        // The project's values come from the stub, so the test waits for the "Mobile app" row
        // before tapping it.
        main.findViewById(R.id.expense_detail_dim2).findViewById(R.id.text).performClick();
        assertTrue(AppHost.waitFor(() -> find("Mobile app") != null, 15000));
        clickRow("Mobile app");
        assertEquals("Mobile app", ((TextView) main.findViewById(R.id.expense_detail_dim2).findViewById(R.id.text)).getText().toString());
        main.findViewById(R.id.save).performClick();
        AppHost.idle();

        // The new type reaching the stub marks the save as sent; the other fields are checked
        // after it.
        assertTrue(AppHost.waitFor(() -> "TAXI".equals(server.data().transaction("anna", "5002").expenseTypeId), 30000));
        StubData.Transaction changed = server.data().transaction("anna", "5002");
        assertEquals(41.0, changed.amount, 0.001);
        assertEquals("25", changed.vatInfo);
        assertEquals("P-20", changed.dims.get("Dim2"));
        // The cost centre, which the new type does not show, is blanked rather than kept.
        assertEquals("", changed.dims.get("Dim1"));
        // The description, not touched by the edit, is kept.
        assertEquals("Lunch with a customer", changed.description);

        // The delete starts only once the edited row shows as synced.
        assertTrue(AppHost.waitFor(() -> find("Not synchronized") == null, 15000));
        clickRow("Lunch with a customer");
        shadowOf(main).clickMenuItem(R.id.menuTrash);
        AppHost.clickInDialog(R.id.possitiveButton);
        // The stub's record vanishes (null) once the queued removal is sent, then the row leaves
        // the list.
        assertTrue(AppHost.waitFor(() -> server.data().transaction("anna", "5002") == null, 30000));
        assertTrue(AppHost.waitFor(() -> find("Lunch with a customer") == null, 15000));
    }

    @Test
    public void pictureFromTheGalleryReachesTheStubAndComesBackThroughGetDocument() {
        // Installed before the screen opens, so the app's pick intent finds an activity.
        Uri picked = installGalleryWithRedPicture();
        openMainScreen();
        main.findViewById(R.id.expense).performClick();
        AppHost.idle();
        clickRow("Hotel and lodging");
        typeAmount("1200");
        main.findViewById(R.id.addPhotoContainer).performClick();
        // The addImage choice in the dialog starts the gallery pick for a result.
        AppHost.clickInDialog(R.id.addImage);
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // Hands the content URI back as the gallery would.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue("the picture is shown", main.findViewById(R.id.expensePhoto).isShown());
        main.findViewById(R.id.save).performClick();
        AppHost.idle();

        StubData.Transaction sent = waitForTransaction("Hotel");
        assertEquals(1, sent.documents.size());
        StubData.Document document = sent.documents.get(0);
        // The picked picture is a PNG, yet the document reaches the stub as image/jpeg.
        assertEquals("image/jpeg", document.mimeType);
        assertTrue("listed as synced", AppHost.waitFor(() -> find("Not synchronized") == null, 15000));

        // Opened again, the synced expense has only the document's id: its picture is downloaded.
        clickRow("1,200.00 NOK");
        ImageView photo = main.findViewById(R.id.expensePhoto);
        // The picture is downloaded in the background, so the test waits until a bitmap is set.
        assertTrue(AppHost.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable, 15000));
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // The centre pixel is checked with loose bounds, since the picture went through a JPEG
        // document: the rgb(200, 30, 30) fill passes when red > 150 and green < 90.
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue("red, as picked: " + Integer.toHexString(pixel), Color.red(pixel) > 150 && Color.green(pixel) < 90);

        // Tapping it hands the downloaded file to a viewer, with a read grant.
        photo.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer gets a content URI, not a file path, with the read-grant flag set.
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void emptyAmountIsSavedAsZeroAndTheStubsRefusalStaysOnTheExpense() {
        openMainScreen();
        // Counted before the new expense, so the final check shows the refused one added nothing.
        int stored = server.data().transactions("anna").size();
        main.findViewById(R.id.expense).performClick();
        AppHost.idle();
        clickRow("Hotel and lodging");
        typeAmount("");
        main.findViewById(R.id.save).performClick();
        AppHost.idle();

        // The screen lets it through as 0 (only a missing type disables Save); the stub refuses it.
        String refusal = "The amount must be greater than zero.";
        // The stub's refusal text is shown on the row that stays unsynced.
        assertTrue("the refusal shows on the unsynced row", AppHost.waitFor(() -> find(refusal) != null, 30000));
        assertNotNull(find("Not synchronized"));
        assertEquals("nothing stored", stored, server.data().transactions("anna").size());
        clickRow(refusal);
        // Opening the refused expense shows the same refusal in a snackbar.
        assertEquals(refusal, AppHost.snackbarText(main));
    }

    // ------------------------------------------------------------------------------------------

    private void openMainScreen() {
        // signIn returns the intent that opens the main screen.
        Intent mainIntent = AppHost.signIn(server, "anna", "EN", "Anna-2024");
        // The sync service the main screen binds, provided as the system would, before the
        // activity is built.
        AppHost.provideService(SyncService.class);
        // setup() takes the activity through create, start and resume, so its views exist.
        screen = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        main = screen.get();
        AppHost.idle();
        // "Taxi to the airport" being listed shows that the stub's expenses have loaded.
        assertTrue(AppHost.waitFor(() -> find("Taxi to the airport") != null, 30000));
    }

    /**
     * A gallery app as the device has one: it answers ACTION_PICK for images, and the picture it
     * hands back (a red PNG) is readable through its content URI. Storage access is granted.
     */
    private static Uri installGalleryWithRedPicture() {
        // Storage access is granted so the app goes on to the picker.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "org.example.gallery";
        gallery.activityInfo.name = "org.example.gallery.Pick";
        shadowOf(AppHost.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*"), gallery);
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // rgb(200, 30, 30) meets the red check in the picture test.
        picture.eraseColor(Color.rgb(200, 30, 30));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/42");
        // The supplier makes a new stream on each open, so the picture can be read more than once.
        shadowOf(AppHost.app().getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    private void typeAmount(String amount) {
        EditText field = main.findViewById(R.id.expenseAmountText);
        // Focus first, as typing into the field would give it.
        field.requestFocus();
        field.setText(amount);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Waits until the stub's store holds an expense with that description; returns it. */
    private StubData.Transaction waitForTransaction(String description) {
        // A one-element array, because the lambda may only capture effectively final variables;
        // the loop stores the hit in it.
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
        // waitFor's result is not checked; a timeout shows up here as a null with the description
        // in the message.
        assertNotNull("the stub holds '" + description + "'", found[0]);
        return found[0];
    }

    /** The shown view with that text in the activity's window, or null. */
    private View find(String text) {
        return find(main.getWindow().getDecorView(), text);
    }

    /**
     * Depth first, returning the first exact full-text match in child order; any view that is not
     * VISIBLE is skipped with its whole subtree.
     */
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

    /** Taps the row of a shown list whose view holds that text (rows off screen too). */
    private void clickRow(String text) {
        List<AdapterView<?>> lists = new ArrayList<>();
        shownLists(main.getWindow().getDecorView(), lists);
        for (AdapterView<?> list : lists) {
            ListAdapter adapter = (ListAdapter) list.getAdapter();
            for (int position = 0; position < adapter.getCount(); position++) {
                // Each row is built fresh by the adapter, so rows outside the laid-out ones are
                // searched too; the first list in window order with a matching row wins.
                View row = adapter.getView(position, null, (ViewGroup) list);
                if (find(row, text) != null) {
                    list.performItemClick(row, position, adapter.getItemId(position));
                    AppHost.idle();
                    return;
                }
            }
        }
        // Reached when no shown list has a row with that text.
        throw new AssertionError("no row shows '" + text + "'");
    }

    private static void shownLists(View view, List<AdapterView<?>> lists) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A list with an adapter is collected and its children are not searched further, so lists
        // nested inside it are not collected; a list without an adapter is walked as an ordinary
        // group.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            lists.add((AdapterView<?>) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shownLists(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }
}
