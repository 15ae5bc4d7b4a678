package com.pelbefen.expenses.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.widget.ExpandableListView;

import com.pelbefen.expenses.AppHost;
import com.pelbefen.expenses.R;
import com.pelbefen.expenses.adapter.ExternalTransactionDataSimpleAdapter;
import com.pelbefen.expenses.database.ExpensesDatabaseManager;
import com.pelbefen.expenses.entity.DocumentUpload;
import com.pelbefen.expenses.entity.ExpenseType;
import com.pelbefen.expenses.entity.ExternalTransactionData;
import com.pelbefen.expenses.entity.ExternalTransactionUpdateUploadData;
import com.pelbefen.expenses.entity.ExternalTransactionUploadData;
import com.pelbefen.expenses.entity.MileageData;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.preference.screen.ExpensesAccountSetupActivity;
import com.pelbefen.expenses.screen.MainActivity;
import com.pelbefen.expenses.service.SyncService;
import com.pelbefen.expenses.service.URRSService;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.stub.StubData;
import com.pelbefen.stub.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The main screen after a login against the stub server: the startup data load, the
 * expenses list and its refresh, the sync of queued changes, and the sync rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class MainScreenTest {
    private static final String UPDATE_EXPENSE_LIST = "com.pelbefen.expenses.UPDATE_EXPENSE_LIST";

    private StubServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ExpensesDatabaseManager db;

    @Before
    public void startServer() throws Exception {
        AppHost.freshProcess();
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        AppHost.trustStubAsPlatform(false);
        AppHost.close(controller);
        server.stop();
    }

    /** Signs in as anna and starts the main screen, with the system's part of the bound services. */
    private void openMainScreen() {
        startMainScreen(AppHost.signIn(server, "anna", "EN", "Anna-2024"));
        assertTrue(shownWithin("Lunch with a customer", 30000));
    }

    private void startMainScreen(Intent intent) {
        AppHost.provideService(SyncService.class);
        AppHost.provideService(URRSService.class);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        db = new ExpensesDatabaseManager(main);
    }

    private boolean shownWithin(String text, long millis) {
        return AppHost.waitFor(() -> AppHost.shownTexts(main).contains(text), millis);
    }

    private boolean onServer(String description) {
        return server.data().transactions("anna").stream().anyMatch(t -> description.equals(t.description));
    }

    /** Queues a new expense as the details screen's save does, and tells the list. */
    private String queueExpense(String expenseTypeId, double amount, String description) {
        ExpenseType type = ExpensesDynamicPreference.getExpenseType(main, expenseTypeId);
        ExternalTransactionData expense = new ExternalTransactionData(type, ExpensesDynamicPreference.getDefaultCurrencyCode(main));
        expense.amount = amount;
        expense.description = description;
        ExternalTransactionUploadData upload = new ExternalTransactionUploadData(expense, "", null);
        String uploadId = db.storeExternalTransactionUploadData(upload);
        main.sendBroadcast(new Intent(UPDATE_EXPENSE_LIST));
        return uploadId;
    }

    private ExternalTransactionData listedExpense(String description) {
        ExpandableListView list = main.findViewById(android.R.id.list);
        for (ExternalTransactionData expense : ((ExternalTransactionDataSimpleAdapter) list.getExpandableListAdapter()).syncedTransactions) {
            if (description.equals(expense.description)) {
                return expense;
            }
        }
        return null;
    }

    /** About, then the environment and the data that depends on it, stored for every screen. */
    @Test
    public void startupStoresTheServersData() {
        Intent intent = AppHost.signIn(server, "anna", "EN", "Anna-2024");
        assertTrue(ExpensesDynamicPreference.getCurrencyData(AppHost.app()).currencies.isEmpty());
        assertTrue(ExpensesDynamicPreference.getAppSetup(AppHost.app()).isEmpty());
        startMainScreen(intent);
        assertTrue(AppHost.waitFor(() -> ExpensesDynamicPreference.getMaxFileSize(main) == 5120
                && "Utgiftstyper".equals(ExpensesDynamicPreference.getTitle(main, 162))
                && !ExpensesDynamicPreference.getAppSetup(main).isEmpty(), 20000));

        assertEquals("Anna Berg", ExpensesDynamicPreference.getEnvironment(main).user.name);
        assertTrue(ExpensesDynamicPreference.getEnvironment(main).system.supportsTravelFunctionality);
        assertEquals("NOK", ExpensesDynamicPreference.getDefaultCurrencyCode(main));
        assertEquals(4, ExpensesDynamicPreference.getCurrencyData(main).currencies.size());
        List<String> types = new ArrayList<>();
        for (ExpenseType type : ExpensesDynamicPreference.getExpenseTypes(main, false)) {
            types.add(type.expenseTypeId);
        }
        assertEquals(List.of("HOTEL", "MEAL", "TAXI", "PARKING"), types);
        assertEquals("MIL", ExpensesDynamicPreference.getDefaultMileageExpenseType(main).expenseTypeId);
        assertEquals("km", ExpensesDynamicPreference.getMileageData(main).mileageUnitName);
        assertEquals(1600, ExpensesDynamicPreference.getMaxResolution(main));
    }

    /**
     * The data load's error path: when the server no longer shows the key saved at sign-in, About is refused
     * and the main screen asks about the certificate instead of loading; accepting leads to the
     * login, which checks the server again.
     */
    @Test
    public void changedServerKeyAsksAboutTheCertificateInsteadOfLoading() {
        Intent intent = AppHost.signIn(server, "anna", "EN", "Anna-2024");
        DynamicPreference.setPublicKeyServerCertificate(AppHost.app(), "3082");
        startMainScreen(intent);
        assertTrue(AppHost.waitFor(() -> AppHost.dialogText(R.id.dialog_message) != null, 30000));
        assertEquals(DynamicPreference.getTitle(main, 16), AppHost.dialogText(R.id.dialog_message));
        assertFalse(AppHost.shownTexts(main).contains("Taxi to the airport"));

        AppHost.clickInDialog(R.id.possitiveButton);
        assertEquals(ExpensesAccountSetupActivity.class.getName(), AppHost.nextStartedActivity(5000).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** The stub's expenses and open travels are listed; refreshing picks up a new one. */
    @Test
    public void listShowsServerExpensesAndRefreshPicksUpNewOnes() {
        openMainScreen();
        List<String> texts = AppHost.shownTexts(main);
        assertTrue(texts.containsAll(List.of("Customer visit Oslo", "Conference London", "Taxi to the airport", "245.00 NOK")));

        server.data().addTransaction("anna", input("TAXI", "120", "2024-07-01T00:00:00", "Taxi from the office"));
        shadowOf(main).clickMenuItem(R.id.refreshWhiteMenuItem);
        assertTrue(shownWithin("Taxi from the office", 20000));
    }

    /** On a server without travels: only the expenses are asked for, all listed, in no travel. */
    @Test
    public void withoutTravelsEveryExpenseIsListedOutsideTravels() {
        server.data().system().supportsTravelFunctionality = false;
        openMainScreen();
        List<String> texts = AppHost.shownTexts(main);
        assertTrue(texts.contains("Taxi to the airport"));
        assertFalse(texts.contains("Customer visit Oslo"));
        assertFalse(texts.contains("Not linked to a travel"));
    }

    /**
     * Through the sync timer and the sync service, a queued new expense is added on the server,
     * a queued change updates it and a queued delete removes it; each leaves the queue when done.
     */
    @Test
    public void queuedChangesReachTheServer() {
        openMainScreen();
        queueExpense("MEAL", 99, "Dinner in Bergen");
        assertTrue(AppHost.waitFor(() -> onServer("Dinner in Bergen"), 20000));
        assertTrue(AppHost.waitFor(() -> listedExpense("Dinner in Bergen") != null, 5000));
        assertTrue(db.getAllExternalTransactionUploadData().isEmpty());

        ExternalTransactionData changed = new ExternalTransactionData(listedExpense("Dinner in Bergen"));
        changed.description = "Dinner in Bergen with the team";
        db.storeExternalTransactionUpdateUploadData(new ExternalTransactionUpdateUploadData(
                new ExternalTransactionUploadData(changed, "", null), changed.externalTransactionId, null));
        main.sendBroadcast(new Intent(UPDATE_EXPENSE_LIST));
        assertTrue(AppHost.waitFor(() -> onServer("Dinner in Bergen with the team"), 20000));
        assertTrue(AppHost.waitFor(() -> listedExpense("Dinner in Bergen with the team") != null, 5000));

        db.storeExternalTransactionDataToRemove(listedExpense("Dinner in Bergen with the team"));
        main.sendBroadcast(new Intent(UPDATE_EXPENSE_LIST));
        assertTrue(AppHost.waitFor(() -> !onServer("Dinner in Bergen with the team"), 20000));
        assertTrue(AppHost.waitFor(() -> listedExpense("Dinner in Bergen with the team") == null, 5000));
        assertTrue(db.getAllExternalTransactionUpdateUploadData().isEmpty());
        assertTrue(db.getAllExternalTransactionUploadData().isEmpty());
    }

    /**
     * The sync queue's rules: the expense open in the details screen waits until it is closed; an
     * add the server rejects stays queued with the server's reason, shown in the list, and is not
     * sent again, while the expenses queued after it still go.
     */
    @Test
    public void syncSkipsTheEditedExpenseAndKeepsRejectedOnesWithTheirError() {
        openMainScreen();
        String editedId = db.getNextAvailableId();
        main.lockExpense(editedId);
        assertEquals(editedId, queueExpense("TAXI", 150, "Taxi being edited"));
        String rejectedId = queueExpense("MEAL", 0, "Free lunch");
        queueExpense("HOTEL", 900, "Hotel in Bergen");

        assertTrue(AppHost.waitFor(() -> onServer("Hotel in Bergen"), 30000));
        String reason = "The amount must be greater than zero.";
        assertEquals(reason, db.getExternalTransactionResponse(rejectedId).errorMessage);
        assertTrue(shownWithin(reason, 5000));
        assertFalse(onServer("Taxi being edited"));

        main.unlockExpense();
        assertTrue(AppHost.waitFor(() -> onServer("Taxi being edited")
                && db.getAllExternalTransactionUploadData().size() == 1, 20000));
        assertFalse(onServer("Free lunch"));
        assertEquals("Free lunch", db.getExternalTransactionUploadData(rejectedId).description);
    }

    /** A full list update shows quantities in the mileage unit stored before it, not the one before that. */
    @Test
    public void listUpdateShowsTheStoredMileageUnit() {
        openMainScreen();
        main.lockExpense(db.getNextAvailableId()); // the new mileage stays queued, in the list
        ExpensesDynamicPreference.setMileageData(main, new MileageData("mi", 0.000621, "MIL", List.of("MIL")));
        ExternalTransactionData trip = new ExternalTransactionData(ExpensesDynamicPreference.getExpenseType(main, "MIL"), "NOK");
        trip.quantity = 12;
        trip.description = "Drive to Drammen";
        db.storeExternalTransactionUploadData(new ExternalTransactionUploadData(trip, "", null));
        main.sendBroadcast(new Intent(UPDATE_EXPENSE_LIST));
        assertTrue(shownWithin("12.00 mi", 10000));
    }

    /**
     * With the documents API: a document the API refuses after its new expense, or its change, was
     * sent stays queued with it, and reaches the expense once the API takes it.
     */
    @Test
    public void refusedDocumentStaysQueuedUntilTheDocumentsApiTakesIt() throws Exception {
        server.data().system().useDocumentsAPI = true;
        server.data().addTransaction("anna", input("TAXI", "120", "2024-07-01T00:00:00", "Taxi from the office"));
        openMainScreen();
        AppHost.trustStubAsPlatform(true); // the documents API is checked against the platform's trust
        File photo = new File(main.getCacheDir(), "receipt.jpg");
        Files.write(photo.toPath(), new byte[4096]);
        DocumentUpload receipt = new DocumentUpload("receipt.jpg", Base64.encodeToString(new byte[4096], Base64.NO_WRAP), photo.getPath());
        server.data().setMaxFileSizeKb(1);

        ExternalTransactionData expense = new ExternalTransactionData(ExpensesDynamicPreference.getExpenseType(main, "TAXI"), "NOK");
        expense.amount = 80;
        expense.description = "Taxi with a receipt";
        db.storeExternalTransactionUploadData(new ExternalTransactionUploadData(expense, "", receipt));
        main.sendBroadcast(new Intent(UPDATE_EXPENSE_LIST));
        assertTrue(AppHost.waitFor(() -> onServer("Taxi with a receipt") && queuedDocumentFor(serverId("Taxi with a receipt")), 20000));

        ExternalTransactionData changed = new ExternalTransactionData(listedExpense("Taxi from the office"));
        changed.description = "Taxi from the office, with its receipt";
        db.storeExternalTransactionUpdateUploadData(new ExternalTransactionUpdateUploadData(
                new ExternalTransactionUploadData(changed, "", receipt), changed.externalTransactionId, null));
        assertTrue(AppHost.waitFor(() -> onServer("Taxi from the office, with its receipt")
                && queuedDocumentFor(changed.externalTransactionId), 20000));

        server.data().setMaxFileSizeKb(5120);
        assertTrue(AppHost.waitFor(() -> Stream.of("Taxi with a receipt", "Taxi from the office, with its receipt").allMatch(
                description -> listedExpense(description) != null && listedExpense(description).documents.size() == 1), 30000));
        assertTrue(server.data().transactions("anna").stream().filter(t -> t.description.contains("receipt"))
                .allMatch(t -> t.documents.size() == 1) && db.getAllExternalTransactionUpdateUploadData().isEmpty());
    }

    private String serverId(String description) {
        return server.data().transactions("anna").stream().filter(t -> description.equals(t.description)).findFirst().get().id;
    }

    private boolean queuedDocumentFor(String externalTransactionId) {
        return db.getAllExternalTransactionUpdateUploadData().stream().anyMatch(
                update -> externalTransactionId.equals(update.externalTransactionId) && update.documentToAdd != null);
    }

    private static StubData.TransactionInput input(String type, String amount, String date, String description) {
        StubData.TransactionInput input = new StubData.TransactionInput();
        input.expenseTypeId = type;
        input.amount = amount;
        input.date = date;
        input.description = description;
        return input;
    }
}
