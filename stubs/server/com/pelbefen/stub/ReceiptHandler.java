/*
 * Stub server for tests and the start command: a plain stand-in for the receipt-recognition
 * service (URRS) that ReceiptWebservice calls. No recognition is done: every upload is stored in
 * memory and answered at once as processed, with the next record of stubs/server/stub-receipts.json
 * (or the file named by the system property "stub.receipts") as what was "read", the records
 * handed out in turn. Its base is the one the app builds, System.PublicApiBaseUri +
 * System.PublicApiVersion + "/" (StubServer.apiUrl() + "v1/"), so it is registered under path()
 * ("/api/v1/receipts").
 * Every request must carry X-Customer-Token = System.ReceiptServiceCustomerToken and X-User-Token =
 * some user's ReceiptServiceUserToken (else 403 {"error":"invalid_customer_token" |
 * "invalid_user_token"}; not 401, whose body the JVM's HttpURLConnection drops in streaming mode)
 * and, when the system names one, X-Source-Product =
 * System.ReceiptServiceSourceProduct (else 400 {"error":"unknown_source_product"}). A receipt
 * belongs to the user who uploaded it; other users get 404 for it. Errors answer
 * {"error":"<reason>"}. POST with X-HTTP-Method-Override counts as the method it names.
 * - POST {base}receipts?fileName=N[&latitude=LAT&longitude=LNG], body = the file: 201
 *   {"receiptId":"<id>"}. Refused with 403 {"error":"consent_required"} while the user has not
 *   accepted the service (consent status not asked or rejected), 413 {"error":"file_too_large"}
 *   above the max file size. An empty file is stored but processed as unreadable (Status and
 *   ErrorReason "error_ocr"). The predicted expense types are also given to
 *   StubData.setReceiptPrediction, so the SOAP GetExpenseTypeSuggestions answers them.
 * - GET {base}receipts/<id>: the receipt with the ReceiptResponse keys: ReceiptId, Status
 *   "Completed", FileUri ({base}receipts/<id>/file), FileName, Latitude/Longitude when given,
 *   OcrText, Suggested{Amount,Currency,Type,Date,VatNumber,Country}, SuggestionsConfidenceLevel,
 *   Predicted{Type,Currency,Amount,Date,VatNumber,Country} as [{"Value","Key"(confidence)}]; the
 *   type is named by the expense type's receiptTypeId. The user-confirmed keys (ExpenseType, Date,
 *   Amount, Currency, DescriptionFromUser, ReceiptType, VatNumber, Country) are absent until a patch
 *   sets them.
 * - GET {base}receipts/<id>/file: the uploaded bytes with their content type.
 * - PATCH {base}receipts/<id>, body a JSON object: its keys replace those of the receipt (User,
 *   UserCountry and Customer, the sender's identity, are not stored); 200 with the receipt; 400
 *   {"error":"invalid_json"} for a body that is not a JSON object.
 * - DELETE {base}receipts/<id>: removes it; 200 {"receiptId":"<id>","deleted":true}.
 * An unknown id answers 404 {"error":"not_found"}; another method 405.
 */
