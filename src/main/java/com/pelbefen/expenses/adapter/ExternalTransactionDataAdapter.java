package com.pelbefen.expenses.adapter;

import android.content.Context;
import android.text.format.DateUtils;

import com.pelbefen.expenses.R;
import com.pelbefen.expenses.entity.ExpenseType;
import com.pelbefen.expenses.entity.ExternalTransactionBase;
import com.pelbefen.expenses.entity.ExternalTransactionData;
import com.pelbefen.expenses.entity.ExternalTransactionUpdateUploadData;
import com.pelbefen.expenses.entity.ExternalTransactionUploadData;
import com.pelbefen.expenses.entity.MileageData;
import com.pelbefen.expenses.entity.TravelData;
import com.pelbefen.expenses.entity.URRSTransactionUploadData;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.util.DataFormatFunctionality;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Links the list of synced expenses, travels and user pending
 * transactions to an expandable list display.
 */
public class ExternalTransactionDataAdapter 
{
    private Context mContext;
    private String[] mFromParent;
    private int[] mToParent;
    private List<Map<String, String>> mListParent;
    private String[] mFromChild;
    private int[] mToChild;
    private List<ArrayList<Map<String, String>>> mListChild;
    public ExternalTransactionDataSimpleAdapter simpleAdapter;
    private MileageData mMileageData;
    
    private static final String sSTRING_TITLE = "Title";
    private static final String sSTRING_TRAVEL_TITLE = "HeaderTitle";
    private static final String sSTRING_TRAVEL_DATE = "TravelDate";
    private static final String sSTRING_DAY_OF_WEEK = "DayOfWeek";
    private static final String sSTRING_DAY_OF_MONTH = "DayOfMonth";
    private static final String sSTRING_MONTH = "Month";
    private static final String sSTRING_EXPENSE_TYPE = "ExpenseType";
    private static final String sSTRING_NUMBER = "Number";
    private static final String sSTRING_DESCRIPTION = "Description";   
    
    /**
     * Flag value for DateUtils.formatDateTime that yields the weekday label.
     */
    private static final int sWEEK_DAY_STYLE = 524290;
    /**
     * Flag value for DateUtils.formatDateTime that yields the month label.
     */
    private static final int sMONTH_STYLE = 65568;
    /**
     * Two-digit day of month, for example 05.
     */
    private static final String sDAY_FORMAT = "dd";
    
    public ExternalTransactionDataAdapter(Context context) 
    {
        mContext = context;
        
        setFromParent();
        setToParent();
        mListParent = new ArrayList<Map<String, String>>();
        
        setFromChild();
        setToChild();
        mListChild = new ArrayList<ArrayList<Map<String, String>>>();        
        
        // The simple adapter keeps these list instances, so later refreshes only clear and refill
        // them.
        simpleAdapter = new ExternalTransactionDataSimpleAdapter(
                context, mListParent, mFromParent,
                mToParent, mListChild, mFromChild, mToChild);
        
        // Read here and again on each full update so mileage units and type ids match the stored
        // preferences.
        mMileageData = ExpensesDynamicPreference.getMileageData(mContext);
    }   
    
    /**
     * Refreshes the user expense and transaction data
     * in the expandable lists used by the last expenses view.
     * @param syncedTransactions the validated transactions
     * @param travels the displayed travel transactions
     * @param updateValues passed on with the travels to the simple adapter
     */
    public void updateAdapter(
            List<ExternalTransactionData> syncedTransactions,
            List<TravelData> travels,
            boolean updateValues)
    {        
        // Pending data is reloaded before synced data and travels are set, and the groups are
        // rebuilt from all three afterwards.
        simpleAdapter.setPendingTransactions();
        simpleAdapter.setSyncedTransitions(syncedTransactions);
        simpleAdapter.setTravels(travels, updateValues);
        
        mMileageData = ExpensesDynamicPreference.getMileageData(mContext);
        setListParent();
        setListChild();
    
        simpleAdapter.notifyDataSetChanged();
    }    

