/*
 * Stub server for tests and the start command: the SOAP 1.1 endpoint (.NET style, document/literal)
 * of the stand-in back end. GET and HEAD answer 200 (the app probes the URL with a GET before each
 * call). POST takes a SOAP 1.1 envelope: the method is the SOAPAction's last segment (or the Body's
 * first child), the namespace that of the Body's first child (it must be one the store lists), the
 * parameters its children, and the caller is checked from the <credentials> child
 * (Username/Client/Password, or AccessToken with an optional Client). The answer is
 * <{Method}Response xmlns="{namespace}"><{Method}Result>...</{Method}Result></{Method}Response>
 * with the element names the app's parsers read (parser/CommonParser and
 * expenses/parser/ExpensesWebserviceParser); the work is done by StubData.
 * Faults are SOAP 1.1 faults with HTTP 500 and faultcode "s:{Client|Server}.{ErrorCode}", whose part
 * after the dot is one of the app's ErrorCode names (WebserviceTransport splits the code on '.'):
 * bad credentials or token -> s:Client.AuthenticationError, faultstring "Authentication failed: ...",
 * no detail; a user without licence -> s:Server.GeneralError with a detail whose
 * Reason/Text@code is LICENSING_NO_LICENCE_AVAILABLE; refusals -> InvalidParameterError or
 * SaveError; malformed requests, unknown namespaces or methods -> s:Client.ActionNotSupported or
 * s:Client.InvalidParameterError.
 */
