package com.pelbefen.expenses.claims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelbefen.expenses.AppHost;
import com.pelbefen.expenses.R;
import com.pelbefen.expenses.screen.ClaimsFragment;
import com.pelbefen.expenses.screen.ExpensesViewPagerFragment;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.robolectric.Shadows.shadowOf;

/** J17-J21: the Claims tab against the stub's public REST API (anna's claims 7001-7003). */
@RunWith(RobolectricTestRunner.class)
public class ClaimsTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        server.data().system().useClaims = true;
        // The REST client (OkHttp) checks certificates against the device's trusted ones only, as
        // a company server's would pass: here the device trusts the stub's certificate.
        System.setProperty("javax.net.ssl.trustStore", StubServer.KEYSTORE_PATH);
        System.setProperty("javax.net.ssl.trustStorePassword", StubServer.KEYSTORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @After
    public void stopServer() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        server.stop();
    }

    @Test
    public void claimsTabListsActiveClaimsOfShownTravelTypesAndDeletesOne() {
        server.publicApi().createClaim(server.data().user("anna"), "Old form trip", "OLD", "2024-03-01T00:00:00");
        ShadowLog.stream = System.out;
        FragmentActivity main = openClaimsTab();

        // Newest first within each group: the draft, then the submitted ones; the claim of a travel
        // type the app does not show (OLD) is left out.
        assertEquals(Arrays.asList("Customer meeting Bergen", "Trade fair Hamburg", "Workshop Trondheim"), listedClaims(main));

        // A claim sent to a no-amendments workflow (INT, in progress) can't be deleted.
        longClickClaim(main, "Trade fair Hamburg");
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).isEnabled());

        longClickClaim(main, "Customer meeting Bergen");
        clickInPopup(0);
        AppHost.clickInDialog(R.id.possitiveButton);
        assertTrue(AppHost.waitFor(() -> listedClaims(main).size() == 2, 30000));
        assertEquals(Arrays.asList("Trade fair Hamburg", "Workshop Trondheim"), listedClaims(main));
        assertEquals(3, server.publicApi().claims("anna", null).size());
    }

    @Test
    public void newClaimPostedFromATravelTypeAppearsInTheList() {
        ShadowLog.stream = System.out;
        FragmentActivity main = openClaimsTab();

        main.findViewById(R.id.add_claim).performClick();
        AppHost.idle();
        ListFragment types = (ListFragment) shownScreen(main);
        // The types shown in the app (display flag 3), not the old form.
        assertEquals(Arrays.asList("Domestic travel", "International travel"), rowTexts(types.getListView(), R.id.listSingleLineText));
        clickRow(types.getListView(), 0);

        View edit = shownScreen(main).getView();
        View save = edit.findViewById(R.id.edit_claim_save_button);
        assertFalse(save.isEnabled());
        ((TextView) edit.findViewById(R.id.edit_claim_purpose).findViewById(R.id.text)).setText("Sales kick-off Oslo");
        save.performClick();

        assertTrue(AppHost.waitFor(() -> listedClaims(main).contains("Sales kick-off Oslo"), 30000));
        PublicApiStore.Claim created = server.publicApi().claims("anna", null).stream()
                .filter(c -> c.purpose.equals("Sales kick-off Oslo")).findFirst().get();
        assertEquals("DOM", created.travelType);
        assertEquals(0, created.isReady);
    }

    // ---------------------------------------------------------------------------------------

    /** Signs anna in and selects the Claims tab once it shows its claims. */
    private FragmentActivity openClaimsTab() {
        FragmentActivity main = (FragmentActivity) AppHost.start(AppHost.signIn(server, "anna", "EN", "Anna-2024"));
        assertTrue("claims listed", AppHost.waitFor(() -> claimsTab(main) != null && !listedClaims(main).isEmpty(), 60000));
        TabLayout tabs = main.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        AppHost.idle();
        return main;
    }

    private static ClaimsFragment claimsTab(FragmentActivity main) {
        ExpensesViewPagerFragment pager = (ExpensesViewPagerFragment) main.getSupportFragmentManager().findFragmentByTag("ExpensesViewPagerFragment");
        ClaimsFragment claims = pager == null ? null : pager.getClaimsFragment();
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

    /** The flat list position of the claim row with that purpose. */
    private static int claimRow(ExpandableListView list, String purpose) {
        AppHost.idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.travel_expense_item_purpose);
            if (text != null && purpose.equals(text.getText().toString())) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        throw new AssertionError("no row " + purpose);
    }

    private static void longClickClaim(FragmentActivity main, String purpose) {
        ExpandableListView list = claimsTab(main).getExpandableListView();
        int position = claimRow(list, purpose);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
        listener.onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        AppHost.idle();
    }

    private static void clickClaim(FragmentActivity main, String purpose) {
        ExpandableListView list = claimsTab(main).getExpandableListView();
        int position = claimRow(list, purpose);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        AppHost.idle();
    }

    /** The texts of the view with that id in each row of a list, as its adapter makes them. */
    private static List<String> rowTexts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Taps the row at that position of a list. */
    private static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        AppHost.idle();
    }

    /** Clicks the item at that index of the popup menu shown last. */
    private static void clickInPopup(int index) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().getItem(index);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        AppHost.idle();
    }
}