    /**
     * Updates a transaction whose data has changed.
     * @param sourceData the updated data
     * @param linkedTravelId the travelId if the transaction is linked to travel
     */
    public void updateSingleItem(ExternalTransactionData sourceData, String linkedTravelId)
    {        
        // Reloads pending data first so the rebuild reflects the current pending state.
        simpleAdapter.setPendingTransactions();
        simpleAdapter.updateSyncExpenses(sourceData);
        
        // Moves the expense only when a non-empty travel id is given and it is not already linked
        // to that travel.
        if (linkedTravelId != null 
                && !linkedTravelId.isEmpty()
                && !simpleAdapter.isExpenseLinkedToTravel(sourceData.externalTransactionId, linkedTravelId))
        {
            // Move the expense from the synced list to its travel group
            simpleAdapter.syncedTransactions.remove(sourceData);
            simpleAdapter.linkExpenseToTravel(
                    sourceData.externalTransactionId, linkedTravelId);
        }
        
        refreshAdapter();
    }
    
    /**
     * Removes a transaction from the displayed lists.
     * @param transactionId the transactionId to remove
     */
    public void removeSingleItem(String transactionId)
    {
        simpleAdapter.setPendingTransactions();
        simpleAdapter.removeTransaction(transactionId);
        refreshAdapter();
    }
    
    /**
     * Cancels a pending transaction.
     * @param uploadId the uploadId to cancel 
     */
    public void cancelSingleItem(String uploadId)
    {
        simpleAdapter.setPendingTransactions();
        simpleAdapter.cancelTransaction(uploadId);
        refreshAdapter();
    }
    
    /**
     * Removes a transactionId from the list of synced transitions.
     * @param transactionId the transactionId of the data to remove
     */
    public void removeSyncedTransaction(String transactionId)
    {
        // Unlike the other single-item calls, pending transactions are not reloaded here.
        simpleAdapter.removeTransactionFromSyncedTransactions(transactionId);
        refreshAdapter();
    }
    
    /**
     * Refreshes the data for the last Expenses expandable adapter used
     */
    public void refreshAdapter()
    {
        setListParent();
        setListChild();
        
        simpleAdapter.notifyDataSetChanged();
    }
    
    /**
     * Sets the keys to the title fields of the parent list 
     */
    private void setFromParent() 
    {
        mFromParent = new String[] {sSTRING_TITLE, sSTRING_TRAVEL_TITLE, sSTRING_TRAVEL_DATE};
    }

    /**
     * Sets the views of the parent header 
     */
    private void setToParent() 
    {
        mToParent = new int[] {
                R.id.generic_header, 
                R.id.travel_title, 
                R.id.travel_date
        };                
    }
    
    /**
     * Populates the list and group position contents for
     * an expandable list.   
     */
    private void setListParent()
    {
        // The map will be inflated in the order that the entries occur
        mListParent.clear();
        
        // Without the simple adapter's group list, the parent list is left empty.
        if (simpleAdapter == null || simpleAdapter.parentGroups == null)
        {
            return;
        }
        
        simpleAdapter.parentGroups.clear();
        
        // Group order is processing, pending, unsynced, each travel, then synced; setListChild
        // must add children in the same order.
        if (simpleAdapter.hasProcessingTransactions())
        {
            mListParent.add(putDataParent(
                    ExpensesDynamicPreference.getTitle(mContext, 217), null));
            simpleAdapter.parentGroups.add(Integer.valueOf(0));
        }
        
        if (simpleAdapter.hasPendingTransactions())
        {            
            mListParent.add(putDataParent(
                    ExpensesDynamicPreference.getTitle(mContext, 218), null));
            simpleAdapter.parentGroups.add(Integer.valueOf(1));
        }
        
        // Checks both the adapter flag and the list itself; setListChild checks only the flag, so
        // both must agree or groups shift.
        if (simpleAdapter.hasUnsyncedTransactions() 
                && showText(true))
        {                        
            mListParent.add(putDataParent(DynamicPreference.getTitle(mContext, 101), null));
            simpleAdapter.parentGroups.add(Integer.valueOf(2));
        }
        
        // One group per travel
        if (simpleAdapter.hasTravels())
        {            
            for (TravelData travelData : simpleAdapter.travels)
            {
                String title = travelData.getDateAsString();
                mListParent.add(putDataParent(travelData.name, title));
                // Every travel shares id 4, so the id alone does not tell which travel a group
                // belongs to.
                simpleAdapter.parentGroups.add(Integer.valueOf(4));
            }
        }       
        
        // Show synced expenses
        if (showText(false))
        {
            mListParent.add(putDataParent(getExpensesUploadedText(), null));
            simpleAdapter.parentGroups.add(Integer.valueOf(3));
        }
    }
    