package com.pelbefen.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class ReceiptHandler implements HttpHandler {

    /** The suggestions file, relative to the working directory. */
    public static final String DEFAULT_SUGGESTIONS_PATH = "stubs/server/stub-receipts.json";
    /** System property naming another suggestions file. */
    public static final String SUGGESTIONS_PROPERTY = "stub.receipts";

    public static final String RECEIPTS = "receipts";
    public static final String FILE = "file";
    public static final String STATUS_COMPLETED = "Completed";
    public static final String ERROR_OCR = "error_ocr";

    static final String HEADER_CUSTOMER_TOKEN = "X-Customer-Token";
    static final String HEADER_USER_TOKEN = "X-User-Token";
    static final String HEADER_SOURCE_PRODUCT = "X-Source-Product";
    static final String HEADER_METHOD_OVERRIDE = "X-HTTP-Method-Override";

    /** Patch keys that name the sender rather than the receipt. */
    private static final List<String> IDENTITY_KEYS = java.util.Arrays.asList("User", "UserCountry", "Customer");

    /** One record of the suggestions file (field names are its keys). */
    public static final class SuggestionRecord {
        public String merchant = "";
        public String description = "";
        public double amount;
        public String currency = "";
        public String date = "";
        public String expenseTypeId = "";
        public List<String> alternativeExpenseTypeIds = new ArrayList<>();
        public String country = "";
        public String vatNumber = "";
        public double confidence;
    }

    private static final class SuggestionsFile {
        List<SuggestionRecord> suggestions;
    }

    /** A stored receipt: the upload and the answered keys. */
    private static final class Receipt {
        String owner;
        String contentType;
        byte[] content;
        JsonObject fields;
    }

    private final StubServer server;
    private final List<SuggestionRecord> suggestions;
    private final Map<String, Receipt> receipts = new LinkedHashMap<>();
    private final Gson gson = new Gson();
    private int uploads;

    /** Reads the suggestions file named by "stub.receipts", or stubs/server/stub-receipts.json. */
    public ReceiptHandler(StubServer server) throws IOException {
        this(server, Paths.get(System.getProperty(SUGGESTIONS_PROPERTY, DEFAULT_SUGGESTIONS_PATH)));
    }

    public ReceiptHandler(StubServer server, Path suggestionsFile) throws IOException {
        this.server = server;
        SuggestionsFile file = new Gson().fromJson(new String(Files.readAllBytes(suggestionsFile), StandardCharsets.UTF_8),
                SuggestionsFile.class);
        List<SuggestionRecord> list = new ArrayList<>();
        if (file != null && file.suggestions != null) {
            for (SuggestionRecord record : file.suggestions) {
                if (record != null) {
                    if (record.alternativeExpenseTypeIds == null) {
                        record.alternativeExpenseTypeIds = new ArrayList<>();
                    }
                    list.add(record);
                }
            }
        }
        if (list.isEmpty()) {
            throw new IOException("No suggestions in " + suggestionsFile);
        }
        suggestions = Collections.unmodifiableList(list);
    }

    /** The path to register the handler under: "/api/" + System.PublicApiVersion + "/receipts". */
    public String path() {
        return StubServer.API_PATH + server.data().system().publicApiVersion + "/" + RECEIPTS;
    }

    /** The stored keys of a receipt, or null for an unknown id (for tests). */
    public synchronized JsonObject fields(String id) {
        Receipt receipt = receipts.get(id);
        return receipt == null ? null : receipt.fields.deepCopy();
    }

    /** The ids of the stored receipts, oldest first (for tests). */
    public synchronized List<String> receiptIds() {
        return new ArrayList<>(receipts.keySet());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst(HEADER_METHOD_OVERRIDE);
            if ("POST".equals(method) && override != null && !override.trim().isEmpty()) {
                method = override.trim().toUpperCase(Locale.ROOT);
            }
            String mount = exchange.getHttpContext().getPath();
            String path = exchange.getRequestURI().getPath();
            String rest = path.startsWith(mount) ? path.substring(mount.length()) : null;
            if (rest == null || !(rest.isEmpty() || rest.equals("/") || rest.startsWith("/"))) {
                sendError(exchange, 404, "not_found");
                return;
            }
            String[] parts = rest.isEmpty() || rest.equals("/") ? new String[0] : rest.substring(1).split("/", -1);
            if (parts.length > 2 || (parts.length == 2 && !FILE.equals(parts[1]))) {
                sendError(exchange, 404, "not_found");
                return;
            }

            StubData.User user = authenticate(exchange);
            if (user == null) {
                return;
            }
            if (parts.length == 0) {
                if ("POST".equals(method)) {
                    upload(exchange, user, body);
                } else {
                    // Like the other 405 answers here, this one sends no Allow header, although
                    // HTTP requires a 405 response to list the allowed methods in one. SoapHandler
                    // does send Allow.
                    sendError(exchange, 405, "method_not_allowed");
                }
                return;
            }
            String id = parts[0];
            if (parts.length == 2) {
                if ("GET".equals(method)) {
                    file(exchange, user, id);
                } else {
                    sendError(exchange, 405, "method_not_allowed");
                }
            } else if ("GET".equals(method)) {
                get(exchange, user, id);
            } else if ("PATCH".equals(method)) {
                patch(exchange, user, id, body);
            } else if ("DELETE".equals(method)) {
                delete(exchange, user, id);
            } else {
                sendError(exchange, 405, "method_not_allowed");
            }
        } finally {
            exchange.close();
        }
    }

    /** The user the tokens name, or null after answering the refusal. */
    private StubData.User authenticate(HttpExchange exchange) throws IOException {
        StubData data = server.data();
        StubData.SystemSettings system = data.system();
        String customerToken = exchange.getRequestHeaders().getFirst(HEADER_CUSTOMER_TOKEN);
        if (!system.receiptServiceCustomerToken.isEmpty() && !system.receiptServiceCustomerToken.equals(customerToken)) {
            sendError(exchange, 403, "invalid_customer_token");
            return null;
        }
        String sourceProduct = exchange.getRequestHeaders().getFirst(HEADER_SOURCE_PRODUCT);
        if (!system.receiptServiceSourceProduct.isEmpty() && !system.receiptServiceSourceProduct.equals(sourceProduct)) {
            sendError(exchange, 400, "unknown_source_product");
            return null;
        }
        String userToken = exchange.getRequestHeaders().getFirst(HEADER_USER_TOKEN);
        if (userToken != null && !userToken.isEmpty()) {
            for (StubData.User user : data.users()) {
                if (userToken.equals(user.receiptServiceUserToken)) {
                    return user;
                }
            }
        }
        sendError(exchange, 403, "invalid_user_token");
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Operations
    // ------------------------------------------------------------------------------------------

    private void upload(HttpExchange exchange, StubData.User user, byte[] body) throws IOException {
        if (user.consentStatus == StubData.CONSENT_NOT_ASKED || user.consentStatus == StubData.CONSENT_REJECTED) {
            sendError(exchange, 403, "consent_required");
            return;
        }
        if (body.length > server.data().maxFileSizeKb() * 1024L) {
            sendError(exchange, 413, "file_too_large");
            return;
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String fileName = query.getOrDefault("fileName", "");
        Double latitude = parseDouble(query.get("latitude"));
        Double longitude = parseDouble(query.get("longitude"));
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || contentType.isEmpty()) {
            contentType = URLConnection.guessContentTypeFromName(fileName);
        }

        String id = UUID.randomUUID().toString();
        JsonObject fields = new JsonObject();
        fields.addProperty("ReceiptId", id);
        fields.addProperty("FileUri", server.baseUrl() + path() + "/" + id + "/" + FILE);
        fields.addProperty("FileName", fileName);
        if (latitude != null && longitude != null) {
            fields.addProperty("Latitude", latitude);
            fields.addProperty("Longitude", longitude);
        }
        if (body.length == 0) {
            fields.addProperty("Status", ERROR_OCR);
            fields.addProperty("ErrorReason", ERROR_OCR);
            fields.addProperty("OcrText", "");
        } else {
            recognise(id, fields);
        }

        Receipt receipt = new Receipt();
        receipt.owner = user.userName;
        receipt.contentType = contentType != null ? contentType : "application/octet-stream";
        receipt.content = body;
        receipt.fields = fields;
        synchronized (this) {
            receipts.put(id, receipt);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("receiptId", id);
        exchange.getResponseHeaders().set("Location", fields.get("FileUri").getAsString().replaceFirst("/" + FILE + "$", ""));
        send(exchange, 201, answer);
    }

    /** Fills in what the next suggestion record says the receipt shows. */
    private void recognise(String id, JsonObject fields) {
        SuggestionRecord record;
        synchronized (this) {
            record = suggestions.get(uploads++ % suggestions.size());
        }
        StubData data = server.data();
        List<String> typeIds = new ArrayList<>();
        typeIds.add(record.expenseTypeId);
        typeIds.addAll(record.alternativeExpenseTypeIds);
        double otherConfidence = record.alternativeExpenseTypeIds.isEmpty() ? 0
                : round2((1 - record.confidence) / record.alternativeExpenseTypeIds.size());

        JsonArray predictedTypes = new JsonArray();
        for (int i = 0; i < typeIds.size(); i++) {
            String receiptType = receiptTypeOf(data, typeIds.get(i));
            if (!receiptType.isEmpty()) {
                predictedTypes.add(pair(receiptType, i == 0 ? record.confidence : otherConfidence));
            }
        }
        String suggestedType = receiptTypeOf(data, record.expenseTypeId);

        fields.addProperty("Status", STATUS_COMPLETED);
        fields.addProperty("OcrText", record.merchant + "\n" + record.description + "\n" + record.date.replace('T', ' ')
                + "\n" + (record.vatNumber.isEmpty() ? "" : "VAT " + record.vatNumber + "\n")
                + "TOTAL " + record.currency + " " + String.format(Locale.ROOT, "%.2f", record.amount));
        fields.addProperty("SuggestedAmount", record.amount);
        fields.addProperty("SuggestedCurrency", record.currency);
        fields.addProperty("SuggestedType", suggestedType);
        fields.addProperty("SuggestedDate", record.date);
        fields.addProperty("SuggestedVatNumber", record.vatNumber);
        fields.addProperty("SuggestedCountry", record.country);
        fields.addProperty("SuggestionsConfidenceLevel", record.confidence);
        fields.add("PredictedType", predictedTypes);
        fields.add("PredictedCurrency", single(pair(record.currency, record.confidence)));
        fields.add("PredictedAmount", single(pair(record.amount, record.confidence)));
        fields.add("PredictedDate", single(pair(record.date, record.confidence)));
        fields.add("PredictedVatNumber", record.vatNumber.isEmpty() ? new JsonArray() : single(pair(record.vatNumber, record.confidence)));
        fields.add("PredictedCountry", single(pair(record.country, record.confidence)));

        data.setReceiptPrediction(id, typeIds, record.confidence);
    }

    private void get(HttpExchange exchange, StubData.User user, String id) throws IOException {
        JsonObject fields;
        synchronized (this) {
            Receipt receipt = owned(user, id);
            fields = receipt == null ? null : receipt.fields.deepCopy();
        }
        if (fields == null) {
            sendError(exchange, 404, "not_found");
        } else {
            send(exchange, 200, fields);
        }
    }

    private void file(HttpExchange exchange, StubData.User user, String id) throws IOException {
        String contentType;
        byte[] content;
        synchronized (this) {
            Receipt receipt = owned(user, id);
            if (receipt == null) {
                contentType = null;
                content = null;
            } else {
                contentType = receipt.contentType;
                content = receipt.content;
            }
        }
        if (content == null) {
            sendError(exchange, 404, "not_found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    private void patch(HttpExchange exchange, StubData.User user, String id, byte[] body) throws IOException {
        JsonObject changes;
        try {
            JsonElement parsed = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            changes = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (JsonSyntaxException e) {
            changes = null;
        }
        JsonObject fields;
        synchronized (this) {
            Receipt receipt = owned(user, id);
            if (receipt != null && changes != null) {
                for (Map.Entry<String, JsonElement> change : changes.entrySet()) {
                    if (!IDENTITY_KEYS.contains(change.getKey()) && !"ReceiptId".equals(change.getKey())) {
                        receipt.fields.add(change.getKey(), change.getValue());
                    }
                }
            }
            fields = receipt == null ? null : receipt.fields.deepCopy();
        }
        if (fields == null) {
            sendError(exchange, 404, "not_found");
        } else if (changes == null) {
            sendError(exchange, 400, "invalid_json");
        } else {
            send(exchange, 200, fields);
        }
    }

    private void delete(HttpExchange exchange, StubData.User user, String id) throws IOException {
        boolean removed;
        synchronized (this) {
            removed = owned(user, id) != null && receipts.remove(id) != null;
        }
        if (!removed) {
            sendError(exchange, 404, "not_found");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("receiptId", id);
        answer.addProperty("deleted", true);
        send(exchange, 200, answer);
    }

    /** The receipt with this id if the user uploaded it (call while holding the lock). */
    private Receipt owned(StubData.User user, String id) {
        Receipt receipt = receipts.get(id);
        return receipt != null && receipt.owner.equalsIgnoreCase(user.userName) ? receipt : null;
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    private static String receiptTypeOf(StubData data, String expenseTypeId) {
        StubData.ExpenseType type = data.expenseType(expenseTypeId);
        return type == null || type.receiptTypeId == null ? "" : type.receiptTypeId;
    }

    private static JsonObject pair(String value, double confidence) {
        JsonObject pair = new JsonObject();
        pair.addProperty("Value", value);
        pair.addProperty("Key", confidence);
        return pair;
    }

    private static JsonObject pair(double value, double confidence) {
        JsonObject pair = new JsonObject();
        pair.addProperty("Value", value);
        pair.addProperty("Key", confidence);
        return pair;
    }

    private static JsonArray single(JsonObject element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static Double parseDouble(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            query.putIfAbsent(name, value);
        }
        return query;
    }

    private void sendError(HttpExchange exchange, int status, String reason) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", reason);
        send(exchange, status, answer);
    }

    private void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
