/*
 * Two UI tests of the typed-route mileage flow against a StubServer. The first signs in and opens
 * the manual route screen. It picks a start, an end and one waypoint from suggestion drop-downs,
 * then confirms the route on the map. It checks the expense details, saves, and polls the server
 * until the synced transaction appears. The second test puts a lone autocomplete field with a
 * places adapter in a bare activity and shows that suggestions are requested only from the third
 * character. The pick, clickMenu and text helpers are shared by both, and each step idles the host
 * so queued UI work has run before the next check.
 */
package com.pelbefen.expenses.mileage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbefen.expenses.AppHost;
import com.pelbefen.expenses.R;
import com.pelbefen.expenses.adapter.PlacesAutoCompleteAdapter;
import com.pelbefen.expenses.screen.MainActivity;
import com.pelbefen.expenses.service.SyncService;
import com.pelbefen.expenses.view.ClearableAutoCompleteTextView;
import com.pelbefen.stub.StubData;
import com.pelbefen.stub.StubServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Mileage by a typed route, with Places suggestions and Directions from the Google stand-in,
 * saved and synced to the stub server; and the suggestions' minimum input.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // windows are marked visible, so suggestion drop-downs show
public class ManualRouteTest {
    /**
     * Replaced for each test in startServer and stopped in stopServer.
     */
    private StubServer server;

    /**
     * Setup leaves the platform trust flag alone; each test turns it on at the point it needs it.
     */
    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    /**
     * The trust flag is reset before the server stops, so the next test starts with it off whether
     * or not this one enabled it.
     */
    @After
    public void stopServer() {
        AppHost.trustStubAsPlatform(false);
        server.stop();
    }