    private boolean showText(boolean unsynced)
    {
        boolean show = false;
        if (simpleAdapter != null)
        {
            List<? extends ExternalTransactionBase> list = unsynced 
                    ? simpleAdapter.unsyncedTransactions
                    : simpleAdapter.syncedTransactions;
                    
            if (list != null && !list.isEmpty())
            {
                show = true;
            }
        }
        
        return show;
    }
    
    public String getExpensesUploadedText()
    {
        // Chooses resource 236 when travel is supported, else 165 with the backend label when one
        // is set, else 195.
        return ExpensesDynamicPreference.getEnvironment(mContext).system.supportsTravelFunctionality
                ? ExpensesDynamicPreference.getTitle(mContext, 236)
                : DynamicPreference.getLabelBackend(mContext) != null
                ? ExpensesDynamicPreference.getTitle(mContext, 165,
                        DynamicPreference.getLabelBackend(mContext))
                : ExpensesDynamicPreference.getTitle(mContext, 195);
    }
   
    /**
     * Inflates the parent group values - titles and group identifiers
     * @param title the title to populate
     * @param date the date for a travel group
     * @return The hash map for the parent row
     */
    private HashMap<String, String> putDataParent(String title,
            String date) 
    {
        HashMap<String, String> parentData = new HashMap<String, String>();
       
        // A non-empty date marks a travel row; the unused keys get empty strings so both layouts
        // bind blank text instead of stale values.
        if (date != null && !date.isEmpty()) // reporting travel, date assigned
        {
            parentData.put(sSTRING_TRAVEL_TITLE, title);
            parentData.put(sSTRING_TRAVEL_DATE, date);
            parentData.put(sSTRING_TITLE, "");
        }
        else // All other items
        {
            parentData.put(sSTRING_TITLE, title);
            parentData.put(sSTRING_TRAVEL_TITLE, "");
            parentData.put(sSTRING_TRAVEL_DATE, "");
        }
        
        return parentData;
    }
        
    /**
     * Sets the map keys to the XML view labels
     */
    private void setFromChild()
    {
        mFromChild = new String[] {
                sSTRING_DAY_OF_WEEK, 
                sSTRING_DAY_OF_MONTH, 
                sSTRING_MONTH,
                sSTRING_EXPENSE_TYPE, 
                sSTRING_NUMBER, 
                sSTRING_DESCRIPTION
        };
    }
    
    /**
     * Sets the map labels to the XML view
     */
    private void setToChild()
    {
        mToChild = new int[] {
                R.id.expense_child_week_day,
                R.id.expense_child_month_day,
                R.id.expense_child_month,
                R.id.expense_child_type,
                R.id.expense_child_number,
                R.id.expense_child_description,
        };
    }
    
