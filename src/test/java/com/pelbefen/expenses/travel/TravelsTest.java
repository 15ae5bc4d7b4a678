/*
 * Exercises travel grouping on the expenses list against the stub server. It covers linking an
 * expense to a travel, moving it out, a refused move, submitting ready and not-ready travels, and
 * opening the browser to edit. Each test signs in and waits until the seeded expenses show, then
 * drives the list through views found by their visible text. find walks the view tree, rowOf
 * climbs to the list row and groupOf reads the header above a row. Titles come from
 * ExpensesDynamicPreference by number, and results are checked both on screen and in the stub's
 * data.
 */
package com.pelbefen.expenses.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelbefen.expenses.AppHost;
import com.pelbefen.expenses.R;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Travels on the expenses list of a UNIT4EXPENSES back end (the stub's System type). The
 * stub seeds "Customer visit Oslo" (1001, ready: its taxi 5001 lies within its dates),
 * "Conference London" (1002, no expenses, so not ready) and the lunch 5002 linked to no travel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class TravelsTest {
    /**
     * Visible texts used to locate rows; they must match exactly what the seeded data puts on the
     * list.
     */
    private static final String OSLO = "Customer visit Oslo";
    private static final String LONDON = "Conference London";
    private static final String LUNCH = "Lunch with a customer";
    private static final String TAXI = "Taxi to the airport";

    private StubServer server;
    /**
     * The activity signIn started; every view search begins at its decor view.
     */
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
    public void linkingAnExpenseShowsItUnderThatTravel() {
        signIn();
        linkVia(LUNCH, LONDON);

        // The list is rebuilt after the server answers, so the new group is polled; afterwards no
        // dialog may be showing and the other expense stays under its travel.
        assertTrue(AppHost.waitFor(() -> LONDON.equals(groupOf(LUNCH)), 20000));
        assertNull(AppHost.shownDialog());
        assertEquals(OSLO, groupOf(TAXI));
        assertEquals("[5002]", server.data().travel("anna", "1002").transactionIds.toString());
    }

    /** The last row of the travels list (shown when the expense has a travel) takes it out of any travel. */
    @Test
    public void anExpenseCanBeMovedOutOfItsTravel() {
        signIn();
        // Passing null taps the last row of the travels list instead of a named travel.
        View last = linkVia(TAXI, null);

        assertEquals(title(243), ((TextView) last.findViewById(R.id.list_two_lines_value)).getText().toString());
        assertTrue(AppHost.waitFor(() -> title(236).equals(groupOf(TAXI)), 20000));
        assertTrue(server.data().travel("anna", "1001").transactionIds.isEmpty());
    }

    /** The stub refuses a move into a travel submitted meanwhile: the user is told, nothing moves. */
    @Test
    public void aRefusedMoveLeavesTheExpenseWhereItWas() {
        signIn();
        // Submitting the target travel on the stub after the list loaded makes the app's view out
        // of date, so the move is attempted and then refused.
        server.data().submitTravel("anna", "1001");
        linkVia(LUNCH, OSLO);

        assertTrue(AppHost.waitFor(() -> title(246).equals(AppHost.dialogText(R.id.dialog_message)), 20000));
        AppHost.clickInDialog(R.id.possitiveButton);
        assertFalse(main.findViewById(android.R.id.list) instanceof ExpandableListView);
        // The stub's data must be unchanged: the first travel still holds only 5001 and the second
        // none.
        assertEquals("[5001]", server.data().travel("anna", "1001").transactionIds.toString());
        assertTrue(server.data().travel("anna", "1002").transactionIds.isEmpty());
    }

    @Test
    public void submittingAReadyTravelSubmitsItOnTheStubAndANotReadyOneCannotBeSubmitted() {
        signIn();
        openTravel(OSLO);
        // This travel is ready, so its submit button is enabled and the stub must record the
        // submit.
        main.findViewById(R.id.travel_detail_submit_button).performClick();

        assertTrue(AppHost.waitFor(() -> title(255).equals(AppHost.dialogText(R.id.dialog_message)), 20000));
        assertTrue(server.data().travel("anna", "1001").submitted);
        AppHost.clickInDialog(R.id.possitiveButton);
        // Once confirmed, the submitted travel's title must no longer be shown anywhere in the
        // window.
        assertNull(find(main.getWindow().getDecorView(), OSLO));

        openTravel(LONDON);
        // A travel with no expenses gets a disabled submit button and an error built from title
        // 244 with the travel's name; clicking anyway shows no dialog and submits nothing.
        View submit = main.findViewById(R.id.travel_detail_submit_button);
        assertFalse(submit.isEnabled());
        assertTrue(main.findViewById(R.id.travel_detail_error).isShown());
        assertEquals(ExpensesDynamicPreference.getTitle(main, 244, LONDON),
                ((TextView) main.findViewById(R.id.travel_detail_error_text)).getText().toString());
        submit.performClick();
        AppHost.idle();
        assertNull(AppHost.shownDialog());
        assertFalse(server.data().travel("anna", "1002").submitted);
    }

    /** The stub refuses a travel that stopped being ready after the list loaded; the app offers the browser. */
    @Test
    public void aRefusedSubmitOffersToEditTheTravelInTheBrowser() {
        signIn();
        // Moving taxi 5001 on the stub only leaves the travel without expenses while the loaded
        // list still shows it as ready.
        server.data().moveTransaction("anna", "5001", "");
        openTravel(OSLO);
        main.findViewById(R.id.travel_detail_submit_button).performClick();

        assertTrue(AppHost.waitFor(() -> title(254).equals(AppHost.dialogText(R.id.dialog_message)), 20000));
        assertFalse(server.data().travel("anna", "1001").submitted);
        AppHost.clickInDialog(R.id.possitiveButton);
        assertBrowserOn("1001");
    }

    @Test
    public void editOpensTheBrowserOnTheStubsLink() {
        signIn();
        openTravel(LONDON);
        main.findViewById(R.id.travel_detail_edit_button).performClick();
        assertBrowserOn("1002");
    }

    // ------------------------------------------------------------------------------------------

    private void signIn() {
        main = AppHost.start(AppHost.signIn(server, "anna", "EN", "Anna-2024"));
        // Both seeded expenses must be on screen before any test touches the list.
        assertTrue(AppHost.waitFor(() -> groupOf(TAXI) != null && groupOf(LUNCH) != null, 30000));
        while (AppHost.nextStartedActivity(0) != null) {
            // drops what the main screen started on its way up (the permission request)
        }
    }

    private String title(int id) {
        return ExpensesDynamicPreference.getTitle(main, id);
    }

    private void assertBrowserOn(String travelId) {
        Intent browser = AppHost.nextStartedActivity(20000);
        assertNotNull(browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The next started activity must be a VIEW intent whose data is the stub's URL for that
        // travel.
        assertEquals(Uri.parse(server.travelUrl(travelId)), browser.getData());
    }

    /** Taps the travel's group header on the expenses list. */
    private void openTravel(String name) {
        // The clickable area is searched inside the row holding the travel's title rather than the
        // whole window, because every travel header has one.
        rowOf(find(main.getWindow().getDecorView(), name)).findViewById(R.id.header_travel_open_clickable).performClick();
        AppHost.idle();
    }

    /**
     * Long-presses the expense, picks "Link to travel", then taps the travel's row (null: the
     * last row) on the travels list; returns that row.
     */
    private View linkVia(String expense, String travel) {
        // The long press opens a popup menu, read back through ShadowPopupMenu. The item whose
        // title equals title 237 is the link action, and if several match the loop keeps the last.
        rowOf(find(main.getWindow().getDecorView(), expense)).performLongClick();
        AppHost.idle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem link = null;
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (title(237).contentEquals(popup.getMenu().getItem(i).getTitle())) {
                link = popup.getMenu().getItem(i);
            }
        }
        assertNotNull(link);
        popup.getMenu().performIdentifierAction(link.getItemId(), 0);
        AppHost.idle();
        AbsListView list = (AbsListView) main.findViewById(android.R.id.list);
        // By default the last row is used (getCount() - 1); when a travel is named, the adapter
        // position of the row holding its title is used instead.
        int position = list.getCount() - 1;
        if (travel != null) {
            position = list.getPositionForView(rowOf(find(list, travel)));
        }
        // getChildAt takes a child index, so the adapter position is offset by the first visible
        // one: position 5 with first visible 3 is child 2; a row scrolled off screen gives null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return row;
    }

    /** The title of the group the expense is listed under on the expenses list, or null. */
    private String groupOf(String expense) {
        View root = main.getWindow().getDecorView();
        View row = find(root, expense);
        // The expense row's parent is taken to be the expandable list; if no row is shown, the
        // result is null.
        ExpandableListView list = row == null ? null : (ExpandableListView) rowOf(row).getParent();
        if (list == null) {
            return null;
        }
        String group = null;
        // Children are walked top to bottom, and the last header seen is remembered; by the time
        // the expense's row is reached, group holds the header directly above it.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            View travelHeader = child.findViewById(R.id.header_travel);
            // A row can contain a hidden travel header, so only a visible one counts; otherwise a
            // generic header, if present, sets the group.
            if (travelHeader != null && travelHeader.getVisibility() == View.VISIBLE) {
                group = ((TextView) child.findViewById(R.id.travel_title)).getText().toString();
            } else if (child.findViewById(R.id.generic_header) != null) {
                group = ((TextView) child.findViewById(R.id.generic_header)).getText().toString();
            }
            if (child == rowOf(row)) {
                return group;
            }
        }
        return null;
    }

    private static View rowOf(View view) {
        // Climbs parent by parent until the parent is a list; the view must sit inside one.
        while (!(view.getParent() instanceof AbsListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View find(View root, String text) {
        // Depth-first in child order; a match must be a shown TextView whose whole text equals the
        // given text, and the first match wins.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
