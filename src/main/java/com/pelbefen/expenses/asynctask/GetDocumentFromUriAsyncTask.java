package com.pelbefen.expenses.asynctask;

import android.content.Context;
import android.net.Uri;

import com.pelbefen.expenses.interfaces.IShowDocument;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.screen.MainApplication;
import com.pelbefen.expenses.util.ExpensesFileFunctionality;
import com.pelbefen.util.ImageFunctionality;

import java.io.File;
import java.net.URLConnection;

/**
 * The GetDocumentFromUriAsyncTask class encodes the content of the given Uri as a
 * base 64 string and passes it to the ShowDocument object.
 */
public class GetDocumentFromUriAsyncTask extends GetDocumentAsyncTask {

    /** The Uri of the file to be shown. */
    private Uri mUri;

    /** The application context. */
    private Context mContext;

    /**
     * Instantiates a new get document from uri async task.
     * @param context      The application context.
     * @param showDocument The instance of ShowDocument activity.
     * @param uri          The uri of the file to attach to be shown.
     */
    public GetDocumentFromUriAsyncTask(Context context, IShowDocument showDocument,
                                       Uri uri) {
        super(context, showDocument);
        mUri = uri;
        mContext = context;
    }

    /*
     * (non-Javadoc)
     * @see com.pelbefen.expenses.asynctask.ExpensesWebserviceAsyncTask#getDataFromWebservice()
     */
    @Override
    protected Object getDataFromWebservice() {
        // Both limits are read from preferences on the background thread, so a value stored by
        // GetMaxFileSizeAsyncTask applies only to tasks run after it has finished.
        int maxImageResolution = ExpensesDynamicPreference.getMaxResolution(mContext);
        int maxFileSize = ExpensesDynamicPreference.getMaxFileSize(mContext);

        // The maximum file size is stored in kilobytes.
        return ImageFunctionality.encodeImageToBase64FromContentUri(mContext, mUri, maxImageResolution,
                maxFileSize * 1024);
    }

    /*
     * (non-Javadoc)
     * @see com.pelbefen.expenses.asynctask.GetDocumentAsyncTask#notifyUpdate(java.lang.Object)
     */
    @Override
    protected void notifyUpdate(Object result) {
        super.notifyUpdate(result);

        // Any non-String result, including null, leaves the document untouched; only the spinner
        // is hidden.
        if (result instanceof String) {
            // The File is built from the Uri text, so its name and length come from that path; for
            // a content Uri the path may not exist on disk and length() then returns 0.
            File file = new File(mUri.toString());

            // The MIME type is guessed only from the name's extension and may be null when the
            // extension is unknown.
            String mimeType = URLConnection.guessContentTypeFromName(mUri.toString());

            showDocument.setFileContent((String) result);
            // The empty string is passed as the document id because a file picked from a Uri has
            // no web service id yet.
            showDocument.setDocument("", (String) result, ExpensesFileFunctionality.removeFileExtension(file.getName()), mimeType, file.getName(), file.length());

            // The file name is used as the cache key, so two files with the same name share one
            // cache entry.
            MainApplication.getBitmapMemoryCache()
                    .loadBitmapFromBase64String(showDocument.getActivity(), file.getName(), (String) result);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.pelbefen.expenses.asynctask.ExpensesWebserviceAsyncTask#restartAsyncTask()
     */
    @Override
    protected void restartAsyncTask() {
        // Keeps the same Uri so the restarted task encodes the same file.
        GetDocumentFromUriAsyncTask newTask = new GetDocumentFromUriAsyncTask(context, showDocument, mUri);
        newTask.execute();
    }

}