    /**
     * Populates the list contents for an expandable list    
     */
    private void setListChild()
    {
        mListChild.clear();
        
        if (simpleAdapter.hasProcessingTransactions())
        {
            mListChild.add(getProcessingTransactionsList());
        }
        
        if (simpleAdapter.hasPendingTransactions())
        {
            mListChild.add(getPendingTransactionsList());
        }
        
        if (simpleAdapter.hasUnsyncedTransactions())
        {            
            mListChild.add(getUnsyncedTransactionsList());
        }
        
        if (simpleAdapter.hasTravels())
        {            
            for (TravelData travelData : simpleAdapter.travels)
            {
                mListChild.add(getTravelTransactionList(travelData.travelId));
            }
        }
        
        // Added unconditionally, but setListParent adds the synced title only when the list is
        // non-empty, so an empty synced list gives one extra child group with no title.
        mListChild.add(getSyncedTransactionsList());
    }
    
    private ArrayList<Map<String, String>> getTravelTransactionList(String travelId)
    {
        ArrayList<Map<String, String>> travelList = new ArrayList<Map<String, String>>();
        
        List<ExternalTransactionData> travelExpenses = simpleAdapter.travelExpensesMap.get(travelId);
        // Throws NullPointerException if the map has no entry for this travel id; null entries
        // inside the list are skipped.
        for (ExternalTransactionData transaction : travelExpenses)
        {
            if (transaction != null)
            {
                ExpenseType type = ExpensesDynamicPreference
                        .getExpenseType(mContext, transaction.expenseTypeId);
                
                String description = type != null ? type.description : "";                
                travelList.add(getDataChild(transaction, description));
            }
        }
        
        return travelList;
    }
    
    private ArrayList<Map<String, String>> getProcessingTransactionsList()
    {
        ArrayList<Map<String, String>> pendingList = new ArrayList<Map<String, String>>();        
        
        for (int index = 0; index < simpleAdapter.processingIdsWithStatus.size(); index++)
        {
            // Any nonzero status counts as an error and selects the error text.
            boolean isError = simpleAdapter.processingIdsWithStatus.valueAt(index) != 0;
            pendingList.add(getDefaultURRSProcessingDataChild(isError));
        }
        
        return pendingList;
    }
    
    private ArrayList<Map<String, String>> getPendingTransactionsList()
    {
        ArrayList<Map<String, String>> pendingList = new ArrayList<Map<String, String>>();
        
        for (int index = 0; index < simpleAdapter.pendingTransactions.size(); index ++)
        {
            URRSTransactionUploadData pendingData = simpleAdapter.pendingTransactions.get(index);
            ExpenseType expenseType = ExpensesDynamicPreference.getExpenseType(mContext, 
                    pendingData.expenseTypeId);
            
            String description = expenseType != null ? expenseType.description : "";
            pendingList.add(getURRSDataChild(pendingData, description));
        }
        
        return pendingList;
    }
    
    private ArrayList<Map<String, String>> getUnsyncedTransactionsList()
    {
        ArrayList<Map<String, String>> unsyncedList = new ArrayList<Map<String, String>>();
        
        for (ExternalTransactionBase transaction : simpleAdapter.unsyncedTransactions)
        {
            // The cast fails unless every unsynced entry is an ExternalTransactionUploadData.
            unsyncedList.add(getDataChild(transaction,
                    getUnsyncedTransactionDescription((ExternalTransactionUploadData)transaction)));
        }
        
        return unsyncedList;
    }
    
    private ArrayList<Map<String, String>> getSyncedTransactionsList()
    {
        ArrayList<Map<String, String>> syncedList = new ArrayList<Map<String, String>>();
        
        for (ExternalTransactionData transaction : simpleAdapter.syncedTransactions)
        {
            // Skip an expense that also appears among the original transactions
            boolean hasUpdatedData = false;
            for (ExternalTransactionData data : simpleAdapter.originalTransactions)
            {
                if (data.externalTransactionId.equals(transaction.externalTransactionId))
                {
                    hasUpdatedData = true;
                    break;
                }
            }
            
            if (!hasUpdatedData)
            {
                ExpenseType expenseType = ExpensesDynamicPreference.getExpenseType(mContext,
                        transaction.expenseTypeId);
                String description = expenseType != null ? expenseType.description : "";
                
                syncedList.add(getDataChild(transaction, description));
            }
        }
        
        return syncedList;
    }
   
