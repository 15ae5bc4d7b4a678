/*
 * Robolectric tests that drive MainActivity against a stub server through the receipt flow. Three
 * UI tests take a photo through a fake camera, wait for the upload and recognition, then confirm
 * it into sync, follow its background notification, or find confirm and save blocked. A fourth
 * test calls the database directly. Each test first changes the server's data, provides services
 * and grants permissions, and only then builds the activity, because setup() runs its lifecycle at
 * once. The takePhoto, expensesFragment and pendingRow helpers are shared by the UI tests.
 */
package com.pelbefen.expenses.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelbefen.R;
import com.pelbefen.expenses.AppHost;
import com.pelbefen.expenses.adapter.ExternalTransactionDataSimpleAdapter;
import com.pelbefen.expenses.database.ExpensesDatabaseManager;
import com.pelbefen.expenses.entity.DocumentUpload;
import com.pelbefen.expenses.entity.ExpenseType;
import com.pelbefen.expenses.entity.ExternalTransactionBase;
import com.pelbefen.expenses.entity.ExternalTransactionUploadData;
import com.pelbefen.expenses.entity.URRSTransactionUploadData;
import com.pelbefen.expenses.screen.ExpenseDetailsFragment;
import com.pelbefen.expenses.screen.ExpensesFragment;
import com.pelbefen.expenses.screen.ExpensesViewPagerFragment;
import com.pelbefen.expenses.screen.MainActivity;
import com.pelbefen.expenses.service.SyncService;
import com.pelbefen.expenses.service.URRSService;
import com.pelbefen.expenses.util.ExpensesGeneralFunctionality;
import com.pelbefen.stub.StubData;
import com.pelbefen.stub.StubServer;
import com.pelbefen.view.fab.FloatingActionsMenu;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/** A photographed receipt is recognised by the receipt service and confirmed by the user. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {
    private StubServer server;
    /**
     * Set only by the UI tests; JUnit 4 makes a new instance per test, so it is still null when
     * the database-only test reaches AppHost.close.
     */
    private ActivityController<MainActivity> screen;

    @Before
    public void startServer() throws Exception {
        // Called both here and after teardown, so each test's server lifetime sits between two
        // fresh-process calls.
        AppHost.freshProcess();
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        // The screen is closed before the server stops.
        AppHost.close(screen);
        server.stop();
        AppHost.freshProcess();
    }

    @Test
    public void photographedReceiptIsRecognisedAndConfirmedIntoTheSyncQueue() throws Exception {
        // Suggestions below this level wait for the user.
        server.data().system().receiptAcceptedSuggestionsConfidenceLevel = 0.95;
        // Provided before buildActivity, since setup() runs the activity's lifecycle right away.
        AppHost.provideService(URRSService.class);
        AppHost.provideService(SyncService.class);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() takes the signed-in activity through create, start and resume.
        screen = Robolectric.buildActivity(MainActivity.class, AppHost.signIn(server, "anna", "EN", "Anna-2024")).setup();
        MainActivity main = screen.get();

        // anna has not been asked yet: the app asks once the environment is loaded.
        String consentTitle = server.data().system().consentDialog.messageTitle;
        // Waits up to 30 s until the dialog title equals the title the server configured.
        assertTrue(AppHost.waitFor(() -> consentTitle.equals(AppHost.dialogText(R.id.title)), 30000));
        AppHost.clickInDialog(R.id.possitiveButton);
        // The app keeps the answer once the server has taken it; a photo taken before goes the manual way.
        assertTrue(AppHost.waitFor(() -> ExpensesGeneralFunctionality.isUserConsentAccepted(main), 20000));
        // The consent must also be recorded on the server side, not only in the app.
        assertEquals(StubData.CONSENT_ACCEPTED, server.data().user("anna").consentStatus);

        takePhoto(main);

        // Uploaded, read by the service, and waiting for the user's confirmation.
        ExpensesFragment expenses = expensesFragment(main);
        // The manager check comes first; the && short-circuit keeps pendingRow from running before
        // the list is ready.
        assertTrue(AppHost.waitFor(() -> expenses.getManager() != null && pendingRow(expenses) >= 0, 60000));
        // Exactly one receipt reached the server, so index 0 further down is that receipt.
        assertEquals(1, server.receipts().receiptIds().size());

        ExpandableListView list = expenses.getExpandableListView();
        int row = pendingRow(expenses);
        // getChildAt indexes only visible children, so the flat row is offset by the first visible
        // position; row 4 with first visible 2 gives child 2.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row - list.getFirstVisiblePosition()), row,
                list.getItemIdAtPosition(row));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem confirm = popup.getMenu().findItem(ExpensesFragment.MENU_CONFIRM_ID);
        // The listener is called directly with the confirm item, in place of a real tap on the
        // popup.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(confirm);

        // Queued for sync, sent to the server with what the service read.
        String receiptId = server.receipts().receiptIds().get(0);
        // Confirmation is what sends the read type to the server; the wait ends once the field
        // appears.
        assertTrue(AppHost.waitFor(() -> server.receipts().fields(receiptId).has("ExpenseType"), 20000));
        assertEquals("TAXI", server.receipts().fields(receiptId).get("ExpenseType").getAsString());
        // Passes only when one synced transaction has amount 689.0, type TAXI and at least one
        // attached document.
        assertTrue(AppHost.waitFor(() -> server.data().transactions("anna").stream().anyMatch(
                t -> t.amount == 689.0 && "TAXI".equals(t.expenseTypeId) && !t.documents.isEmpty()), 30000));
    }

    @Test
    public void receiptRecognisedInTheBackgroundIsAnnouncedAndItsNotificationOpensIt() throws Exception {
        // Same acceptance level as the first test, but without SyncService, because only the
        // notification is checked.
        server.data().system().receiptAcceptedSuggestionsConfidenceLevel = 0.95;
        AppHost.provideService(URRSService.class);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = Robolectric.buildActivity(MainActivity.class, AppHost.signIn(server, "oliver", "UK", "Oliver-2024")).setup();
        MainActivity main = screen.get();

        takePhoto(main);
        // The user leaves the app before the receipt is read.
        screen.pause();

        NotificationManager notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits up to 60 s for any notification; the first one is then taken as the receipt's.
        assertTrue(AppHost.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 60000));
        Notification announced = shadowOf(notifications).getAllNotifications().get(0);
        // The notification text carries currency and amount as "NOK 689.0".
        assertTrue(announced.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("NOK 689.0"));
        assertNotNull(notifications.getNotificationChannel(announced.getChannelId()));

        // Tapping it brings the main screen back on the receipt's details.
        screen.newIntent(shadowOf(announced.contentIntent).getSavedIntent()).resume();
        assertTrue(AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_full_screen)
                instanceof ExpenseDetailsFragment, 20000));
        // The details screen shows the amount as "689", unlike the notification's "689.0".
        assertEquals("689", ((TextView) main.findViewById(R.id.expenseAmountText)).getText().toString());
    }

    @Test
    public void receiptWhoseTypeMatchesNoExpenseTypeCannotBeConfirmedOrSaved() throws Exception {
        // The app maps the receipt's type itself; oliver (home GB) may claim taxis at home only.
        server.data().system().supportsExpenseTypeSuggestions = false;
        // With suggestions off, this flag is the setting that keeps the receipt from matching.
        server.data().expenseType("TAXI").isAlwaysDomestic = true;
        AppHost.provideService(URRSService.class);
        AppHost.provideService(SyncService.class);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = Robolectric.buildActivity(MainActivity.class, AppHost.signIn(server, "oliver", "UK", "Oliver-2024")).setup();
        MainActivity main = screen.get();

        // An Oslo taxi receipt: read with a confidence above the acceptance level, yet left pending.
        takePhoto(main);
        ExpensesFragment expenses = expensesFragment(main);
        assertTrue(AppHost.waitFor(() -> expenses.getManager() != null && pendingRow(expenses) >= 0, 60000));

        ExpandableListView list = expenses.getExpandableListView();
        int row = pendingRow(expenses);
        View rowView = list.getChildAt(row - list.getFirstVisiblePosition());
        list.getOnItemLongClickListener().onItemLongClick(list, rowView, row, list.getItemIdAtPosition(row));
        // Long-pressing the pending row gives a popup whose confirm item is disabled.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(ExpensesFragment.MENU_CONFIRM_ID).isEnabled());

        // A plain click on the same row opens the details screen instead.
        list.performItemClick(rowView, row, list.getItemIdAtPosition(row));
        assertTrue(AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_full_screen)
                instanceof ExpenseDetailsFragment, 20000));
        assertFalse(main.findViewById(R.id.save).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.expenseLayout).getVisibility());
        // Nothing was queued for sync, so the receipt never left the pending state.
        assertNull(new ExpensesDatabaseManager(main).getNextItemToSync(null));
        // The server never received a type for the receipt.
        assertFalse(server.receipts().fields(server.receipts().receiptIds().get(0)).has("ExpenseType"));
    }

    /** Deleting a receipt still being read, as its menu does, leaves the documents of queued expenses alone. */
    @Test
    public void deletingAReceiptKeepsTheDocumentOfAQueuedExpense() {
        // Uses the application context only; no activity or screen is built here.
        ExpensesDatabaseManager db = new ExpensesDatabaseManager(AppHost.app());
        // A regular upload with its own document, which the deletion must not touch.
        String expenseId = db.storeExternalTransactionUploadData(new ExternalTransactionUploadData(
                new ExternalTransactionBase((ExpenseType) null, "NOK"), "", new DocumentUpload("expense.jpg", "AAAA")));
        URRSTransactionUploadData receipt = new URRSTransactionUploadData(new ExternalTransactionBase((ExpenseType) null, "NOK"),
                "", new DocumentUpload("receipt.jpg", "BBBB"), "R-1", new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        // The receipt is stored for anna under receipt id R-1.
        String receiptId = db.storeURRSTransactionUploadData(receipt, "anna");

        // Deletion takes both the stored id and the receipt id.
        db.deleteURRSTransactionUploadData(receiptId, "R-1");
        // The other upload's document survives the receipt's deletion.
        assertEquals("expense.jpg", db.getExternalTransactionUploadData(expenseId).documentToAdd.fileName);
    }

    /**
     * The user photographs a receipt from the floating menu; the camera app (the host's part) writes
     * the photo where EXTRA_OUTPUT points and returns RESULT_OK.
     */
    private static void takePhoto(MainActivity main) throws IOException {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Registering the activity and its IMAGE_CAPTURE filter lets the app's capture intent
        // resolve to something.
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(camera, filter);

        // Waits until the camera entry is visible before clicking anything.
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.camera).getVisibility() == View.VISIBLE, 20000));
        FloatingActionsMenu fab = main.findViewById(R.id.fab_menu);
        // The floating menu's last child is clicked before the camera entry; the flow depends on
        // that order.
        fab.getChildAt(fab.getChildCount() - 1).performClick();
        main.findViewById(R.id.camera).performClick();
        // Waits up to 5 s for the activity the app starts and checks that it is a capture request.
        Intent capture = AppHost.nextStartedActivity(5000);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 400×600 white bitmap, written as a JPEG at quality 90 to the URI the app supplied.
        Bitmap photo = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.WHITE);
        try (OutputStream out = AppHost.app().getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries an empty intent, so the app has to read the photo from its own
        // EXTRA_OUTPUT URI.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent());
    }

    private static ExpensesFragment expensesFragment(MainActivity main) {
        // Found by tag and cast; the tag must match the one the activity uses.
        return ((ExpensesViewPagerFragment) main.getFragmentByTag("ExpensesViewPagerFragment")).getExpensesFragment();
    }

    /** The flat position of the first pending (recognised, not yet confirmed) receipt in the list, or -1. */
    private static int pendingRow(ExpensesFragment expenses) {
        ExpandableListView list = expenses.getExpandableListView();
        ExternalTransactionDataSimpleAdapter adapter = (ExternalTransactionDataSimpleAdapter) list.getExpandableListAdapter();
        // getCount covers only flat rows shown, group headers included, so children of collapsed
        // groups are never checked.
        for (int i = 0; i < list.getCount(); i++) {
            long packed = list.getExpandableListPosition(i);
            // getListGroup maps a group position to the adapter's own group number; number 1 is
            // taken as pending, and header rows are skipped.
            if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
                    && adapter.getListGroup(ExpandableListView.getPackedPositionGroup(packed)) == 1) {
                return i;
            }
        }
        // No shown child in group 1; callers treat this as not ready yet.
        return -1;
    }
}
