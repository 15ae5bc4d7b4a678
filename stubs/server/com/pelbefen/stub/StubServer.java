/*
 * Stub server for tests and the start command: a small working stand-in for the company's back
 * end, run in-process by tests (StubServer.start()) or by hand (main). One HTTPS server (JDK
 * HttpsServer) on 127.0.0.1 at a free port, TLS with the self-signed RSA certificate of
 * stubs/stub-keystore.p12 (CN and subjectAltName 127.0.0.1, also "localhost"; store and key
 * password "stubpass"; the system properties "stub.keystore" and "stub.keystore.password" name
 * another). Its state is a StubData seeded from stubs/server/stub-data.json.
 * URL layout (base https://127.0.0.1:PORT):
 *   /soap/Service.svc          SOAP 1.1 service (SoapHandler); GET answers 200
 *   /ids/connect/authorize     identity stand-in, browser step (IdentityHandler)
 *   /ids/connect/token         identity stand-in, token endpoint (IdentityHandler)
 *   /travel/{id}               the page GetTravelBrowserLink points to (plain HTML)
 *   /consent                   the page the receipt-service consent dialog links to
 *   /api/                      base of the public REST API (System.PublicApiBaseUri):
 *                              claims and documents (PublicApiHandler)
 *   /api/v1/receipts           receipt-recognition stand-in (ReceiptHandler)
 *   /maps/api                  Google web APIs stand-in (GoogleApiHandler)
 */
