package com.pelbefen.expenses.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.pelbefen.expenses.AppHost;
import com.pelbefen.expenses.screen.MainActivity;
import com.pelbefen.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3 (and J5's accept dialog on the way): URL then credentials against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void urlThenCredentialsOpensMainActivity() {
        Intent main = AppHost.signIn(server, "anna", "EN", "Anna-2024");
        assertNotNull(main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }
}
