package com.pelbefen.expenses.mileage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.pelbefen.expenses.database.ExpensesDatabaseManager;
import com.pelbefen.expenses.screen.MainActivity;
import com.pelbefen.expenses.service.LocationService;
import com.pelbefen.stub.StubServer;

import java.io.IOException;
import java.util.List;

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

/** J15: mileage by a GPS recording, its addresses from the reverse-geocoding stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpsRouteTest {
    private StubServer server;

    /** A phone whose Geocoder has no backend: it throws, as Android's does then. */
    @Implements(Geocoder.class)
    public static class GeocoderWithoutBackend {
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
    }

    @After
    public void stopServer() {
        AppHost.trustStubAsPlatform(false);
        server.stop();
    }

    @Test
    @Config(shadows = GeocoderWithoutBackend.class)
    public void recordedTrackBecomesMileageExpense() {
        MainActivity main = (MainActivity) AppHost.start(AppHost.signIn(server, "anna", "EN", "Anna-2024"));
        AppHost.trustStubAsPlatform(true);
        AppHost.focusWindow(main);
        assertTrue(AppHost.answerPermissionRequest(main, true)); // storage, asked at start
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.record_route) != null
                && main.findViewById(R.id.record_route).getVisibility() == View.VISIBLE, 30000));
        main.findViewById(R.id.record_route).performClick();
        AppHost.idle();

        // The app asks for the location permission; the user allows it.
        assertTrue(AppHost.answerPermissionRequest(main, true));
        Intent started = shadowOf(AppHost.app()).getNextStartedService();
        assertNotNull(started);
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        AppHost.idle();


        LocationManager locations = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        double[][] fixes = {{59.91100, 10.75030}, {59.90925, 10.75170}, {59.90750, 10.75310}};
        for (int i = 0; i < fixes.length; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(fixes[i][0]);
            fix.setLongitude(fixes[i][1]);
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis() + i * 10_000L);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + i * 10_000_000_000L);
            shadowOf(locations).simulateLocation(fix);
            AppHost.idle();
        }

        View map = main.getFragmentByTag("ExpensesMapFragment").getView();
        assertEquals("0.42 km", text(map, R.id.distanceLabel));
        // The fixes are in the database, 419 m apart along the way (the app's own spherical formula).
        assertEquals(419.3, new ExpensesDatabaseManager(AppHost.app()).getGPSTrack().getDistance(), 0.1);

        map.findViewById(R.id.stopGPSRoute).performClick();
        AppHost.idle();
        assertNotNull(shadowOf(AppHost.app()).getNextStoppedService());
        service.destroy();
        AppHost.idle();


        // "Done" asks for the start and end addresses; with both found the details open.
        assertTrue(main.getToolbar().getMenu().findItem(R.id.menuDone).isVisible());
        main.getToolbar().getMenu().performIdentifierAction(R.id.menuDone, 0);
        assertTrue(AppHost.waitFor(() -> main.getFragmentByTag("ExpenseDetailsFragment") != null
                && main.getFragmentByTag("ExpenseDetailsFragment").isResumed(), 20000));

        View details = main.getFragmentByTag("ExpenseDetailsFragment").getView();
        assertEquals("Mileage own car", text(details, R.id.expenseTypeText));
        assertEquals("Jernbanetorget 1, 0154 Oslo, Norway -> Kirsten Flagstads plass 1, 0150 Oslo, Norway",
                text(details, R.id.expenseDescriptionText));
        assertEquals("0.42", text(details, R.id.expenseQuantityText));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
