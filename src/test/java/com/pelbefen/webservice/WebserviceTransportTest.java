/*
 * Runs WebserviceTransport against an in-process JDK HttpServer on a free loopback port. Each test
 * sets the status and body that the /svc handler will send, then calls about() and checks whether
 * the answer becomes a parsed result or a ServiceException with a given error code. The handler
 * records the last POST body and SOAPAction header so the test thread can inspect what the
 * transport sent.
 */
package com.pelbefen.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbefen.entity.MobileDiagnostics;
import com.pelbefen.parser.CommonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WebserviceTransport and the ksoap2 replacement against a local HTTP server of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class WebserviceTransportTest {
    private static final String NS = "http://services.example/TravelService/TravelV201212";
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence the atomic
     * references and the volatile status and body.
     */
    private final AtomicReference<String> request = new AtomicReference<>();
    private final AtomicReference<String> soapAction = new AtomicReference<>();
    /**
     * status and body must be set before the transport is called, because the handler reads them
     * on each request and calls getBytes on body.
     */
    private volatile int status;
    private volatile String body;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; transport() reads the chosen one back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/svc", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // The whole request body is read and decoded as UTF-8 before any reply is sent.
                in.transferTo(buffer);
                request.set(buffer.toString(StandardCharsets.UTF_8));
                soapAction.set(exchange.getRequestHeaders().getFirst("SOAPAction"));
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            // The byte length, not the character count, is sent as the content length, so the
            // client reads exactly the UTF-8 bytes of body.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private WebserviceTransport transport() {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/svc";
        return new WebserviceTransport(RuntimeEnvironment.getApplication(), url, NS, "");
    }

    /**
     * Wraps content in the Body of a SOAP 1.1 envelope, the form the transport's response parsing
     * is fed in these tests.
     */
    private static String envelope(String content) {
        return "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + content
                + "</s:Body></s:Envelope>";
    }

    @Test
    public void aboutAnswerIsParsed() throws Exception {
        status = 200;
        body = envelope("<AboutResponse xmlns=\"" + NS + "\"><AboutResult>"
                + "<AllowRootedDevices>false</AllowRootedDevices>"
                + "<AllowUntrustedServerCertificates>true</AllowUntrustedServerCertificates>"
                + "</AboutResult></AboutResponse>");

        MobileDiagnostics diagnostics = CommonParser.parseAboutResponse((SoapObject) transport().about());

        assertFalse(diagnostics.allowRootedDevices);
        assertTrue(diagnostics.allowUntrustedServerCertificates);
        // The SOAPAction header must be the namespace plus /About in double quotes, and the
        // request must carry an About element in that namespace.
        assertEquals("\"" + NS + "/About\"", soapAction.get());
        assertTrue(request.get(), request.get().contains("<About xmlns=\"" + NS + "\""));
    }

    @Test
    public void soapFaultIsMappedToItsErrorCode() {
        // A 500 carrying a SOAP Fault: the faultcode must map to AUTHENTICATION_ERROR and the
        // faultstring must become the exception message.
        status = 500;
        body = envelope("<s:Fault><faultcode>s:Server.AuthenticationError</faultcode>"
                + "<faultstring>Authentication failed for user</faultstring></s:Fault>");
        try {
            transport().about();
            fail("a fault must throw");
        } catch (ServiceException e) {
            assertEquals(ErrorCode.AUTHENTICATION_ERROR, e.getErrorCode());
            assertEquals("Authentication failed for user", e.getMessage());
        }
    }

    @Test
    public void forbiddenEndpointIsRefused() {
        // A 403 with a plain, non-SOAP body must surface as CONNECTION_FORBIDDEN.
        status = 403;
        body = "forbidden";
        try {
            transport().about();
            fail("a 403 must throw");
        } catch (ServiceException e) {
            assertEquals(ErrorCode.CONNECTION_FORBIDDEN, e.getErrorCode());
        }
    }
}
