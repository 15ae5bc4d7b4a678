/*
 * Checks that the manual-route home-screen widget leads to the manual-route screen under
 * Robolectric. After sign-in, a widget is placed through the shadow AppWidgetManager and its view
 * is clicked. The intent that click starts must target MainActivity. That same intent then builds
 * MainActivity, whose full-screen slot must come to hold ExpensesManualRouteFragment. The stub
 * server and AppHost state are set up before each test and torn down after it.
 */
package com.pelbefen.expenses.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.pelbefen.expenses.AppHost;
import com.pelbefen.expenses.R;
import com.pelbefen.expenses.screen.ExpensesManualRouteFragment;
import com.pelbefen.expenses.screen.MainActivity;
import com.pelbefen.expenses.widget.ManualWidgetProvider;
import com.pelbefen.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** A home-screen widget opens the main screen on its screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private StubServer server;
    private ActivityController<MainActivity> screen;

    @Before
    public void startServer() throws Exception {
        AppHost.freshProcess();
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        AppHost.close(screen);
        server.stop();
        // AppHost.freshProcess runs after closing as well as before each test, so state left by
        // this test is reset even for tests that do not reset first.
        AppHost.freshProcess();
    }

    @Test
    public void manualRouteWidgetOpensTheManualRouteScreen() {
        assertNotNull(AppHost.signIn(server, "oliver", "UK", "Oliver-2024"));

        // The launcher places the widget; its click is the PendingIntent the provider set.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(AppHost.app()));
        int widgetId = widgets.createWidget(ManualWidgetProvider.class, R.layout.widget_manual);
        widgets.getViewFor(widgetId).performClick();
        Intent opened = AppHost.nextStartedActivity(5000);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // The widget's own intent builds the activity, so MainActivity gets the extras the widget
        // set; the screen field keeps the controller for AppHost.close in stopServer.
        screen = Robolectric.buildActivity(MainActivity.class, opened).setup();
        MainActivity main = screen.get();
        // The fragment may be swapped in after start-up work completes, so it is polled for up to
        // 20000 ms rather than checked once.
        assertTrue(AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_full_screen)
                instanceof ExpensesManualRouteFragment, 20000));
    }
}