    /**
     * Maps data values to display values on the expandable list
     * @param data the data to map
     * @param typeName the expense type name to display
     * @return The map for the XML adapter, populated with display values.
     */
    private HashMap<String, String> getURRSDataChild(URRSTransactionUploadData data,
            String typeName)
    {
        // An amount of exactly zero shows as "-", for example "- EUR"; otherwise it is formatted
        // to two decimals.
        String value = data.amount == 0
                ? "-" : getNumberText(data.amount);
        String quantity = value + " " + data.currencyCode;
        // A missing date falls back to the current time.
        Date date = data.date != null ? data.date : new Date();
        
        return putDataChild(
                DateUtils.formatDateTime(mContext, date.getTime(), sWEEK_DAY_STYLE),
                DataFormatFunctionality.formatDateValue(date, sDAY_FORMAT),
                DateUtils.formatDateTime(mContext, date.getTime(), sMONTH_STYLE),
                typeName, quantity, data.description);
    }
    
    private HashMap<String, String> getDefaultURRSProcessingDataChild(boolean isStatusError)
    {
        Date date = new Date();
        // Resource 230 for an error status, 229 otherwise; the row is dated now since no data is
        // given.
        int resourceId = isStatusError ? 230 : 229;

        String description = ExpensesDynamicPreference.getTitle(mContext, resourceId);
        
        return putDataChild(
                DateUtils.formatDateTime(mContext, date.getTime(), sWEEK_DAY_STYLE),
                DataFormatFunctionality.formatDateValue(date, sDAY_FORMAT),
                DateUtils.formatDateTime(mContext, date.getTime(), sMONTH_STYLE),
                "", "-", description);
    }
    
    /**
     * Maps data values to display values on the expandable list
     * @param data the data to map
     * @param typeName the expense type name to display
     * @return The map for the XML adapter, populated with display values.
     */
    private HashMap<String, String> getDataChild(ExternalTransactionBase data, String typeName)
    {
        // A null date leaves all three date labels empty.
        return putDataChild(
                data.date != null
                ? DateUtils.formatDateTime(mContext, data.date.getTime(), sWEEK_DAY_STYLE) : "",
                data.date != null
                ? DataFormatFunctionality.formatDateValue(data.date, sDAY_FORMAT) : "",
                data.date != null
                ? DateUtils.formatDateTime(mContext, data.date.getTime(), sMONTH_STYLE) : "",
                typeName, getNumberText(data), data.description);
    }
    
    /**
     * Inflates the child group values
     * @param week the day of the week label
     * @param day the month day label
     * @param month the month label
     * @param expenseType the type of expense
     * @param quantity the display value of the transaction
     * @param description the text set by the user
     * @return The hash map for the XML adapter, populated with display values.
     */
    private HashMap<String, String> putDataChild(
            String week, 
            String day, 
            String month,
            String expenseType, 
            String quantity, 
            String description)
    {
        HashMap<String, String> childData = new HashMap<String, String>();
        childData.put(sSTRING_DAY_OF_WEEK, week);
        childData.put(sSTRING_DAY_OF_MONTH, day);
        childData.put(sSTRING_MONTH, month);
        childData.put(sSTRING_EXPENSE_TYPE, expenseType);
        childData.put(sSTRING_NUMBER, quantity);
        childData.put(sSTRING_DESCRIPTION, description);        
        
        return childData;
    }
    
