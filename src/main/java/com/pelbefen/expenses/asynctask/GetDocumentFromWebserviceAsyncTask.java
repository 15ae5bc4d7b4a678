package com.pelbefen.expenses.asynctask;

import android.content.Context;

import com.pelbefen.expenses.entity.Document;
import com.pelbefen.expenses.entity.DocumentInfo;
import com.pelbefen.expenses.interfaces.IShowDocument;
import com.pelbefen.expenses.parser.ExpensesWebserviceParser;
import com.pelbefen.expenses.screen.MainApplication;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.parser.CommonParser;

import org.ksoap2.serialization.SoapObject;

/**
 * The GetDocumentFromWebserviceAsyncTask class retrieves a document from the web
 * service and passes its base 64 content to the ShowDocument object.
 */
public class GetDocumentFromWebserviceAsyncTask extends GetDocumentAsyncTask {

    /** The document info. */
    private DocumentInfo mDocumentInfo;

    /** The object with the document from the web service.. */
    private Object mDocumentResponse;

    /**
     * Instantiates a new get document from webservice async task.
     * @param context      The application context.
     * @param showDocument The instance of ShowDocument activity.
     * @param documentInfo The data of the document to be shown.
     */
    public GetDocumentFromWebserviceAsyncTask(Context context, IShowDocument showDocument,
                                              DocumentInfo documentInfo) {
        super(context, showDocument);
        mDocumentInfo = documentInfo;
    }

    /*
     * (non-Javadoc)
     * @see com.pelbefen.expenses.asynctask.ExpensesWebserviceAsyncTask#getDataFromWebservice()
     */
    @Override
    protected Object getDataFromWebservice() {
        // Falls back to the raw response when it cannot be parsed or parses to null, so
        // notifyUpdate sees a non-Document and shows nothing.
        Object result;

        // Leaves mDocumentResponse null when there is no web service; isPossibleToParseResponse
        // then decides on null.
        getExternalTransactionsFromWebService();

        if (CommonParser.isPossibleToParseResponse(mDocumentResponse)) {
            result = ExpensesWebserviceParser.parseGetDocumentResult((SoapObject) mDocumentResponse, false);

            if (result != null) {
                return result;
            }
        }

        return mDocumentResponse;
    }

    /*
     * (non-Javadoc)
     * @see com.pelbefen.expenses.asynctask.GetDocumentAsyncTask#notifyUpdate(java.lang.Object)
     */
    @Override
    protected void notifyUpdate(Object result) {
        super.notifyUpdate(result);

        if (result instanceof Document) {
            // An empty MIME type means the caller knows nothing about the document, so every field
            // is taken from the response; otherwise only the content is set and the existing info
            // is kept.
            if (mDocumentInfo.mimeType.isEmpty()) {
                showDocument.setDocument(
                        mDocumentInfo.documentId,
                        ((Document) result).fileContent,
                        ((Document) result).label,
                        ((Document) result).mimeType,
                        ((Document) result).label,
                        ((Document) result).dataSize);
            } else {
                showDocument.setDocument(((Document) result).fileContent);
            }

            // Pdf will be not saved in Bitmap memory cache.
            if (!mDocumentInfo.mimeType.equals("application/pdf")) {
                // The document id is the cache key, so reloading the same document replaces its
                // entry.
                MainApplication.getBitmapMemoryCache().loadBitmapFromBase64String(
                        showDocument.getActivity(),
                        mDocumentInfo.documentId,
                        ((Document) result).fileContent);
            }
        }
    }

    /**
     * Gets the document from the web service.
     *
     */
    private void getExternalTransactionsFromWebService() {
        if (null != getWebservice()) {
            // The false flag matches the false passed to parseGetDocumentResult in
            // getDataFromWebservice, so the request and the parse stay in step.
            mDocumentResponse = ((ExpensesWebservice) getWebservice()).getDocument(mDocumentInfo.documentId, false);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.pelbefen.expenses.asynctask.ExpensesWebserviceAsyncTask#restartAsyncTask()
     */
    @Override
    protected void restartAsyncTask() {
        GetDocumentFromWebserviceAsyncTask newTask = new GetDocumentFromWebserviceAsyncTask(context,
                showDocument, mDocumentInfo);
        newTask.execute();
    }

}
