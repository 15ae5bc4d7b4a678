/*
 * Stub server for tests and the start command: the public REST API and the documents (WAF) API
 * the app's claims part calls, one handler for the "/api/" context (StubServer.API_PATH). The app's
 * base is System.PublicApiBaseUri + System.PublicApiVersion + "/", so paths are read after
 * "/api/<publicApiVersion>/" (StubData.system().publicApiVersion, "v1"). State: PublicApiStore
 * (claims, travel types, accounting layout) and StubData (users, tokens, expenses, documents).
 *   GET    me/travel-expenses?active&companyId                 the user's claims (404 when none,
 *                                                              which the app reads as "no claims")
 *   POST   me/travel-expenses                                  new draft claim from a Claim body
 *                                                              {purpose, travelType, expenseDate}
 *   GET    me/travel-expenses/{tn}?companyId                   one claim
 *   PATCH  me/travel-expenses/{tn}?companyId                   JSON-Patch (application/json-patch+json)
 *   DELETE me/travel-expenses/{tn}?companyId                   delete (200, empty body)
 *   POST   me/travel-expenses/{tn}/expenseLines?importExpenseIds=a,b   synced expenses as lines
 *   POST   me/travel-expenses/{tn}/expenseLines/{id}/receipts  {fileName, mimeType, fileContent
 *                                                              (Base64)} -> {documentId, documentType}
 *   DELETE me/travel-expenses/{tn}/expenseLines/{id}/receipts/{receiptId}?companyId
 *   GET    objects/travel-types?companyId&select&filter
 *   GET    objects/attribute-values?companyId&select&filter   {attributeId, attributeValue,
 *                                                              description, status "N"}
 *   POST   waf-documents/{externalTransactionId}?docIdsToRemove   multipart, part "upload"
 *   POST   waf-documents/{tn}/expenseLines/{id}/receipts          multipart, part "upload"
 * (the WAF calls need the header X-Parent-Access-Id and answer {successful, messages, data{id,
 * docType, ...}}). filter takes "field eq 'text'" / "field eq 3" / "contains(field, 'text')"
 * joined by "and"; select takes "a, b, c(d, e)".
 * Authentication: header "authorization", "Basic base64(user:password)" (a SOAP user) or "Bearer
 * <access token issued by IdentityHandler>", with companyId, when given, as the client; missing or
 * not valid: 401. Unknown claim, line or receipt: 404; a claim sent to a no-amendments workflow:
 * 403; a claim whose lines fail the checks (required cost category, unknown value, brackets in
 * the description, unknown currency): 422 with the claim, the lines carrying notificationMessages
 * as ErrorInterceptor reads them; other bad requests: 400. Errors other than 422 carry
 * {code, message} (ObjectMessage). Dates are yyyy-MM-dd'T'HH:mm:ss.
 */
