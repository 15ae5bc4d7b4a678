package com.pelbefen.expenses;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelbefen.R;

import com.pelbefen.expenses.screen.ExpensesLogoActivity;
import com.pelbefen.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper that does the host's part under Robolectric: starts the app from its launcher
 * intent, runs the activities that the app starts, lets the main looper run while background work
 * finishes, and draws screens into PNG files.
 */
public final class AppHost {
    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher's intent for the app, as the manifest declares it. */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), ExpensesLogoActivity.class);
    }

    /** Creates, starts and resumes the activity that the intent names. */
    public static Activity start(Intent intent) {
        try {
            // Only explicit intents work: getComponent() must not be null, so a null intent or one
            // without a class fails here.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            // setup() runs create, start, resume and makes the window visible; idle() then runs
            // what those steps posted.
            controller.setup();
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is checked only after the condition, so even a zero timeout tests the
        // condition once.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The looper clock moves 100 ms for each 50 ms real sleep, so delayed posts run ahead
            // of wall time. A 500 ms wait moves it by up to about 1 s, and the sleep gives real
            // background threads time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the caller can still see it.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The next activity intent the app started, waiting for it up to the timeout; null if none. */
    public static Intent nextStartedActivity(long timeoutMillis) {
        // The array lets the lambda hand the intent out. Each getNextStartedActivity call takes
        // the intent off Robolectric's queue, so none is returned twice.
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = shadowOf(app()).getNextStartedActivity()) != null, timeoutMillis);
        return found[0];
    }

    /**
     * Signs in as a user would on a fresh start: launcher, the account setup screen, the stub's
     * URL, accepting its self-signed certificate, then the credentials. Returns the intent the app
     * started afterwards (MainActivity's when the login worked), or null.
     */
    public static Intent signIn(StubServer server, String user, String client, String password) {
        submitCredentials(credentialsScreen(server), user, client, password);
        return nextStartedActivity(40000);
    }

    /** Types the credentials into the login screen and presses Continue. */
    public static void submitCredentials(Activity login, String user, String client, String password) {
        ((EditText) login.findViewById(R.id.usernameEditText)).setText(user);
        ((EditText) login.findViewById(R.id.clientEditText)).setText(client);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.continueButton).performClick();
    }

    /** The dialog shown last, if it is showing; else null. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only a showing one counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The text of the view with that id in the dialog shown last, or null. */
    public static String dialogText(int viewId) {
        Dialog dialog = shownDialog();
        View view = dialog == null ? null : dialog.getWindow().getDecorView().findViewById(viewId);
        // Null when there is no dialog, no such view, or the view has no text.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    /** Clicks the view with that id (e.g. com.pelbefen.R.id.possitiveButton) in the dialog shown last. */
    public static void clickInDialog(int viewId) {
        // Requires a showing dialog containing that view.
        shownDialog().getWindow().getDecorView().findViewById(viewId).performClick();
        idle();
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Before layout the decor view is 0 by 0, and createBitmap rejects a zero size.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * On a fresh start: launcher, the account setup screen, the stub's URL and its self-signed
     * certificate accepted; returns the login activity once it shows the credentials screen.
     */
    public static Activity credentialsScreen(StubServer server) {
        start(launcherIntent());
        // The launcher activity must start the setup screen within 5 s.
        Activity login = start(nextStartedActivity(5000));
        ((EditText) login.findViewById(R.id.urlEditText)).setText(server.soapUrl());
        login.findViewById(R.id.continueButton).performClick();
        // Either the certificate dialog shows up or the credentials fields do, whichever comes
        // first.
        waitFor(() -> dialogText(R.id.title) != null || login.findViewById(R.id.usernameEditText) != null, 40000);
        if (login.findViewById(R.id.usernameEditText) == null) {
            // No username field means the dialog is the certificate prompt, so it is accepted.
            clickInDialog(R.id.possitiveButton);
            waitFor(() -> login.findViewById(R.id.usernameEditText) != null, 40000);
        }
        return login;
    }

    /** The text of the snackbar the activity shows, or null. */
    public static String snackbarText(Activity activity) {
        View view = activity.findViewById(android.support.design.R.id.snackbar_text);
        // isShown also requires every ancestor to be visible.
        return view instanceof TextView && view.isShown() ? ((TextView) view).getText().toString() : null;
    }

    /**
     * Installs a web browser as the system has one: a package whose activity views http and https
     * links, the kind AppAuth looks for before it opens its sign-in page.
     */
    public static void installBrowser() {
        String name = "org.example.browser";
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        info.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature("0102")};
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(app().getPackageManager()).installPackage(info);
        android.content.ComponentName browser = new android.content.ComponentName(name, name + ".Browser");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        // The activity is registered first, so the filter has an activity to attach to.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /**
     * Does Android's part of binding the app's own service: bindService calls with an intent for
     * that class get the binder of a created instance (Robolectric hands out none by itself).
     */
    public static <T extends Service> T provideService(Class<T> serviceClass) {
        Intent intent = new Intent(app(), serviceClass);
        // create() runs onCreate, and the binder comes from this same instance, so the app talks
        // to the returned service. It must be called before the activity binds.
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), serviceClass), service.onBind(intent));
        return service;
    }

    /** The texts of the shown TextViews in the activity's window, in drawing order. */
    public static java.util.List<String> shownTexts(Activity activity) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, java.util.List<String> texts) {
        // INVISIBLE and GONE views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out. A parent's text comes before its children's.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Gives the activity's window the input focus, as a phone does for the screen in front. */
    public static void focusWindow(Activity activity) {
        org.robolectric.shadows.ShadowViewRootImpl root = org.robolectric.shadow.api.Shadow.extract(
                activity.getWindow().getDecorView().getViewRootImpl());
        // idle() then runs what the focus change posted.
        root.callWindowFocusChanged(true);
        idle();
    }

    /**
     * Lets the platform trust (the JVM's trust store, which the app checks its Google calls
     * against) trust the stub's certificate, as a phone trusts Google's; false undoes it.
     */
    public static void trustStubAsPlatform(boolean trust) {
        // JSSE reads these when the default SSLContext is first built, so they count only if set
        // before that.
        String[][] properties = {{"javax.net.ssl.trustStore", StubServer.KEYSTORE_PATH},
                {"javax.net.ssl.trustStorePassword", StubServer.KEYSTORE_PASSWORD}, {"javax.net.ssl.trustStoreType", "PKCS12"}};
        for (String[] property : properties) {
            if (trust) {
                System.setProperty(property[0], property[1]);
            } else {
                // false clears all three, so the JVM's default trust store applies.
                System.clearProperty(property[0]);
            }
        }
    }

    /**
     * Robolectric runs every test of a JVM in one process, while each test's app is a fresh
     * install; the app keeps its database open in static fields for the life of its process. Drops
     * those, as a new process would, so this test's app opens its own (empty) database, and
     * forgets FileProvider's cached roots.
     */
    public static void freshProcess() {
        Class<?> dao = com.pelbefen.expenses.database.ExpensesDAO.class;
        android.database.sqlite.SQLiteOpenHelper helper = ReflectionHelpers.getStaticField(dao, "mDbHelper");
        if (helper != null) {
            // The helper is closed before being dropped, so its connection does not stay open into
            // the next test.
            helper.close();
        }
        ReflectionHelpers.setStaticField(dao, "mDbHelper", null);
        ReflectionHelpers.setStaticField(com.pelbefen.expenses.database.ExpensesDatabaseManager.class, "sExpensesDao", null);
        // A new process has no sync task running; one left unfinished by an earlier test would block every add.
        for (String task : new String[] {"sAddExternalTransactionAsyncTask", "sUpdateExternalTransactionAsyncTask",
                "sDeleteExternalTransactionAsyncTask"}) {
            ReflectionHelpers.setStaticField(com.pelbefen.expenses.service.SyncServiceIncomingHandler.class, task, null);
        }
        // FileProvider's roots would point into the previous test's folders.
        java.util.Map<?, ?> fileProviderRoots = ReflectionHelpers.getStaticField(
                android.support.v4.content.FileProvider.class, "sCache");
        // The map is cleared under its own lock, so a lookup on another thread never sees it half
        // cleared.
        synchronized (fileProviderRoots) {
            fileProviderRoots.clear();
        }
    }

    /**
     * Answers the permission request the activity made last, as the user does in the system's
     * dialog: grants (or denies) what it asked for and hands the answer back to the activity.
     * Returns the permissions that were asked for.
     */
    public static java.util.List<String> answerPermissionRequest(Activity activity, boolean grant) {
        // Requires an earlier permission request from this activity.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] names = request.requestedPermissions;
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, grant ? android.content.pm.PackageManager.PERMISSION_GRANTED
                : android.content.pm.PackageManager.PERMISSION_DENIED);
        // Denying changes no permission state and still sends the denied results back.
        if (grant) {
            shadowOf(app()).grantPermissions(names);
        }
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // This request code prefix is how Activity routes a result to onRequestPermissionsResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
        idle();
        return java.util.Arrays.asList(names);
    }

    /** Closes the screen as the system would, so its timers stop (null: nothing to close). */
    public static void close(ActivityController<? extends android.support.v4.app.FragmentActivity> screen) {
        if (screen != null) {
            // The state is read once before any step: pause only from resumed, stop only from
            // started, then always destroy.
            android.arch.lifecycle.Lifecycle.State state = screen.get().getLifecycle().getCurrentState();
            if (state.isAtLeast(android.arch.lifecycle.Lifecycle.State.RESUMED)) {
                screen.pause();
            }
            if (state.isAtLeast(android.arch.lifecycle.Lifecycle.State.STARTED)) {
                screen.stop();
            }
            screen.destroy();
        }
    }
}
