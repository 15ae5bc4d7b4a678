package com.pelbefen.expenses.mileage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.pelbefen.expenses.AppHost;
import com.pelbefen.expenses.R;
import com.pelbefen.expenses.screen.MainActivity;
import com.pelbefen.expenses.service.LocationService;
import com.pelbefen.stub.StubServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Mileage by GPS recording; the addresses come from Google's reverse geocoding (the stub). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GpsRouteTest.NoGeocoderBackend.class)
public class GpsRouteTest {
    /** Oslo Central Station, a street on the way, the Royal Palace (stub-places.json). */
    private static final double[][] FIXES = {{59.91100, 10.75030}, {59.91400, 10.73900}, {59.91700, 10.72740}};

    private StubServer server;
    private ServiceController<LocationService> service;
    /**
     * Static and only ever incremented, so fix times keep rising across record calls, including
     * after a resume within a test.
     */
    private static int fixCount;

    /** A phone without a geocoder backend: Android's Geocoder throws "Service not Available". */
    @Implements(Geocoder.class)
    public static class NoGeocoderBackend {
        /**
         * Reporting no geocoder makes the app use its network lookup; getFromLocation throwing
         * covers any call made anyway.
         */
        @Implementation
        protected static boolean isPresent() {
            return false;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            throw new IOException("Service not Available");
        }
    }

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // Lets the app's HTTPS calls to Google's geocoding reach the stub; switched off again
        // after each test.
        AppHost.trustStubAsPlatform(true);
    }

    @After
    public void stopServer() {
        AppHost.trustStubAsPlatform(false);
        server.stop();
    }

    @Test
    public void recordedFixesBecomeMileageExpense() {
        MainActivity main = startRecording();
        record(FIXES);
        stop(main);
        // Mode 2 once stopped, 1 while recording.
        assertEquals(2, main.getMapMode());

        // "Done" names both ends from Google's reverse geocoding and opens the details.
        View details = done(main);
        assertEquals("Mileage own car", text(details, R.id.expenseTypeText));
        // The first fix and the last fix are named; the street on the way is not looked up.
        assertEquals("Jernbanetorget 1, 0154 Oslo, Norway -> Slottsplassen 1, 0010 Oslo, Norway",
                text(details, R.id.expenseDescriptionText));
        // 713 m + 728 m great-circle between the fixes, in km (stub-data.json: factor 0.001).
        assertEquals("1.44", text(details, R.id.expenseQuantityText));
        // Compared as sets because the two ends may be looked up in either order. The coordinates
        // appear as Java prints a double: 59.91100 becomes 59.911.
        assertEquals(new TreeSet<>(Arrays.asList("/geocode/json?sensor=false&latlng=59.911,10.7503",
                "/geocode/json?sensor=false&latlng=59.917,10.7274")), new TreeSet<>(server.googleApi().requests()));
    }

    @Test
    public void resumedRecordingAddsANewSegmentWithoutTheWayBetween() {
        MainActivity main = startRecording();
        record(new double[][] {FIXES[0], FIXES[1]});
        stop(main);
        // Resumed 249 m further on, at (59.915, 10.735), and driven on to the Royal Palace.
        main.getFragmentByTag("ExpensesMapFragment").getView().findViewById(R.id.resumeGPSRoute).performClick();
        AppHost.idle();
        // Back to recording mode; the service is started again and must be run by the host.
        assertEquals(1, main.getMapMode());
        service = runStartedService();
        record(new double[][] {{59.91500, 10.73500}, FIXES[2]});
        stop(main);

        // One segment per recording, so the gap between them is not joined into the route.
        assertEquals(2, main.getGPSTrack().getSegments().size());
        View details = done(main);
        assertEquals("Jernbanetorget 1, 0154 Oslo, Norway -> Slottsplassen 1, 0010 Oslo, Norway",
                text(details, R.id.expenseDescriptionText));
        // 713 m + 478 m: the way driven while stopped does not count.
        assertEquals("1.19", text(details, R.id.expenseQuantityText));
    }

    @Test
    public void endsGoogleCannotNameLeaveTheTypeAsDescription() {
        MainActivity main = startRecording();
        // Out in the North Sea, more than 50 km from any place the stub knows: 1112 m due north.
        record(new double[][] {{58.00000, 3.00000}, {58.01000, 3.00000}});
        stop(main);
        main.getToolbar().getMenu().performIdentifierAction(R.id.menuDone, 0);

        // Neither end is named: the screen offers Retry and Continue instead of moving on.
        View map = main.getFragmentByTag("ExpensesMapFragment").getView();
        assertTrue(AppHost.waitFor(() -> map.findViewById(R.id.layerRouteButtonContinue).isShown(), 20000));
        // One lookup per end; nothing is retried until Retry is tapped.
        assertEquals(2, server.googleApi().requests().size());
        map.findViewById(R.id.layerRouteButtonContinue).performClick();
        assertTrue(AppHost.waitFor(() -> detailsShown(main), 20000));

        View details = main.getFragmentByTag("ExpenseDetailsFragment").getView();
        // With no names for either end, the description falls back to the expense type's name.
        assertEquals("Mileage own car", text(details, R.id.expenseDescriptionText));
        assertEquals("1.11", text(details, R.id.expenseQuantityText));
    }

    /**
     * Signs in, allows storage, taps "record route" and allows the location, then does the host's
     * part for the location service the map starts.
     */
    private MainActivity startRecording() {
        // The storage request below comes as soon as the main screen starts.
        MainActivity main = (MainActivity) AppHost.start(AppHost.signIn(server, "anna", "EN", "Anna-2024"));
        // The main screen asks for storage at start; the user allows it.
        assertEquals(Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                AppHost.answerPermissionRequest(main, true));
        // The record button appears only after the startup load, hence the long wait.
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.record_route) != null
                && main.findViewById(R.id.record_route).getVisibility() == View.VISIBLE, 30000));
        main.findViewById(R.id.record_route).performClick();
        AppHost.idle();

        // The map asks for the location; once allowed, it starts recording in the location service.
        assertEquals(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION),
                AppHost.answerPermissionRequest(main, true));
        assertEquals(1, main.getMapMode());
        service = runStartedService();
        return main;
    }

    /** Gives the fixes to the location manager, 10 s apart, as the GPS would. */
    private static void record(double[][] fixes) {
        LocationManager locations = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        for (double[] point : fixes) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(point[0]);
            fix.setLongitude(point[1]);
            fix.setAccuracy(10);
            // Each fix is 10 s after the last on both clocks: 10_000 ms of wall time and
            // 10_000_000_000 ns of elapsed realtime.
            fix.setTime(System.currentTimeMillis() + ++fixCount * 10_000L);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + fixCount * 10_000_000_000L);
            shadowOf(locations).simulateLocation(fix);
            // Each fix is delivered before the next one is simulated, so the order is kept.
            AppHost.idle();
        }
    }

    /** Taps "stop"; the app stops the location service and the host destroys it. */
    private void stop(MainActivity main) {
        main.getFragmentByTag("ExpensesMapFragment").getView().findViewById(R.id.stopGPSRoute).performClick();
        AppHost.idle();
        // The app only asks for the stop; the host does not destroy the service, so the test does
        // that itself.
        assertEquals(LocationService.class.getName(), shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        AppHost.idle();
    }

    /** Taps "Done" and returns the expense details screen it leads to. */
    private static View done(MainActivity main) {
        main.getToolbar().getMenu().performIdentifierAction(R.id.menuDone, 0);
        assertTrue(AppHost.waitFor(() -> detailsShown(main), 20000));
        return main.getFragmentByTag("ExpenseDetailsFragment").getView();
    }

    private static boolean detailsShown(MainActivity main) {
        return main.getFragmentByTag("ExpenseDetailsFragment") != null && main.getFragmentByTag("ExpenseDetailsFragment").isResumed();
    }

    /** Does the host's part for the service the app started: creates it and hands it the intent. */
    private static ServiceController<LocationService> runStartedService() {
        Intent started;
        // Skips the other services the app has started, such as the sync service, until the
        // location service. If it was never started, the assertNotNull fails.
        do {
            started = shadowOf(AppHost.app()).getNextStartedService();
            assertNotNull(started);
        } while (!LocationService.class.getName().equals(started.getComponent().getClassName()));
        // Flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