package com.pelbefen.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PublicApiHandler implements HttpHandler {

    /** The header the documents API asks for, and the value the app sends. */
    public static final String PARENT_ACCESS_HEADER = "X-Parent-Access-Id";

    private static final Pattern CONTAINS = Pattern.compile("(?i)contains\\(\\s*(\\w+)\\s*,\\s*'((?:[^']|'')*)'\\s*\\)");
    private static final Pattern COMPARE = Pattern.compile("(?i)(\\w+)\\s+(eq|ne)\\s+('(?:[^']|'')*'|[^\\s']+)");
    private static final Pattern AND = Pattern.compile("(?i)\\s+and\\s+(?=(?:[^']*'[^']*')*[^']*$)");

    private final StubData data;
    private final PublicApiStore store;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /** A handler on a store seeded from the default seed file (see PublicApiStore.load). */
    public PublicApiHandler(StubData data) {
        this(data, loadStore(data));
    }

    public PublicApiHandler(StubData data, PublicApiStore store) {
        this.data = data;
        this.store = store;
    }

    public PublicApiStore store() {
        return store;
    }

    private static PublicApiStore loadStore(StubData data) {
        try {
            return PublicApiStore.load(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One request: its method, the path segments after the version, its query and body. */
    private static final class Request {
        String method;
        List<String> path;
        Map<String, String> query = new LinkedHashMap<>();
        byte[] body;
        boolean documents;

        boolean is(String method, String... segments) {
            if (!this.method.equals(method) || path.size() != segments.length) {
                return false;
            }
            for (int i = 0; i < segments.length; i++) {
                if (!segments[i].equals("*") && !segments[i].equals(path.get(i))) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Request r = new Request();
        try {
            r.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            r.body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            List<String> segments = new ArrayList<>();
            for (String segment : path.substring(Math.min(path.length(), StubServer.API_PATH.length())).split("/")) {
                if (!segment.isEmpty()) {
                    segments.add(segment);
                }
            }
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int equals = pair.indexOf('=');
                    String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                    r.query.put(key, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
            String version = data.system().publicApiVersion;
            if (segments.isEmpty() || !segments.get(0).equals(version == null || version.isEmpty() ? "v1" : version)) {
                throw new PublicApiStore.Problem(404, "No such API version.");
            }
            r.path = segments.subList(1, segments.size());
            r.documents = !r.path.isEmpty() && r.path.get(0).equals("waf-documents");
            StubData.User user = authenticate(exchange, r.query.get("companyId"));
            dispatch(exchange, r, user);
        } catch (PublicApiStore.Invalid invalid) {
            sendJson(exchange, 422, claimJson(invalid.claim));
        } catch (PublicApiStore.Problem problem) {
            sendError(exchange, r, problem.status, problem.getMessage());
        } catch (StubData.Refusal refusal) {
            sendError(exchange, r, 400, refusal.getMessage());
        } catch (RuntimeException e) {
            sendError(exchange, r, 500, "The stub failed: " + e);
        } finally {
            exchange.close();
        }
    }

    private void dispatch(HttpExchange exchange, Request r, StubData.User user) throws IOException {
        String owner = user.userName;
        if (r.is("GET", "me", "travel-expenses")) {
            String active = r.query.get("active");
            List<PublicApiStore.Claim> claims = store.claims(owner, active == null ? null : Boolean.parseBoolean(active));
            if (claims.isEmpty()) {
                throw new PublicApiStore.Problem(404, "No claims were found.");
            }
            JsonArray answer = new JsonArray();
            for (PublicApiStore.Claim claim : claims) {
                answer.add(claimJson(claim));
            }
            sendJson(exchange, 200, answer);
        } else if (r.is("POST", "me", "travel-expenses")) {
            JsonObject body = jsonObject(r);
            String date = PublicApiStore.normaliseDate(text(body, "expenseDate"));
            if (date == null && !text(body, "expenseDate").isEmpty()) {
                throw new PublicApiStore.Problem(400, "The expense date cannot be read.");
            }
            sendJson(exchange, 201, claimJson(store.createClaim(user, text(body, "purpose"), text(body, "travelType"), date)));
        } else if (r.is("GET", "me", "travel-expenses", "*")) {
            sendJson(exchange, 200, claimJson(store.claim(owner, claimNumber(r))));
        } else if (r.is("PATCH", "me", "travel-expenses", "*")) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type == null || !(type.toLowerCase(Locale.ROOT).startsWith("application/json-patch+json")
                    || type.toLowerCase(Locale.ROOT).startsWith("application/json"))) {
                throw new PublicApiStore.Problem(415, "A patch must be sent as application/json-patch+json.");
            }
            JsonElement body = jsonBody(r);
            if (!body.isJsonArray()) {
                throw new PublicApiStore.Problem(400, "A patch must be an array of operations.");
            }
            sendJson(exchange, 200, claimJson(store.patch(user, claimNumber(r), body.getAsJsonArray())));
        } else if (r.is("DELETE", "me", "travel-expenses", "*")) {
            store.deleteClaim(owner, claimNumber(r));
            sendEmpty(exchange);
        } else if (r.is("POST", "me", "travel-expenses", "*", "expenseLines")) {
            String ids = r.query.get("importExpenseIds");
            if (ids == null || ids.trim().isEmpty()) {
                throw new PublicApiStore.Problem(400, "The parameter importExpenseIds is required.");
            }
            List<String> list = new ArrayList<>();
            for (String id : ids.split(",")) {
                if (!id.trim().isEmpty()) {
                    list.add(id.trim());
                }
            }
            sendJson(exchange, 200, claimJson(store.importExpenses(user, claimNumber(r), list)));
        } else if (r.is("POST", "me", "travel-expenses", "*", "expenseLines", "*", "receipts")) {
            JsonObject body = jsonObject(r);
            String fileName = fileName(text(body, "fileName"), text(body, "mimeType"));
            byte[] content = decode(text(body, "fileContent"));
            StubData.Document document = store.addReceipt(user, claimNumber(r), lineNumber(r), fileName, content);
            PublicApiStore.Receipt receipt = PublicApiStore.receipt(document.id);
            JsonObject answer = new JsonObject();
            answer.addProperty("documentId", receipt.documentId);
            answer.addProperty("documentType", receipt.documentType);
            sendJson(exchange, 201, answer);
        } else if (r.is("DELETE", "me", "travel-expenses", "*", "expenseLines", "*", "receipts", "*")) {
            store.deleteReceipt(owner, claimNumber(r), lineNumber(r), r.path.get(6));
            sendEmpty(exchange);
        } else if (r.is("GET", "objects", "travel-types")) {
            JsonArray objects = new JsonArray();
            for (PublicApiStore.TravelType type : store.travelTypes()) {
                objects.add(gson.toJsonTree(type));
            }
            sendJson(exchange, 200, query(objects, r));
        } else if (r.is("GET", "objects", "attribute-values")) {
            sendJson(exchange, 200, query(attributeValues(), r));
        } else if (r.is("POST", "waf-documents", "*")) {
            requireParentAccess(exchange);
            String transactionId = r.path.get(1);
            StubData.Transaction transaction = null;
            for (StubData.Transaction open : data.transactions(owner)) {
                if (open.id.equals(transactionId)) {
                    transaction = open;
                }
            }
            if (transaction == null) {
                throw new PublicApiStore.Problem(404, "The expense " + transactionId + " does not exist or cannot be changed.");
            }
            Upload upload = upload(exchange, r);
            String toRemove = r.query.get("docIdsToRemove");
            if (toRemove != null && !toRemove.isEmpty()) {
                for (StubData.Document document : transaction.documents) {
                    if (PublicApiStore.receipt(document.id).documentId.equals(toRemove)) {
                        data.removeDocument(owner, document.id);
                    }
                }
            }
            sendJson(exchange, 200, documentAnswer(user, data.addDocument(owner, transactionId, upload.fileName, upload.content)));
        } else if (r.is("POST", "waf-documents", "*", "expenseLines", "*", "receipts")) {
            requireParentAccess(exchange);
            long transactionNumber = number(r.path.get(1));
            int expenseLineId = (int) number(r.path.get(3));
            store.claim(owner, transactionNumber);
            Upload upload = upload(exchange, r);
            sendJson(exchange, 200, documentAnswer(user,
                    store.addReceipt(user, transactionNumber, expenseLineId, upload.fileName, upload.content)));
        } else {
            // As in the identity handler, the 405 answer sets no Allow header, which HTTP requires
            // of a 405 from a real origin server.
            throw new PublicApiStore.Problem(isKnownPath(r) ? 405 : 404,
                    (isKnownPath(r) ? "Method " + r.method + " is not allowed on " : "No such resource: ") + String.join("/", r.path));
        }
    }

    private static boolean isKnownPath(Request r) {
        for (String method : Arrays.asList("GET", "POST", "PATCH", "DELETE")) {
            Request other = new Request();
            other.method = method;
            other.path = r.path;
            if (!method.equals(r.method) && (other.is(method, "me", "travel-expenses") || other.is(method, "me", "travel-expenses", "*")
                    || other.is(method, "me", "travel-expenses", "*", "expenseLines")
                    || other.is(method, "me", "travel-expenses", "*", "expenseLines", "*", "receipts")
                    || other.is(method, "me", "travel-expenses", "*", "expenseLines", "*", "receipts", "*")
                    || other.is(method, "objects", "travel-types") || other.is(method, "objects", "attribute-values")
                    || other.is(method, "waf-documents", "*")
                    || other.is(method, "waf-documents", "*", "expenseLines", "*", "receipts"))) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Authentication
    // ------------------------------------------------------------------------------------------

    /** The caller named by the authorization header, with companyId (when given) as the client. */
    private StubData.User authenticate(HttpExchange exchange, String companyId) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        StubData.User user = null;
        if (authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            user = data.userForAccessToken(authorization.substring(7).trim(), companyId);
        } else if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.ISO_8859_1);
                int colon = pair.indexOf(':');
                if (colon > 0) {
                    user = data.authenticate(pair.substring(0, colon), companyId, pair.substring(colon + 1));
                }
            } catch (IllegalArgumentException e) {
                user = null;
            }
        }
        if (user == null) {
            throw new PublicApiStore.Problem(401, authorization == null || authorization.trim().isEmpty()
                    ? "No credentials were given." : "The credentials are not valid or have expired.");
        }
        if (!user.licensed) {
            throw new PublicApiStore.Problem(403, "No licence is available for user " + user.userName + ".");
        }
        return user;
    }

    private static void requireParentAccess(HttpExchange exchange) {
        String value = exchange.getRequestHeaders().getFirst(PARENT_ACCESS_HEADER);
        if (value == null || value.trim().isEmpty()) {
            throw new PublicApiStore.Problem(400, "The header " + PARENT_ACCESS_HEADER + " is required.");
        }
    }

    // ------------------------------------------------------------------------------------------
    // Claims as the app reads them
    // ------------------------------------------------------------------------------------------

    private JsonObject claimJson(PublicApiStore.Claim claim) {
        Map<String, PublicApiStore.Slot> accounting = store.accounting();
        JsonObject json = new JsonObject();
        json.addProperty("transactionNumber", claim.transactionNumber);
        json.addProperty("purpose", claim.purpose);
        json.addProperty("travelType", claim.travelType);
        json.addProperty("expenseDate", claim.expenseDate);
        JsonArray lines = new JsonArray();
        for (PublicApiStore.Line line : claim.expenseLines) {
            lines.add(lineJson(line, accounting));
        }
        json.add("expenseLines", lines);
        json.addProperty("isReady", claim.isReady);
        json.add("workflowMessage", workflowMessageJson(claim.workflowMessage));
        return json;
    }

    private JsonObject lineJson(PublicApiStore.Line line, Map<String, PublicApiStore.Slot> accounting) {
        JsonObject json = new JsonObject();
        json.addProperty("expenseLineId", line.expenseLineId);
        json.addProperty("amount", line.amount);
        json.addProperty("currencyAmount", line.currencyAmount);
        json.addProperty("numberBase", line.numberBase);
        json.addProperty("currencyCode", line.currencyCode);
        json.addProperty("expenseType", line.expenseType);
        json.addProperty("description", line.description);
        json.addProperty("expenseDate", line.expenseDate);
        JsonArray receipts = new JsonArray();
        for (PublicApiStore.Receipt receipt : line.receipts) {
            JsonObject item = new JsonObject();
            item.addProperty("documentId", receipt.documentId);
            item.addProperty("documentType", receipt.documentType);
            receipts.add(item);
        }
        json.add("receipts", receipts);
        JsonObject elements = new JsonObject();
        elements.addProperty("account", line.account == null ? "" : line.account);
        for (String slotName : PublicApiStore.SLOTS) {
            PublicApiStore.Slot slot = accounting.get(slotName);
            boolean active = slot != null && slot.isActive;
            String value = active ? line.dim(slotName) : "";
            String description = "";
            if (!value.isEmpty()) {
                Map<String, String> values = data.dimValues(slot.attributeId);
                description = values.isEmpty() ? value : values.getOrDefault(value, "");
            }
            JsonObject element = new JsonObject();
            element.addProperty("attributeId", slot == null ? "" : slot.attributeId);
            element.addProperty("attributeIdDescription", slot == null ? "" : slot.description);
            element.addProperty("dimValue", value);
            element.addProperty("dimValueDescription", description);
            element.addProperty("isActive", active);
            element.addProperty("isReadOnly", slot != null && slot.isReadOnly);
            element.addProperty("isRequired", slot != null && slot.isRequired);
            String problem = line.problems.get(slotName);
            element.add("notificationMessages", problem == null ? JsonNull.INSTANCE : messagesJson(problem, null, null));
            elements.add(slotName, element);
        }
        json.add("accounting", elements);
        json.addProperty("workflowState", line.workflowState);
        json.add("workflowMessage", workflowMessageJson(line.workflowMessage));
        String description = line.problems.get("description");
        String currency = line.problems.get("currencyCode");
        json.add("notificationMessages", description == null && currency == null ? JsonNull.INSTANCE
                : messagesJson(null, description, currency));
        return json;
    }

    /** ObjectMessages: {_objectMessages[{code, message}], description[...], currencyCode[...]}. */
    private static JsonObject messagesJson(String object, String description, String currency) {
        JsonObject json = new JsonObject();
        json.add("_objectMessages", messageList(object));
        if (description != null) {
            json.add("description", messageList(description));
        }
        if (currency != null) {
            json.add("currencyCode", messageList(currency));
        }
        return json;
    }

    private static JsonArray messageList(String message) {
        JsonArray list = new JsonArray();
        if (message != null) {
            list.add(errorJson(422, message));
        }
        return list;
    }

    private static JsonElement workflowMessageJson(PublicApiStore.WorkflowMessage message) {
        if (message == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject json = new JsonObject();
        json.addProperty("message", message.message);
        json.addProperty("timeStamp", message.timeStamp);
        json.addProperty("user", message.user);
        return json;
    }

    private static JsonObject errorJson(long code, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("message", message);
        return json;
    }

    // ------------------------------------------------------------------------------------------
    // Objects: attribute values, filter and select
    // ------------------------------------------------------------------------------------------

    /** Every value of every attribute of the claim lines' accounting and of StubData's. */
    private JsonArray attributeValues() {
        List<String> attributeIds = new ArrayList<>();
        for (PublicApiStore.Slot slot : store.accounting().values()) {
            if (!slot.attributeId.isEmpty() && !attributeIds.contains(slot.attributeId)) {
                attributeIds.add(slot.attributeId);
            }
        }
        for (StubData.AccountingElement element : data.accounting().values()) {
            if (!element.attributeId.isEmpty() && !attributeIds.contains(element.attributeId)) {
                attributeIds.add(element.attributeId);
            }
        }
        JsonArray objects = new JsonArray();
        for (String attributeId : attributeIds) {
            for (Map.Entry<String, String> value : data.dimValues(attributeId).entrySet()) {
                JsonObject object = new JsonObject();
                object.addProperty("attributeId", attributeId);
                object.addProperty("attributeValue", value.getKey());
                object.addProperty("description", value.getValue());
                object.addProperty("status", "N");
                objects.add(object);
            }
        }
        return objects;
    }

    /** The objects that pass the filter, cut down to the select. */
    private static JsonArray query(JsonArray objects, Request r) {
        String filter = r.query.get("filter");
        List<String> clauses = filter == null || filter.trim().isEmpty() ? new ArrayList<>()
                : Arrays.asList(AND.split(filter.trim()));
        String select = r.query.get("select");
        JsonArray result = new JsonArray();
        for (JsonElement element : objects) {
            JsonObject object = element.getAsJsonObject();
            boolean passes = true;
            for (String clause : clauses) {
                passes &= matches(object, clause.trim());
            }
            if (passes) {
                result.add(select == null || select.trim().isEmpty() ? object : select(object, select));
            }
        }
        return result;
    }

    private static boolean matches(JsonObject object, String clause) {
        Matcher contains = CONTAINS.matcher(clause);
        if (contains.matches()) {
            String text = contains.group(2).replace("''", "'").toLowerCase(Locale.ROOT);
            return field(object, contains.group(1)).toLowerCase(Locale.ROOT).contains(text);
        }
        Matcher compare = COMPARE.matcher(clause);
        if (compare.matches()) {
            String literal = compare.group(3);
            if (literal.startsWith("'")) {
                literal = literal.substring(1, literal.length() - 1).replace("''", "'");
            }
            boolean equal = field(object, compare.group(1)).equals(literal);
            return compare.group(2).equalsIgnoreCase("eq") == equal;
        }
        throw new PublicApiStore.Problem(400, "The filter clause '" + clause + "' is not supported.");
    }

    private static String field(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /** select "a, b, c(d, e)": the named members, c cut down to d and e. */
    private static JsonObject select(JsonObject object, String select) {
        JsonObject result = new JsonObject();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= select.length(); i++) {
            char c = i < select.length() ? select.charAt(i) : ',';
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                String item = select.substring(start, i).trim();
                start = i + 1;
                int open = item.indexOf('(');
                String name = (open < 0 ? item : item.substring(0, open)).trim();
                JsonElement value = object.get(name);
                if (name.isEmpty() || value == null) {
                    continue;
                }
                if (open >= 0 && item.endsWith(")") && value.isJsonObject()) {
                    value = select(value.getAsJsonObject(), item.substring(open + 1, item.length() - 1));
                }
                result.add(name, value);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------------------------------
    // Documents
    // ------------------------------------------------------------------------------------------

    private static final class Upload {
        String fileName;
        byte[] content;
    }

    /** The part "upload" of a multipart/form-data body. */
    private Upload upload(HttpExchange exchange, Request r) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !boundary.find()) {
            throw new PublicApiStore.Problem(415, "The document must be sent as multipart/form-data.");
        }
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.group(1);
        int position = body.indexOf(delimiter);
        while (position >= 0 && !body.startsWith("--", position + delimiter.length())) {
            int start = body.indexOf("\r\n", position) + 2;
            int end = body.indexOf("\r\n" + delimiter, start);
            int split = body.indexOf("\r\n\r\n", start);
            if (start < 2 || end < 0 || split < 0 || split > end) {
                break;
            }
            String headers = body.substring(start, split);
            Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            Matcher contentType = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(headers);
            if (name.find() && name.group(1).equals("upload")) {
                Upload upload = new Upload();
                upload.fileName = fileName(fileName.find() ? fileName.group(1) : "",
                        contentType.find() ? contentType.group(1) : "");
                upload.content = body.substring(split + 4, end).getBytes(StandardCharsets.ISO_8859_1);
                checkSize(upload.content);
                return upload;
            }
            position = end + 2;
        }
        throw new PublicApiStore.Problem(400, "The request has no part named 'upload'.");
    }

    /** DocumentAPIResponse {successful, messages, data{pageUrls, indexesValues, lastUpdatedBy, id, ...}}. */
    private static JsonObject documentAnswer(StubData.User user, StubData.Document document) {
        PublicApiStore.Receipt receipt = PublicApiStore.receipt(document.id);
        JsonObject item = new JsonObject();
        item.add("pageUrls", new JsonArray());
        item.add("indexesValues", new JsonArray());
        item.addProperty("lastUpdatedBy", user.userId);
        item.addProperty("id", receipt.documentId);
        item.addProperty("name", document.fileName);
        item.addProperty("thumbnail", Boolean.toString(document.hasThumbnail));
        item.addProperty("mimeType", document.mimeType);
        item.addProperty("docType", receipt.documentType);
        JsonObject answer = new JsonObject();
        answer.addProperty("successful", true);
        answer.add("messages", new JsonArray());
        answer.add("data", item);
        return answer;
    }

    /** The file name, with the extension of the MIME type when it has none. */
    private static String fileName(String name, String mimeType) {
        String result = name == null ? "" : name.trim();
        if (result.isEmpty()) {
            throw new PublicApiStore.Problem(400, "The file name is required.");
        }
        if (result.lastIndexOf('.') <= 0) {
            String type = mimeType == null ? "" : mimeType.toLowerCase(Locale.ROOT);
            result += type.contains("pdf") ? ".pdf" : type.contains("png") ? ".png" : type.contains("gif") ? ".gif"
                    : type.contains("bmp") ? ".bmp" : type.contains("jpeg") || type.contains("jpg") ? ".jpg" : "";
        }
        return result;
    }

    /** Base64, line breaks allowed. */
    private byte[] decode(String content) {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(content);
        } catch (IllegalArgumentException e) {
            throw new PublicApiStore.Problem(400, "The file content is not valid Base64.");
        }
        if (bytes.length == 0) {
            throw new PublicApiStore.Problem(400, "The file content is empty.");
        }
        checkSize(bytes);
        return bytes;
    }

    private void checkSize(byte[] content) {
        int maxKb = data.maxFileSizeKb();
        if (maxKb > 0 && content.length > maxKb * 1024L) {
            throw new PublicApiStore.Problem(413, "The file is larger than the maximum of " + maxKb + " KB.");
        }
    }

    // ------------------------------------------------------------------------------------------
    // Requests and answers
    // ------------------------------------------------------------------------------------------

    private static JsonObject jsonObject(Request r) {
        JsonElement body = jsonBody(r);
        if (!body.isJsonObject()) {
            throw new PublicApiStore.Problem(400, "The body must be a JSON object.");
        }
        return body.getAsJsonObject();
    }

    private static JsonElement jsonBody(Request r) {
        try {
            JsonElement body = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8));
            if (!body.isJsonObject() && !body.isJsonArray()) {
                throw new PublicApiStore.Problem(400, "The body must be JSON.");
            }
            return body;
        } catch (JsonSyntaxException e) {
            throw new PublicApiStore.Problem(400, "The body is not valid JSON.");
        }
    }

    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    private static long claimNumber(Request r) {
        return number(r.path.get(2));
    }

    private static int lineNumber(Request r) {
        return (int) number(r.path.get(4));
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new PublicApiStore.Problem(404, "No such resource: " + text);
        }
    }

    private void sendError(HttpExchange exchange, Request r, int status, String message) throws IOException {
        if (r.documents) {
            JsonObject answer = new JsonObject();
            answer.addProperty("successful", false);
            JsonArray messages = new JsonArray();
            messages.add(message);
            answer.add("messages", messages);
            sendJson(exchange, status, answer);
        } else {
            sendJson(exchange, status, errorJson(status, message));
        }
    }

    private void sendJson(HttpExchange exchange, int status, JsonElement answer) throws IOException {
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** 200 without a body (not 204: Retrofit's RxJava adapter cannot emit the null body of a 204). */
    private static void sendEmpty(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(200, -1);
    }
}
