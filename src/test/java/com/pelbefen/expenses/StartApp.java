package com.pelbefen.expenses;

import android.app.Activity;
import android.content.Intent;

import com.pelbefen.expenses.service.SyncService;
import com.pelbefen.expenses.service.URRSService;
import com.pelbefen.stub.StubData;
import com.pelbefen.stub.StubServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn -B test -Pstart): starts the stub server on this machine and the
 * app from its launcher, as the host would, follows each screen the app opens up to the account
 * setup, then signs in there with the stub's first user (typing as a user would) and waits on the
 * main screen until its expenses are listed. Prints each screen's name and saves a PNG of it into
 * target/screens/, the main screen last. No assertions: it is the host's part, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The server is stopped in the finally block even if a step throws.
        StubServer server = StubServer.start();
        System.out.println("Stub server: " + server.soapUrl());
        try {
            Intent intent = AppHost.launcherIntent();
            int screen = 1;
            // At most five screens, and the loop ends early when no activity starts within 5 s.
            // screen ends one past the last saved number, so after screens 1 to 3 the main screen
            // is saved as 4.
            for (; intent != null && screen <= 5; screen++) {
                Activity activity = AppHost.start(intent);
                // This is a pause: the condition never holds, so the looper just runs for 500 ms.
                AppHost.waitFor(() -> false, 500);
                save(activity, screen);
                intent = AppHost.nextStartedActivity(5000);
            }

            StubData.User user = server.data().users().get(0);
            System.out.println("Signing in as " + user.userName + " (client " + user.client + ")");
            intent = AppHost.signIn(server, user.userName, user.client, user.password);
            if (intent != null) {
                // The system's part: the services the main screen binds.
                AppHost.provideService(SyncService.class);
                AppHost.provideService(URRSService.class);
                Activity main = AppHost.start(intent);
                AppHost.waitFor(() -> {
                    // The stub user must have at least one transaction, or get(0) throws.
                    StubData.Transaction first = server.data().transactions(user.userName).get(0);
                    return AppHost.shownTexts(main).contains(first.description);
                }, 30000);
                // One more second so the listed rows are drawn before the screenshot.
                AppHost.waitFor(() -> false, 1000);
                save(main, screen);
            } else {
                System.out.println("The sign-in did not open the main screen");
            }
        } finally {
            server.stop();
        }
    }

    private static void save(Activity activity, int screen) throws Exception {
        System.out.println("Screen " + screen + ": " + activity.getClass().getName());
        // At w360dp-h640dp-xhdpi (density 2) the PNG is up to 720 by 1280 px.
        AppHost.screenshot(activity, new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png"));
    }
}
