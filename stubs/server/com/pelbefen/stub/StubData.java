/*
 * Stub server for tests and the start command: the in-memory store of the stand-in back end
 * (users, settings, titles, app setup, currencies, expense types, mileage type, max file size,
 * external transactions with their documents, open travels, tokens of the identity stand-in,
 * next ids). It is seeded from stubs/server/stub-data.json (or the file named by the system
 * property "stub.data") and then changed only through its methods, which do the work the real
 * server does: checking credentials and tokens, validating and storing expenses, converting
 * amounts, linking expenses to travels, working out whether a travel may be submitted.
 * Every public method is synchronized; what a method returns is a copy, so callers may read it
 * while other requests change the store.
 */
package com.pelbefen.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class StubData {

    /** The seed file, relative to the working directory (Maven runs tests from the project root). */
    public static final String DEFAULT_PATH = "stubs/server/stub-data.json";
    /** System property naming another seed file. */
    public static final String PATH_PROPERTY = "stub.data";

    /** The date format of the SOAP service (the app's GeneralFunctionality.DATE_TIME_FORMAT). */
    public static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);

    /** Receipt-service consent states (ExpensesGeneralFunctionality.USER_CONSENT_*). */
    public static final int CONSENT_NOT_REQUIRED = 0;
    public static final int CONSENT_NOT_ASKED = 1;
    public static final int CONSENT_REJECTED = 2;
    public static final int CONSENT_ACCEPTED = 3;

    /** Keys of the accounting elements, in the order the service lists them. */
    public static final List<String> ACCOUNTING_KEYS = Collections.unmodifiableList(java.util.Arrays.asList(
            "Dim1", "Dim2", "Dim3", "Dim4", "Dim5", "Dim6", "Dim7", "TaxCode", "TaxSystem"));

    private static final long CODE_LIFETIME_SECONDS = 600;

    // ------------------------------------------------------------------------------------------
    // Model (field names are the keys of the seed file)
    // ------------------------------------------------------------------------------------------

    public static final class About {
        public boolean allowRootedDevices;
        public boolean allowUntrustedServerCertificates;

        About copy() {
            About c = new About();
            c.allowRootedDevices = allowRootedDevices;
            c.allowUntrustedServerCertificates = allowUntrustedServerCertificates;
            return c;
        }
    }

    public static final class InfoDialog {
        public String messageTitle = "";
        public String messageText = "";
        public String openLinkActionTitle = "";
        public String okActionTitle = "";
        public String denyActionTitle = "";
    }

    public static final class SystemSettings {
        /** "UNIT4EXPENSES" (the seed) makes the app link expenses to travels; any other, to claims. */
        public String systemType = "";
        public String label = "";
        public boolean supportsTravelFunctionality;
        public boolean supportsReceiptUploadFunctionality;
        public String receiptServiceSourceProduct = "";
        public boolean supportsSubmitTravelFunctionality;
        public boolean supportsExpenseTypeSuggestions;
        public boolean supportsExternalTravelLink;
        public boolean supportsAccountingInformation;
        public boolean useDocumentsAPI;
        public boolean useClaims;
        public double receiptAcceptedSuggestionsConfidenceLevel;
        public String receiptServiceCustomerToken = "";
        public String publicApiVersion = "";
        public boolean supportsUserConsentAction;
        public InfoDialog consentDialog = new InfoDialog();
    }

    public static final class IdsSettings {
        public boolean enabled;
        public String tenantId = "";
        public String scopeName = "";
        /** The client of the hybrid flow; the implicit flow uses "native_client_implicit". */
        public String clientId = "";
        public String clientSecret = "";
        /** Who signs in at the authorization endpoint when no login_hint is given. */
        public String defaultUser = "";
        public List<String> redirectUris = new ArrayList<>();
        public int accessTokenLifetimeSeconds = 3600;
    }

    public static final class User {
        public String userName;
        public String password;
        public String client;
        public String userId;
        public String name;
        public String language;
        public String homeCountryCode;
        public String defaultCurrency;
        public String receiptServiceUserToken = "";
        public int consentStatus;
        public boolean licensed = true;

        User copy() {
            User c = new User();
            c.userName = userName;
            c.password = password;
            c.client = client;
            c.userId = userId;
            c.name = name;
            c.language = language;
            c.homeCountryCode = homeCountryCode;
            c.defaultCurrency = defaultCurrency;
            c.receiptServiceUserToken = receiptServiceUserToken;
            c.consentStatus = consentStatus;
            c.licensed = licensed;
            return c;
        }
    }

    public static final class AppSetupEntry {
        public String elementName = "";
        public String label = "";
        public String valueType = "";
        public String defaultValue = "";
        public boolean fixedValue;
        public boolean hidden;
        /** In the seed file: put the editExpense entries under this one as an "EditExpense" child. */
        public boolean withEditExpense;
        public List<AppSetupEntry> children = new ArrayList<>();

        AppSetupEntry copy() {
            AppSetupEntry c = new AppSetupEntry();
            c.elementName = elementName;
            c.label = label;
            c.valueType = valueType;
            c.defaultValue = defaultValue;
            c.fixedValue = fixedValue;
            c.hidden = hidden;
            c.withEditExpense = withEditExpense;
            for (AppSetupEntry child : children) {
                c.children.add(child.copy());
            }
            return c;
        }
    }

    public static final class Currency {
        public String code;
        public String description = "";
        /** The value of one unit in EUR (not sent to the app; used for conversions). */
        public double rate = 1.0;

        Currency copy() {
            Currency c = new Currency();
            c.code = code;
            c.description = description;
            c.rate = rate;
            return c;
        }
    }

    public static final class AccountingElement {
        public String attributeId = "";
        public String description = "";
        public boolean isActive;
        public boolean isReadOnly;
        public boolean isRequired;
    }

    public static final class ExpenseType {
        public String id;
        public String name = "";
        public String description = "";
        public String iconFileName = "";
        public String transactionTemplateText = "";
        public boolean usesAmount;
        public boolean usesQuantity;
        public boolean canSetCurrency;
        public String receiptTypeId = "";
        public boolean isAlwaysDomestic;
        public boolean isAlwaysAbroad;
        public String account = "";
    }

    public static final class Mileage {
        public String unitName = "";
        public double unitFromMetersConversionFactor;
        public String defaultExpenseTypeId = "";
        public List<String> expenseTypeIds = new ArrayList<>();
    }

    public static final class Document {
        /** The service's document id, "client;RECEIPT;number;1". */
        public String id;
        public String fileName = "";
        /** The file, Base64. */
        public String content = "";
        public transient String mimeType;
        public transient int dataSize;
        public transient boolean hasThumbnail;

        Document copy() {
            Document c = new Document();
            c.id = id;
            c.fileName = fileName;
            c.content = content;
            c.mimeType = mimeType;
            c.dataSize = dataSize;
            c.hasThumbnail = hasThumbnail;
            return c;
        }

        /** The label the service gives: the file name without its extension. */
        public String label() {
            int dot = fileName.lastIndexOf('.');
            return dot > 0 ? fileName.substring(0, dot) : fileName;
        }

        public byte[] bytes() {
            return Base64.getMimeDecoder().decode(content);
        }
    }

    public static final class RecordedData {
        public double value;
        public String startStamp = "";
        public String stopStamp = "";
    }

    public static final class Transaction {
        public String id;
        /** The user name of the owner. */
        public String owner;
        public String sourceId = "";
        public double amount;
        public double quantity;
        public String date = "";
        public String expenseTypeId = "";
        public String currencyCode = "";
        public String vatInfo = "";
        public String description = "";
        /** Accounting values by key (ACCOUNTING_KEYS). */
        public Map<String, String> dims = new LinkedHashMap<>();
        public RecordedData recordedData;
        public List<Document> documents = new ArrayList<>();

        Transaction copy() {
            Transaction c = new Transaction();
            c.id = id;
            c.owner = owner;
            c.sourceId = sourceId;
            c.amount = amount;
            c.quantity = quantity;
            c.date = date;
            c.expenseTypeId = expenseTypeId;
            c.currencyCode = currencyCode;
            c.vatInfo = vatInfo;
            c.description = description;
            c.dims = new LinkedHashMap<>(dims);
            if (recordedData != null) {
                c.recordedData = new RecordedData();
                c.recordedData.value = recordedData.value;
                c.recordedData.startStamp = recordedData.startStamp;
                c.recordedData.stopStamp = recordedData.stopStamp;
            }
            for (Document document : documents) {
                c.documents.add(document.copy());
            }
            return c;
        }

        public String dim(String key) {
            String value = dims.get(key);
            return value == null ? "" : value;
        }
    }

    public static final class Travel {
        public String id;
        public String owner;
        public String name = "";
        public String countryCode = "";
        public String startDate = "";
        public String endDate = "";
        public String currencyCode = "";
        public String autoSubmitDate = "";
        public List<String> transactionIds = new ArrayList<>();
        public boolean submitted;
        /** Worked out on every read: all linked expenses are valid and fall in the travel's dates. */
        public transient boolean valid;
        /** Worked out on every read: valid, not submitted, and with at least one expense. */
        public transient boolean readyToSubmit;
        /** Why the travel is not ready, or "" when it is. */
        public transient String notReadyReason = "";
        /** Sum of the linked expenses' amounts in the travel's currency. */
        public transient double totalAmount;

        Travel copy() {
            Travel c = new Travel();
            c.id = id;
            c.owner = owner;
            c.name = name;
            c.countryCode = countryCode;
            c.startDate = startDate;
            c.endDate = endDate;
            c.currencyCode = currencyCode;
            c.autoSubmitDate = autoSubmitDate;
            c.transactionIds = new ArrayList<>(transactionIds);
            c.submitted = submitted;
            return c;
        }
    }

    public static final class NextIds {
        public long transaction = 1;
        public long travel = 1;
        public long document = 1;
    }

    /** The fields of an expense as the app sends them (AddExternalTransaction, UpdateExternalTransaction). */
    public static final class TransactionInput {
        public String uploadId = "";
        public String sourceId = "";
        public String amount = "";
        public String quantity = "";
        public String date = "";
        public String expenseTypeId = "";
        public String currencyCode = "";
        public String vatInfo = "";
        public String description = "";
        /** Only the accounting values the request carried. */
        public Map<String, String> dims = new LinkedHashMap<>();
        public RecordedData recordedData;
        /** Null when no document is attached. */
        public String documentFileName;
        /** Base64. */
        public String documentContent;
    }

    /** The outcome of an add or update. */
    public static final class UploadResult {
        public boolean success;
        public String errorMessage = "";
        public Transaction transaction;
        /** The travel the expense is linked to, or "". */
        public String travelId = "";
    }

    /** The outcome of a move; the travels are null for "no travel". */
    public static final class MoveResult {
        public boolean success;
        public String errorMessage = "";
        public Travel destination;
        public Travel source;
    }

    public static final class Suggestion {
        public String suggestedExpenseTypeId = "";
        public List<String> predictedExpenseTypeIds = new ArrayList<>();
        public double confidenceLevel;
    }

    /** A refusal the SOAP layer turns into a fault; code is an ErrorCode name of the app. */
    public static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final String code;

        public Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A token issued by the identity stand-in. */
    public static final class Token {
        public String value;
        public String userName;
        public String clientId;
        public long expiresAtMillis;
    }

    /** An authorization code issued by the identity stand-in. */
    public static final class AuthorizationCode {
        public String value;
        public String userName;
        public String clientId;
        public String redirectUri;
        public String codeChallenge;
        public String codeChallengeMethod;
        public String nonce;
        public String scope;
        public long expiresAtMillis;
    }

    // ------------------------------------------------------------------------------------------
    // State (as read from the seed file)
    // ------------------------------------------------------------------------------------------

    private List<String> namespaces = new ArrayList<>();
    private About about = new About();
    private SystemSettings system = new SystemSettings();
    private IdsSettings ids = new IdsSettings();
    private int maxFileSizeKb;
    private List<User> users = new ArrayList<>();
    private Map<String, Map<String, String>> titles = new LinkedHashMap<>();
    private List<AppSetupEntry> appSetup = new ArrayList<>();
    private List<AppSetupEntry> editExpense = new ArrayList<>();
    private List<Currency> currencies = new ArrayList<>();
    private Map<String, AccountingElement> accounting = new LinkedHashMap<>();
    private Map<String, Map<String, String>> dimValues = new LinkedHashMap<>();
    private List<ExpenseType> expenseTypes = new ArrayList<>();
    private Mileage mileage = new Mileage();
    private List<Transaction> transactions = new ArrayList<>();
    private List<Travel> travels = new ArrayList<>();
    private NextIds nextIds = new NextIds();

    private transient Map<String, Token> accessTokens;
    private transient Map<String, Token> refreshTokens;
    private transient Map<String, AuthorizationCode> codes;
    private transient Map<String, Suggestion> receiptPredictions;
    private transient SecureRandom random;

    // ------------------------------------------------------------------------------------------
    // Loading
    // ------------------------------------------------------------------------------------------

    /** Loads the seed file named by the "stub.data" property, or stubs/server/stub-data.json. */
    public static StubData load() throws IOException {
        return load(Paths.get(System.getProperty(PATH_PROPERTY, DEFAULT_PATH)));
    }

    public static StubData load(Path path) throws IOException {
        return fromJson(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
    }

    public static StubData fromJson(String json) {
        Gson gson = new GsonBuilder().create();
        StubData data = gson.fromJson(json, StubData.class);
        data.initialise();
        return data;
    }

    private void initialise() {
        accessTokens = new HashMap<>();
        refreshTokens = new HashMap<>();
        codes = new HashMap<>();
        receiptPredictions = new HashMap<>();
        random = new SecureRandom();
        if (namespaces == null) namespaces = new ArrayList<>();
        if (about == null) about = new About();
        if (system == null) system = new SystemSettings();
        if (system.consentDialog == null) system.consentDialog = new InfoDialog();
        if (ids == null) ids = new IdsSettings();
        if (ids.redirectUris == null) ids.redirectUris = new ArrayList<>();
        if (users == null) users = new ArrayList<>();
        if (titles == null) titles = new LinkedHashMap<>();
        if (appSetup == null) appSetup = new ArrayList<>();
        if (editExpense == null) editExpense = new ArrayList<>();
        if (currencies == null) currencies = new ArrayList<>();
        if (accounting == null) accounting = new LinkedHashMap<>();
        if (dimValues == null) dimValues = new LinkedHashMap<>();
        if (expenseTypes == null) expenseTypes = new ArrayList<>();
        if (mileage == null) mileage = new Mileage();
        if (mileage.expenseTypeIds == null) mileage.expenseTypeIds = new ArrayList<>();
        if (transactions == null) transactions = new ArrayList<>();
        if (travels == null) travels = new ArrayList<>();
        if (nextIds == null) nextIds = new NextIds();
        for (Transaction transaction : transactions) {
            if (transaction.dims == null) transaction.dims = new LinkedHashMap<>();
            if (transaction.documents == null) transaction.documents = new ArrayList<>();
            for (Document document : transaction.documents) {
                describeDocument(document);
            }
        }
        for (Travel travel : travels) {
            if (travel.transactionIds == null) travel.transactionIds = new ArrayList<>();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Settings
    // ------------------------------------------------------------------------------------------

    /** The SOAP namespaces the service answers to; an empty list accepts any. */
    public synchronized List<String> namespaces() {
        return new ArrayList<>(namespaces);
    }

    public synchronized boolean acceptsNamespace(String namespace) {
        return namespaces.isEmpty() || namespaces.contains(namespace);
    }

    public synchronized About about() {
        return about.copy();
    }

    public synchronized void setAllowRootedDevices(boolean allowed) {
        about.allowRootedDevices = allowed;
    }

    /** The system settings (the live object: change it only from a test, before the app reads it). */
    public synchronized SystemSettings system() {
        return system;
    }

    /** The identity settings (the live object: change it only from a test). */
    public synchronized IdsSettings ids() {
        return ids;
    }

    public synchronized int maxFileSizeKb() {
        return maxFileSizeKb;
    }

    public synchronized void setMaxFileSizeKb(int kilobytes) {
        maxFileSizeKb = kilobytes;
    }

    /** The titles of the language asked for (falling back to EN, then to any language), by id. */
    public synchronized Map<String, String> titles(String language, List<String> titleIds) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String id : titleIds) {
            String value = title(language, id);
            if (value != null) {
                result.put(id, value);
            }
        }
        return result;
    }

    private String title(String language, String id) {
        Map<String, String> table = language == null ? null : titles.get(language.toUpperCase(Locale.ROOT));
        if (table != null && table.containsKey(id)) {
            return table.get(id);
        }
        table = titles.get("EN");
        if (table != null && table.containsKey(id)) {
            return table.get(id);
        }
        for (Map<String, String> other : titles.values()) {
            if (other.containsKey(id)) {
                return other.get(id);
            }
        }
        return null;
    }

    /** The app setup tree, with the EditExpense entries put under the entries that take them. */
    public synchronized List<AppSetupEntry> appSetup() {
        List<AppSetupEntry> result = new ArrayList<>();
        for (AppSetupEntry entry : appSetup) {
            AppSetupEntry copy = entry.copy();
            if (entry.withEditExpense) {
                AppSetupEntry edit = new AppSetupEntry();
                edit.elementName = "EditExpense";
                edit.label = "Edit expense";
                edit.valueType = "Boolean";
                edit.defaultValue = "true";
                for (AppSetupEntry child : editExpense) {
                    edit.children.add(child.copy());
                }
                copy.children.add(edit);
            }
            result.add(copy);
        }
        return result;
    }

    // ------------------------------------------------------------------------------------------
    // Users and credentials
    // ------------------------------------------------------------------------------------------

    public synchronized List<User> users() {
        List<User> result = new ArrayList<>();
        for (User user : users) {
            result.add(user.copy());
        }
        return result;
    }

    public synchronized User user(String userName) {
        User user = findUser(userName);
        return user == null ? null : user.copy();
    }

    /**
     * The user with these credentials, or null. The user name and client are compared without
     * case, the password exactly; an empty client is accepted when the user name is unique.
     */
    public synchronized User authenticate(String userName, String client, String password) {
        if (userName == null || userName.isEmpty() || password == null) {
            return null;
        }
        User match = null;
        int count = 0;
        for (User user : users) {
            if (user.userName.equalsIgnoreCase(userName.trim())) {
                count++;
                if (client != null && !client.trim().isEmpty()) {
                    if (user.client.equalsIgnoreCase(client.trim())) {
                        match = user;
                    }
                } else {
                    match = user;
                }
            }
        }
        if (match == null || (count > 1 && (client == null || client.trim().isEmpty()))) {
            return null;
        }
        return match.password.equals(password) ? match.copy() : null;
    }

    /**
     * The user an access token (or id token) was issued to, or null when the token is unknown or
     * expired, or when a client is given that is not the user's.
     */
    public synchronized User userForAccessToken(String token, String client) {
        Token issued = token == null ? null : accessTokens.get(token);
        if (issued == null) {
            return null;
        }
        if (issued.expiresAtMillis <= System.currentTimeMillis()) {
            accessTokens.remove(token);
            return null;
        }
        User user = findUser(issued.userName);
        if (user == null) {
            return null;
        }
        if (client != null && !client.trim().isEmpty() && !user.client.equalsIgnoreCase(client.trim())) {
            return null;
        }
        return user.copy();
    }

    public synchronized void setLicensed(String userName, boolean licensed) {
        requireUser(userName).licensed = licensed;
    }

    public synchronized void setConsent(String userName, boolean accepted) {
        requireUser(userName).consentStatus = accepted ? CONSENT_ACCEPTED : CONSENT_REJECTED;
    }

    private User findUser(String userName) {
        if (userName == null) {
            return null;
        }
        for (User user : users) {
            if (user.userName.equalsIgnoreCase(userName)) {
                return user;
            }
        }
        return null;
    }

    private User requireUser(String userName) {
        User user = findUser(userName);
        if (user == null) {
            throw new IllegalArgumentException("No user " + userName);
        }
        return user;
    }

    // ------------------------------------------------------------------------------------------
    // Tokens of the identity stand-in
    // ------------------------------------------------------------------------------------------

    /** Issues an access token for the user, accepted by the SOAP service until it expires. */
    public synchronized Token issueAccessToken(String userName, String clientId) {
        return issueAccessToken(userName, clientId, ids.accessTokenLifetimeSeconds);
    }

    public synchronized Token issueAccessToken(String userName, String clientId, int lifetimeSeconds) {
        requireUser(userName);
        Token token = newToken(userName, clientId, lifetimeSeconds * 1000L);
        accessTokens.put(token.value, token);
        return token;
    }

    /** Accepts an already made token (an id token used as access token) for the user. */
    public synchronized void acceptToken(String value, String userName, String clientId, int lifetimeSeconds) {
        requireUser(userName);
        Token token = new Token();
        token.value = value;
        token.userName = userName;
        token.clientId = clientId;
        token.expiresAtMillis = System.currentTimeMillis() + lifetimeSeconds * 1000L;
        accessTokens.put(value, token);
    }

    public synchronized Token issueRefreshToken(String userName, String clientId) {
        requireUser(userName);
        Token token = newToken(userName, clientId, Long.MAX_VALUE / 4);
        refreshTokens.put(token.value, token);
        return token;
    }

    /** The refresh token if it is known and was issued to this client, else null. */
    public synchronized Token refreshToken(String value, String clientId) {
        Token token = value == null ? null : refreshTokens.get(value);
        if (token == null || (clientId != null && !clientId.equals(token.clientId))) {
            return null;
        }
        return token;
    }

    /** Makes every access token invalid, as if they had all expired. */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    public synchronized void revokeRefreshTokens() {
        refreshTokens.clear();
    }

    public synchronized AuthorizationCode issueAuthorizationCode(String userName, String clientId, String redirectUri,
            String codeChallenge, String codeChallengeMethod, String nonce, String scope) {
        requireUser(userName);
        AuthorizationCode code = new AuthorizationCode();
        code.value = randomToken();
        code.userName = userName;
        code.clientId = clientId;
        code.redirectUri = redirectUri;
        code.codeChallenge = codeChallenge;
        code.codeChallengeMethod = codeChallengeMethod;
        code.nonce = nonce;
        code.scope = scope;
        code.expiresAtMillis = System.currentTimeMillis() + CODE_LIFETIME_SECONDS * 1000L;
        codes.put(code.value, code);
        return code;
    }

    /**
     * Takes a code for a token request: it is used up whether it fits or not. Returns null when
     * the code is unknown or expired, or was issued to another client or redirect URI, or when the
     * verifier does not fit its PKCE challenge.
     */
    public synchronized AuthorizationCode redeemAuthorizationCode(String value, String clientId, String redirectUri,
            String codeVerifier) {
        AuthorizationCode code = value == null ? null : codes.remove(value);
        if (code == null || code.expiresAtMillis <= System.currentTimeMillis()) {
            return null;
        }
        if (code.clientId != null && !code.clientId.equals(clientId)) {
            return null;
        }
        // A token request that carries no redirect URI passes this check even when the code was
        // issued for one, whereas OAuth 2.0 requires the token request to repeat that same URI.
        if (code.redirectUri != null && !code.redirectUri.isEmpty() && redirectUri != null
                && !code.redirectUri.equals(redirectUri)) {
            return null;
        }
        if (code.codeChallenge != null && !code.codeChallenge.isEmpty()) {
            if (codeVerifier == null || codeVerifier.isEmpty()) {
                return null;
            }
            // A challenge stored with no method is checked as S256 here, unlike PKCE, where a
            // missing method means plain.
            String expected = "plain".equals(code.codeChallengeMethod) ? codeVerifier : s256(codeVerifier);
            if (!expected.equals(code.codeChallenge)) {
                return null;
            }
        }
        return code;
    }

    private Token newToken(String userName, String clientId, long lifetimeMillis) {
        Token token = new Token();
        token.value = randomToken();
        token.userName = userName;
        token.clientId = clientId;
        token.expiresAtMillis = System.currentTimeMillis() + lifetimeMillis;
        return token;
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String s256(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Reference data
    // ------------------------------------------------------------------------------------------

    public synchronized List<Currency> currencies() {
        List<Currency> result = new ArrayList<>();
        for (Currency currency : currencies) {
            result.add(currency.copy());
        }
        return result;
    }

    public synchronized Currency currency(String code) {
        Currency currency = findCurrency(code);
        return currency == null ? null : currency.copy();
    }

    public synchronized List<ExpenseType> expenseTypes() {
        return new ArrayList<>(expenseTypes);
    }

    public synchronized ExpenseType expenseType(String id) {
        return findExpenseType(id);
    }

    /** The accounting elements every expense type has, by key (ACCOUNTING_KEYS). */
    public synchronized Map<String, AccountingElement> accounting() {
        return new LinkedHashMap<>(accounting);
    }

    /** The description of an accounting value, or "" when there is none. */
    public synchronized String dimValueDescription(String key, String value) {
        AccountingElement element = accounting.get(key);
        if (element == null || value == null) {
            return "";
        }
        Map<String, String> values = dimValues.get(element.attributeId);
        String description = values == null ? null : values.get(value);
        return description == null ? "" : description;
    }

    public synchronized Mileage mileage() {
        Mileage copy = new Mileage();
        copy.unitName = mileage.unitName;
        copy.unitFromMetersConversionFactor = mileage.unitFromMetersConversionFactor;
        copy.defaultExpenseTypeId = mileage.defaultExpenseTypeId;
        copy.expenseTypeIds = new ArrayList<>(mileage.expenseTypeIds);
        return copy;
    }

    private Currency findCurrency(String code) {
        if (code == null) {
            return null;
        }
        for (Currency currency : currencies) {
            if (currency.code.equalsIgnoreCase(code.trim())) {
                return currency;
            }
        }
        return null;
    }

    private ExpenseType findExpenseType(String id) {
        if (id == null) {
            return null;
        }
        for (ExpenseType type : expenseTypes) {
            if (type.id.equals(id.trim())) {
                return type;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Expenses (external transactions)
    // ------------------------------------------------------------------------------------------

    /** The user's expenses, leaving out those of submitted travels (they belong to the claim now). */
    public synchronized List<Transaction> transactions(String owner) {
        List<Transaction> result = new ArrayList<>();
        for (Transaction transaction : transactions) {
            if (transaction.owner.equalsIgnoreCase(owner) && !inSubmittedTravel(transaction.id)) {
                result.add(transaction.copy());
            }
        }
        return result;
    }

    /** Every stored expense of every user, submitted ones too. */
    public synchronized List<Transaction> allTransactions() {
        List<Transaction> result = new ArrayList<>();
        for (Transaction transaction : transactions) {
            result.add(transaction.copy());
        }
        return result;
    }

    public synchronized Transaction transaction(String owner, String id) {
        Transaction transaction = findTransaction(owner, id);
        return transaction == null ? null : transaction.copy();
    }

    /**
     * Stores a new expense for the user. Amounts in another currency than the user's default are
     * converted to it when the expense type does not let the currency be chosen; an expense dated
     * within one of the user's open travels is linked to it.
     */
    public synchronized UploadResult addTransaction(String owner, TransactionInput input) {
        User user = requireUser(owner);
        Transaction transaction = new Transaction();
        transaction.owner = user.userName;
        String error = apply(user, transaction, input, false);
        UploadResult result = new UploadResult();
        if (error != null) {
            result.errorMessage = error;
            return result;
        }
        transaction.id = Long.toString(nextIds.transaction++);
        attachDocument(user, transaction, input);
        transactions.add(transaction);

        LocalDate date = parseDate(transaction.date);
        for (Travel travel : travels) {
            LocalDate start = parseDate(travel.startDate);
            LocalDate end = parseDate(travel.endDate);
            if (travel.owner.equalsIgnoreCase(owner) && !travel.submitted && date != null && start != null
                    && end != null && !date.isBefore(start) && !date.isAfter(end)) {
                travel.transactionIds.add(transaction.id);
                result.travelId = travel.id;
                break;
            }
        }
        result.success = true;
        result.transaction = transaction.copy();
        return result;
    }

    /**
     * Changes a stored expense: drops the documents named in documentIdsToRemove, takes the new
     * field values (accounting values the request did not carry are kept) and adds the attached
     * document.
     */
    public synchronized UploadResult updateTransaction(String owner, String id, List<String> documentIdsToRemove,
            TransactionInput input) {
        User user = requireUser(owner);
        UploadResult result = new UploadResult();
        Transaction stored = findTransaction(owner, id);
        if (stored == null) {
            result.errorMessage = "The expense " + (id == null ? "" : id) + " does not exist.";
            return result;
        }
        if (inSubmittedTravel(stored.id)) {
            result.errorMessage = "The expense " + id + " belongs to a submitted travel and cannot be changed.";
            return result;
        }
        Transaction changed = stored.copy();
        String error = apply(user, changed, input, true);
        if (error != null) {
            result.errorMessage = error;
            return result;
        }
        if (documentIdsToRemove != null) {
            for (Iterator<Document> it = changed.documents.iterator(); it.hasNext(); ) {
                if (documentIdsToRemove.contains(it.next().id)) {
                    it.remove();
                }
            }
        }
        attachDocument(user, changed, input);
        transactions.set(transactions.indexOf(stored), changed);
        Travel travel = travelOf(changed.id);
        result.success = true;
        result.transaction = changed.copy();
        result.travelId = travel == null ? "" : travel.id;
        return result;
    }

    /** Deletes the user's expense; returns null when done, else why not. */
    public synchronized String deleteTransaction(String owner, String id) {
        if (id == null || id.isEmpty()) {
            return "No expense was given.";
        }
        Transaction stored = findTransaction(owner, id);
        if (stored == null) {
            return "The expense " + id + " does not exist.";
        }
        if (inSubmittedTravel(id)) {
            return "The expense " + id + " belongs to a submitted travel and cannot be deleted.";
        }
        transactions.remove(stored);
        for (Travel travel : travels) {
            travel.transactionIds.remove(id);
        }
        return null;
    }

    /**
     * Validates the input against the reference data and, when it is fine, writes it into the
     * transaction. Returns the reason of a refusal, or null.
     */
    private String apply(User user, Transaction transaction, TransactionInput input, boolean keepMissingDims) {
        ExpenseType type = findExpenseType(input.expenseTypeId);
        if (type == null) {
            return "Unknown expense type '" + nullToEmpty(input.expenseTypeId) + "'.";
        }
        double amount;
        double quantity;
        try {
            amount = parseNumber(input.amount);
            quantity = parseNumber(input.quantity);
        } catch (NumberFormatException e) {
            return "The amount or quantity is not a number.";
        }
        LocalDateTime date = parseDateTime(input.date);
        if (date == null) {
            return "The date '" + nullToEmpty(input.date) + "' is missing or not valid.";
        }
        String currencyCode = input.currencyCode == null || input.currencyCode.trim().isEmpty()
                ? user.defaultCurrency : input.currencyCode.trim().toUpperCase(Locale.ROOT);
        if (findCurrency(currencyCode) == null) {
            return "Unknown currency '" + currencyCode + "'.";
        }
        if (type.usesAmount && amount <= 0) {
            return "The amount must be greater than zero.";
        }
        if (type.usesQuantity && quantity <= 0) {
            return "The quantity must be greater than zero.";
        }
        Map<String, String> dims = keepMissingDims ? new LinkedHashMap<>(transaction.dims) : new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : input.dims.entrySet()) {
            dims.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().trim());
        }
        String dimError = checkDims(dims);
        if (dimError != null) {
            return dimError;
        }
        if (input.documentContent != null && !input.documentContent.isEmpty()) {
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(input.documentContent);
            } catch (IllegalArgumentException e) {
                return "The attached document is not valid Base64.";
            }
            if (maxFileSizeKb > 0 && bytes.length > maxFileSizeKb * 1024L) {
                return "The attached document is larger than the maximum of " + maxFileSizeKb + " KB.";
            }
        }
        if (!type.canSetCurrency && !currencyCode.equalsIgnoreCase(user.defaultCurrency)
                && findCurrency(user.defaultCurrency) != null) {
            amount = convert(amount, currencyCode, user.defaultCurrency);
            currencyCode = user.defaultCurrency;
        }
        transaction.sourceId = nullToEmpty(input.sourceId);
        transaction.amount = round2(amount);
        transaction.quantity = quantity;
        transaction.date = DATE_TIME.format(date);
        transaction.expenseTypeId = type.id;
        transaction.currencyCode = findCurrency(currencyCode).code;
        transaction.vatInfo = nullToEmpty(input.vatInfo);
        transaction.description = nullToEmpty(input.description);
        transaction.dims = dims;
        if (input.recordedData != null) {
            transaction.recordedData = input.recordedData;
        }
        return null;
    }

    private String checkDims(Map<String, String> dims) {
        for (Map.Entry<String, AccountingElement> entry : accounting.entrySet()) {
            AccountingElement element = entry.getValue();
            String value = dims.get(entry.getKey());
            if (element.isRequired && (value == null || value.isEmpty())) {
                return element.description + " is required.";
            }
            Map<String, String> values = dimValues.get(element.attributeId);
            if (value != null && !value.isEmpty() && values != null && !values.containsKey(value)) {
                return "Unknown value '" + value + "' for " + element.description + ".";
            }
        }
        return null;
    }

    private void attachDocument(User user, Transaction transaction, TransactionInput input) {
        if (input.documentContent == null || input.documentContent.isEmpty()) {
            return;
        }
        Document document = new Document();
        document.id = user.client + ";RECEIPT;" + (nextIds.document++) + ";1";
        document.fileName = input.documentFileName == null ? "" : input.documentFileName;
        document.content = input.documentContent;
        describeDocument(document);
        transaction.documents.add(document);
    }

    /**
     * Adds a document to one of the user's expenses (for other handlers, such as a documents API)
     * and returns it.
     */
    public synchronized Document addDocument(String owner, String transactionId, String fileName, byte[] content) {
        User user = requireUser(owner);
        Transaction transaction = findTransaction(owner, transactionId);
        if (transaction == null) {
            throw new Refusal("InvalidParameterError", "The expense " + transactionId + " does not exist.");
        }
        TransactionInput input = new TransactionInput();
        input.documentFileName = fileName;
        input.documentContent = Base64.getEncoder().encodeToString(content);
        attachDocument(user, transaction, input);
        return transaction.documents.get(transaction.documents.size() - 1).copy();
    }

    /** One of the user's documents (of any expense, submitted ones too), or a refusal. */
    public synchronized Document document(String owner, String documentId) {
        for (Transaction transaction : transactions) {
            if (!transaction.owner.equalsIgnoreCase(owner)) {
                continue;
            }
            for (Document document : transaction.documents) {
                if (document.id.equals(documentId)) {
                    return document.copy();
                }
            }
        }
        throw new Refusal("InvalidParameterError", "The document " + nullToEmpty(documentId) + " does not exist.");
    }

    private static void describeDocument(Document document) {
        if (document.fileName == null) {
            document.fileName = "";
        }
        String name = document.fileName.toLowerCase(Locale.ROOT);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            document.mimeType = "image/jpeg";
        } else if (name.endsWith(".png")) {
            document.mimeType = "image/png";
        } else if (name.endsWith(".gif")) {
            document.mimeType = "image/gif";
        } else if (name.endsWith(".bmp")) {
            document.mimeType = "image/bmp";
        } else if (name.endsWith(".pdf")) {
            document.mimeType = "application/pdf";
        } else {
            document.mimeType = "application/octet-stream";
        }
        document.dataSize = document.bytes().length;
        document.hasThumbnail = document.mimeType.startsWith("image/");
    }

    private Transaction findTransaction(String owner, String id) {
        if (id == null || owner == null) {
            return null;
        }
        for (Transaction transaction : transactions) {
            if (transaction.id.equals(id.trim()) && transaction.owner.equalsIgnoreCase(owner)) {
                return transaction;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Travels
    // ------------------------------------------------------------------------------------------

    /** The user's travels that are not submitted, with their state worked out. */
    public synchronized List<Travel> openTravels(String owner) {
        List<Travel> result = new ArrayList<>();
        for (Travel travel : travels) {
            if (travel.owner.equalsIgnoreCase(owner) && !travel.submitted) {
                result.add(view(travel));
            }
        }
        return result;
    }

    /** The user's travel (submitted or not), or null. */
    public synchronized Travel travel(String owner, String id) {
        Travel travel = findTravel(owner, id);
        return travel == null ? null : view(travel);
    }

    /** Any travel by id, whoever owns it, or null (for the browser page). */
    public synchronized Travel travelById(String id) {
        for (Travel travel : travels) {
            if (travel.id.equals(id)) {
                return view(travel);
            }
        }
        return null;
    }

    /**
     * Links the user's expense to the travel (an empty travel id unlinks it). Returns the travel
     * it is now in and the one it left, either null for "no travel".
     */
    public synchronized MoveResult moveTransaction(String owner, String transactionId, String travelId) {
        MoveResult result = new MoveResult();
        Transaction transaction = findTransaction(owner, transactionId);
        if (transaction == null) {
            result.errorMessage = "The expense " + nullToEmpty(transactionId) + " does not exist.";
            return result;
        }
        Travel source = travelOf(transaction.id);
        if (source != null && source.submitted) {
            result.errorMessage = "The expense " + transactionId + " belongs to a submitted travel.";
            return result;
        }
        Travel destination = null;
        if (travelId != null && !travelId.trim().isEmpty()) {
            destination = findTravel(owner, travelId);
            if (destination == null || destination.submitted) {
                result.errorMessage = "The travel " + travelId + " is not open.";
                return result;
            }
        }
        if (source != destination) {
            if (source != null) {
                source.transactionIds.remove(transaction.id);
            }
            if (destination != null) {
                destination.transactionIds.add(transaction.id);
            }
        }
        result.success = true;
        result.destination = destination == null ? null : view(destination);
        result.source = source == null ? null : view(source);
        return result;
    }

    /** Submits the user's travel; refused (InvalidParameterError, SaveError) when it is not ready. */
    public synchronized Travel submitTravel(String owner, String travelId) {
        Travel travel = findTravel(owner, travelId);
        if (travel == null) {
            throw new Refusal("InvalidParameterError", "The travel " + nullToEmpty(travelId) + " does not exist.");
        }
        if (travel.submitted) {
            throw new Refusal("SaveError", "The travel " + travel.id + " has already been submitted.");
        }
        Travel state = view(travel);
        if (!state.readyToSubmit) {
            throw new Refusal("SaveError", "The travel " + travel.id + " is not ready to submit: " + state.notReadyReason);
        }
        travel.submitted = true;
        return view(travel);
    }

    private Travel view(Travel travel) {
        Travel copy = travel.copy();
        LocalDate start = parseDate(travel.startDate);
        LocalDate end = parseDate(travel.endDate);
        String reason = "";
        double total = 0;
        for (String id : travel.transactionIds) {
            Transaction transaction = findTransaction(travel.owner, id);
            if (transaction == null) {
                continue;
            }
            total += convert(transaction.amount, transaction.currencyCode, travel.currencyCode);
            String problem = transactionProblem(transaction);
            LocalDate date = parseDate(transaction.date);
            if (problem == null && date != null && start != null && end != null
                    && (date.isBefore(start) || date.isAfter(end))) {
                problem = "it is dated outside the travel";
            }
            if (problem != null && reason.isEmpty()) {
                reason = "the expense " + id + " is not valid (" + problem + ").";
            }
        }
        copy.totalAmount = round2(total);
        copy.valid = reason.isEmpty();
        if (reason.isEmpty() && travel.submitted) {
            reason = "it has been submitted.";
        } else if (reason.isEmpty() && travel.transactionIds.isEmpty()) {
            reason = "it has no expenses.";
        }
        copy.readyToSubmit = reason.isEmpty();
        copy.notReadyReason = reason;
        return copy;
    }

    /** Why a stored expense is not valid any more (the reference data may have changed), or null. */
    private String transactionProblem(Transaction transaction) {
        ExpenseType type = findExpenseType(transaction.expenseTypeId);
        if (type == null) {
            return "unknown expense type " + transaction.expenseTypeId;
        }
        if (findCurrency(transaction.currencyCode) == null) {
            return "unknown currency " + transaction.currencyCode;
        }
        if (type.usesAmount && transaction.amount <= 0) {
            return "no amount";
        }
        if (type.usesQuantity && transaction.quantity <= 0) {
            return "no quantity";
        }
        if (parseDate(transaction.date) == null) {
            return "no date";
        }
        String dimError = checkDims(transaction.dims);
        return dimError;
    }

    private Travel travelOf(String transactionId) {
        for (Travel travel : travels) {
            if (travel.transactionIds.contains(transactionId)) {
                return travel;
            }
        }
        return null;
    }

    private boolean inSubmittedTravel(String transactionId) {
        Travel travel = travelOf(transactionId);
        return travel != null && travel.submitted;
    }

    private Travel findTravel(String owner, String id) {
        if (id == null || owner == null) {
            return null;
        }
        for (Travel travel : travels) {
            if (travel.id.equals(id.trim()) && travel.owner.equalsIgnoreCase(owner)) {
                return travel;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Expenses held by claims (for the public API handler)
    // ------------------------------------------------------------------------------------------

    /**
     * Takes the user's expense into a claim: it is linked to the holder with this id, a submitted
     * travel made when missing, so GetExternalTransactions leaves it out and SOAP may neither
     * change, move nor delete it, while GetDocument still serves its documents. Returns a copy, or
     * null when the user has no such expense or it already belongs to a submitted travel or holder.
     */
    public synchronized Transaction holdTransaction(String owner, String transactionId, String holderId) {
        Transaction transaction = findTransaction(owner, transactionId);
        if (transaction == null || inSubmittedTravel(transaction.id)) {
            return null;
        }
        Travel source = travelOf(transaction.id);
        if (source != null) {
            source.transactionIds.remove(transaction.id);
        }
        holder(owner, holderId).transactionIds.add(transaction.id);
        return transaction.copy();
    }

    /**
     * Stores an expense with the caller's id and fields straight in the holder with this id (for a
     * claim line with no expense behind it, so that documents can be attached); returns a copy.
     */
    public synchronized Transaction addHeldTransaction(String owner, String holderId, Transaction fields) {
        User user = requireUser(owner);
        if (fields.id == null || findTransaction(owner, fields.id) != null) {
            throw new Refusal("InvalidParameterError", "The expense " + nullToEmpty(fields.id) + " already exists.");
        }
        Transaction transaction = fields.copy();
        transaction.owner = user.userName;
        transactions.add(transaction);
        holder(owner, holderId).transactionIds.add(transaction.id);
        return transaction.copy();
    }

    /** Removes one of the user's documents (of any expense); false when there is none with this id. */
    public synchronized boolean removeDocument(String owner, String documentId) {
        for (Transaction transaction : transactions) {
            if (transaction.owner.equalsIgnoreCase(owner)
                    && transaction.documents.removeIf(document -> document.id.equals(documentId))) {
                return true;
            }
        }
        return false;
    }

    /** The values of an accounting attribute (value to description), or an empty map. */
    public synchronized Map<String, String> dimValues(String attributeId) {
        Map<String, String> values = attributeId == null ? null : dimValues.get(attributeId);
        return values == null ? new LinkedHashMap<>() : new LinkedHashMap<>(values);
    }

    private Travel holder(String owner, String holderId) {
        Travel holder = findTravel(owner, holderId);
        if (holder == null) {
            holder = new Travel();
            holder.id = holderId;
            holder.owner = requireUser(owner).userName;
            holder.name = holderId;
            holder.submitted = true;
            travels.add(holder);
        }
        return holder;
    }

    // ------------------------------------------------------------------------------------------
    // Receipt recognition
    // ------------------------------------------------------------------------------------------

    /** Records what the receipt service predicted for a receipt (for a receipt-service handler). */
    public synchronized void setReceiptPrediction(String receiptId, List<String> expenseTypeIds, double confidenceLevel) {
        Suggestion suggestion = new Suggestion();
        suggestion.predictedExpenseTypeIds = new ArrayList<>(expenseTypeIds);
        suggestion.suggestedExpenseTypeId = expenseTypeIds.isEmpty() ? "" : expenseTypeIds.get(0);
        suggestion.confidenceLevel = confidenceLevel;
        receiptPredictions.put(receiptId, suggestion);
    }

    /**
     * Expense types suggested for a receipt: the receipt service's prediction when one was
     * recorded, otherwise the user's most used amount-based expense types (at most three, most
     * used first), with the share of the first among the user's expenses as confidence; a user
     * with no expenses gets the first amount-based type with confidence 0.
     */
    public synchronized Suggestion suggestExpenseTypes(String owner, String receiptId) {
        Suggestion known = receiptId == null ? null : receiptPredictions.get(receiptId);
        if (known != null) {
            Suggestion copy = new Suggestion();
            copy.suggestedExpenseTypeId = known.suggestedExpenseTypeId;
            copy.predictedExpenseTypeIds = new ArrayList<>(known.predictedExpenseTypeIds);
            copy.confidenceLevel = known.confidenceLevel;
            return copy;
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (ExpenseType type : expenseTypes) {
            if (type.usesAmount && !mileage.expenseTypeIds.contains(type.id)) {
                counts.put(type.id, 0);
            }
        }
        int total = 0;
        for (Transaction transaction : transactions) {
            if (transaction.owner.equalsIgnoreCase(owner) && counts.containsKey(transaction.expenseTypeId)) {
                counts.put(transaction.expenseTypeId, counts.get(transaction.expenseTypeId) + 1);
                total++;
            }
        }
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(counts.entrySet());
        ranked.sort((a, b) -> b.getValue() - a.getValue());
        Suggestion suggestion = new Suggestion();
        for (Map.Entry<String, Integer> entry : ranked) {
            if (entry.getValue() > 0 && suggestion.predictedExpenseTypeIds.size() < 3) {
                suggestion.predictedExpenseTypeIds.add(entry.getKey());
            }
        }
        if (suggestion.predictedExpenseTypeIds.isEmpty()) {
            if (!ranked.isEmpty()) {
                suggestion.suggestedExpenseTypeId = ranked.get(0).getKey();
                suggestion.predictedExpenseTypeIds.add(suggestion.suggestedExpenseTypeId);
            }
            suggestion.confidenceLevel = 0;
        } else {
            suggestion.suggestedExpenseTypeId = suggestion.predictedExpenseTypeIds.get(0);
            suggestion.confidenceLevel = round2((double) counts.get(suggestion.suggestedExpenseTypeId) / total);
        }
        return suggestion;
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    /** Converts an amount between two currencies of the store (by their EUR rates). */
    public synchronized double convert(double amount, String from, String to) {
        Currency source = findCurrency(from);
        Currency target = findCurrency(to);
        if (source == null || target == null || source == target || target.rate == 0) {
            return amount;
        }
        return round2(amount * source.rate / target.rate);
    }

    static double round2(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private static double parseNumber(String text) {
        if (text == null || text.trim().isEmpty()) {
            return 0;
        }
        return Double.parseDouble(text.trim().replace(',', '.'));
    }

    /** Reads yyyy-MM-dd'T'HH:mm:ss (also with an offset or fraction) or yyyy-MM-dd; null if neither. */
    static LocalDateTime parseDateTime(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        try {
            return LocalDateTime.parse(value);
        } catch (DateTimeParseException ignored) {
            // try the other forms
        }
        try {
            return OffsetDateTime.parse(value).toLocalDateTime();
        } catch (DateTimeParseException ignored) {
            // try the other forms
        }
        try {
            return LocalDate.parse(value).atStartOfDay();
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    static LocalDate parseDate(String text) {
        LocalDateTime dateTime = parseDateTime(text);
        return dateTime == null ? null : dateTime.toLocalDate();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
