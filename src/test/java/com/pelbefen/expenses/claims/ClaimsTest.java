package com.pelbefen.expenses.claims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelbefen.expenses.AppHost;
import com.pelbefen.expenses.R;
import com.pelbefen.expenses.screen.ClaimsFragment;
import com.pelbefen.expenses.screen.ExpensesFragment;
import com.pelbefen.expenses.screen.ExpensesViewPagerFragment;
import com.pelbefen.expenses.storage.ExternalTransactionsStorage;
import com.pelbefen.expenses.webservice.TravelExpensesService;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.screen.ExpandableListFragment;
import com.pelbefen.screen.ToolbarActivityBase;
import com.pelbefen.stub.PublicApiStore;
import com.pelbefen.stub.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.robolectric.Shadows.shadowOf;

/** The Claims tab against the stub's public REST API (anna's claims 7001-7003). */
@RunWith(RobolectricTestRunner.class)
public class ClaimsTest {
    /**
     * Each test starts its own stub and stops it in stopServer, so no test sees data another one
     * changed.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // A claims back end: claims on, travels (the other back end's way to group expenses) off.
        server.data().system().useClaims = true;
        server.data().system().supportsTravelFunctionality = false;
        server.data().system().systemType = "AGRESSO";
        // A fresh app process: no database, claims, travel types or expenses kept from an earlier test.
        AppHost.freshProcess();
        // These are static singletons that live as long as the test JVM, so they are emptied here
        // as well as by the process reset. Otherwise cached travel types or stored transactions
        // from an earlier test would show up in this one.
        TravelExpensesService.INSTANCE.clearCache();
        ExternalTransactionsStorage.INSTANCE.clear();
        // The REST client (OkHttp) checks certificates against the device's trusted ones only, as
        // a company server's would pass: here the device trusts the stub's certificate.
        AppHost.trustStubAsPlatform(true);
    }

    @After
    public void stopServer() {
        // Trust is undone before the stub stops, so a later test that does not ask for it gets the
        // device's normal trust.
        AppHost.trustStubAsPlatform(false);
        server.stop();
    }

    @Test
    public void claimsTabListsActiveClaimsOfShownTravelTypesAndDeletesOne() {
        // This claim has the travel type OLD, which the app does not show, so it should be left
        // out of the list below.
        server.publicApi().createClaim(server.data().user("anna"), "Old form trip", "OLD", "2024-03-01T00:00:00");
        FragmentActivity main = openClaimsTab();

        // Newest first within each group: the draft, then the submitted ones; the claim of a travel
        // type the app does not show (OLD) is left out.
        assertEquals(Arrays.asList("Customer meeting Bergen", "Trade fair Hamburg", "Workshop Trondheim"), listedClaims(main));
        // The drafts group header is the preference title with key 273. The group is matched by
        // title because rows carry no group id.
        assertEquals(ExpensesDynamicPreference.getTitle(main, 273), groupOf(main, "Customer meeting Bergen"));
        assertEquals(ExpensesDynamicPreference.getTitle(main, 274), groupOf(main, "Workshop Trondheim"));

        // A claim sent to a no-amendments workflow (INT, in progress) can't be deleted.
        longClickClaim(main, "Trade fair Hamburg");
        // Item 0 of the claim's popup is delete. Here it is present but disabled.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).isEnabled());

        longClickClaim(main, "Customer meeting Bergen");
        // Delete, then confirm in the dialog. Nothing is sent to the stub before the confirm.
        clickInPopup(0);
        AppHost.clickInDialog(R.id.possitiveButton);
        // Deleting happens in the background, so the test polls for up to 30 s instead of
        // asserting at once.
        assertTrue(AppHost.waitFor(() -> listedClaims(main).size() == 2, 30000));
        assertEquals(Arrays.asList("Trade fair Hamburg", "Workshop Trondheim"), listedClaims(main));
        // The stub held 4 claims for anna (7001-7003 plus the OLD one). One deleted leaves 3,
        // including the OLD claim the app never listed.
        assertEquals(3, server.publicApi().claims("anna", null).size());
    }

    @Test
    public void newClaimPostedFromATravelTypeAppearsInTheList() {
        FragmentActivity main = openClaimsTab();

        View add = main.findViewById(R.id.add_claim);
        // The add button only counts if it is actually visible on the Claims tab, not just present
        // in the layout.
        assertTrue(add.isShown());
        add.performClick();
        AppHost.idle();
        ListFragment types = (ListFragment) shownScreen(main);
        // The types shown in the app (display flag 3), not the old form.
        assertEquals(Arrays.asList("Domestic travel", "International travel"), rowTexts(types.getListView(), R.id.listSingleLineText));
        // Row 0 is "Domestic travel", which the stub stores as travel type DOM.
        clickRow(types.getListView(), 0);

        View edit = shownScreen(main).getView();
        View save = edit.findViewById(R.id.edit_claim_save_button);
        // Save stays disabled until a purpose is typed.
        assertFalse(save.isEnabled());
        ((TextView) edit.findViewById(R.id.edit_claim_purpose).findViewById(R.id.text)).setText("Sales kick-off Oslo");
        save.performClick();

        assertTrue(AppHost.waitFor(() -> listedClaims(main).contains("Sales kick-off Oslo"), 30000));
        PublicApiStore.Claim created = server.publicApi().claims("anna", null).stream()
                .filter(c -> c.purpose.equals("Sales kick-off Oslo")).findFirst().get();
        assertEquals("DOM", created.travelType);
        // 0 means the new claim is a draft. Submitting sets it to 1.
        assertEquals(0, created.isReady);
    }

    @Test
    public void syncedExpenseLinkedToTheDraftBecomesOneOfItsLines() {
        FragmentActivity main = openClaimsTab();

        // A synced expense, long-pressed in the expenses list and linked to the draft claim.
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
        AppHost.idle();
        ExpandableListView expenses = expensesTab(main).getExpandableListView();
        longClickRow(expenses, rowWith(expenses, R.id.expense_child_description, "Lunch with a customer"));
        clickInPopup(0);
        ListFragment link = (ListFragment) shownScreen(main);
        // The link screen loads its claims in the background. Three rows means the load has
        // finished.
        assertTrue(AppHost.waitFor(() -> link.getListAdapter().getCount() == 3, 30000));
        clickRow(link.getListView(), rowWith(link.getListView(), R.id.travel_expense_item_purpose, "Customer meeting Bergen"));
        assertTrue(AppHost.waitFor(() -> shownScreen(main) instanceof ExpensesViewPagerFragment, 30000));
        // The draft took the expense although its other line lacks a project (the service's 422
        // for a draft counts as done), and the expense left the expenses list.
        assertEquals("5002", server.publicApi().claim("anna", 7001).expenseLines.get(1).expenseId);
        assertFalse(rowTexts(expensesTab(main).getExpandableListView(), R.id.expense_child_description).contains("Lunch with a customer"));

        // The claim opened from the Claims tab shows both lines, newest first; a line opens.
        openClaim(main, "Customer meeting Bergen");
        ListView lines = shownScreen(main).getView().findViewById(R.id.claim_detail_lines_list);
        assertEquals(Arrays.asList("Lunch with a customer", "Taxi from Flesland"), rowTexts(lines, R.id.expense_child_description));
        // Row 0 is the lunch, because the list is newest first.
        clickRow(lines, 0);
        assertEquals("Lunch with a customer", ((TextView) shownScreen(main).getView().findViewById(R.id.expense_line_description)).getText().toString());
    }

    @Test
    public void claimEditsAndACostCategoryForAllLinesAreSavedAsOnePatchThenSubmitted() {
        // The draft holds a second line, the synced lunch (the stub answers 422: the taxi line lacks a project).
        try {
            server.publicApi().importExpenses(server.data().user("anna"), 7001, Arrays.asList("5002"));
        } catch (PublicApiStore.Invalid expected) {
            // the lines were taken all the same
        }
        FragmentActivity main = openClaimsTab();
        openClaim(main, "Customer meeting Bergen");

        // The taxi line (second, newest first) has no project, a required cost category: submitting is refused.
        View details = shownScreen(main).getView();
        details.findViewById(R.id.claim_detail_submit_button).performClick();
        AppHost.idle();
        assertEquals("Line 2: The line has errors", snackbarText(main));

        // Edit: a new purpose, kept as a pending change until saved.
        clickMenuItem(main, DynamicPreference.getTitle(main, 102));
        View edit = shownScreen(main).getView();
        ((TextView) edit.findViewById(R.id.edit_claim_purpose).findViewById(R.id.text)).setText("Customer meetings Bergen");
        edit.findViewById(R.id.edit_claim_save_button).performClick();
        AppHost.idle();
        // The stub still holds the old purpose. The edit stays on the device until the details
        // screen's Save sends it.
        assertEquals("Customer meeting Bergen", server.publicApi().claim("anna", 7001).purpose);

        // A project picked from the list, applied to all lines.
        shownScreen(main).getView().findViewById(R.id.claim_detail_apply_cost_categories).performClick();
        AppHost.idle();
        ListView categories = ((ListFragment) shownScreen(main)).getListView();
        // Row 1 is "Project", the category picked next.
        assertEquals(Arrays.asList("Cost centre", "Project"), rowTexts(categories, R.id.list_two_lines_value));
        clickRow(categories, 1);
        ExpandableListView values = ((ExpandableListFragment) shownScreen(main)).getExpandableListView();
        // Cost category values load in the background. The wait ends once at least one group is
        // shown.
        assertTrue(AppHost.waitFor(() -> values.getExpandableListAdapter().getGroupCount() > 0, 30000));
        clickRow(values, rowWith(values, R.id.list_two_lines_description, "Mobile app"));
        shownScreen(main).getView().findViewById(R.id.cost_categories_apply_to_all_button).performClick();
        AppHost.idle();
        // Applying a value to all lines asks for confirmation first.
        AppHost.clickInDialog(R.id.possitiveButton);

        // Save sends the pending changes as one patch, which the stub applies.
        details = shownScreen(main).getView();
        assertEquals("Customer meetings Bergen", ((TextView) details.findViewById(R.id.claim_detail_purpose)).getText().toString());
        details.findViewById(R.id.claim_detail_save_button).performClick();
        assertTrue(AppHost.waitFor(() -> server.publicApi().claim("anna", 7001).purpose.equals("Customer meetings Bergen"), 30000));
        // The app has taken the answer (its saving dialog closed) before the next tap.
        assertTrue(AppHost.waitFor(() -> AppHost.shownDialog() == null, 30000));
        for (PublicApiStore.Line line : server.publicApi().claim("anna", 7001).expenseLines) {
            // "Mobile app" is stored as P-20. Every line must carry it, including the taxi line
            // that had no project before.
            assertEquals("P-20", line.dim("dim2"));
        }

        // Submit marks it ready; the claim closes and is listed among the submitted ones.
        details.findViewById(R.id.claim_detail_submit_button).performClick();
        // Once submitted, the claim's screen closes and the tabs show again.
        assertTrue(AppHost.waitFor(() -> shownScreen(main) instanceof ExpensesViewPagerFragment, 30000));
        assertEquals(1, server.publicApi().claim("anna", 7001).isReady);
        // The Claims tab reloads its list in the background on showing again.
        String submitted = ExpensesDynamicPreference.getTitle(main, 274);
        // The group only changes after the background reload, so the test polls.
        assertTrue(AppHost.waitFor(() -> submitted.equals(groupOf(main, "Customer meetings Bergen")), 30000));
    }

    // ---------------------------------------------------------------------------------------

    /** Signs anna in and selects the Claims tab once it shows its claims. */
    private FragmentActivity openClaimsTab() {
        FragmentActivity main = (FragmentActivity) AppHost.start(AppHost.signIn(server, "anna", "EN", "Anna-2024"));
        // claimsTab is null until the fragment has a view, and the list is empty until the first
        // load. The wait needs both.
        assertTrue("claims listed", AppHost.waitFor(() -> claimsTab(main) != null && !listedClaims(main).isEmpty(), 60000));
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Tab 1 is Claims. It is selected only after its list has loaded.
        tabs.getTabAt(1).select();
        AppHost.idle();
        return main;
    }