    private String getUnsyncedTransactionDescription(ExternalTransactionUploadData transaction)
    {
        ExpenseType expenseType = ExpensesDynamicPreference
                .getExpenseType(mContext, transaction.expenseTypeId);        
        
        String description = "";
        if (expenseType != null)
        {
            description = expenseType.description;
            ExternalTransactionUpdateUploadData updateTransaction = simpleAdapter
                    .getModifiedTransaction(transaction.uploadId);
            
            // The "176" prefix is added only when the modified transaction's id is marked for
            // removal, and only if the expense type is known.
            if (updateTransaction != null 
                    && simpleAdapter.isExternalTransactionIdToRemove(updateTransaction.externalTransactionId))
            {
                int resourceId = 176;
                String title = ExpensesDynamicPreference.getTitle(mContext, resourceId);
                
                // Gives "<title 176>: <type description>".
                description = title + ": " + expenseType.description;
            }
        }
        
        return description;
    }
    
    /**
     * Gets the value to display on an expense record.
     * @param transaction the transaction entity from which to extract
     * the user accessible text value
     * @return The user-friendly string for the expense or quantity
     * to display on an expense details record in the view.
     */
    private String getNumberText(ExternalTransactionBase transaction)
    {
        // Without a type id, amount and currency are shown. Quantity types show the quantity, with
        // the mileage unit for mileage types. Amount types show amount and currency. Any other
        // type shows "".
        return transaction.expenseTypeId != null
                ? isQuantity(transaction.expenseTypeId)
                ? isMileage(transaction.expenseTypeId)
                ? getNumberText(transaction.quantity) + " " + mMileageData.mileageUnitName
                : getNumberText(transaction.quantity)
                : isAmount(transaction.expenseTypeId)
                ? getNumberText(transaction.amount) + " " + transaction.currencyCode
                : ""
                : getNumberText(transaction.amount) + " " + transaction.currencyCode;
    }
    
    /**
     * Gets the number formatting for the current device locale.
     * @param amount the number to format
     * @return A string representation of the number. Currency is not parsed.
     */
    private String getNumberText(double amount)
    {        
        // Uses the default locale, so 1234.5 may show as "1,234.50" or "1.234,50".
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2); // Required to display every time 
        // Only the last 11 integer digits are kept; higher digits are dropped, not rounded.
        format.setMaximumIntegerDigits(11);
        
        return format.format(amount);
    }
    
    /**
     * Determines if an expense type uses a quantity
     * @param expenseTypeId the id of the expense to check
     * @return True if the expense type requires a quantity for transactions 
     */
    private boolean isQuantity(String expenseTypeId)
    {
        ExpenseType expense = getExpenseType(expenseTypeId);
        
        return expense != null && expense.usesQuantity; 
    }
    
    /**
     * Determines if an expense requires an amount of money
     * @param expenseTypeId the id of the expense to check
     * @return True if the expense type uses an amount
     */
    private boolean isAmount(String expenseTypeId)
    {
        ExpenseType expense = getExpenseType(expenseTypeId);
        
        return expense != null && expense.usesAmount;
    }
    
    /**
     * Determines if an expense type is a mileage
     * @param expenseTypeId the id of the expense to check
     * @return True if the expense type is a mileage type. 
     */
    private boolean isMileage(String expenseTypeId)
    {
        ExpenseType expense = getExpenseType(expenseTypeId);
        
        // Dereferences mMileageData, so a null value from preferences throws here.
        return expense != null && mMileageData 
                .mileageExpenseTypeIds.contains(expense.expenseTypeId);
    }
    
    /**
     * Gets the expense type stored in the preferences 
     * @param expenseTypeId the id of the expense to locate
     * @return The entity associated to the id, or null if the id is null
     */
    private ExpenseType getExpenseType(String expenseTypeId)
    {
        // Null ids short-circuit to null without a preference lookup.
        return expenseTypeId != null
                ? ExpensesDynamicPreference.getExpenseType(mContext, expenseTypeId)
                : null;
    }
}
