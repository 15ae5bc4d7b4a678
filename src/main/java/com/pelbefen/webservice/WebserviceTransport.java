package com.pelbefen.webservice;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.URLUtil;

import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.security.FridaDetector;
import com.pelbefen.security.FridaDetectorThread;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.GeneralFunctionality;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.SSLProtocolException;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Configures the InfoM Client Service for connecting to the WebService.
 * <p/>
 */
public class WebserviceTransport {

    public static final String NOT_OK = "NOT OK";
    public static final String OK = "OK";
    public static final String SEPARATOR = ": ";
    public static final String BASIC = "Basic";
    public static final String AUTHORIZATION = "Authorization";
    public static final String CLIENT = "client";
    public static final int TIME_OUT = 30000;
    public static final int BACKEND_AGRESSO = 0;
    public static final int BACKEND_CODA = 1;
    public static final int BACKEND_CURRENT = 2;
    public static final String AUTOLOGIN_PARAMETER = "autologin";

    private static final String sCODA_DETAIL_NAMESPACE = "http://www.coda.com/efinance/schemas/common";
    private static final String sDETAIL = "detail";
    private static final String sREASON = "Reason";
    private static final String sTEXT = "Text";
    private static final String sCODE = "code";
    private static final String sLICENSING_NO_LICENCE_AVAILABLE = "LICENSING_NO_LICENCE_AVAILABLE";
    private static final String sMETHOD_ABOUT = "About";
    private static final String sMETHOD_GET_APP_SETUP = "GetAppSetup";
    private static final String sMETHOD_GET_TITLES_BY_ID = "GetTitlesById";
    private static final String sMETHOD_GET_IDS_PARAMETERS = "GetIDsParameters";
    private static final String sMETHOD_GET_HYBRID_FLOW_SETTINGS = "GetHybridFlowSettings";
    private static final String sPROPERTY_TITLE_IDS = "TitleIds";
    private static final String sDOT = ".";
    public static final String ACTION_FRIDA_DETECTED = "com.pelbefen.FRIDA_DETECTED";


    protected static final String PROPERTY_CREDENTIALS = "credentials";
    protected static final String PROPERTY_STRING = "string";
    protected static final String PROPERTY_ACCESS_TOKEN = "AccessToken";
    protected static final String PROPERTY_USERNAME = "Username";
    protected static final String PROPERTY_PASSWORD = "Password";
    protected static final String PROPERTY_CLIENT = "Client";

    private static final int maxNumberSSLAttempts = 3;

    private String mUrl;
    protected String namespace;
    protected String method;
    protected String soapAction;
    protected Context context;
    protected List<HeaderProperty> headerPropertyList;
    protected SoapSerializationEnvelope envelope;
    protected SoapObject request;
    protected SoapObject credentials;
    private SoapObject mResponse;
    private HttpTransportSE mAndroidHttpTransport;


