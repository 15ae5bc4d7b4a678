package com.pelbefen.expenses;

import android.app.Activity;
import android.content.Intent;

import com.pelbefen.stub.StubServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn -B test -Pstart): starts the stub server on this machine and the
 * app from its launcher, as the host would, follows each screen the app opens, prints its name and
 * saves a PNG of it into target/screens/. No assertions: it is the host's part, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        System.out.println("Stub server: " + server.soapUrl());
        try {
            Intent intent = AppHost.launcherIntent();
            for (int screen = 1; intent != null && screen <= 5; screen++) {
                Activity activity = AppHost.start(intent);
                AppHost.waitFor(() -> false, 500);
                System.out.println("Screen " + screen + ": " + activity.getClass().getName());
                AppHost.screenshot(activity, new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png"));
                intent = AppHost.nextStartedActivity(5000);
            }
        } finally {
            server.stop();
        }
    }
}
