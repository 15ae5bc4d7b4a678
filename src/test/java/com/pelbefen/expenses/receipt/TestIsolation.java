package com.pelbefen.expenses.receipt;

import android.arch.lifecycle.Lifecycle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;

import com.pelbefen.expenses.database.ExpensesDatabaseManager;

import java.util.Map;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric gives each test a fresh file system, but the tests of a run share one JVM, the
 * app's static state and any thread a test leaves running.
 */
final class TestIsolation {
    private TestIsolation() {
    }

    /**
     * Forgets the app's open database (it would carry rows from test to test) and FileProvider's
     * roots (they would point into the previous test's folders).
     */
    static void forgetAppStatics() {
        ReflectionHelpers.setStaticField(ExpensesDatabaseManager.class, "sExpensesDao", null);
        Map<?, ?> fileProviderRoots = ReflectionHelpers.getStaticField(FileProvider.class, "sCache");
        synchronized (fileProviderRoots) {
            fileProviderRoots.clear();
        }
    }

    /** Closes the screen as the system would, so its timers stop (null: nothing to close). */
    static void close(ActivityController<? extends FragmentActivity> screen) {
        if (screen != null) {
            Lifecycle.State state = screen.get().getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) {
                screen.pause();
            }
            if (state.isAtLeast(Lifecycle.State.STARTED)) {
                screen.stop();
            }
            screen.destroy();
        }
    }
}