package com.pelbefen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public final class StubServer {

    public static final String KEYSTORE_PATH = "stubs/stub-keystore.p12";
    public static final String KEYSTORE_PROPERTY = "stub.keystore";
    public static final String KEYSTORE_PASSWORD_PROPERTY = "stub.keystore.password";
    public static final String KEYSTORE_PASSWORD = "stubpass";
    /** System property fixing the port (for manual runs); 0 or absent picks a free one. */
    public static final String PORT_PROPERTY = "stub.port";

    public static final String SOAP_PATH = "/soap/Service.svc";
    public static final String TRAVEL_PATH = "/travel/";
    public static final String CONSENT_PATH = "/consent";
    public static final String API_PATH = "/api/";

    private static final AtomicInteger THREADS = new AtomicInteger();

    private final StubData data;
    private final HttpsServer server;
    private final ExecutorService executor;
    private final X509Certificate certificate;
    private final String baseUrl;
    private ReceiptHandler receipts;
    private PublicApiHandler publicApi;
    private GoogleApiHandler googleApi;

    private StubServer(StubData data, HttpsServer server, ExecutorService executor, X509Certificate certificate) {
        this.data = data;
        this.server = server;
        this.executor = executor;
        this.certificate = certificate;
        this.baseUrl = "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts a server with a fresh store read from the seed file. */
    public static StubServer start() throws Exception {
        return start(StubData.load());
    }

    /** Starts a server on the given store. */
    public static StubServer start(StubData data) throws Exception {
        char[] password = System.getProperty(KEYSTORE_PASSWORD_PROPERTY, KEYSTORE_PASSWORD).toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty(KEYSTORE_PROPERTY, KEYSTORE_PATH))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        X509Certificate certificate = null;
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
            String alias = aliases.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                certificate = (X509Certificate) keyStore.getCertificate(alias);
                break;
            }
        }

        int port = Integer.getInteger(PORT_PROPERTY, 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
            @Override
            public void configure(HttpsParameters params) {
                // TLS 1.2, as the company's servers speak it: the app's trust manager wants an
                // RSA key exchange name in the handshake's auth type, which TLS 1.3 never gives.
                SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
                parameters.setProtocols(new String[] {"TLSv1.2"});
                params.setSSLParameters(parameters);
            }
        });
        ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "stub-server-" + THREADS.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
        https.setExecutor(executor);

        StubServer stub = new StubServer(data, https, executor, certificate);
        https.createContext(SOAP_PATH, new SoapHandler(stub));
        https.createContext(IdentityHandler.PATH, new IdentityHandler(stub));
        https.createContext(TRAVEL_PATH, stub::travelPage);
        https.createContext(CONSENT_PATH, stub::consentPage);
        stub.publicApi = new PublicApiHandler(data);
        https.createContext(API_PATH, stub.publicApi);
        stub.googleApi = new GoogleApiHandler();
        https.createContext(GoogleApiHandler.PATH, stub.googleApi);
        ReceiptHandler receipts = new ReceiptHandler(stub);
        stub.receipts = receipts;
        https.createContext(receipts.path(), receipts);
        System.setProperty(GoogleApiHandler.BASE_URL_PROPERTY, stub.baseUrl() + GoogleApiHandler.PATH);
        https.start();
        return stub;
    }

    /** "https://127.0.0.1:PORT" (no trailing slash). */
    public String baseUrl() {
        return baseUrl;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The SOAP endpoint, the URL a user types at login. */
    public String soapUrl() {
        return baseUrl + SOAP_PATH;
    }

    /** The identity server base (GetIDsParameters.BaseURL), with a trailing slash. */
    public String idsUrl() {
        return baseUrl + IdentityHandler.PATH;
    }

    /** The public REST API base (GetEnvironment System.PublicApiBaseUri), with a trailing slash. */
    public String apiUrl() {
        return baseUrl + API_PATH;
    }

    /** The browser link of a travel (GetTravelBrowserLink). */
    public String travelUrl(String travelId) {
        return baseUrl + TRAVEL_PATH + travelId;
    }

    public StubData data() {
        return data;
    }

    /** The receipt-recognition stand-in (its stored receipts). */
    public ReceiptHandler receipts() {
        return receipts;
    }

    /** The public REST API's store (claims, travel types), for tests to set up and read. */
    public PublicApiStore publicApi() {
        return publicApi.store();
    }

    /** The Google APIs stand-in (its requests() tell what the app asked). */
    public GoogleApiHandler googleApi() {
        return googleApi;
    }

    /** Serves requests whose path starts with this path (a JDK HttpServer context). */
    public void addHandler(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** The server's certificate (what the app pins as the public key). */
    public X509Certificate certificate() {
        return certificate;
    }

    /** A client TLS context that trusts this server's certificate (for tests calling it directly). */
    public SSLContext clientSslContext() throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("stub", certificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        return context;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ------------------------------------------------------------------------------------------
    // Small pages
    // ------------------------------------------------------------------------------------------

    private void travelPage(HttpExchange exchange) throws IOException {
        try {
            exchange.getRequestBody().readAllBytes();
            String id = exchange.getRequestURI().getPath().substring(TRAVEL_PATH.length());
            StubData.Travel travel = id.isEmpty() ? null : data.travelById(id);
            if (travel == null || !"GET".equals(exchange.getRequestMethod())) {
                sendHtml(exchange, travel == null ? 404 : 405, "<html><body><p>No such travel.</p></body></html>");
                return;
            }
            StringBuilder page = new StringBuilder("<html><head><title>Travel ")
                    .append(SoapHandler.escape(travel.id)).append("</title></head><body><h1>")
                    .append(SoapHandler.escape(travel.name)).append("</h1><p>")
                    .append(SoapHandler.escape(travel.startDate)).append(" - ").append(SoapHandler.escape(travel.endDate))
                    .append(", ").append(SoapHandler.escape(travel.countryCode)).append("</p><p>Status: ")
                    .append(travel.submitted ? "submitted" : travel.readyToSubmit ? "ready to submit"
                            : "open (" + SoapHandler.escape(travel.notReadyReason) + ")")
                    .append("</p><p>Total: ").append(String.format(java.util.Locale.ROOT, "%.2f", travel.totalAmount))
                    .append(' ').append(SoapHandler.escape(travel.currencyCode)).append("</p><ul>");
            for (String transactionId : travel.transactionIds) {
                StubData.Transaction transaction = data.transaction(travel.owner, transactionId);
                if (transaction != null) {
                    page.append("<li>").append(SoapHandler.escape(transaction.date)).append(' ')
                            .append(SoapHandler.escape(transaction.description)).append(' ')
                            .append(String.format(java.util.Locale.ROOT, "%.2f", transaction.amount)).append(' ')
                            .append(SoapHandler.escape(transaction.currencyCode)).append("</li>");
                }
            }
            sendHtml(exchange, 200, page.append("</ul></body></html>").toString());
        } finally {
            exchange.close();
        }
    }

    private void consentPage(HttpExchange exchange) throws IOException {
        try {
            exchange.getRequestBody().readAllBytes();
            sendHtml(exchange, 200, "<html><body><h1>Receipt recognition</h1><p>Receipts you photograph are read "
                    + "by a recognition service that suggests the expense type, date and amount.</p></body></html>");
        } finally {
            exchange.close();
        }
    }

    private static void sendHtml(HttpExchange exchange, int status, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Manual runs
    // ------------------------------------------------------------------------------------------

    /** Starts the server, prints its SOAP URL and runs until the process is stopped. */
    public static void main(String[] args) throws Exception {
        StubServer stub = start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println(stub.soapUrl());
        System.out.flush();
        new CountDownLatch(1).await();
    }
}
