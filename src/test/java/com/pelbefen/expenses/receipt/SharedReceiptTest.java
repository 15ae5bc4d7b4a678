/*
 * Checks that PDFs shared into MainActivity are filtered by the upload size limit the server
 * sends. The limit is set on the server before sign-in, and the test waits until the app's
 * preference holds it. A test-only content provider serves files of the cache folder by name, and
 * pdf writes a file there and returns its content URI. One share intent carries a 200 KB file and
 * a 10 KB file against a 100 KB limit. The large file must be named in a dialog, and exactly one
 * receipt must reach the server, even after a further wait.
 */
package com.pelbefen.expenses.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.pelbefen.R;
import com.pelbefen.expenses.AppHost;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.screen.MainActivity;
import com.pelbefen.expenses.service.URRSService;
import com.pelbefen.stub.StubServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** PDFs shared from another app become receipts, unless they are too large. */
@RunWith(RobolectricTestRunner.class)
public class SharedReceiptTest {
    /**
     * Used both to register SharedFiles and to build the URIs that pdf returns, so the two must
     * agree.
     */
    private static final String FILES_AUTHORITY = "com.example.files";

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
        AppHost.freshProcess();
    }

    @Test
    public void sharedPdfOverTheSizeLimitIsRefusedAndASmallOneBecomesAReceipt() throws Exception {
        // 100 KB: the 200 KB file (204800 bytes) is over it and the 10 KB file is under it.
        server.data().setMaxFileSizeKb(100);
        Intent mainIntent = AppHost.signIn(server, "oliver", "UK", "Oliver-2024");
        AppHost.provideService(URRSService.class);
        screen = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        // The limit only counts once the app has fetched it from the server into its preferences.
        assertTrue(AppHost.waitFor(() -> ExpensesDynamicPreference.getMaxFileSize(AppHost.app()) == 100, 30000));

        // Another app shares two PDFs through its content provider.
        Robolectric.setupContentProvider(SharedFiles.class, FILES_AUTHORITY);
        // ACTION_SEND_MULTIPLE with an EXTRA_STREAM list of content URIs, addressed straight to
        // MainActivity, with read access granted on them.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(AppHost.app(), MainActivity.class)
                .setType("application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        pdf("hotel-invoice.pdf", 200 * 1024), pdf("taxi.pdf", 10 * 1024))));
        // Delivered to the already running screen as a new intent, not through a fresh launch.
        screen.newIntent(share);

        // The large one is named as refused once the small one is being processed.
        assertTrue(AppHost.waitFor(() -> {
            // dialogText is null while no dialog is showing, hence the null check.
            String message = AppHost.dialogText(R.id.dialog_message);
            return message != null && message.contains("hotel-invoice.pdf");
        }, 30000));
        // The dialog names only the refused file, not the accepted one.
        assertFalse(AppHost.dialogText(R.id.dialog_message).contains("taxi.pdf"));
        assertTrue(AppHost.waitFor(() -> server.receipts().receiptIds().size() == 1, 30000));
        // The condition is never true, so this just waits 3 s to let any late upload arrive; the
        // result is ignored.
        AppHost.waitFor(() -> false, 3000);
        // Still one after the wait, so the oversized file was never uploaded.
        assertEquals(1, server.receipts().receiptIds().size());
    }

    /** A PDF of that size in the sharing app's files, and the content URI it shares it by. */
    private static Uri pdf(String name, int size) throws IOException {
        // Written to the external cache folder, where SharedFiles looks files up by name.
        File file = new File(AppHost.app().getExternalCacheDir(), name);
        byte[] content = new byte[size];
        Arrays.fill(content, (byte) ' ');
        // The first 9 bytes become the PDF header string, which is 9 bytes long, and the remaining
        // bytes stay spaces, so the size must be at least 9.
        System.arraycopy("%PDF-1.4\n".getBytes("US-ASCII"), 0, content, 0, 9);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        // The file name becomes the URI's last path segment, which is what SharedFiles reads back.
        return new Uri.Builder().scheme("content").authority(FILES_AUTHORITY).path(name).build();
    }

    /** The sharing app's provider: files of its cache folder by name. */
    public static class SharedFiles extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        /**
         * Only the last path segment is used, so any folders earlier in the URI path are ignored.
         */
        private File file(Uri uri) {
            return new File(getContext().getExternalCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Returns the name and size columns that readers of openable content query.
            // File.length gives 0 for a missing file, so the row is still returned.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {uri.getLastPathSegment(), file(uri).length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a PDF, whatever it names.
            return "application/pdf";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file read-only whatever mode is asked for; a missing file raises
            // FileNotFoundException.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns no URI, and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