    /**
     * Constructs the HttpTransport object.
     *
     * @param context   the context used for titles, network checks and broadcasts.
     * @param url       the URL address of the web service.
     * @param namespace the namespace of the web service.
     * @param method    the  targeted of the soap action.
     */
    public WebserviceTransport(Context context, String url, String namespace, String method) {
        this.context = context;
        mAndroidHttpTransport = new HttpTransportSE(url, TIME_OUT);
        this.headerPropertyList = new ArrayList<>();
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.implicitTypes = true;
        envelope.dotNet = true;
        envelope.encodingStyle = SoapSerializationEnvelope.XSD;
        // The namespace must be set before setMethod, because the request object and SOAP action
        // are built from it.
        setNamespace(namespace);
        setMethod(method);
        mResponse = null;
        setUrl(url);
        credentials = null;
        // Replaces the process-wide cookie handler on each construction, so cookies are kept
        // across all HttpURLConnection calls in the app.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    /**
     * Returns the URL address of the machine running the web service.
     *
     * @return the URL address of the web service.
     */

    public String getUrl() {
        if (mUrl.contains("?")) {
            mUrl = mUrl.substring(0, mUrl.indexOf("?"));
        }
        return mUrl;
    }

    /**
     * Sets the targeted URL address. An example could be "http://10.0.2.2:80/BSServiceRestCS4.dll".
     *
     * @param url The URL address of the web service.
     */
    public void setUrl(String url) {
        mAndroidHttpTransport.setUrl(url);
        mUrl = url;
    }

    protected void setMethod(String method) {
        this.method = method;
        // The SOAP action is namespace + "/" + method; subclasses can change the base by
        // overriding getSoapActionBase.
        soapAction = String.format("%s/%s", getSoapActionBase(), method);
        // A new request object is made on every call, so arguments added for an earlier method are
        // dropped; setMethod must come before any addSoapObject.
        request = new SoapObject(namespace, method);
    }

    protected String getSoapActionBase() {
        return namespace;
    }

    /**
     * Sets the namespace of the web service.
     *
     * @param namespace The namespace of the web service.
     */
    public void setNamespace(String namespace) {
        this.namespace = namespace;
        // Credentials carry the namespace they were built with, so they are rebuilt under the new
        // namespace, keeping the token form when one is held.
        if (credentials != null) {
            if (credentials.hasProperty(PROPERTY_ACCESS_TOKEN)) {
                setCredentials(credentials.getPropertySafelyAsString(PROPERTY_USERNAME),
                        credentials.getPropertySafelyAsString(PROPERTY_CLIENT),
                        credentials.getPropertySafelyAsString(PROPERTY_PASSWORD),
                        credentials.getPropertyAsString(PROPERTY_ACCESS_TOKEN));
            } else {
                setCredentials(credentials.getPropertyAsString(PROPERTY_USERNAME),
                        credentials.getPropertyAsString(PROPERTY_CLIENT),
                        credentials.getPropertyAsString(PROPERTY_PASSWORD));
            }
        }
    }

    /**
     * Gets the namespace of the web service.
     *
     * @return The namespace of the web service.
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * Sets the user credentials to be included in the SOAP envelope.
     *
     * @param user     The user name of the account.
     * @param client   The client ID of client database.
     * @param password The password of the account.
     */
    public void setCredentials(String user, String client, String password) {
        setCredentials(user, client, password, null);
    }

    /**
     * Sets the user credentials to be included in the SOAP envelope.
     *
     * @param user        the user name of the account.
     * @param client      the client ID of client database.
     * @param password    the password of the account.
     * @param accessToken the token to validate the user.
     */
    public void setCredentials(String user, String client, String password, String accessToken) {

        // Blocks until the detector thread finishes, so every credentials change waits for the
        // check.
        CheckFrida();

        //Add credentials
        credentials = new SoapObject(namespace, PROPERTY_CREDENTIALS);
        // With a token, the user name and password are left out and the client is only sent when
        // it is not empty; without one all three are added, even null ones.
        if (accessToken != null && !accessToken.isEmpty()) {
            if (client != null && !client.isEmpty()) {
                credentials.addProperty(PROPERTY_CLIENT, client);
            }
            credentials.addProperty(PROPERTY_ACCESS_TOKEN, accessToken);
        } else {
            credentials.addProperty(PROPERTY_USERNAME, user);
            credentials.addProperty(PROPERTY_CLIENT, client);
            credentials.addProperty(PROPERTY_PASSWORD, password);
        }
    }

    /**
     * Executes the SOAP action.
     *
     * @return the response of the SOAP call. This object can be a SoapFault
     * if an error is found.
     * @throws ServiceException
     */
    public Object doQuery() throws ServiceException {
        //Check if the network is available
        checkNetworkAvailability();

        //Build SOAP call.
        envelope.bodyOut = request;

        // Validate the user permission to connect to the server
        checkConnectionPermission();

        //Execute SOAP action.
        makeHttpTransportCall();

        // A fault is logged and then rethrown through manageServerErrors, so a SoapFault body is
        // never returned from doQuery.
        if (isSoapFaultResponse()) {
            CommonLog.error(getClass().getName(), String.format("SoapFault: %s", ((SoapFault) envelope.bodyIn).getMessage()));
            manageServerErrors((SoapFault) envelope.bodyIn);
        }

        return envelope.bodyIn;
    }

    private void checkNetworkAvailability() throws ServiceException {
        if (!GeneralFunctionality.isNetworkAvailable(context)) {
            String errorMessage = DynamicPreference.getTitle(context, 105);
            throw new ServiceException(ErrorCode.NO_INTERNET_CONNECTION, errorMessage);
        }
    }

    private void checkConnectionPermission() throws ServiceException {
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = getHttpURLConnection();
        } catch (SSLProtocolException e) {
            CommonLog.error(getClass().getName(), e.getMessage());
            throw new ServiceException(ErrorCode.SSL_PROTOCOL_EXCEPTION, e.getMessage());
        } catch (IOException e) {
            throw new ServiceException(e);
        }
        int responseCode = 0;

        if (httpURLConnection != null) {
            try {
                responseCode = httpURLConnection.getResponseCode();
            } catch (Exception e) {
                CommonLog.error(getClass().getName(), e.toString());
                // Only certificate path failures are turned into an exception here; other errors
                // leave responseCode at 0 and the query goes on.
                if (e.getMessage().contains("CertPathValidatorException")) {
                    throw new ServiceException(ErrorCode.SSL_PROTOCOL_EXCEPTION, String.format("(%s) %s", responseCode, e.getMessage()));
                }
            }

            // The ServiceException is thrown inside the try, but only IOException is caught, so it
            // still reaches the caller; the catch only covers getResponseMessage failing.
            if (isConnectionForbidden(responseCode)) {
                try {
                    throw new ServiceException(ErrorCode.CONNECTION_FORBIDDEN, String.format("(%s) %s", responseCode, httpURLConnection.getResponseMessage()));
                } catch (IOException e) {
                    CommonLog.error(getClass().getName(), e.toString());
                }
            }
        }
    }

