/*
 * Backs an expandable expense list whose groups hold receipts still processing, processed receipt
 * transactions awaiting review, local uploads not yet synced, synced server transactions, and
 * travels with their linked expenses. Local data is reloaded from ExpensesDatabaseManager, while
 * synced transactions and travels are passed in through setSyncedTransitions and setTravels, in
 * that order, because travel linking reads the synced map. parentGroups maps each group position
 * to a GROUP_* code and starts empty, so it must be filled before any group is drawn. Views are
 * bound by SimpleExpandableListAdapter from the map data, then decorated with an icon, an error, a
 * progress indicator and an attachment marker.
 */
package com.pelbefen.expenses.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.pelbefen.expenses.R;
import com.pelbefen.expenses.database.ExpensesDatabaseManager;
import com.pelbefen.expenses.entity.ExpenseType;
import com.pelbefen.expenses.entity.ExternalTransactionData;
import com.pelbefen.expenses.entity.ExternalTransactionResponseBase;
import com.pelbefen.expenses.entity.ExternalTransactionUpdateUploadData;
import com.pelbefen.expenses.entity.ExternalTransactionUploadData;
import com.pelbefen.expenses.entity.ReceiptResponse;
import com.pelbefen.expenses.entity.TravelData;
import com.pelbefen.expenses.entity.URRSTransactionUploadData;
import com.pelbefen.expenses.interfaces.IOpenTravelCallback;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.screen.ExpensesFragment;
import com.pelbefen.expenses.util.ExpensesGeneralFunctionality;
import com.pelbefen.webservice.WebserviceTransport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class ExternalTransactionDataSimpleAdapter extends SimpleExpandableListAdapter {
    /**
     * Kinds of group stored in parentGroups and switched on in updateChild; they are codes, not
     * positions, so several travel groups share GROUP_TRAVEL.
     */
    public static final int GROUP_PROCESSING = 0;
    public static final int GROUP_PENDING = 1;
    public static final int GROUP_UNSYNCED = 2;
    public static final int GROUP_SYNCED = 3;
    public static final int GROUP_TRAVEL = 4;

    /**
     * Visible synced rows: those with a pending modification are left out by setSyncedTransitions,
     * and those linked to a travel are moved out by setTravelExpensesAssociation.
     */
    public List<ExternalTransactionData> syncedTransactions;
    /**
     * Snapshots taken by getSyncedTransaction before an edit; cancelTransaction restores from them
     * and updateChild compares document counts against them.
     */
    public List<ExternalTransactionData> originalTransactions;
    public List<ExternalTransactionUploadData> unsyncedTransactions;
    public List<ExternalTransactionUpdateUploadData> modifiedTransactions;
    public List<TravelData> travels;
    /**
     * Receipt document id to its stored status; only the map's size is read here, to decide
     * whether processing rows show progress.
     */
    public SparseIntArray processingIdsWithStatus;
    /**
     * Filled with the receipt looked up for each processing id, including null when the database
     * returned none.
     */
    public List<ReceiptResponse> processingResponses;
    public List<ReceiptResponse> pendingResponses;
    public List<URRSTransactionUploadData> pendingTransactions;
    /**
     * Group position to GROUP_* code, read by getListGroup, getGroupPosition and getTravelInList.
     */
    public List<Integer> parentGroups;
    /**
     * Every synced transaction by external id, including modified and travel-linked ones that are
     * absent from syncedTransactions.
     */
    public Map<String, ExternalTransactionData> syncedTransactionsMap;
    /**
     * Travel id to that travel's expenses, sorted with the same comparator as the synced list.
     */
    public Map<String, List<ExternalTransactionData>> travelExpensesMap;

    /**
     * Upload whose row shows a spinner; it starts as "" so the compareTo in updateChild always has
     * a non-null argument.
     */
    private String mUpdatingUploadId;
    private ExpensesDatabaseManager mDBManager;
    private IOpenTravelCallback mOpenTravelCallback;
    private Context mContext;

    public ExternalTransactionDataSimpleAdapter(Context context, List<? extends Map<String, ?>> groupData,
                                                String[] groupFrom, int[] groupTo,
                                                List<? extends List<? extends Map<String, ?>>> childData,
                                                String[] childFrom, int[] childTo) {

        super(context, groupData, R.layout.expenses_header, groupFrom,
                groupTo, childData, R.layout.expenses_child, childFrom, childTo);

        // The loaders called below read mContext and mDBManager, so both must be assigned before
        // them.
        mDBManager = new ExpensesDatabaseManager(context);
        mContext = context;

        parentGroups = new ArrayList<>();

        // These three run before the synced and travel collections exist, which is possible only
        // because none of them touches those collections.
        setUnsyncedTransactions();
        setModifiedTransactions();
        setPendingTransactions();

        originalTransactions = new ArrayList<>();
        syncedTransactions = new ArrayList<>();
        syncedTransactionsMap = new HashMap<>();
        travelExpensesMap = new HashMap<>();
        travels = new ArrayList<>();
        mUpdatingUploadId = "";
    }

    /**
     * Resets the processing and pending collections, then refills them only when
     * ExpensesDynamicPreference reports the environment as updated; otherwise the four collections
     * stay empty and the badge is left unchanged.
     */
    public void setPendingTransactions() {
        processingIdsWithStatus = new SparseIntArray();
        processingResponses = new ArrayList<>();
        pendingResponses = new ArrayList<>();

        pendingTransactions = new ArrayList<>();
        if (ExpensesDynamicPreference.getIsEnvironmentUpdated(mContext)) {
            String userId = ExpensesDynamicPreference.getEnvironment(mContext).user.userId;

            // One receipt lookup is made per id, and null results are kept, so receipts.get(i)
            // always pairs with ids.get(i) in the loop below.
            List<Integer> ids = mDBManager.getURRSDocumentIDs(userId);
            List<ReceiptResponse> receipts = new ArrayList<>();
            for (Integer id : ids) {
                receipts.add(mDBManager.getReceiptResponse(id, userId));
            }

            for (int i = 0; i < receipts.size(); i++) {
                Integer id = ids.get(i);
                ReceiptResponse response = receipts.get(i);

                // A receipt that is missing or not yet processed goes to the processing group
                // along with its status; for example ids [7, 9], where 7 has no receipt and 9 is
                // processed, give processing [null] with status for 7, and pending [receipt 9].
                if (response == null || !response.isProcessed()) {
                    processingIdsWithStatus.put(id, mDBManager.getURRSReceiptStatus(id));
                    processingResponses.add(response);
                } else {
                    pendingResponses.add(response);
                }
            }

            pendingTransactions = mDBManager.getURRSTransactions(userId);
            // The launcher badge shows the number of pending transactions, and is set to 0 when
            // the database returns null or an empty list.
            if (pendingTransactions != null && pendingTransactions.size() > 0) {
                Collections.sort(pendingTransactions, ExpensesFragment.COMPARATOR);
                ShortcutBadger.applyCount(mContext, pendingTransactions.size());
            } else {
                pendingTransactions = new ArrayList<>();
                ShortcutBadger.applyCount(mContext, 0);
            }
        }
    }

    /**
     * Replaces the synced list and map with server data. The unsynced and modified lists are
     * reloaded first, so that isTransactionModified sees the current database state. A null
     * argument keeps the current synced data but still prunes the snapshots below.
     */
    public void setSyncedTransitions(List<ExternalTransactionData> syncedTransactions) {
        setUnsyncedTransactions();
        setModifiedTransactions();

        if (syncedTransactions != null) {
            this.syncedTransactions.clear();
            this.syncedTransactionsMap.clear();

            for (ExternalTransactionData transaction : syncedTransactions) {
                // Each transaction is adjusted for the default currency before it is stored, so
                // the list and the map hold the same adjusted object.
                ExpensesGeneralFunctionality.updateExternalTransactionDefaultCurrency(mContext, transaction);
                // A transaction with a pending modification is hidden from the synced group, but
                // it stays in the map so that later lookups by id still find it.
                if (!isTransactionModified(transaction.externalTransactionId)) {
                    this.syncedTransactions.add(transaction);
                }
                this.syncedTransactionsMap.put(transaction.externalTransactionId, transaction);
            }

            Collections.sort(this.syncedTransactions, ExpensesFragment.COMPARATOR);
        }

        // A snapshot whose modification is gone from the database is dropped; one still modified
        // keeps it, and any same-id entry is taken out of the synced list and map.
        Iterator<ExternalTransactionData> iterator = originalTransactions.iterator();
        while (iterator.hasNext()) {
            ExternalTransactionData transaction = iterator.next();
            if (!isTransactionModified(transaction.externalTransactionId)) {
                iterator.remove();
            } else {
                removeTransactionFromSyncedTransactions(transaction.externalTransactionId);
            }
        }
    }

    /**
     * Reloads pending edits of synced transactions from the database, sorted, and uses an empty
     * list when the database returns null.
     */
    private void setModifiedTransactions() {
        modifiedTransactions = mDBManager.getAllExternalTransactionUpdateUploadData();
        if (modifiedTransactions != null) {
            Collections.sort(modifiedTransactions, ExpensesFragment.COMPARATOR);
        } else {
            modifiedTransactions = new ArrayList<>();
        }
    }

    /**
     * Reloads locally created uploads from the database, sorted, and uses an empty list when the
     * database returns null.
     */
    private void setUnsyncedTransactions() {
        unsyncedTransactions = mDBManager.getAllExternalTransactionUploadData();
        if (unsyncedTransactions != null) {
            Collections.sort(unsyncedTransactions, ExpensesFragment.COMPARATOR);
        } else {
            unsyncedTransactions = new ArrayList<>();
        }
    }

    /**
     * With cleanData false the given travels are appended to the current ones; otherwise travels
     * and their expense lists are rebuilt. A null travel is still added to the list but gets no
     * expense list. Call it after setSyncedTransitions, since linking reads syncedTransactionsMap.
     */
    public void setTravels(List<TravelData> travels, boolean cleanData) {
        if (cleanData) {
            this.travels.clear();
            this.travelExpensesMap.clear();
        }

        if (travels != null) {
            for (TravelData travel : travels) {
                this.travels.add(travel);

                if (travel != null) {
                    setTravelExpensesAssociation(travel);
                }
            }

            Collections.sort(this.travels, new TravelData.TravelDataComparator());
        }
    }

    /**
     * Moves each expense connected to the travel out of the visible synced list into that travel's
     * own sorted list, replacing any list built earlier for the same travel id.
     */
    private void setTravelExpensesAssociation(TravelData travel) {
        List<ExternalTransactionData> expenses = new ArrayList<>();
        for (String externalTransactionId : travel.connectedExternalTransactionIds) {
            ExternalTransactionData expense = syncedTransactionsMap.get(externalTransactionId);
            syncedTransactions.remove(expense);
            expenses.add(expense);
        }
        Collections.sort(expenses, ExpensesFragment.COMPARATOR);
        travelExpensesMap.put(travel.travelId, expenses);
    }

    /**
     * Linear search by upload id; compareTo returning 0 is string equality here, and a null id or
     * no match gives null.
     */
    public ExternalTransactionUpdateUploadData getModifiedTransaction(String uploadId) {
        if (uploadId != null) {
            for (ExternalTransactionUpdateUploadData transaction : modifiedTransactions) {
                if (uploadId.compareTo(transaction.uploadId) == 0)
                    return transaction;
            }
        }
        return null;
    }

    /**
     * Returns the first snapshot with this external id, or null for a null id or no match.
     */
    public ExternalTransactionData getOriginalTransaction(String externalTransactionId) {
        if (externalTransactionId != null) {
            for (ExternalTransactionData transaction : originalTransactions) {
                if (externalTransactionId.compareTo(transaction.externalTransactionId) == 0)
                    return transaction;
            }
        }
        return null;
    }

    /**
     * Stores one copy as the pre-edit snapshot and returns another, so that edits to the returned
     * object change neither the shown row nor the snapshot. Each call adds a snapshot, and
     * getOriginalTransaction finds the earliest one.
     */
    public ExternalTransactionData getSyncedTransaction(int groupPosition) {
        ExternalTransactionData transaction = syncedTransactions.get(groupPosition);
        originalTransactions.add(new ExternalTransactionData(transaction));
        return new ExternalTransactionData(transaction);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled view is reused as is; only a missing one is inflated from the header layout
        // before the base class binds the group data.
        if (convertView == null && inflater != null) {
            convertView = inflater.inflate(R.layout.expenses_header, parent, false);
        }

        convertView = super.getGroupView(groupPosition, isExpanded, convertView, parent);
        // Decoration runs after base binding so that the travel or generic header choice is
        // applied to the bound view.
        updateParent(groupPosition, convertView, isExpanded);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A missing view is inflated from the child layout; the base class then binds the child's
        // map data and updateChild adds the per-row state.
        if (convertView == null && inflater != null) {
            convertView = inflater.inflate(R.layout.expenses_child, parent, false);
        }

        convertView = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        updateChild(groupPosition, childPosition, convertView);

        return convertView;
    }

    private void updateParent(int groupPosition, View convertView, boolean isExpanded) {
        // Only travel groups get the travel header, an expand arrow and the open-travel click
        // handler; every other group shows the generic text header.
        if (parentGroups.get(groupPosition) == GROUP_TRAVEL) {
            updateHeaderVisibility(convertView, true);
            updateTravelHeaderExpandable(groupPosition, convertView, isExpanded);
            setOpenTravelClickListener(groupPosition, convertView);
        } else {
            updateHeaderVisibility(convertView, false);
        }
    }

    /**
     * Works out four row properties from the data behind the row's group kind, then applies them.
     * Progress is applied after the error, because a loading row hides the error icon that
     * updateError may just have shown.
     */
    private void updateChild(int groupPosition, int childPosition, View convertView) {
        boolean isDocumentAvailable = false;
        boolean isLoading = false;
        ExpenseType expenseType = null;
        String errorMessage = null;

        switch (getListGroup(groupPosition)) {
            case GROUP_PROCESSING:
                ReceiptResponse processing = processingResponses.get(childPosition);
                // An error stored on the receipt is shown first; without one, no message is shown
                // while online and ExpensesDynamicPreference title 233 is shown while offline.
                errorMessage = processing != null && processing.hasError()
                        ? processing.getErrorAsString(mContext)
                        : WebserviceTransport.isNetworkConnected(mContext)
                        ? null
                        : ExpensesDynamicPreference.getTitle(mContext, 233);

                isDocumentAvailable = false;
                // This depends on whether any processing status exists, not on this row, so every
                // processing row shows progress together.
                isLoading = processingIdsWithStatus.size() > 0;
                break;
            case GROUP_PENDING:
                URRSTransactionUploadData urrsTransaction = pendingTransactions.get(childPosition);
                // The row's receipt is found by id among the processed responses, and only an
                // error carried by that receipt is shown.
                ReceiptResponse pending = getReceiptResponseById(urrsTransaction.receiptResponseId);
                errorMessage = pending != null && pending.hasError() ? pending.getErrorAsString(mContext) : null;

                if (urrsTransaction.expenseTypeId != null && !urrsTransaction.expenseTypeId.isEmpty()) {
                    expenseType = ExpensesDynamicPreference.getExpenseType(mContext, urrsTransaction.expenseTypeId);
                }

                // Pending receipt transactions always come from a scanned document, so the
                // attachment marker is always shown.
                isDocumentAvailable = true;
                break;

            case GROUP_UNSYNCED:
                if (childPosition < unsyncedTransactions.size()) {
                    ExternalTransactionUploadData uploadData = unsyncedTransactions.get(childPosition);

                    if (uploadData != null) {
                        // A new document with non-empty content counts as an attachment; otherwise
                        // the edited transaction's remaining documents decide.
                        isDocumentAvailable = uploadData.documentToAdd != null && !uploadData.documentToAdd.fileContent.isEmpty();
                        ExternalTransactionData originalTransaction = null;

                        ExternalTransactionUpdateUploadData modifiedTransaction = getModifiedTransaction(uploadData.uploadId);
                        if (modifiedTransaction != null) {
                            originalTransaction = getOriginalTransaction(modifiedTransaction.externalTransactionId);
                        }

                        if (!isDocumentAvailable) {
                            if (originalTransaction != null && originalTransaction.documents != null) {
                                // Documents remain when fewer are removed than the snapshot had;
                                // for example, 3 original documents with 2 removed gives 2 < 3, so
                                // the marker shows, and with 3 removed it is hidden.
                                isDocumentAvailable = modifiedTransaction.documentIdsToRemove.size() < originalTransaction.documents.size();
                            }
                        }

                        expenseType = ExpensesDynamicPreference.getExpenseType(mContext, uploadData.expenseTypeId);
                        // Only the upload currently named by updateUpdatingUploadId shows
                        // progress.
                        isLoading = uploadData.uploadId.compareTo(mUpdatingUploadId) == 0;
                        errorMessage = getErrorFromDatabase(uploadData.uploadId);
                    }
                }
                break;

            case GROUP_SYNCED:
                // The bounds check leaves the row undecorated when the list has shrunk since the
                // view was bound.
                if (childPosition < syncedTransactions.size()) {
                    ExternalTransactionData transactionData = syncedTransactions.get(childPosition);
                    if (transactionData != null) {
                        isDocumentAvailable = transactionData.documents != null && transactionData.documents.size() > 0;
                        expenseType = ExpensesDynamicPreference.getExpenseType(mContext, transactionData.expenseTypeId);
                    }
                }
                break;

            case GROUP_TRAVEL:
                ExternalTransactionData transactionData = getExpenseFromTravel(groupPosition, childPosition);

                if (transactionData != null) {
                    isDocumentAvailable = transactionData.documents != null && transactionData.documents.size() > 0;
                    expenseType = ExpensesDynamicPreference.getExpenseType(mContext, transactionData.expenseTypeId);
                }

                break;
        }

        updateTypeIcon(convertView, expenseType);
        updateError(convertView, errorMessage);
        updateChildProgressBar(convertView, isLoading);
        updateAttachment(convertView, isDocumentAvailable);
    }

    /**
     * Finds the travel for the group position, then returns the expense at childPosition in that
     * travel's list.
     */
    public ExternalTransactionData getExpenseFromTravel(int groupPosition, int childPosition) {
        TravelData travelData = getTravelInList(groupPosition);
        List<ExternalTransactionData> expenses = travelExpensesMap.get(travelData.travelId);
        return expenses.get(childPosition);
    }

    private boolean hasTravelTransactions(int groupPosition) {
        TravelData travelData = getTravelInList(groupPosition);
        return !travelData.connectedExternalTransactionIds.isEmpty();
    }

     /**
      * Travel groups are taken to be contiguous and in the same order as travels, starting at the
      * first GROUP_TRAVEL entry; for example, with parentGroups [0,1,2,3,4,4], group 5 maps to
      * travels index 5 - 4 = 1.
      */
     public TravelData getTravelInList(int groupPosition) {
         return travels.get(groupPosition - parentGroups.indexOf(GROUP_TRAVEL));
     }
    
    /**
     * Puts the expense type's icon at the start of the type text; a missing type passes an empty
     * file name to ExpenseTypesAdapter.getIconId.
     */
    private void updateTypeIcon(View convertView, ExpenseType expenseType) {
        String iconFileName = expenseType != null ? expenseType.iconFileName : "";
        int iconResourceId = ExpenseTypesAdapter.getIconId(iconFileName, true);
        ((TextView) convertView.findViewById(R.id.expense_child_type))
                .setCompoundDrawablesRelativeWithIntrinsicBounds(iconResourceId, 0, 0, 0);
    }
    
    private void updateAttachment(View convertView, boolean isDocumentAvailable) {
        View attachment = convertView.findViewById(R.id.expense_child_attachment);
        // INVISIBLE rather than GONE keeps the row layout the same whether or not the marker
        // shows.
        attachment.setVisibility(isDocumentAvailable ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateChildProgressBar(View convertView, boolean isLoading) {
        View errorIcon = convertView.findViewById(R.id.expense_child_error);
        // The error icon is only hidden here, never restored; when the row is not loading, the
        // visibility set by updateError stays.
        if (errorIcon.getVisibility() == View.VISIBLE && isLoading) {
            errorIcon.setVisibility(View.INVISIBLE);
        }

        View progress = convertView.findViewById(R.id.expense_child_progress);
        progress.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Marks a single upload as in progress and redraws, so that the spinner moves to that row.
     */
    public void updateUpdatingUploadId(String uploadId) {
        mUpdatingUploadId = uploadId;
        this.notifyDataSetChanged();
    }

    /**
     * Applies a server update to a synced expense. The removal first drops the expense from the
     * visible list and the map when it was listed there; an id still in the map afterwards was not
     * listed, so if a travel holds it, its entry is replaced and the travel's list is rebuilt. An
     * id absent from the map is added to the visible list. Local lists are then reloaded and the
     * snapshot dropped.
     */
    public void updateSyncExpenses(ExternalTransactionData expense) {
        removeTransactionFromSyncedTransactions(expense.externalTransactionId);

        if (syncedTransactionsMap.containsKey(expense.externalTransactionId)) {
            TravelData travel = getTravelLinkedWihExpense(expense.externalTransactionId);
            if (travel != null) {
                syncedTransactionsMap.put(expense.externalTransactionId, expense);
                setTravelExpensesAssociation(travel);
            }
        } else {
            syncedTransactions.add(expense);
            syncedTransactionsMap.put(expense.externalTransactionId, expense);
            Collections.sort(syncedTransactions, ExpensesFragment.COMPARATOR);
        }

        setUnsyncedTransactions();
        setModifiedTransactions();
        removeTransactionFromOriginalTransactions(expense.externalTransactionId);
    }

    private void updateHeaderVisibility(View convertView, boolean isTravel) {
        View travelHeader = convertView.findViewById(R.id.header_travel);
        View textHeader = convertView.findViewById(R.id.generic_header);

        if (isTravel) {
            travelHeader.setVisibility(View.VISIBLE);
            textHeader.setVisibility(View.GONE);
        } else {
            travelHeader.setVisibility(View.GONE);
            textHeader.setVisibility(View.VISIBLE);
        }
    }

    private void updateTravelHeaderExpandable(int groupPosition, View convertView, boolean isExpanded) {
        ImageView expandable = (ImageView) convertView.findViewById(R.id.header_travel_expandable);
        expandable.setVisibility(hasTravelTransactions(groupPosition) ? View.VISIBLE : View.INVISIBLE);
        expandable.setImageResource(isExpanded ? R.drawable.ic_arrow_expanded : R.drawable.ic_arrow_collapsed);
    }

    /**
     * Discards a pending modification by its upload id, along with any same-id synced entry, then
     * reloads local data and drops the snapshot. With no matching modification, the id stays null
     * and no snapshot is found.
     */
    public void removeTransaction(String uploadId) {
        ExternalTransactionUpdateUploadData updateUploadData = getModifiedTransaction(uploadId);
        String externalTransactionId = null;
        if (updateUploadData != null) {
            externalTransactionId = updateUploadData.externalTransactionId;
            modifiedTransactions.remove(updateUploadData);
            removeTransactionFromSyncedTransactions(externalTransactionId);
        }
        setUnsyncedTransactions();
        setModifiedTransactions();
        ExternalTransactionData expense = getOriginalTransaction(externalTransactionId);
        if (expense != null) {
            originalTransactions.remove(expense);
        }
    }

    /**
     * Restores the pre-edit snapshot, replacing any same-id entry, so that the synced row reverts;
     * nothing happens when no snapshot exists.
     */
    public void cancelTransaction(String externalTransactionId) {
        ExternalTransactionData expense = getOriginalTransaction(externalTransactionId);
        if (expense != null) {
            originalTransactions.remove(expense);
            removeTransactionFromSyncedTransactions(externalTransactionId);
            this.syncedTransactions.add(expense);
            this.syncedTransactionsMap.put(expense.externalTransactionId, expense);
            Collections.sort(this.syncedTransactions, ExpensesFragment.COMPARATOR);
        }
    }

    /**
     * Removes only the first match from the list, together with its map entry. The break right
     * after removal stops the for-each before it would hit a ConcurrentModificationException.
     */
    public void removeTransactionFromSyncedTransactions(String externalTransactionId) {
        for (ExternalTransactionData syncExpense : syncedTransactions) {
            if (syncExpense.externalTransactionId.equals(externalTransactionId)) {
                syncedTransactions.remove(syncExpense);
                syncedTransactionsMap.remove(syncExpense.externalTransactionId);
                break;
            }
        }
    }

    /**
     * Drops only the first snapshot with this id; the break avoids continuing iteration after the
     * list has been changed.
     */
    private void removeTransactionFromOriginalTransactions(String externalTransactionId) {
        for (ExternalTransactionData expense : originalTransactions) {
            if (expense.externalTransactionId.equals(externalTransactionId)) {
                this.originalTransactions.remove(expense);
                break;
            }
        }
    }

    /**
     * Removes the expense from the synced map, from the travel's id list and from its expense
     * list, so that it no longer appears anywhere in the adapter.
     */
    public void removeExpenseFromTravel(int groupPosition, ExternalTransactionData transactionData) {
        TravelData travelData = getTravelInList(groupPosition);
        syncedTransactionsMap.remove(transactionData.externalTransactionId);
        travelData.connectedExternalTransactionIds.remove(transactionData.externalTransactionId);
        travelExpensesMap.get(travelData.travelId).remove(transactionData);
    }

    /**
     * An empty previousTravel means the expense sat in the visible synced list; otherwise it is
     * taken off that travel's ids and expense list. The map entry is kept either way, so
     * linkExpenseToTravel can still find the expense.
     */
    public void unlinkExpenseFromTravel(String externalTransactionId, String previousTravel) {
        ExternalTransactionData expense = syncedTransactionsMap.get(externalTransactionId);

        if (!previousTravel.isEmpty()) {
            TravelData travelData = getTravelById(previousTravel);
            if (travelData != null) {
                travelData.connectedExternalTransactionIds.remove(externalTransactionId);
            }
            List<ExternalTransactionData> expenses = travelExpensesMap.get(previousTravel);
            if (expenses != null) {
                expenses.remove(expense);
            }
        } else {
            syncedTransactions.remove(expense);
        }
    }

    /**
     * Counterpart of unlinkExpenseFromTravel: an empty travelId puts the expense back in the
     * visible synced list. Otherwise it joins the travel's ids and, when that travel has an
     * expense list, the list, which is then re-sorted.
     */
    public void linkExpenseToTravel(String externalTransactionId, String travelId) {
        ExternalTransactionData expense = syncedTransactionsMap.get(externalTransactionId);

        if (!travelId.isEmpty()) {
            TravelData travelData = getTravelById(travelId);
            if (travelData != null) {
                travelData.connectedExternalTransactionIds.add(externalTransactionId);
            }

            List<ExternalTransactionData> expenses = travelExpensesMap.get(travelId);
            if (expenses != null) {
                expenses.add(expense);
                Collections.sort(expenses, ExpensesFragment.COMPARATOR);
            }
        } else {
            syncedTransactions.add(expense);
            Collections.sort(syncedTransactions, ExpensesFragment.COMPARATOR);
        }
    }

    public boolean isExpenseLinkedToTravel(String expenseId, String travelId) {
        TravelData travelData = getTravelById(travelId);
        return travelData != null && travelData.connectedExternalTransactionIds.contains(expenseId);
    }

    /**
     * Returns the first travel whose connected ids contain the expense, or null.
     */
    private TravelData getTravelLinkedWihExpense(String expenseId) {
        TravelData travelData = null;
        for (TravelData travel : travels) {
            if (travel.connectedExternalTransactionIds.contains(expenseId)) {
                travelData = travel;
                break;
            }
        }
        return travelData;
    }

    private void updateError(View convertView, String message) {
        View errorView = convertView.findViewById(R.id.expense_child_error);
        TextView descriptionView = (TextView) convertView.findViewById(R.id.expense_child_description);

        // A non-empty message replaces the description in red with the error icon shown; otherwise
        // the text colour returns to grey and the bound description text is left as it is.
        if (message != null && !message.isEmpty()) {
            descriptionView.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            descriptionView.setText(message);
            errorView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setTextColor(ContextCompat.getColor(mContext, R.color.grey120));
            errorView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Yields a message only for a stored response that failed and carries non-empty error text;
     * success, no response or a null id give null.
     */
    private String getErrorFromDatabase(String updateId) {
        String errorMessage = null;

        if (updateId != null) {
            ExternalTransactionResponseBase response = mDBManager.getExternalTransactionResponse(updateId);
            if (response != null && !response.isSuccess && !response.errorMessage.isEmpty()) {
                errorMessage = response.errorMessage;
            }
        }

        return errorMessage;
    }

    /**
     * True when any pending modification targets this external id, by string equality; a null id
     * gives false.
     */
    private boolean isTransactionModified(String externalTransactionId) {
        if (externalTransactionId != null) {
            for (ExternalTransactionUpdateUploadData transaction : modifiedTransactions) {
                if (externalTransactionId.compareTo(transaction.externalTransactionId) == 0)
                    return true;
            }
        }
        return false;
    }

    /**
     * Scans every pending response without stopping, so when ids repeat the last match wins; no
     * match gives null.
     */
    private ReceiptResponse getReceiptResponseById(String receiptId) {
        ReceiptResponse receiptResponse = null;
        for (ReceiptResponse response : pendingResponses) {
            receiptResponse = response.ReceiptId.equals(receiptId) ? response : receiptResponse;
        }
        return receiptResponse;
    }

    public void setOpenTravelCallback(IOpenTravelCallback callback) {
        mOpenTravelCallback = callback;
    }

    public boolean isExternalTransactionIdToRemove(String externalTransactionId) {
        return mDBManager.isExternalTransactionIdToRemove(externalTransactionId);
    }

    public int getListGroup(int index) {
        return parentGroups.get(index);
    }

    /**
     * Gives -1 when no group of that kind is present, as List.indexOf does.
     */
    public int getGroupPosition(int listGroup) {
        return parentGroups.indexOf(listGroup);
    }

    public TravelData getTravelById(String id) {
        for (TravelData travel : travels) {
            if (travel.travelId.equals(id)) {
                return travel;
            }
        }
        return null;
    }

    /**
     * True when any of the five groups has content.
     */
    public boolean hasAnyItem() {
        return hasSyncedTransactions() || hasUnsyncedTransactions() || hasProcessingTransactions() || hasPendingTransactions() || hasTravels();
    }

    public boolean hasSyncedTransactions() {
        return syncedTransactions != null && !syncedTransactions.isEmpty();
    }

    public boolean hasUnsyncedTransactions() {
        return unsyncedTransactions != null && !unsyncedTransactions.isEmpty();
    }

    public boolean hasProcessingTransactions() {
        return processingResponses != null && !processingResponses.isEmpty();
    }

    public boolean hasPendingTransactions() {
        return pendingTransactions != null && !pendingTransactions.isEmpty();
    }

    public boolean hasTravels() {
        return travels != null && !travels.isEmpty();
    }

    /**
     * The listener captures the group position at bind time and reads the callback when clicked,
     * so a callback set after binding still receives the click.
     */
    private void setOpenTravelClickListener(final int groupPosition, View convertView) {
        convertView.findViewById(R.id.header_travel_open_clickable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOpenTravelCallback != null) {
                    mOpenTravelCallback.openTravel(getTravelInList(groupPosition));
                }
            }
        });
    }
}