    @Test
    public void routeViaAPlaceBecomesMileageExpense() {
        Intent mainIntent = AppHost.signIn(server, "anna", "EN", "Anna-2024");
        // Made available before the screen starts; the sync checked at the end of this test runs
        // through it.
        AppHost.provideService(SyncService.class);
        MainActivity main = (MainActivity) AppHost.start(mainIntent);
        // Turned on after the screen starts but before any suggestions or directions are
        // requested.
        AppHost.trustStubAsPlatform(true);
        AppHost.focusWindow(main);
        // contains, not equals, so the check still passes if the same request also asks for other
        // permissions.
        assertTrue(AppHost.answerPermissionRequest(main, true).contains("android.permission.WRITE_EXTERNAL_STORAGE")); // storage, asked at start
        // findViewById can return null before the screen is laid out, so the button is checked for
        // null before its visibility, for up to 30 s.
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.manual_route) != null
                && main.findViewById(R.id.manual_route).getVisibility() == View.VISIBLE, 30000));
        main.findViewById(R.id.manual_route).performClick();
        AppHost.idle();

        // The route fragment is found by tag; each endpoint row inside it holds a field with the
        // shared id manual_route_child_text.
        View route = main.getFragmentByTag("ExpensesManualRouteFragment").getView();
        // The typed prefix must produce at least one suggestion, because pick taps whichever comes
        // first.
        pick(route.findViewById(R.id.manual_route_from).findViewById(R.id.manual_route_child_text), "Oslo Cen");
        pick(route.findViewById(R.id.manual_route_to).findViewById(R.id.manual_route_child_text), "holmenkollen");
        // The new via row is laid out only after idling, and only then can its field be found
        // inside viaListLayout.
        main.findViewById(R.id.add_waypoint).performClick();
        AppHost.idle();
        pick(route.findViewById(R.id.viaListLayout).findViewById(R.id.manual_route_child_text), "Royal Pal");
        clickMenu(main, R.id.menuDone);

        // The map draws the route from the directions, then "Done" takes its snapshot.
        assertTrue(AppHost.waitFor(() -> main.getMapMode() == 3 && menuItem(main, R.id.item_done).isVisible(), 20000));
        // item_done is a different menu item from menuDone, and it only becomes visible once the
        // map has drawn the route.
        clickMenu(main, R.id.item_done);
        assertTrue(AppHost.waitFor(() -> main.getFragmentByTag("ExpenseDetailsFragment") != null
                && main.getFragmentByTag("ExpenseDetailsFragment").isResumed(), 10000));

        View details = main.getFragmentByTag("ExpenseDetailsFragment").getView();
        assertEquals("Mileage own car", text(details, R.id.expenseTypeText));
        // The ends and the via are joined with " -> " in route order: start (Oslo Cen), via (Royal
        // Pal), end (holmenkollen), although the via was entered last.
        assertEquals("Jernbanetorget 1, 0154 Oslo, Norway -> Slottsplassen 1, 0010 Oslo, Norway -> Kongeveien 5, 0787 Oslo, Norway",
                text(details, R.id.expenseDescriptionText));
        // The stub's legs, 1440 m + 6169 m (great-circle), in km (stub-data.json: factor 0.001).
        assertEquals("7.61", text(details, R.id.expenseQuantityText));
        // The label carries the unit, while the value field holds only the number.
        assertTrue(text(details, R.id.expenseQuantityLabel).endsWith("(km)"));
        assertNotNull(((ImageView) details.findViewById(R.id.expensePhoto)).getDrawable()); // the map's snapshot

        // Saved, the sync sends it to the back end with its quantity and the snapshot.
        details.findViewById(R.id.save).performClick();
        // The one-slot array lets the lambda keep the matched transaction, since a captured local
        // must be effectively final.
        StubData.Transaction[] sent = new StubData.Transaction[1];
        assertTrue(AppHost.waitFor(() -> (sent[0] = server.data().transactions("anna").stream()
                .filter(t -> t.description.startsWith("Jernbanetorget")).findFirst().orElse(null)) != null, 30000));
        // Expense type MIL; the quantity is the unrounded 1440 m + 6169 m = 7609 m × 0.001 = 7.609
        // km, which the screen showed as 7.61.
        assertEquals("MIL", sent[0].expenseTypeId);
        assertEquals(7.609, sent[0].quantity, 1e-9);
        // The single document is the map snapshot checked on the details screen.
        assertEquals(1, sent[0].documents.size());
    }

    @Test
    public void fewerThanThreeCharactersAskNothing() {
        AppHost.trustStubAsPlatform(true);
        // A bare Activity hosts the field, so none of the app's own screens play a part.
        Activity activity = Robolectric.setupActivity(Activity.class);
        ClearableAutoCompleteTextView field = new ClearableAutoCompleteTextView(activity);
        // Threshold 1 lets the field itself filter from the first character, so the
        // three-character minimum seen below comes from the adapter.
        field.setThreshold(1);
        field.setAdapter(new PlacesAutoCompleteAdapter(activity, null));
        activity.setContentView(field);
        AppHost.focusWindow(activity);

        field.requestFocus();
        field.setText("O");
        field.setText("Os");
        // After idling, neither one- nor two-character text has opened a popup.
        AppHost.idle();
        assertFalse(field.isPopupShowing());
        field.setText("Osl");
        assertTrue(AppHost.waitFor(() -> field.isPopupShowing(), 10000));
        // Exactly one request went out, for the three-character text; the shorter texts sent
        // nothing.
        assertEquals(Arrays.asList("/place/autocomplete/json?sensor=false&input=Osl"), server.googleApi().requests());
    }

    /** Types into a place field and taps the first suggestion of its drop-down, as a user would. */
    private static void pick(ClearableAutoCompleteTextView field, String typed) {
        field.requestFocus();
        field.setText(typed);
        assertTrue(AppHost.waitFor(() -> field.isPopupShowing() && field.getAdapter().getCount() > 0, 10000));
        // The drop-down list is read from the field's private mPopup by reflection, because it is
        // not exposed publicly.
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        // Clicking row 0 with its own item id mimics a tap on the first suggestion.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        AppHost.idle();
        // Confirms that a suggestion was chosen, not just that text was typed.
        assertTrue(field.getIsItemSelected());
    }

    private static MenuItem menuItem(MainActivity main, int id) {
        return main.getToolbar().getMenu().findItem(id);
    }

    /**
     * Idles first so the toolbar menu reflects the latest state, then asserts the item is visible
     * before invoking it.
     */
    private static void clickMenu(MainActivity main, int id) {
        AppHost.idle();
        assertTrue(menuItem(main, id).isVisible());
        main.getToolbar().getMenu().performIdentifierAction(id, 0);
        AppHost.idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