    private HttpURLConnection getHttpURLConnection() throws IOException {
        URL url = new URL(mUrl);
        URLConnection urlConnection = url.openConnection();
        urlConnection.setConnectTimeout(30000);
        return (HttpURLConnection) urlConnection;
    }

    private boolean isConnectionForbidden(int responseCode) {
        return responseCode == 403;
    }

    private void makeHttpTransportCall() throws ServiceException {
        try {
            mAndroidHttpTransport.call(soapAction, envelope, headerPropertyList);
        } catch (Exception e) {
            CommonLog.error(getClass().getName(), e.toString());
            throw new ServiceException(e);
        }
    }

    private boolean isSoapFaultResponse() {
        return envelope.bodyIn instanceof SoapFault;
    }

    /**
     * Sends the SOAP call with the provided arguments.
     * If the network is not working properly, it returns a message to notify this problem.
     *
     * @return The response message of the server.
     */
    public String sendQuery() {
        Object response = sendQueryAndCatchResponse();

        // A String result is always a "NOT OK" message from doRequest; a null result (plain HTTP
        // URL) falls through to the envelope checks.
        if (response instanceof String) {
            return updateErrorMessage((String) response);
        } else if (envelope.bodyIn instanceof SoapFault) {
            return analyzeException((SoapFault) envelope.bodyIn);
        } else {
            // Only a non-fault body reaches this point, and it is cast to SoapObject; an OK result
            // needs a non-null body.
            mResponse = (SoapObject) envelope.bodyIn;
            return createResponseMessage();
        }
    }