    /** Taps the claim with that purpose in the Claims tab, which opens its details. */
    private static void openClaim(FragmentActivity main, String purpose) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        AppHost.idle();
        ExpandableListView claims = claimsTab(main).getExpandableListView();
        clickRow(claims, rowWith(claims, R.id.travel_expense_item_purpose, purpose));
    }

    /** The header of the Claims tab's group that lists the claim with that purpose. */
    private static String groupOf(FragmentActivity main, String purpose) {
        ExpandableListView list = claimsTab(main).getExpandableListView();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Passing a null convertView makes the adapter build a fresh row, so rows that are
                // not laid out can be read too.
                TextView text = adapter.getChildView(g, c, false, null, list).findViewById(R.id.travel_expense_item_purpose);
                if (purpose.equals(text.getText().toString())) {
                    return ((TextView) adapter.getGroupView(g, true, null, list).findViewById(R.id.travel_expense_header_title)).getText().toString();
                }
            }
        }
        // Null when no group lists that purpose.
        return null;
    }

    private static ExpensesFragment expensesTab(FragmentActivity main) {
        ExpensesViewPagerFragment pager = (ExpensesViewPagerFragment) main.getSupportFragmentManager().findFragmentByTag("ExpensesViewPagerFragment");
        return pager.getExpensesFragment();
    }

    private static ClaimsFragment claimsTab(FragmentActivity main) {
        ExpensesViewPagerFragment pager = (ExpensesViewPagerFragment) main.getSupportFragmentManager().findFragmentByTag("ExpensesViewPagerFragment");
        ClaimsFragment claims = pager == null ? null : pager.getClaimsFragment();
        // Null until the pager and its Claims fragment exist and the fragment has a view, so
        // callers can poll on it.
        return claims != null && claims.getView() != null ? claims : null;
    }

    /** The screen shown in the main screen's place (the last one opened). */
    private static Fragment shownScreen(FragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_full_screen);
    }

    /** The purposes of the claims listed in the Claims tab, as its rows show them. */
    private static List<String> listedClaims(FragmentActivity main) {
        List<String> purposes = new ArrayList<>();
        ClaimsFragment claims = claimsTab(main);
        if (claims == null) {
            // An empty list while the tab is not ready, so waitFor conditions can poll without a
            // null check.
            return purposes;
        }
        ExpandableListView list = claims.getExpandableListView();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                purposes.add(((TextView) adapter.getChildView(g, c, false, null, list)
                        .findViewById(R.id.travel_expense_item_purpose)).getText().toString());
            }
        }
        return purposes;
    }

    /** Lays the list out tall enough to show every row; the position of the row whose view with that id shows the text. */
    private static int rowWith(AbsListView list, int textId, String text) {
        AppHost.idle();
        // An exact 720 x 6000 measure lays out every row as a child. With a normal height, rows
        // off screen would have no child view and could not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 6000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && text.equals(view.getText().toString())) {
                // Child indexes start at the first visible position, so this converts the child
                // index back to an adapter position.
                return list.getFirstVisiblePosition() + i;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Long-presses the row at that position, as the list reports a long press. */
    private static void longClickRow(AbsListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The listener is called directly instead of sending a touch event. The list must already
        // have a long-click listener set.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        AppHost.idle();
    }

    private static void longClickClaim(FragmentActivity main, String purpose) {
        ExpandableListView list = claimsTab(main).getExpandableListView();
        longClickRow(list, rowWith(list, R.id.travel_expense_item_purpose, purpose));
    }

    /** The texts of the view with that id in the rows of a list that have one, as its adapter makes them. */
    private static List<String> rowTexts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A new row is built for each position, so texts of rows off screen are included too.
            TextView text = list.getAdapter().getView(i, null, list).findViewById(textId);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** Taps the row at that position of a list. */
    private static void clickRow(AbsListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // A row off screen has no child view, so one is built from the adapter to pass to the
        // click.
        if (row == null) {
            row = list.getAdapter().getView(position, null, list);
        }
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppHost.idle();
    }

    /** Clicks the item with that title in the toolbar's options menu. */
    private static void clickMenuItem(FragmentActivity main, String title) {
        // The menu is rebuilt first so it holds the items of the screen shown now.
        main.invalidateOptionsMenu();
        AppHost.idle();
        Menu menu = ((ToolbarActivityBase) main).getToolbar().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The text of the snackbar shown last in the main screen, or null. */
    private static String snackbarText(FragmentActivity main) {
        View text = main.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        // Null when no snackbar has been shown.
        return text instanceof TextView ? ((TextView) text).getText().toString() : null;
    }

    /** Clicks the item at that index of the popup menu shown last. */
    private static void clickInPopup(int index) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().getItem(index);
        // The item is clicked through the shadow's listener, because the popup is never drawn on
        // screen here.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        AppHost.idle();
    }
}
