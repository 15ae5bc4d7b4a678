/*
 * Stand-in for ksoap2-android, which no registry serves: posts a SOAP 1.1 envelope with
 * HttpURLConnection and reads the response into the envelope. The request has Content-Type
 * "text/xml;charset=utf-8" and SOAPAction "\"<action>\"", plus any given headers; the timeout
 * applies to both connecting and reading. HTTPS uses HttpsURLConnection's default socket factory
 * and hostname verifier (the ones the app installs), and cookies follow the default CookieHandler.
 * Response: a soap:Fault (in a 2xx or an error response) is put in envelope.bodyIn as a SoapFault
 * and not thrown, since the app's callers look for it there; other 2xx bodies are read by the
 * envelope (an empty one leaves bodyIn null); any other status throws an IOException
 * "HTTP request failed, HTTP status: <code>". A malformed 2xx body throws XmlPullParserException.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {

    private String url;
    private final int timeout;

    /**
     * @param url     the endpoint the envelopes are posted to.
     * @param timeout the connect and read timeout in milliseconds.
     */
    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Posts envelope.bodyOut and sets envelope.bodyIn from the response.
     *
     * @param soapAction the SOAP action, sent quoted in the SOAPAction header.
     * @param envelope   the request and, afterwards, the response.
     * @param headers    extra request headers, or null.
     */
    public void call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers)
            throws IOException, XmlPullParserException {
        envelope.bodyIn = null;
        byte[] request = serialize(envelope);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            // Unlike ksoap, which also sends a User-Agent and "Accept-Encoding: gzip" and unzips
            // gzip replies, this sends only these headers and reads every body as it comes.
            connection.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
            if (headers != null) {
                for (HeaderProperty header : headers) {
                    if (header.getKey() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            connection.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }

            int status = connection.getResponseCode();
            boolean success = status >= 200 && status < 300;
            byte[] response = readFully(success ? connection.getInputStream() : connection.getErrorStream());

            if (success) {
                if (response.length > 0) {
                    parse(response, envelope);
                }
                return;
            }
            if (response.length > 0) {
                try {
                    parse(response, envelope);
                } catch (XmlPullParserException notSoap) {
                    envelope.bodyIn = null;
                }
                if (envelope.bodyIn instanceof SoapFault) {
                    return;
                }
                envelope.bodyIn = null;
            }
            // Real ksoap throws HttpResponseException here, an IOException that also carries the
            // status code.
            throw new IOException("HTTP request failed, HTTP status: " + status);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] serialize(SoapEnvelope envelope) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        KXmlSerializer serializer = new KXmlSerializer();
        serializer.setOutput(bytes, "UTF-8");
        envelope.write(serializer);
        return bytes.toByteArray();
    }

    private static void parse(byte[] response, SoapEnvelope envelope)
            throws IOException, XmlPullParserException {
        KXmlParser parser = new KXmlParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new ByteArrayInputStream(response), null);
        envelope.parse(parser);
    }

    private static byte[] readFully(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        }
    }
}