    /**
     * Sends the SOAP call, waiting a few times for the SSL configuration first.
     * A plain HTTP URL is not called; the login screen is requested instead.
     *
     * @return The response result of the Soap remote method invoked, or a NOT OK message.
     */
    public Object sendQueryAndCatchResponse() {
        Object soapObject = null;
        int count = 0;

        if (!URLUtil.isHttpUrl(mUrl)) {
            do {
                boolean sslConfigured = DynamicPreference.getSSLConfigured(context);
                // The flag is polled every 500 ms; on the fourth pass (count == 3) the request is
                // sent even if SSL is still not configured, so the wait is at most about 1.5 s.
                if (sslConfigured || count == maxNumberSSLAttempts) {
                    soapObject = doRequest();
                } else {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                count++;
                // Stops right after the request is sent: either SSL was configured on this pass,
                // or count has passed maxNumberSSLAttempts after the final forced attempt.
                if (sslConfigured || count > maxNumberSSLAttempts) {
                    break;
                }
            } while (true);
        } else {
            context.sendBroadcast(new Intent("com.pelbefen.OPEN_LOGIN"));
        }
        return soapObject;
    }

    /**
     * Sends the SOAP call.
     *
     * @return If success then return content, otherwise.. NOT OK + title error.
     */
    private Object doRequest() {
        Object soapObject;
        if (GeneralFunctionality.isNetworkAvailable(context)) {
            mResponse = null;
            envelope.bodyOut = request;
            try {

                URL url = new URL(mUrl);
                URLConnection urlConnection = url.openConnection();
                urlConnection.setConnectTimeout(30000);
                HttpURLConnection huc = (HttpURLConnection) urlConnection;
                int responseCode = -1;
                try {
                    responseCode = huc.getResponseCode();
                } catch (Exception e) {
                    CommonLog.error(getClass().getName(), e.toString());
                }
                // A probe connection is opened before the SOAP call; only a 403 stops the call,
                // and a failed probe leaves responseCode at -1 so the call still goes ahead.
                if (responseCode != 403) {
                    mAndroidHttpTransport.call(soapAction, envelope, headerPropertyList);
                    if (envelope.bodyIn instanceof SoapFault) {
                        CommonLog.error(getClass().getName(), String.format("SoapFault: %s", ((SoapFault) envelope.bodyIn).getMessage()));
                        soapObject = readError((SoapFault) envelope.bodyIn);
                    } else {
                        soapObject = envelope.bodyIn;
                    }
                } else {
                    // Produces "NOT OK: (403) <reason>", the prefix that updateErrorMessage looks
                    // for when it appends title 95.
                    String message = String.format("(%s) %s", responseCode, huc.getResponseMessage());
                    soapObject = createNotOkMessage(message);
                }
            } catch (SocketTimeoutException e) {
                CommonLog.error(getClass().getName(), e.toString());
                soapObject = createNotOkMessage(
                        DynamicPreference.getTitle(context, 17));
            } catch (XmlPullParserException xppe) {
                CommonLog.error(getClass().getName(), xppe.toString());
                soapObject = createNotOkMessage(38);
            } catch (SoapFault sf) {
                CommonLog.error(getClass().getName(), sf.toString());
                soapObject = createNotOkMessage(sf.faultstring);
            } catch (IOException e) {
                CommonLog.error(getClass().getName(), e.toString());
                String message = e.getMessage();
                soapObject = createNotOkMessage(message);
            } catch (Exception unexpectedError) {
                CommonLog.error(getClass().getName(), unexpectedError.toString());
                soapObject = createNotOkMessage(37);
            }
        } else {
            soapObject = createNotOkMessage(105);
        }
        return soapObject;
    }

    public Object about() throws ServiceException {
        setMethod(sMETHOD_ABOUT);
        return doQuery();
    }

    public Object getAppSetup() {
        setMethod(sMETHOD_GET_APP_SETUP);
        if (credentials != null) {
            request.addSoapObject(credentials);
        }
        return sendQueryAndCatchResponse();
    }

    public Object getTitlesById(List<String> ids) {
        setMethod(sMETHOD_GET_TITLES_BY_ID);
        request.addSoapObject(createTitleIdsSoapObject(ids));
        if (credentials != null) {
            request.addSoapObject(credentials);
        }
        return sendQueryAndCatchResponse();
    }

    public Object getIDsParameters() throws ServiceException {
        setMethod(sMETHOD_GET_IDS_PARAMETERS);
        try {
            // Credentials are only sent when they hold a non-empty client; a missing property is
            // caught and logged so the query still runs.
            if (credentials != null && credentials.getProperty(PROPERTY_CLIENT) != null && !credentials.getProperty(PROPERTY_CLIENT).toString().isEmpty()) {
                request.addSoapObject(credentials);
            }
        } catch (Exception e) {
            Log.e(e.getMessage(),e.getLocalizedMessage());
        }
        return doQuery();
    }

    public Object getHybridFlowSettings() {
        setMethod(sMETHOD_GET_HYBRID_FLOW_SETTINGS);
        // Credentials are only sent when they hold a non-empty access token.
        if (credentials != null && credentials.getProperty(PROPERTY_ACCESS_TOKEN) != null && !credentials.getProperty(PROPERTY_ACCESS_TOKEN).toString().isEmpty()) {
            request.addSoapObject(credentials);
        }
        return sendQueryAndCatchResponse();
    }

    private SoapObject createTitleIdsSoapObject(List<String> ids) {
        SoapObject titleIds = new SoapObject(namespace, sPROPERTY_TITLE_IDS);
        for (String titleId : ids) {
            // Null entries are skipped; an empty list sends an empty TitleIds element.
            if (titleId != null) {
                titleIds.addProperty(PROPERTY_STRING, titleId);
            }
        }
        return titleIds;
    }

    /**
     * This method manages an error aroused by the Web Service and launches an exception with the equivalent message
     * depending on a mapping done in the application settings.
     *
     * @param fault a SoapFault object having the NOT OK message from the server and a title id to get a user oriented error message.
     * @throws ServiceException a service exception having an error code and a error message.
     */
    private void manageServerErrors(SoapFault fault) throws ServiceException {

        ErrorCode serverErrorCode = ErrorCode.SOAP_FAULT_EXCEPTION;
        String faultCode = getErrorNumber(fault.faultcode);

        // Server codes with no ErrorCode mapping fall back to SOAP_FAULT_EXCEPTION, so this method
        // always throws.
        ErrorCode errorCode = ErrorCode.getErrorCodeFromServer(faultCode);
        if (errorCode == null) {
            errorCode = serverErrorCode;
        }

        throw new ServiceException(errorCode, fault.faultstring);
    }

    private String getErrorNumber(String faultcode) {
        if (faultcode != null && faultcode.contains(sDOT)) {
            String splittedCode[] = faultcode.split(Pattern.quote(sDOT));
            // A fault code such as "a.b" gives "b"; with more than one dot only the second segment
            // is returned, and a code with no dot is returned unchanged.
            return splittedCode[1];
        } else {
            return faultcode;
        }
    }

    private String readError(SoapFault fault) {
        Node detailNode;
        Node reasonNode;
        Element reasonTextElement;
        String reasonCodeAttribute;

        try {
            // Only a fault with a detail that nests detail/Reason/Text with code
            // LICENSING_NO_LICENCE_AVAILABLE maps to title 133; every other shape falls through to
            // the fault message.
            if (fault.detail != null) {
                detailNode = fault.detail.getElement("", sDETAIL);
                if (detailNode != null) {
                    reasonNode = detailNode.getElement(sCODA_DETAIL_NAMESPACE, sREASON);
                    if (reasonNode != null) {
                        reasonTextElement = reasonNode.getElement(sCODA_DETAIL_NAMESPACE, sTEXT);
                        if (reasonTextElement != null) {
                            reasonCodeAttribute = reasonTextElement.getAttributeValue("", sCODE);
                            if (reasonCodeAttribute != null &&
                                    reasonCodeAttribute.compareTo(sLICENSING_NO_LICENCE_AVAILABLE) == 0) {
                                return createNotOkMessage(133);
                            }
                        }
                    }
                }
            } else if (fault.faultcode != null && fault.faultcode.contains(ErrorCode.AUTHENTICATION_ERROR.errorCode)) {
                return createNotOkMessage(fault.faultcode);
            }
        } catch (Exception e) {
            CommonLog.error(getClass().getName(), e.toString());
        }
        return createNotOkMessage(fault.getMessage());
    }

    private String createResponseMessage() {
        String message;
        if (mResponse != null) {
            message = OK;
        } else {
            message = createNotOkMessage(37);
        }
        return message;
    }

    /*
     * Changes the error 403 message with updated string 95.
     * Permission denied: Service not available. Please contact your administrator.
     */
    private String updateErrorMessage(String message) {
        // Builds the prefix "NOT OK: (403) " so only messages created from a 403 response get the
        // extra title text.
        String msg403 = createNotOkMessage(String.format("(%s) ", 403));
        if (message.startsWith(msg403)) {
            String title95 = DynamicPreference.getTitle(context, 95);
            message = String.format("%s. %s", message, title95);
        }
        return message;
    }

    public String analyzeException(SoapFault fault) {
        String message;
        // Matches on the start of the fault text; a null faultstring would throw here.
        if (fault.faultstring.startsWith("Authentication failed")) {
            message = createNotOkMessage(39);
        } else {
            message = createNotOkMessage(fault.faultstring);
        }
        return message;
    }

    public static boolean isNetworkConnected(final Context context) {
        final ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = (conMgr != null) ? conMgr.getActiveNetworkInfo() : null;
        // Any active network counts, whether or not it is connected.
        return networkInfo != null;
    }

    public static boolean isWifiConnected(final Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (conMgr != null) {
            // Before API 23 the Wi-Fi network is looked up by type; from 23 on, the first network
            // of Wi-Fi type decides the result.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                networkInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            } else {
                final Network[] allNetworks = conMgr.getAllNetworks();
                for (Network network : allNetworks) {
                    networkInfo = conMgr.getNetworkInfo(network);
                    if (networkInfo != null) {
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            return networkInfo != null && networkInfo.isConnected();
                        }
                    }
                }
                // No wifi network found
                networkInfo = null;
            }
        }
        return networkInfo != null && networkInfo.isConnected();
    }


    /**
     * Concatenates the NOT OK String with the given message.
     *
     * @param message the message to concatenate with the NOT OK string.
     * @return a message having the NOT OK string at the beginning.
     */
    private String createNotOkMessage(String message) {
        return String.format("%s%s%s", NOT_OK, SEPARATOR, message);
    }

    private String createNotOkMessage(int titleId) {
        String title = DynamicPreference.getTitle(context, titleId);
        return createNotOkMessage(title);
    }

    /**
     * This method gets a string object a returns the parameter required as parameter.
     *
     * @param url           the URL to read the parameter from.
     * @param parameterName the param name which will be taken from the URL.
     * @return the param value
     */
    public static String getParameterFromUrl(String url, String parameterName) {
        String parameterValue = null;
        if (isValidUrl(url)) {
            Uri myUri = Uri.parse(url);
            parameterValue = myUri.getQueryParameter(parameterName);
        }
        return parameterValue;
    }

    public static boolean isValidUrl(String url) {
        return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url);
    }

    private void CheckFrida(){

        FridaDetector fridaDetector = new FridaDetector();
        FridaDetectorThread fridaDetectorThread = new FridaDetectorThread(fridaDetector);

        Thread t = new Thread(fridaDetectorThread);
        t.start();
        try{
            t.join();
        } catch (InterruptedException e){
            e.printStackTrace();
        }

        // Detection is only reported through a local broadcast; the credentials are still set.
        if(fridaDetector.getFridaServerDetected()){
            Intent intent = new Intent(ACTION_FRIDA_DETECTED);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

    }

}