package com.pelbefen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class SoapHandler implements HttpHandler {

    public static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
    /** Namespace of the licence detail the app reads (WebserviceTransport.readError). */
    public static final String CODA_NS = "http://www.coda.com/efinance/schemas/common";
    public static final String AUTHENTICATION_FAILED = "Authentication failed: ";

    private static final int THUMBNAIL_SIZE = 256;

    private final StubServer server;

    public SoapHandler(StubServer server) {
        this.server = server;
    }

    private StubData data() {
        return server.data();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if ("GET".equals(method) || "HEAD".equals(method)) {
                exchange.getRequestBody().readAllBytes();
                String page = "<html><head><title>Service</title></head><body><h1>Service</h1>"
                        + "<p>SOAP 1.1 endpoint of the expenses stub server. POST SOAP envelopes to "
                        + escape(server.soapUrl()) + ".</p></body></html>";
                send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8),
                        "HEAD".equals(method));
            } else if ("POST".equals(method)) {
                handlePost(exchange);
            } else {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD, POST");
                send(exchange, 405, "text/plain; charset=utf-8",
                        "Method not allowed".getBytes(StandardCharsets.UTF_8), false);
            }
        } finally {
            exchange.close();
        }
    }

    private void handlePost(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] answer;
        int status = 200;
        try {
            Request request = Request.parse(body, exchange.getRequestHeaders().getFirst("SOAPAction"));
            if (!data().acceptsNamespace(request.namespace)) {
                throw new Fault("s:Client.ActionNotSupported", "The message with Action '" + request.namespace + "/"
                        + request.method + "' cannot be processed at the receiver, due to a ContractFilter mismatch.");
            }
            XmlNode result = dispatch(request);
            XmlNode response = new XmlNode(request.method + "Response").add(result);
            answer = envelope(response, request.namespace);
        } catch (Fault fault) {
            status = 500;
            answer = fault.toEnvelope();
        } catch (StubData.Refusal refusal) {
            status = 500;
            answer = refusalFault(refusal).toEnvelope();
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = new Fault("s:Server.GeneralError", "The server could not answer: " + e).toEnvelope();
        }
        send(exchange, status, "text/xml; charset=utf-8", answer, false);
    }

    private static Fault refusalFault(StubData.Refusal refusal) {
        String side = "InvalidParameterError".equals(refusal.code) ? "s:Client." : "s:Server.";
        return new Fault(side + refusal.code, refusal.getMessage());
    }

    // ------------------------------------------------------------------------------------------
    // Dispatch
    // ------------------------------------------------------------------------------------------

    private XmlNode dispatch(Request r) throws Fault {
        switch (r.method) {
            case "About":
                return about(r);
            case "GetIDsParameters":
                return idsParameters(r);
            case "GetHybridFlowSettings":
                return hybridFlowSettings(r);
            case "GetTitlesById":
                return titles(r);
            case "GetAppSetup":
                return appSetup(r);
            case "GetEnvironment":
                return environment(r);
            case "GetCurrencyData":
                return currencyData(r);
            case "GetTravelExpenseTypes":
                return expenseTypes(r);
            case "GetMileageExpenseType":
                return mileageExpenseType(r);
            case "GetMaxFileSize":
                return maxFileSize(r);
            case "GetExternalTransactions":
                return externalTransactions(r);
            case "AddExternalTransaction":
                return addExternalTransaction(r);
            case "UpdateExternalTransaction":
                return updateExternalTransaction(r);
            case "DeleteExternalTransaction":
                return deleteExternalTransaction(r);
            case "GetOpenTravels":
                return openTravels(r);
            case "GetDocument":
                return document(r);
            case "GetTravelBrowserLink":
                return travelBrowserLink(r);
            case "SubmitTravel":
                return submitTravel(r);
            case "MoveExternalTransactionToTravel":
                return moveExternalTransactionToTravel(r);
            case "UseReceiptRecognition":
                return useReceiptRecognition(r);
            case "GetExpenseTypeSuggestions":
                return expenseTypeSuggestions(r);
            default:
                throw new Fault("s:Client.ActionNotSupported", "The service has no operation '" + r.method + "'.");
        }
    }

    /**
     * The caller named by the request's credentials. Without credentials: null, or an
     * authentication fault when required. Wrong credentials always fault; a required caller
     * without licence gets the licence fault.
     */
    private StubData.User authenticate(Request r, boolean required) throws Fault {
        Element credentials = r.child(r.element, "credentials");
        if (credentials == null) {
            if (required) {
                throw authenticationFault("no credentials were given.");
            }
            return null;
        }
        String token = r.text(credentials, "AccessToken");
        String client = r.text(credentials, "Client");
        StubData.User user;
        if (token != null && !token.isEmpty()) {
            user = data().userForAccessToken(token, client);
            if (user == null) {
                throw authenticationFault("the access token is not valid or has expired.");
            }
        } else {
            user = data().authenticate(r.text(credentials, "Username"), client, r.text(credentials, "Password"));
            if (user == null) {
                throw authenticationFault("invalid user name, client or password.");
            }
        }
        if (required && !user.licensed) {
            Fault fault = new Fault("s:Server.GeneralError", "No licence is available for user " + user.userName + ".");
            fault.licenceDetail = true;
            throw fault;
        }
        return user;
    }

    private static Fault authenticationFault(String reason) {
        return new Fault("s:Client.AuthenticationError", AUTHENTICATION_FAILED + reason);
    }

    private static Fault missing(String parameter) {
        return new Fault("s:Client.InvalidParameterError", "The parameter '" + parameter + "' is required.");
    }

    private static XmlNode result(Request r) {
        return new XmlNode(r.method + "Result");
    }

    // ------------------------------------------------------------------------------------------
    // Common methods
    // ------------------------------------------------------------------------------------------

    private XmlNode about(Request r) {
        StubData.About about = data().about();
        return result(r)
                .add("AllowRootedDevices", about.allowRootedDevices)
                .add("AllowUntrustedServerCertificates", about.allowUntrustedServerCertificates);
    }

    private XmlNode idsParameters(Request r) {
        StubData.IdsSettings ids = data().ids();
        boolean enabled = ids.enabled;
        return result(r)
                .add("IsIDSEnabled", enabled)
                .add("BaseURL", enabled ? server.idsUrl() : "")
                .add("TenantID", enabled ? ids.tenantId : "")
                .add("ScopeName", enabled ? ids.scopeName : "")
                .add("ClientId", enabled ? ids.clientId : "");
    }

    private XmlNode hybridFlowSettings(Request r) throws Fault {
        StubData.User user = authenticate(r, false);
        StubData.IdsSettings ids = data().ids();
        return result(r).add("ClientSecret", user != null && ids.enabled ? ids.clientSecret : "");
    }

    private XmlNode titles(Request r) throws Fault {
        StubData.User user = authenticate(r, false);
        List<String> ids = new ArrayList<>();
        Element titleIds = r.child(r.element, "TitleIds");
        if (titleIds != null) {
            for (Element id : r.children(titleIds, "string")) {
                String value = id.getTextContent().trim();
                if (!value.isEmpty() && !ids.contains(value)) {
                    ids.add(value);
                }
            }
        }
        XmlNode result = result(r);
        for (Map.Entry<String, String> title : data().titles(user == null ? "EN" : user.language, ids).entrySet()) {
            result.add(new XmlNode("Title").add("Id", title.getKey()).add("Value", title.getValue()));
        }
        return result;
    }

    private XmlNode appSetup(Request r) throws Fault {
        authenticate(r, true);
        XmlNode result = result(r);
        for (StubData.AppSetupEntry entry : data().appSetup()) {
            result.add(appSetupNode(entry));
        }
        return result;
    }

    private static XmlNode appSetupNode(StubData.AppSetupEntry entry) {
        XmlNode children = new XmlNode("Children");
        for (StubData.AppSetupEntry child : entry.children) {
            children.add(appSetupNode(child));
        }
        return new XmlNode("AppSetup")
                .add("ElementName", entry.elementName)
                .add("Label", entry.label)
                .add("ValueType", entry.valueType)
                .add("DefaultValue", entry.defaultValue)
                .add("FixedValue", entry.fixedValue)
                .add("Hidden", entry.hidden)
                .add(children);
    }

    // ------------------------------------------------------------------------------------------
    // Expenses methods: reference data
    // ------------------------------------------------------------------------------------------

    private XmlNode environment(Request r) throws Fault {
        StubData.User user = authenticate(r, true);
        StubData.SystemSettings system = data().system();
        StubData.InfoDialog dialog = system.consentDialog;
        XmlNode consent = new XmlNode("ReceiptServiceUserConsentInfo")
                .add("SupportsUserConsentAction", system.supportsUserConsentAction)
                .add("Status", user.consentStatus)
                .add(new XmlNode("InfoDialog")
                        .add("AcceptanceLink", server.baseUrl() + "/consent")
                        .add("MessageTitle", dialog.messageTitle)
                        .add("MessageText", dialog.messageText)
                        .add("OpenLinkActionTitle", dialog.openLinkActionTitle)
                        .add("OkActionTitle", dialog.okActionTitle)
                        .add("DenyActionTitle", dialog.denyActionTitle));
        XmlNode systemNode = new XmlNode("System")
                .add("SystemType", system.systemType)
                .add("Label", system.label)
                .add("SupportsTravelFunctionality", system.supportsTravelFunctionality)
                .add("SupportsReceiptUploadFunctionality", system.supportsReceiptUploadFunctionality)
                .add("ReceiptServiceSourceProduct", system.receiptServiceSourceProduct)
                .add("SupportsSubmitTravelFunctionality", system.supportsSubmitTravelFunctionality)
                .add("SupportsExpenseTypeSuggestions", system.supportsExpenseTypeSuggestions)
                .add("SupportsExternalTravelLink", system.supportsExternalTravelLink)
                .add("SupportsAccountingInformation", system.supportsAccountingInformation)
                .add("UseDocumentsAPI", system.useDocumentsAPI)
                .add("UseClaims", system.useClaims)
                .add("ReceiptAcceptedSuggestionsConfidenceLevel", number(system.receiptAcceptedSuggestionsConfidenceLevel))
                .add("ReceiptServiceCustomerToken", system.receiptServiceCustomerToken)
                .add(consent)
                .add("PublicApiBaseUri", server.apiUrl())
                .add("PublicApiVersion", system.publicApiVersion);
        XmlNode userNode = new XmlNode("User")
                .add("UserId", user.userId)
                .add("Name", user.name)
                .add("Client", user.client)
                .add("Language", user.language)
                .add("HomeCountryCode", user.homeCountryCode)
                .add("ReceiptServiceUserToken", user.receiptServiceUserToken);
        return result(r).add(systemNode).add(userNode);
    }

    private XmlNode currencyData(Request r) throws Fault {
        StubData.User user = authenticate(r, true);
        XmlNode currencies = new XmlNode("Currencies");
        for (StubData.Currency currency : data().currencies()) {
            currencies.add(currencyNode("Currency", user, currency));
        }
        XmlNode result = result(r);
        StubData.Currency defaultCurrency = data().currency(user.defaultCurrency);
        if (defaultCurrency != null) {
            result.add(currencyNode("DefaultCurrency", user, defaultCurrency));
        }
        return result.add(currencies);
    }

    private static XmlNode currencyNode(String name, StubData.User user, StubData.Currency currency) {
        return new XmlNode(name)
                .add("Company", user.client)
                .add("CurrencyCode", currency.code)
                .add("Description", currency.description);
    }

    private XmlNode expenseTypes(Request r) throws Fault {
        StubData.User user = authenticate(r, true);
        Map<String, StubData.AccountingElement> accounting = data().accounting();
        XmlNode result = result(r);
        for (StubData.ExpenseType type : data().expenseTypes()) {
            XmlNode node = new XmlNode("ExpenseType")
                    .add("ExpenseTypeId", type.id)
                    .add("Company", user.client)
                    .add("Description", type.description)
                    .add("Name", type.name)
                    .add("IconFileName", type.iconFileName)
                    .add("TransactionTemplateText", type.transactionTemplateText)
                    .add("UsesAmount", type.usesAmount)
                    .add("UsesQuantity", type.usesQuantity)
                    .add("CanSetCurrency", type.canSetCurrency)
                    .add("ReceiptTypeId", type.receiptTypeId)
                    .add("IsAlwaysDomestic", type.isAlwaysDomestic)
                    .add("IsAlwaysAbroad", type.isAlwaysAbroad)
                    .add("Account", type.account);
            for (String key : StubData.ACCOUNTING_KEYS) {
                StubData.AccountingElement element = accounting.get(key);
                if (element != null) {
                    node.add(new XmlNode(key)
                            .add("AttributeId", element.attributeId)
                            .add("AttributeIdDescription", element.description)
                            .add("IsActive", element.isActive)
                            .add("IsReadOnly", element.isReadOnly)
                            .add("IsRequired", element.isRequired));
                }
            }
            result.add(node);
        }
        return result;
    }

    private XmlNode mileageExpenseType(Request r) throws Fault {
        authenticate(r, true);
        StubData.Mileage mileage = data().mileage();
        XmlNode ids = new XmlNode("MileageExpenseTypeIds");
        for (String id : mileage.expenseTypeIds) {
            ids.add("string", id);
        }
        return result(r)
                .add("MileageUnitName", mileage.unitName)
                .add("MileageUnitFromMetersConversionFactor", number(mileage.unitFromMetersConversionFactor))
                .add("DefaultMileageExpenseTypeId", mileage.defaultExpenseTypeId)
                .add(ids);
    }

    private XmlNode maxFileSize(Request r) throws Fault {
        authenticate(r, true);
        return new XmlNode(r.method + "Result", Integer.toString(data().maxFileSizeKb()));
    }

    // ------------------------------------------------------------------------------------------
    // Expenses methods: expenses and documents
    // ------------------------------------------------------------------------------------------

    private XmlNode externalTransactions(Request r) throws Fault {
        StubData.User user = authenticate(r, true);
        XmlNode result = result(r);
        for (StubData.Transaction transaction : data().transactions(user.userName)) {
            result.add(transactionNode("ExternalTransaction", transaction));
        }
        return result;
    }

    private XmlNode transactionNode(String name, StubData.Transaction t) {
        XmlNode node = new XmlNode(name)
                .add("ExternalTransactionId", t.id)
                .add("SourceId", t.sourceId)
                .add("Amount", money(t.amount))
                .add("Quantity", number(t.quantity))
                .add("Date", t.date)
                .add("ExpenseTypeId", t.expenseTypeId)
                .add("CurrencyCode", t.currencyCode)
                .add("VatInfo", t.vatInfo)
                .add("Description", t.description);
        for (String key : StubData.ACCOUNTING_KEYS) {
            String value = t.dim(key);
            node.add(key + "Value", value);
            // The service spells Dim7's description differently from the others.
            node.add("Dim7".equals(key) ? "Dim7ValueDescription" : key + "Description",
                    data().dimValueDescription(key, value));
        }
        XmlNode documents = new XmlNode("Documents");
        for (StubData.Document document : t.documents) {
            documents.add(documentInfo("DocumentInfo", document.id, document.mimeType, document.dataSize,
                    document.label(), document.hasThumbnail));
        }
        return node.add(documents);
    }

    private static XmlNode documentInfo(String name, String id, String mimeType, int size, String label,
            boolean hasThumbnail) {
        return new XmlNode(name)
                .add("DocumentId", id)
                .add("MimeType", mimeType)
                .add("DataSize", size)
                .add("Label", label)
                .add("HasThumbnail", hasThumbnail);
    }

    private XmlNode addExternalTransaction(Request r) throws Fault {
        StubData.User user = authenticate(r, true);
        Element upload = r.child(r.element, "ExternalTransactionUploadData");
        if (upload == null) {
            throw missing("ExternalTransactionUploadData");
        }
        StubData.TransactionInput input = readInput(r, upload);
        return uploadResult(r, input, data().addTransaction(user.userName, input));
    }

    private XmlNode updateExternalTransaction(Request r) throws Fault {
        StubData.User user = authenticate(r, true);
        Element upload = r.child(r.element, "externalTransactionUpdateUploadData");
        if (upload == null) {
            upload = r.child(r.element, "ExternalTransactionUpdateUploadData");
        }
        if (upload == null) {
            throw missing("externalTransactionUpdateUploadData");
        }
        String id = r.text(upload, "ExternalTransactionId");
        if (id == null || id.trim().isEmpty()) {
            throw missing("ExternalTransactionId");
        }
        List<String> toRemove = new ArrayList<>();
        Element remove = r.child(upload, "DocumentIdsToRemove");
        if (remove != null) {
            for (Element documentId : r.children(remove, "string")) {
                toRemove.add(documentId.getTextContent().trim());
            }
        }
        StubData.TransactionInput input = readInput(r, upload);
        return uploadResult(r, input, data().updateTransaction(user.userName, id.trim(), toRemove, input));
    }

    private XmlNode uploadResult(Request r, StubData.TransactionInput input, StubData.UploadResult outcome) {
        XmlNode result = result(r)
                .add("IsSuccess", outcome.success)
                .add("ErrorMessage", outcome.errorMessage)
                .add("UploadId", input.uploadId);
        if (outcome.transaction != null) {
            result.add(transactionNode("ExternalTransaction", outcome.transaction));
        }
        return result.add("TravelId", outcome.travelId);
    }

    private StubData.TransactionInput readInput(Request r, Element upload) {
        StubData.TransactionInput input = new StubData.TransactionInput();
        input.uploadId = emptyIfNull(r.text(upload, "UploadId"));
        input.sourceId = emptyIfNull(r.text(upload, "SourceId"));
        input.amount = emptyIfNull(r.text(upload, "Amount"));
        input.quantity = emptyIfNull(r.text(upload, "Quantity"));
        input.date = emptyIfNull(r.text(upload, "Date"));
        input.expenseTypeId = emptyIfNull(r.text(upload, "ExpenseTypeId"));
        input.currencyCode = emptyIfNull(r.text(upload, "CurrencyCode"));
        input.vatInfo = emptyIfNull(r.text(upload, "VatInfo"));
        input.description = emptyIfNull(r.text(upload, "Description"));
        for (String key : StubData.ACCOUNTING_KEYS) {
            if (r.child(upload, key + "Value") != null) {
                input.dims.put(key, emptyIfNull(r.text(upload, key + "Value")));
            }
        }
        Element recorded = r.child(upload, "RecordedData");
        if (recorded != null) {
            StubData.RecordedData recordedData = new StubData.RecordedData();
            try {
                recordedData.value = Double.parseDouble(emptyIfNull(r.text(recorded, "Value")).trim());
            } catch (NumberFormatException e) {
                recordedData.value = 0;
            }
            recordedData.startStamp = emptyIfNull(r.text(recorded, "StartStamp"));
            recordedData.stopStamp = emptyIfNull(r.text(recorded, "StopStamp"));
            input.recordedData = recordedData;
        }
        Element document = r.child(upload, "DocumentToAdd");
        if (document != null) {
            String content = emptyIfNull(r.text(document, "FileContent")).trim();
            if (!content.isEmpty()) {
                input.documentFileName = emptyIfNull(r.text(document, "FileName")).trim();
                input.documentContent = content;
            }
        }
        return input;
    }

    private XmlNode deleteExternalTransaction(Request r) throws Fault {
        StubData.User user = authenticate(r, true);
        String error = data().deleteTransaction(user.userName, r.text(r.element, "ExternalTransactionId"));
        return result(r)
                .add("IsSuccess", error == null)
                .add("ErrorMessage", error == null ? "" : error);
    }

    private XmlNode document(Request r) throws Fault {
        StubData.User user = authenticate(r, true);
        String id = r.text(r.element, "DocumentId");
        if (id == null || id.trim().isEmpty()) {
            throw missing("DocumentId");
        }
        boolean thumbnail = Boolean.parseBoolean(emptyIfNull(r.text(r.element, "RequestingThumbnail")).trim());
        StubData.Document document = data().document(user.userName, id.trim());
        byte[] content = document.bytes();
        String mimeType = document.mimeType;
        if (thumbnail && document.hasThumbnail) {
            String format = "image/png".equals(document.mimeType) ? "png" : "jpg";
            byte[] small = thumbnail(content, format);
            if (small != null) {
                content = small;
                mimeType = "png".equals(format) ? "image/png" : "image/jpeg";
            }
        }
        return documentInfo(r.method + "Result", document.id, mimeType, content.length, document.label(),
                document.hasThumbnail)
                .add("FileContent", Base64.getEncoder().encodeToString(content));
    }

    /** The image scaled to fit THUMBNAIL_SIZE, or null when it cannot be read as an image. */
    private static byte[] thumbnail(byte[] content, String format) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
            if (image == null) {
                return null;
            }
            double scale = Math.min(1.0, (double) THUMBNAIL_SIZE / Math.max(image.getWidth(), image.getHeight()));
            int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
            int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
            BufferedImage small = new BufferedImage(width, height,
                    "png".equals(format) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = small.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(image, 0, 0, width, height, null);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            return ImageIO.write(small, format, out) ? out.toByteArray() : null;
        } catch (IOException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Expenses methods: travels and receipts
    // ------------------------------------------------------------------------------------------

    private XmlNode openTravels(Request r) throws Fault {
        StubData.User user = authenticate(r, true);
        XmlNode result = result(r);
        for (StubData.Travel travel : data().openTravels(user.userName)) {
            result.add(travelNode("Travel", user, travel));
        }
        return result;
    }

    /** A travel element; a null travel ("no travel") is an element with an empty TravelId. */
    private XmlNode travelNode(String name, StubData.User user, StubData.Travel travel) {
        XmlNode node = new XmlNode(name);
        if (travel == null) {
            return node.add("TravelId", "")
                    .add("CountryCode", "")
                    .add("Name", "")
                    .add("StartDate", "")
                    .add("EndDate", "")
                    .add("TotalAmountForTransactions", "0")
                    .add(new XmlNode("ConnectedExternalTransactionIds"))
                    .add(new XmlNode("Status").add("IsValid", false).add("IsReadyToSubmit", false).add("AutoSubmitDate", ""));
        }
        XmlNode connected = new XmlNode("ConnectedExternalTransactionIds");
        for (String id : travel.transactionIds) {
            connected.add("string", id);
        }
        node.add("TravelId", travel.id)
                .add("CountryCode", travel.countryCode)
                .add("Name", travel.name)
                .add("StartDate", travel.startDate)
                .add("EndDate", travel.endDate)
                .add("TotalAmountForTransactions", money(travel.totalAmount))
                .add(connected)
                .add(new XmlNode("Status")
                        .add("IsValid", travel.valid)
                        .add("IsReadyToSubmit", travel.readyToSubmit)
                        .add("AutoSubmitDate", travel.autoSubmitDate == null ? "" : travel.autoSubmitDate));
        StubData.Currency currency = data().currency(travel.currencyCode);
        if (currency != null) {
            node.add(currencyNode("Currency", user, currency));
        }
        return node;
    }

    private XmlNode travelBrowserLink(Request r) throws Fault {
        StubData.User user = authenticate(r, true);
        String travelId = r.text(r.element, "travelId");
        if (travelId == null || travelId.trim().isEmpty()) {
            throw missing("travelId");
        }
        StubData.Travel travel = data().travel(user.userName, travelId);
        if (travel == null) {
            throw new StubData.Refusal("InvalidParameterError", "The travel " + travelId.trim() + " does not exist.");
        }
        return result(r).add("TravelUrl", server.travelUrl(travel.id));
    }

    private XmlNode submitTravel(Request r) throws Fault {
        StubData.User user = authenticate(r, true);
        String travelId = r.text(r.element, "travelId");
        if (travelId == null || travelId.trim().isEmpty()) {
            throw missing("travelId");
        }
        data().submitTravel(user.userName, travelId);
        return result(r).add("IsSuccess", true).add("ErrorMessage", "");
    }

    private XmlNode moveExternalTransactionToTravel(Request r) throws Fault {
        StubData.User user = authenticate(r, true);
        String transactionId = r.text(r.element, "externalTransactionId");
        if (transactionId == null) {
            transactionId = r.text(r.element, "ExternalTransactionId");
        }
        if (transactionId == null || transactionId.trim().isEmpty()) {
            throw missing("externalTransactionId");
        }
        StubData.MoveResult outcome = data().moveTransaction(user.userName, transactionId, r.text(r.element, "travelId"));
        return result(r)
                .add("IsSuccess", outcome.success)
                .add("ErrorMessage", outcome.errorMessage)
                .add(travelNode("Destination", user, outcome.destination))
                .add(travelNode("Source", user, outcome.source));
    }

    private XmlNode useReceiptRecognition(Request r) throws Fault {
        StubData.User user = authenticate(r, true);
        String consent = r.text(r.element, "userConsent");
        if (consent == null || consent.trim().isEmpty()) {
            throw missing("userConsent");
        }
        if (!data().system().supportsUserConsentAction) {
            return result(r).add("IsSuccess", false)
                    .add("ErrorMessage", "The receipt service does not take a consent from the user.");
        }
        data().setConsent(user.userName, Boolean.parseBoolean(consent.trim()));
        return result(r).add("IsSuccess", true).add("ErrorMessage", "");
    }

    private XmlNode expenseTypeSuggestions(Request r) throws Fault {
        StubData.User user = authenticate(r, true);
        String receiptId = r.text(r.element, "receiptId");
        if (receiptId == null || receiptId.trim().isEmpty()) {
            throw missing("receiptId");
        }
        StubData.Suggestion suggestion = data().suggestExpenseTypes(user.userName, receiptId.trim());
        XmlNode predicted = new XmlNode("PredictedExpenseTypeIds");
        for (String id : suggestion.predictedExpenseTypeIds) {
            predicted.add("string", id);
        }
        return result(r)
                .add("SuggestedExpenseTypeId", suggestion.suggestedExpenseTypeId)
                .add(predicted)
                .add("SuggestionConfidenceLevel", number(suggestion.confidenceLevel));
    }

    // ------------------------------------------------------------------------------------------
    // XML in and out
    // ------------------------------------------------------------------------------------------

    /** A parsed request: the method element, its name and namespace. */
    static final class Request {
        final String method;
        final String namespace;
        final Element element;

        private Request(String method, String namespace, Element element) {
            this.method = method;
            this.namespace = namespace;
            this.element = element;
        }

        static Request parse(byte[] body, String soapAction) throws Fault {
            Document document;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                builder.setErrorHandler(null);
                document = builder.parse(new ByteArrayInputStream(body));
            } catch (Exception e) {
                throw new Fault("s:Client.InvalidParameterError", "The request is not well-formed XML: " + e.getMessage());
            }
            Element envelope = document.getDocumentElement();
            if (!ENVELOPE_NS.equals(envelope.getNamespaceURI()) || !"Envelope".equals(envelope.getLocalName())) {
                throw new Fault("s:VersionMismatch", "The request is not a SOAP 1.1 envelope.");
            }
            // Only the Body is read. A SOAP Header is ignored, even a header entry marked
            // mustUnderstand, whereas SOAP 1.1 requires a receiver that does not understand such
            // an entry to answer with a MustUnderstand fault.
            Element bodyElement = null;
            for (Element child : elements(envelope)) {
                if (ENVELOPE_NS.equals(child.getNamespaceURI()) && "Body".equals(child.getLocalName())) {
                    bodyElement = child;
                }
            }
            List<Element> content = bodyElement == null ? new ArrayList<>() : elements(bodyElement);
            if (content.isEmpty()) {
                throw new Fault("s:Client.InvalidParameterError", "The SOAP Body is empty.");
            }
            Element method = content.get(0);
            String name = method.getLocalName();
            String action = soapAction == null ? "" : soapAction.trim();
            if (action.length() >= 2 && action.startsWith("\"") && action.endsWith("\"")) {
                action = action.substring(1, action.length() - 1);
            }
            String actionMethod = action.substring(action.lastIndexOf('/') + 1);
            if (!actionMethod.isEmpty() && !actionMethod.equals(name)) {
                throw new Fault("s:Client.ActionNotSupported", "The SOAPAction '" + action
                        + "' does not match the Body element '" + name + "'.");
            }
            String namespace = method.getNamespaceURI() == null ? "" : method.getNamespaceURI();
            return new Request(name, namespace, method);
        }

        /** The first child element with this local name in the request's namespace (or none). */
        Element child(Element parent, String name) {
            for (Element child : elements(parent)) {
                if (name.equals(child.getLocalName()) && inNamespace(child)) {
                    return child;
                }
            }
            return null;
        }

        List<Element> children(Element parent, String name) {
            List<Element> result = new ArrayList<>();
            for (Element child : elements(parent)) {
                if (name.equals(child.getLocalName()) && inNamespace(child)) {
                    result.add(child);
                }
            }
            return result;
        }

        /** The text of the named child, or null when it is absent or xsi:nil. */
        String text(Element parent, String name) {
            Element child = child(parent, name);
            if (child == null) {
                return null;
            }
            String nil = child.getAttributeNS(XSI_NS, "nil");
            if ("true".equals(nil) || "1".equals(nil)) {
                return null;
            }
            return child.getTextContent();
        }

        private boolean inNamespace(Element element) {
            String ns = element.getNamespaceURI();
            return ns == null || ns.isEmpty() || ns.equals(namespace);
        }

        private static List<Element> elements(Element parent) {
            List<Element> result = new ArrayList<>();
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    result.add((Element) node);
                }
            }
            return result;
        }
    }

    /** A SOAP fault to answer with (HTTP 500). */
    static final class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;
        boolean licenceDetail;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }

        byte[] toEnvelope() {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                    .append("<s:Envelope xmlns:s=\"").append(ENVELOPE_NS).append("\"><s:Body><s:Fault>")
                    .append("<faultcode>").append(escape(code)).append("</faultcode>")
                    .append("<faultstring xml:lang=\"en-US\">").append(escape(getMessage())).append("</faultstring>");
            if (licenceDetail) {
                xml.append("<detail><Reason xmlns=\"").append(CODA_NS).append("\">")
                        .append("<Text code=\"LICENSING_NO_LICENCE_AVAILABLE\">").append(escape(getMessage()))
                        .append("</Text></Reason></detail>");
            }
            xml.append("</s:Fault></s:Body></s:Envelope>");
            return xml.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    /** An element of an answer: text, or child elements, or empty. */
    static final class XmlNode {
        final String name;
        final String text;
        final List<XmlNode> children = new ArrayList<>();

        XmlNode(String name) {
            this(name, null);
        }

        XmlNode(String name, String text) {
            this.name = name;
            this.text = text;
        }

        XmlNode add(XmlNode child) {
            children.add(child);
            return this;
        }

        /** Adds a text child; null and "" give an empty element. */
        XmlNode add(String childName, Object value) {
            return add(new XmlNode(childName, value == null ? "" : String.valueOf(value)));
        }

        void write(StringBuilder xml, String namespace) {
            xml.append('<').append(name);
            if (namespace != null) {
                xml.append(" xmlns=\"").append(escape(namespace)).append('"');
            }
            if (children.isEmpty() && (text == null || text.isEmpty())) {
                xml.append("/>");
                return;
            }
            xml.append('>');
            if (text != null) {
                xml.append(escape(text));
            }
            for (XmlNode child : children) {
                child.write(xml, null);
            }
            xml.append("</").append(name).append('>');
        }
    }

    private static byte[] envelope(XmlNode response, String namespace) {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<s:Envelope xmlns:s=\"").append(ENVELOPE_NS).append("\"><s:Body>");
        response.write(xml, namespace);
        xml.append("</s:Body></s:Envelope>");
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '&':
                    out.append("&amp;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                default:
                    if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
                        out.append(' ');
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body, boolean headOnly)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (headOnly) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String number(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }
}
