/*
 * Stub server for tests and the start command: the in-memory store of the public REST API
 * stand-in (PublicApiHandler): travel types, the accounting layout of claim lines, and claims with
 * their expense lines. It is seeded from stubs/server/stub-public-api.json (or the file named by
 * the system property "stub.publicApi") and then changed only through its methods, which do the
 * work the real service does: creating claims, importing synced expenses as lines, applying the
 * JSON-Patch operations the app sends, checking lines before a claim is submitted, keeping
 * claims that were sent to a no-amendments workflow unchanged.
 * Users, currencies, expense types, accounting values and documents are StubData's. A line
 * imported from a synced expense keeps that expense behind it (StubData.holdTransaction: it leaves
 * GetExternalTransactions and is held by a submitted holder "claim-<transactionNumber>"); a line
 * with none gets one made when a receipt is first added. A line's receipts are the documents of
 * the expense behind it, so SOAP GetDocument serves them under the id the app builds,
 * "<companyId>;RECEIPT;<documentId>;1".
 * Every public method is synchronized and returns copies; refusals are Problem (an HTTP status
 * and a message) or Invalid (422, with the claim whose lines carry their problems).
 */
package com.pelbefen.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PublicApiStore {

    /** The seed file, relative to the working directory (Maven runs tests from the project root). */
    public static final String DEFAULT_PATH = "stubs/server/stub-public-api.json";
    /** System property naming another seed file. */
    public static final String PATH_PROPERTY = "stub.publicApi";

    /** The accounting slots of a line, in the order of StubData.ACCOUNTING_KEYS (Dim1 ... TaxSystem). */
    public static final List<String> SLOTS = Collections.unmodifiableList(Arrays.asList(
            "dim1", "dim2", "dim3", "dim4", "dim5", "dim6", "dim7", "taxCode", "taxSystem"));

    /** Workflow states of a line: not sent, pending, rejected, approved (the app also knows "C"). */
    public static final String STATE_NONE = "";
    public static final String STATE_PENDING = "W";
    public static final String STATE_REJECTED = "R";
    public static final String STATE_APPROVED = "T";

    /** The document type of receipts (the second part of a StubData document id). */
    public static final String RECEIPT_TYPE = "RECEIPT";

    // ------------------------------------------------------------------------------------------
    // Model (field names are the keys of the seed file)
    // ------------------------------------------------------------------------------------------

    public static final class Workflow {
        public boolean noAmendmentsWhenSentToWorkflow;
    }

    public static final class TravelType {
        public String travelRuleId = "";
        public String description = "";
        /** Where the type is offered; the app asks for "displayFlag eq 3". */
        public int displayFlag;
        public Workflow workflow = new Workflow();

        TravelType copy() {
            TravelType c = new TravelType();
            c.travelRuleId = travelRuleId;
            c.description = description;
            c.displayFlag = displayFlag;
            c.workflow = new Workflow();
            c.workflow.noAmendmentsWhenSentToWorkflow = workflow.noAmendmentsWhenSentToWorkflow;
            return c;
        }
    }

    /** One accounting slot of the lines; its values are StubData's dimValues of the attribute. */
    public static final class Slot {
        public String attributeId = "";
        public String description = "";
        public boolean isActive;
        public boolean isReadOnly;
        public boolean isRequired;

        Slot copy() {
            Slot c = new Slot();
            c.attributeId = attributeId;
            c.description = description;
            c.isActive = isActive;
            c.isReadOnly = isReadOnly;
            c.isRequired = isRequired;
            return c;
        }
    }

    public static final class WorkflowMessage {
        public String message = "";
        /** yyyy-MM-dd'T'HH:mm:ss */
        public String timeStamp = "";
        public String user = "";

        WorkflowMessage copy() {
            WorkflowMessage c = new WorkflowMessage();
            c.message = message;
            c.timeStamp = timeStamp;
            c.user = user;
            return c;
        }
    }

    public static final class Receipt {
        public final String documentId;
        public final String documentType;

        Receipt(String documentId, String documentType) {
            this.documentId = documentId;
            this.documentType = documentType;
        }
    }

    public static final class Line {
        public int expenseLineId;
        /** In the owner's default currency (worked out from currencyAmount when not seeded). */
        public double amount;
        /** In the line's currency. */
        public double currencyAmount;
        /** The quantity (distance) of quantity-based expense types. */
        public double numberBase;
        public String currencyCode = "";
        public String expenseType = "";
        public String description = "";
        /** yyyy-MM-dd'T'HH:mm:ss */
        public String expenseDate = "";
        /** The account (the expense type's unless changed). */
        public String account;
        /** Accounting values by slot (SLOTS). */
        public Map<String, String> dims = new LinkedHashMap<>();
        public String workflowState = STATE_NONE;
        public WorkflowMessage workflowMessage;
        /** The StubData expense behind the line, or "". */
        public String expenseId = "";
        /** Filled in the copies handed out: the documents of the expense behind the line. */
        public transient List<Receipt> receipts = new ArrayList<>();
        /** Filled in the claim of an Invalid: message by slot, "description" or "currencyCode". */
        public transient Map<String, String> problems = new LinkedHashMap<>();

        Line copy() {
            Line c = new Line();
            c.expenseLineId = expenseLineId;
            c.amount = amount;
            c.currencyAmount = currencyAmount;
            c.numberBase = numberBase;
            c.currencyCode = currencyCode;
            c.expenseType = expenseType;
            c.description = description;
            c.expenseDate = expenseDate;
            c.account = account;
            c.dims = new LinkedHashMap<>(dims);
            c.workflowState = workflowState;
            c.workflowMessage = workflowMessage == null ? null : workflowMessage.copy();
            c.expenseId = expenseId;
            c.receipts = new ArrayList<>(receipts);
            return c;
        }

        public String dim(String slot) {
            String value = dims.get(slot);
            return value == null ? "" : value;
        }
    }

    public static final class Claim {
        public long transactionNumber;
        /** The user name of the owner. */
        public String owner = "";
        public String purpose = "";
        public String travelType = "";
        /** yyyy-MM-dd'T'HH:mm:ss */
        public String expenseDate = "";
        /** 0 draft, 1 sent to workflow. */
        public int isReady;
        /** Claims that are no longer active are left out of "active=true" lists. */
        public boolean active = true;
        public WorkflowMessage workflowMessage;
        public List<Line> expenseLines = new ArrayList<>();

        Claim copy() {
            Claim c = new Claim();
            c.transactionNumber = transactionNumber;
            c.owner = owner;
            c.purpose = purpose;
            c.travelType = travelType;
            c.expenseDate = expenseDate;
            c.isReady = isReady;
            c.active = active;
            c.workflowMessage = workflowMessage == null ? null : workflowMessage.copy();
            for (Line line : expenseLines) {
                c.expenseLines.add(line.copy());
            }
            return c;
        }

        public Line line(int expenseLineId) {
            for (Line line : expenseLines) {
                if (line.expenseLineId == expenseLineId) {
                    return line;
                }
            }
            return null;
        }

        public boolean isRejected() {
            for (Line line : expenseLines) {
                if (STATE_REJECTED.equals(line.workflowState)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static final class NextIds {
        public long claim = 1;
        public int expenseLine = 1;
    }

    /** A refusal with the HTTP status to answer. */
    public static final class Problem extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int status;

        public Problem(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A claim whose lines fail the checks (422); the lines carry their problems. */
    public static final class Invalid extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final transient Claim claim;

        Invalid(Claim claim) {
            super("The claim " + claim.transactionNumber + " has lines that are not valid.");
            this.claim = claim;
        }
    }

    // ------------------------------------------------------------------------------------------
    // State (as read from the seed file)
    // ------------------------------------------------------------------------------------------

    private List<TravelType> travelTypes = new ArrayList<>();
    private Map<String, Slot> accounting = new LinkedHashMap<>();
    private List<Claim> claims = new ArrayList<>();
    private NextIds nextIds = new NextIds();

    private transient StubData data;

    // ------------------------------------------------------------------------------------------
    // Loading
    // ------------------------------------------------------------------------------------------

    /** Loads the seed file named by the "stub.publicApi" property, or stubs/server/stub-public-api.json. */
    public static PublicApiStore load(StubData data) throws IOException {
        return load(data, Paths.get(System.getProperty(PATH_PROPERTY, DEFAULT_PATH)));
    }

    public static PublicApiStore load(StubData data, Path path) throws IOException {
        return fromJson(data, new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
    }

    public static PublicApiStore fromJson(StubData data, String json) {
        PublicApiStore store = new Gson().fromJson(json, PublicApiStore.class);
        store.initialise(data);
        return store;
    }

    private void initialise(StubData stubData) {
        data = stubData;
        if (travelTypes == null) travelTypes = new ArrayList<>();
        if (accounting == null) accounting = new LinkedHashMap<>();
        if (claims == null) claims = new ArrayList<>();
        if (nextIds == null) nextIds = new NextIds();
        for (TravelType type : travelTypes) {
            if (type.workflow == null) type.workflow = new Workflow();
        }
        for (Claim claim : claims) {
            StubData.User user = data.user(claim.owner);
            if (user == null) {
                throw new IllegalArgumentException("The claim " + claim.transactionNumber + " has no known owner.");
            }
            claim.owner = user.userName;
            if (claim.expenseLines == null) claim.expenseLines = new ArrayList<>();
            for (Line line : claim.expenseLines) {
                if (line.dims == null) line.dims = new LinkedHashMap<>();
                if (line.expenseId == null) line.expenseId = "";
                if (line.workflowState == null) line.workflowState = STATE_NONE;
                if (line.account == null) line.account = accountOf(line.expenseType);
                if (line.amount == 0) line.amount = data.convert(line.currencyAmount, line.currencyCode, user.defaultCurrency);
                line.receipts = new ArrayList<>();
                line.problems = new LinkedHashMap<>();
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Reading
    // ------------------------------------------------------------------------------------------

    public synchronized List<TravelType> travelTypes() {
        List<TravelType> result = new ArrayList<>();
        for (TravelType type : travelTypes) {
            result.add(type.copy());
        }
        return result;
    }

    /** The accounting layout of the lines by slot; slots not listed are inactive. */
    public synchronized Map<String, Slot> accounting() {
        Map<String, Slot> result = new LinkedHashMap<>();
        for (Map.Entry<String, Slot> entry : accounting.entrySet()) {
            result.put(entry.getKey(), entry.getValue().copy());
        }
        return result;
    }

    /** The user's claims; active null gives all, else those whose active flag is the one given. */
    public synchronized List<Claim> claims(String owner, Boolean active) {
        List<Claim> result = new ArrayList<>();
        for (Claim claim : claims) {
            if (claim.owner.equalsIgnoreCase(owner) && (active == null || claim.active == active)) {
                result.add(view(claim));
            }
        }
        return result;
    }

    /** The user's claim, or a Problem 404. */
    public synchronized Claim claim(String owner, long transactionNumber) {
        return view(find(owner, transactionNumber));
    }

    // ------------------------------------------------------------------------------------------
    // Changing claims
    // ------------------------------------------------------------------------------------------

    /** Creates a draft claim without lines. */
    public synchronized Claim createClaim(StubData.User user, String purpose, String travelType, String expenseDate) {
        if (purpose == null || purpose.trim().isEmpty()) {
            throw new Problem(400, "The purpose of the claim is required.");
        }
        if (findTravelType(travelType) == null) {
            throw new Problem(400, "Unknown travel type '" + (travelType == null ? "" : travelType) + "'.");
        }
        Claim claim = new Claim();
        claim.transactionNumber = nextIds.claim++;
        claim.owner = user.userName;
        claim.purpose = purpose.trim();
        claim.travelType = travelType.trim();
        claim.expenseDate = expenseDate == null || expenseDate.isEmpty()
                ? StubData.DATE_TIME.format(LocalDateTime.now().withNano(0)) : expenseDate;
        claims.add(claim);
        return view(claim);
    }

    /** Deletes the user's claim (the expenses behind its lines stay held, as the lines are gone). */
    public synchronized void deleteClaim(String owner, long transactionNumber) {
        Claim claim = find(owner, transactionNumber);
        requireAmendable(claim);
        claims.remove(claim);
    }

    /**
     * Imports the user's synced expenses as new lines. On a draft the lines are added even when
     * they are not complete (the claim then comes back as an Invalid, as the real service answers
     * 422 with the claim); on a claim sent to workflow the new lines must pass the checks, else
     * nothing is added.
     */
    public synchronized Claim importExpenses(StubData.User user, long transactionNumber, List<String> expenseIds) {
        Claim claim = find(user.userName, transactionNumber);
        requireAmendable(claim);
        List<StubData.Transaction> open = data.transactions(user.userName);
        List<StubData.Transaction> taken = new ArrayList<>();
        for (String id : new LinkedHashSet<>(expenseIds)) {
            StubData.Transaction found = null;
            for (StubData.Transaction transaction : open) {
                if (transaction.id.equals(id.trim())) {
                    found = transaction;
                }
            }
            if (found == null) {
                throw new Problem(400, "The expense " + id + " does not exist or belongs to a claim or travel already.");
            }
            taken.add(found);
        }
        if (taken.isEmpty()) {
            throw new Problem(400, "No expenses to import were given.");
        }
        Claim work = claim.copy();
        for (StubData.Transaction transaction : taken) {
            Line line = new Line();
            line.expenseLineId = nextIds.expenseLine++;
            line.currencyAmount = transaction.amount;
            line.currencyCode = transaction.currencyCode;
            line.amount = data.convert(transaction.amount, transaction.currencyCode, user.defaultCurrency);
            line.numberBase = transaction.quantity;
            line.expenseType = transaction.expenseTypeId;
            line.description = transaction.description;
            line.expenseDate = transaction.date;
            line.account = accountOf(transaction.expenseTypeId);
            for (int i = 0; i < SLOTS.size(); i++) {
                String value = transaction.dim(StubData.ACCOUNTING_KEYS.get(i));
                if (!value.isEmpty()) {
                    line.dims.put(SLOTS.get(i), value);
                }
            }
            line.workflowState = claim.isReady == 1 ? STATE_PENDING : STATE_NONE;
            line.expenseId = transaction.id;
            work.expenseLines.add(line);
        }
        if (claim.isReady == 1) {
            Claim check = view(work);
            if (!check(check)) {
                throw new Invalid(check);
            }
        }
        for (StubData.Transaction transaction : taken) {
            data.holdTransaction(user.userName, transaction.id, holderId(claim));
        }
        commit(claim, work);
        Claim result = view(work);
        if (!check(result)) {
            throw new Invalid(result);
        }
        return result;
    }

    /**
     * Applies JSON-Patch operations as the app sends them ({path, op, value}): replace purpose,
     * expenseDate and isReady (true submits a draft), and on "expenseLines/" RemoveById and
     * ReplaceById (value {ExpenseLineId, accounting{account, dim1 {dimValue} ...}}). All or
     * nothing: a draft being submitted and a claim sent to workflow must have valid lines, else
     * Invalid. A change to a rejected claim sends it to workflow again (every line pending).
     */
    public synchronized Claim patch(StubData.User user, long transactionNumber, JsonArray operations) {
        Claim claim = find(user.userName, transactionNumber);
        if (operations.size() == 0) {
            return view(claim);
        }
        requireAmendable(claim);
        Claim work = claim.copy();
        boolean submit = false;
        for (JsonElement element : operations) {
            if (!element.isJsonObject()) {
                throw new Problem(400, "A patch operation must be an object.");
            }
            JsonObject operation = element.getAsJsonObject();
            String path = text(operation, "path").replaceAll("^/+|/+$", "").toLowerCase(Locale.ROOT);
            String op = text(operation, "op").toLowerCase(Locale.ROOT);
            JsonElement value = operation.get("value");
            if (path.equals("purpose") && op.equals("replace")) {
                String purpose = value != null && value.isJsonPrimitive() ? value.getAsString().trim() : "";
                if (purpose.isEmpty()) {
                    throw new Problem(400, "The purpose of the claim is required.");
                }
                work.purpose = purpose;
            } else if (path.equals("expensedate") && op.equals("replace")) {
                String date = value != null && value.isJsonPrimitive() ? normaliseDate(value.getAsString()) : null;
                if (date == null) {
                    throw new Problem(400, "The expense date '" + value + "' cannot be read.");
                }
                work.expenseDate = date;
            } else if (path.equals("isready") && op.equals("replace")) {
                boolean ready = value != null && value.isJsonPrimitive()
                        && (value.getAsString().equalsIgnoreCase("true") || value.getAsString().equals("1"));
                if (!ready && claim.isReady == 1) {
                    throw new Problem(400, "The claim " + transactionNumber + " has been submitted and cannot be withdrawn.");
                }
                submit = ready;
            } else if (path.equals("expenselines") && op.equals("removebyid")) {
                work.expenseLines.remove(requireLine(work, lineIdOf(value), 400));
            } else if (path.equals("expenselines") && op.equals("replacebyid")) {
                replaceLine(requireLine(work, lineIdOf(value), 400), value.getAsJsonObject());
            } else {
                throw new Problem(400, "Unsupported patch operation '" + text(operation, "op") + "' on '"
                        + text(operation, "path") + "'.");
            }
        }
        if (work.isReady == 1 && work.isRejected()) {
            work.workflowMessage = null;
            for (Line line : work.expenseLines) {
                line.workflowState = STATE_PENDING;
                line.workflowMessage = null;
            }
        }
        if (submit && work.isReady == 0) {
            if (work.expenseLines.isEmpty()) {
                throw new Problem(400, "The claim " + transactionNumber + " has no expense lines and cannot be submitted.");
            }
            for (Line line : work.expenseLines) {
                line.workflowState = STATE_PENDING;
            }
            work.isReady = 1;
        }
        if (work.isReady == 1) {
            Claim check = view(work);
            if (!check(check)) {
                if (claim.isReady == 0) {
                    check.isReady = 0;
                    for (Line line : check.expenseLines) {
                        line.workflowState = STATE_NONE;
                    }
                }
                throw new Invalid(check);
            }
        }
        commit(claim, work);
        return view(work);
    }

    // ------------------------------------------------------------------------------------------
    // Receipts
    // ------------------------------------------------------------------------------------------

    /**
     * Adds a receipt to a line: a document of the expense behind the line (made, held by the
     * claim, when the line has none). Returns the document (its id "client;RECEIPT;number;1").
     */
    public synchronized StubData.Document addReceipt(StubData.User user, long transactionNumber, int expenseLineId,
            String fileName, byte[] content) {
        Claim claim = find(user.userName, transactionNumber);
        requireAmendable(claim);
        Line line = requireLine(claim, expenseLineId, 404);
        if (line.expenseId.isEmpty()) {
            StubData.Transaction fields = new StubData.Transaction();
            fields.id = holderId(claim) + "-" + line.expenseLineId;
            fields.amount = line.currencyAmount;
            fields.quantity = line.numberBase;
            fields.date = line.expenseDate;
            fields.expenseTypeId = line.expenseType;
            fields.currencyCode = line.currencyCode;
            fields.description = line.description;
            for (int i = 0; i < SLOTS.size(); i++) {
                if (!line.dim(SLOTS.get(i)).isEmpty()) {
                    fields.dims.put(StubData.ACCOUNTING_KEYS.get(i), line.dim(SLOTS.get(i)));
                }
            }
            line.expenseId = data.addHeldTransaction(user.userName, holderId(claim), fields).id;
        }
        return data.addDocument(user.userName, line.expenseId, fileName, content);
    }

    /** Deletes a receipt of a line, named by its documentId (or its whole document id). */
    public synchronized void deleteReceipt(String owner, long transactionNumber, int expenseLineId, String receiptId) {
        Claim claim = find(owner, transactionNumber);
        requireAmendable(claim);
        Line line = requireLine(claim, expenseLineId, 404);
        StubData.Transaction transaction = line.expenseId.isEmpty() ? null : data.transaction(owner, line.expenseId);
        if (transaction != null) {
            for (StubData.Document document : transaction.documents) {
                if (receipt(document.id).documentId.equals(receiptId) || document.id.equals(receiptId)) {
                    data.removeDocument(owner, document.id);
                    return;
                }
            }
        }
        throw new Problem(404, "The expense line " + expenseLineId + " has no receipt " + receiptId + ".");
    }

    /** The receipt a StubData document id ("client;type;number;version") stands for. */
    public static Receipt receipt(String documentId) {
        String[] parts = documentId.split(";");
        return parts.length >= 3 ? new Receipt(parts[2], parts[1]) : new Receipt(documentId, RECEIPT_TYPE);
    }

    // ------------------------------------------------------------------------------------------
    // The back office (for tests)
    // ------------------------------------------------------------------------------------------

    /** Approves every line of a claim sent to workflow. */
    public synchronized void approve(long transactionNumber) {
        Claim claim = findAny(transactionNumber);
        for (Line line : claim.expenseLines) {
            line.workflowState = STATE_APPROVED;
            line.workflowMessage = null;
        }
        claim.workflowMessage = null;
    }

    /** Rejects a line of a claim sent to workflow, with the approver's message on line and claim. */
    public synchronized void reject(long transactionNumber, int expenseLineId, String message, String approver) {
        Claim claim = findAny(transactionNumber);
        Line line = requireLine(claim, expenseLineId, 404);
        WorkflowMessage workflowMessage = new WorkflowMessage();
        workflowMessage.message = message;
        workflowMessage.timeStamp = StubData.DATE_TIME.format(LocalDateTime.now().withNano(0));
        workflowMessage.user = approver;
        line.workflowState = STATE_REJECTED;
        line.workflowMessage = workflowMessage;
        claim.workflowMessage = workflowMessage.copy();
    }

    /** Marks a claim active or not (inactive claims leave the "active=true" list). */
    public synchronized void setActive(long transactionNumber, boolean active) {
        findAny(transactionNumber).active = active;
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    /** A copy with the receipts of the lines filled in. */
    private Claim view(Claim claim) {
        Claim copy = claim.copy();
        for (Line line : copy.expenseLines) {
            line.receipts = new ArrayList<>();
            StubData.Transaction transaction = line.expenseId.isEmpty() ? null : data.transaction(copy.owner, line.expenseId);
            if (transaction != null) {
                for (StubData.Document document : transaction.documents) {
                    line.receipts.add(receipt(document.id));
                }
            }
        }
        return copy;
    }

    /** Puts the lines' problems on them (the copy handed out); true when there are none. */
    private boolean check(Claim claim) {
        boolean valid = true;
        for (Line line : claim.expenseLines) {
            line.problems = new LinkedHashMap<>();
            for (String slotName : SLOTS) {
                Slot slot = accounting.get(slotName);
                if (slot == null || !slot.isActive) {
                    continue;
                }
                String value = line.dim(slotName);
                Map<String, String> values = data.dimValues(slot.attributeId);
                if (value.isEmpty() && slot.isRequired && !slot.isReadOnly) {
                    line.problems.put(slotName, "A value is required.");
                } else if (!value.isEmpty() && !values.isEmpty() && !values.containsKey(value)) {
                    line.problems.put(slotName, "The value " + value + " does not exist.");
                }
            }
            if (line.description.contains("[") || line.description.contains("]")) {
                line.problems.put("description", "The description must not contain square brackets.");
            }
            if (data.currency(line.currencyCode) == null) {
                line.problems.put("currencyCode", "Unknown currency '" + line.currencyCode + "'.");
            }
            valid &= line.problems.isEmpty();
        }
        return valid;
    }

    private void replaceLine(Line line, JsonObject value) {
        for (Map.Entry<String, JsonElement> entry : value.entrySet()) {
            if (entry.getKey().equalsIgnoreCase("expenseLineId")) {
                continue;
            }
            if (!entry.getKey().equals("accounting") || !entry.getValue().isJsonObject()) {
                throw new Problem(400, "ReplaceById cannot change '" + entry.getKey() + "'.");
            }
            for (Map.Entry<String, JsonElement> item : entry.getValue().getAsJsonObject().entrySet()) {
                String key = item.getKey();
                JsonElement element = item.getValue();
                if (key.equals("account") && element.isJsonPrimitive()) {
                    line.account = element.getAsString();
                    continue;
                }
                String slotName = null;
                for (String slot : SLOTS) {
                    if (slot.equalsIgnoreCase(key)) {
                        slotName = slot;
                    }
                }
                Slot slot = slotName == null ? null : accounting.get(slotName);
                if (slot == null || !slot.isActive || !element.isJsonObject()) {
                    throw new Problem(400, "The line has no accounting element '" + key + "'.");
                }
                if (slot.isReadOnly) {
                    throw new Problem(400, slot.description + " cannot be changed.");
                }
                String dimValue = text(element.getAsJsonObject(), "dimValue").trim();
                if (dimValue.isEmpty()) {
                    line.dims.remove(slotName);
                } else {
                    line.dims.put(slotName, dimValue);
                }
            }
        }
    }

    private void commit(Claim stored, Claim work) {
        Claim clean = work.copy();
        for (Line line : clean.expenseLines) {
            line.receipts = new ArrayList<>();
        }
        claims.set(claims.indexOf(stored), clean);
    }

    /** Claims the travel type forbids amendments of, once sent to workflow and not rejected: 403. */
    private void requireAmendable(Claim claim) {
        TravelType type = findTravelType(claim.travelType);
        if (type != null && type.workflow.noAmendmentsWhenSentToWorkflow && claim.isReady == 1 && !claim.isRejected()) {
            throw new Problem(403, "The claim " + claim.transactionNumber
                    + " has been sent to workflow and can no longer be changed.");
        }
    }

    private Claim find(String owner, long transactionNumber) {
        for (Claim claim : claims) {
            if (claim.transactionNumber == transactionNumber && claim.owner.equalsIgnoreCase(owner)) {
                return claim;
            }
        }
        throw new Problem(404, "The claim " + transactionNumber + " does not exist.");
    }

    private Claim findAny(long transactionNumber) {
        for (Claim claim : claims) {
            if (claim.transactionNumber == transactionNumber) {
                return claim;
            }
        }
        throw new Problem(404, "The claim " + transactionNumber + " does not exist.");
    }

    private static Line requireLine(Claim claim, int expenseLineId, int status) {
        Line line = claim.line(expenseLineId);
        if (line == null) {
            throw new Problem(status, "The claim " + claim.transactionNumber + " has no expense line " + expenseLineId + ".");
        }
        return line;
    }

    private static int lineIdOf(JsonElement value) {
        if (value != null && value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                if (entry.getKey().equalsIgnoreCase("expenseLineId") && entry.getValue().isJsonPrimitive()) {
                    try {
                        return (int) Double.parseDouble(entry.getValue().getAsString());
                    } catch (NumberFormatException e) {
                        break;
                    }
                }
            }
        }
        throw new Problem(400, "The operation names no ExpenseLineId.");
    }

    private TravelType findTravelType(String id) {
        for (TravelType type : travelTypes) {
            if (id != null && type.travelRuleId.equals(id.trim())) {
                return type;
            }
        }
        return null;
    }

    private String accountOf(String expenseTypeId) {
        StubData.ExpenseType type = data.expenseType(expenseTypeId);
        return type == null ? "" : type.account;
    }

    private static String holderId(Claim claim) {
        return "claim-" + claim.transactionNumber;
    }

    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    /**
     * A date as the service writes it (yyyy-MM-dd'T'HH:mm:ss), read from that form (also with an
     * offset, or a plain date) or from what a default Gson writes for a java.util.Date (the app
     * builds its patch body that way); null when it is neither.
     */
    static String normaliseDate(String text) {
        LocalDateTime dateTime = StubData.parseDateTime(text);
        if (dateTime == null && text != null && !text.trim().isEmpty()) {
            try {
                Date date = new Gson().fromJson(new JsonPrimitive(text.trim().replace('\u202f', ' ')), Date.class);
                dateTime = date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
            } catch (JsonParseException e) {
                return null;
            }
        }
        return dateTime == null ? null : StubData.DATE_TIME.format(dateTime.withNano(0));
    }
}
