package com.pelbefen.webservice;

import com.pelbefen.security.SSLUtilities;
import com.pelbefen.util.CommonLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls go in order: setUrl, then setConnection, then setJsonResults, then getJsonArray or
 * getStatus. Each step reads the field set by the one before.
 */
public class GoogleApiWebservice {

    protected static final String   sGOOGLE_API_BASE    = "https://maps.googleapis.com/maps/api";

    /** System property that replaces sGOOGLE_API_BASE (e.g. a local stub server); read per request. */
    public static final String      sGOOGLE_API_BASE_PROPERTY = "com.pelbefen.googleApiBaseUrl";

    protected static final String   sOUT_JSON           = "/json";

    private static final String     sSTATUS             = "status";

    private String                  mApiReference;

    protected URL                   url                 = null;

    protected HttpURLConnection     conn                = null;

    protected String                jsonResults         = "";

    public GoogleApiWebservice(String apiReference) {
        mApiReference = apiReference;
    }

    /**
     * Sets the google maps URL from the params
     *
     * @param params
     *            The params; only the first one, the url parameters, is used
     * @throws UnsupportedEncodingException
     * @throws MalformedURLException
     */
    protected void setUrl(Object... params) throws UnsupportedEncodingException, MalformedURLException {

        if (params != null && params.length > 0 && params[0] != null) {
            // The URL is the base, then the reference, then "/json", then params[0], so params[0]
            // carries its own leading "?". Example: "/geocode" and "?address=x" give
            // ".../maps/api/geocode/json?address=x". The system property is read on every call,
            // and a non-String params[0] throws ClassCastException.
            final StringBuilder builder = new StringBuilder(System.getProperty(sGOOGLE_API_BASE_PROPERTY, sGOOGLE_API_BASE) + mApiReference + sOUT_JSON + (String) params[0]);
            url = new URL(builder.toString());
        } else {
            // url is left as it was, which is null if it was never set before.
            CommonLog.error(this.getClass().getName(), "The parameters are not correct");
        }
    }

    /**
     * Sets the http URL connection
     *
     * @throws IOException
     */
    protected void setConnection() throws IOException {
        conn = (HttpURLConnection) url.openConnection();
    }

    /**
     * Sets the json results from connection
     *
     * @throws IOException
     */
    protected void setJsonResults() throws IOException {

        // The flag is cleared only after a full read; an IOException from connect or reading
        // leaves it set to true.
        SSLUtilities.CHECK_GOOGLE_CALL = true;
        conn.connect();
        final BufferedReader inputStream = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String line;

        StringBuffer jsonResultsBuffer = new StringBuffer();

        // readLine drops line breaks, which is harmless here because raw breaks in JSON can only
        // be whitespace.
        while ((line = inputStream.readLine()) != null) {
            jsonResultsBuffer.append(line);
        }

        jsonResults = jsonResultsBuffer.toString();
        inputStream.close();
        SSLUtilities.CHECK_GOOGLE_CALL = false;
    }

    /**
     * Gets the json array from json string result
     *
     * @param key
     *            the key of the json array
     * @return the json array
     * @throws JSONException
     */
    protected JSONArray getJsonArray(String key) throws JSONException {

        // This reparses on every call; jsonResults is "" until setJsonResults runs, and parsing
        // that throws JSONException. A missing key returns null instead.
        final JSONObject obj = new JSONObject(jsonResults);
        return obj.has(key) ? obj.getJSONArray(key) : null;
    }

    /**
     * Gets the API result status
     *
     * @return set status
     * @throws JSONException
     */
    protected String getStatus() throws JSONException {

        final JSONObject obj = new JSONObject(jsonResults);
        return obj.has(sSTATUS) ? obj.getString(sSTATUS) : null;
    }
}
