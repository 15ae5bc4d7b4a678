package com.pelbefen.expenses.screen;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pelbefen.entity.AppSetup;
import com.pelbefen.expenses.R;
import com.pelbefen.expenses.adapter.ExternalTransactionDataAdapter;
import com.pelbefen.expenses.asynctask.GetExternalTransactionsAsyncTask;
import com.pelbefen.expenses.asynctask.GetTravelAndExpensesAsyncTask;
import com.pelbefen.expenses.database.ExpensesDatabaseManager;
import com.pelbefen.expenses.entity.DocumentInfo;
import com.pelbefen.expenses.entity.Environment;
import com.pelbefen.expenses.entity.ExpenseType;
import com.pelbefen.expenses.entity.ExternalTransactionBase;
import com.pelbefen.expenses.entity.ExternalTransactionData;
import com.pelbefen.expenses.entity.ExternalTransactionUpdateUploadData;
import com.pelbefen.expenses.entity.ExternalTransactionUploadData;
import com.pelbefen.expenses.entity.TravelData;
import com.pelbefen.expenses.entity.URRSTransactionUploadData;
import com.pelbefen.expenses.interfaces.IAppSetup;
import com.pelbefen.expenses.interfaces.IFragmentFloatingButton;
import com.pelbefen.expenses.interfaces.ILinkTravel;
import com.pelbefen.expenses.interfaces.IOpenTravelCallback;
import com.pelbefen.expenses.interfaces.ISync;
import com.pelbefen.expenses.manager.URRSReceiptActionManager;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.preference.ExpensesPreferenceManager;
import com.pelbefen.expenses.util.ExpensesFileFunctionality;
import com.pelbefen.expenses.util.ExpensesGeneralFunctionality;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.interfaces.IError;
import com.pelbefen.interfaces.IFloatingActionButton;
import com.pelbefen.interfaces.IMenu;
import com.pelbefen.interfaces.ITitle;
import com.pelbefen.interfaces.ITransition;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.screen.dialog.CommonUnit4Dialog;
import com.pelbefen.swiperefresh.SwipeRefreshExpandableListFragmentBase;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.GeneralFunctionality;
import com.pelbefen.util.UIFunctionality;
import com.pelbefen.view.fab.FloatingActionButton;
import com.pelbefen.view.fab.FloatingActionsMenu;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Fragment class that represents the expenses list screen.
 * <p/>
 * It inflates expenses_fragment.xml
 */
public class ExpensesFragment extends SwipeRefreshExpandableListFragmentBase
        implements IFragmentFloatingButton, ILinkTravel, IOpenTravelCallback {
    public static final String EXTRA_EXTERNAL_TRANSACTION_DATA = "ExternalTransactionData";
    public static final String EXTRA_IS_SYNCING = "ExtraIsSyncing";
    public static final String EXTRA_EXPENSE_HAS_ERROR = "ExtraSyncingHasError";
    public static final String EXTRA_UPLOAD_ID = "ExtraUploadId";
    public static final String EXTRA_IS_DELETING_EXTERNAL_TRANSACTION = "IsDeletingExternalTransaction";
    public static final String EXTRA_TRAVEL_ID = "TravelId";
    public static final String OPEN_CAMERA = "Camera";
    public static final String OPEN_MANUAL = "Manual";
    public static final String OPEN_MILEAGE = "Mileage";
    public static final ExternalTransactionBase.ExternalTransactionBaseComparator COMPARATOR = new ExternalTransactionBase.ExternalTransactionBaseComparator(true);
    public static final String KEY_FILES_URI_IMPORTED = "UriFilesImported";
    public static final int REQUEST_CODE_CAMERA = 1;
    public final static int MENU_CONFIRM_ID = 0;
    public final static int MENU_DELETE_ID = 1;
    public final static int MENU_LINK_ID = 2;
    public boolean forceEnableRefresh;
    public int lastCalledRefreshAsyncTaskId;
    public boolean launchedCamera;

    /**
     * Adapter used to handle the list.
     */
    private ExternalTransactionDataAdapter mAdapter;
    /**
     * Interface that changes the a certain fragment's title of the corresponding stack.
     */
    private ITitle mCallBackITitle;
    /**
     * Interface that shows or hides menu items.
     */
    private IMenu mCallBackIMenu;
    /**
     * Interface that performs certain synchronization actions.
     */
    private ISync mCallBackISync;
    /**
     * Interface that add the corresponding fragments.
     */
    private ITransition mCallBackITransition;
    /**
     * Interface that has the camera settings.
     */
    private IAppSetup mCallBackIAppSetup;
    /**
     * Interface that displays errors.
     */
    private IError mCallBackIError;
    /**
     * Interface that displays the floating menu buttons.
     */
    private IFloatingActionButton mCallBackFloatingButton;
    /**
     * Dialog used to confirm or cancel certain actions.
     */
    private CommonUnit4Dialog mDialog;
    /**
     * View that displays warning messages when some errors or information appears.
     */
    private View mMessageView;
    /**
     * Uri used to store the path of the picture taken in this screen.
     */
    private Uri mImageFileUri;
    /**
     * Class that handles general app settings.
     */
    private ExpensesPreferenceManager mPrefManager;
    /**
     * Async task used to synchronize the data displayed.
     */
    private GetExternalTransactionsAsyncTask mRefreshAsyncTask;
    /**
     * Dialog used to show the files importing.
     */
    private CommonUnit4Dialog mImportingFilesDialog;
    /**
     * List of files that surpasses the limit size.
     */
    private List<String> mLargeFiles;
    /**
     * Manager used to perform certain actions related to the URRS receipts.
     */
    private URRSReceiptActionManager mUrrsReceiptActionManager;

    @Override
    protected void performOnAttach(Context context) {
        initInterfaces(context);
        initManagers(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonLog.info(getClass().getName(), "onCreate");

        // Enables the options menu so the refresh item is prepared in onPrepareOptionsMenu.
        setHasOptionsMenu(true);
        lastCalledRefreshAsyncTaskId = 0;

        Bundle b = getArguments();

        if (b != null) {

            if (b.getBoolean("MUST_AUTO_INFLATE_MENU", false)) {
                inflateFloatingMenu();
            }

            // A notification takes priority over an import when both keys are present.
            if (b.containsKey("NotificationUploadId")) {
                handleNotificationIntent(b);
            } else if (b.containsKey(KEY_FILES_URI_IMPORTED)) {
                handleImportFilesIntent(b);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            mMessageView = v.findViewById(R.id.expensesMessageView);
            TextView messageText = v.findViewById(R.id.expensesMessage);
            messageText.setText(ExpensesDynamicPreference.getTitle(getActivity(), 258));
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CommonLog.info(getClass().getName(), "onViewCreated");
        initializeAdapter();
        setPopupMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        CommonLog.info(getClass().getName(), "onResume");
        updateStringsFromTitles();
        mCallBackIMenu.updateMenu();
        mCallBackISync.unlockExpense();

        launchedCamera = false;
        boolean environmentUpdated = ExpensesDynamicPreference.getIsEnvironmentUpdated(getContext());
        // A refresh that is still running counts as refreshing, so the spinner is shown again when
        // the screen comes back while the task is in flight.
        boolean refreshing = mRefreshAsyncTask != null && mRefreshAsyncTask.getStatus() == AsyncTask.Status.RUNNING;
        if (GeneralFunctionality.isNetworkAvailable(getActivity())) {
            // With network available, the spinner is shown while the environment has not been
            // updated yet or a refresh is still running.
            if (!environmentUpdated || refreshing) {
                getManager().setRefreshing();
            }
        } else {
            showError(DynamicPreference.getTitle(getContext(), 99));
        }


        if (mPrefManager.isAppReadyToBeUsed(ExpensesWebservice.USES_EXTRA_STEP) && GeneralFunctionality.isNetworkAvailable(getActivity())) {
            try {

                // The automatic sync only fires when a next-refresh time was stored (greater than
                // zero), that time has passed, and the environment is updated; the time is stored
                // in onPause.
                Runnable refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean environmentUpdated = ExpensesDynamicPreference.getIsEnvironmentUpdated(getContext());
                            long time = DynamicPreference.getTimeForNextRefresh(getActivity());
                            if (time > 0 && System.currentTimeMillis() >= time && environmentUpdated) {
                                sync();
                            }
                        } catch (Exception e) {
                            CommonLog.error(this.getClass().getName(), e.toString());
                        }
                    }
                };
                final Handler handler = new Handler();
                // The check is posted with a 500 ms delay, so onResume finishes before the sync
                // decision is made.
                handler.postDelayed(refreshRunnable, 500);
            } catch (Exception e) {
                CommonLog.error(getClass().getName(), e.toString());
            }
        } else {
            // When the app is not ready or there is no network, the list is rebuilt from local
            // data only (null expenses and travels).
            updateScreen(null, null, true);
        }

        try {
            UIFunctionality.expandAllItems(mAdapter.simpleAdapter, getExpandableListView());
        } catch (Exception e) {
            CommonLog.error(getClass().getName(), e.toString());
        }

        updateEmptyMessage();
    }

    @Override
    public void onPause() {
        super.onPause();
        CommonLog.info(getClass().getName(), "onPause");
        // Stores the time for the next refresh, which onResume compares against the current time.
        DynamicPreference.setTimeForNextRefresh(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CommonLog.info(getClass().getName(), "onActivityResult");
        switch (requestCode) {
            case REQUEST_CODE_CAMERA:
                if (resultCode == Activity.RESULT_OK) {
                    Environment environment = ExpensesDynamicPreference.getEnvironment(getActivity());
                    // The image only goes to the receipt server when the system supports receipt
                    // upload and the user has given consent. Otherwise it is compressed with the
                    // default size and the manual expense flow starts.
                    if (environment.system == null || !environment.system.supportsReceiptUploadFunctionality || !ExpensesGeneralFunctionality.isUserConsentAccepted(getContext())) {
                        compressAndSaveImage(0);
                        createExpenseFromCamera();
                    } else {
                        if (mImageFileUri != null) {
                            String fileContent = ExpensesFileFunctionality.readContentFromContentUri(getContext(), mImageFileUri);
                            if (fileContent != null) {
                                // 10485760 bytes is 10 * 1024 * 1024, that is 10 MB. Only content
                                // longer than that is compressed to that limit; smaller captures
                                // are saved as taken.
                                if (fileContent.length() > 10485760) {
                                    compressAndSaveImage(10485760);
                                }
                            }
                            // This is reached even when the content could not be read (null), so
                            // the receipt is still saved with its original URI.
                            saveForURRSServer();
                        }
                    }
                }
                break;
            default:
                // Do nothing
        }
    }


    /**
     * Checks the notification intent and show the expense detail fragment for the given expense.
     *
     * @param b Bundle that was sent with the intent.
     */
    private void handleNotificationIntent(Bundle b) {
        String uploadId = b.getString("NotificationUploadId");
        ExpensesDatabaseManager expensesDatabaseManager = new ExpensesDatabaseManager(getContext());
        URRSTransactionUploadData transactionUploadData = expensesDatabaseManager.getURRSTransactionUploadData(uploadId);
        if (transactionUploadData != null) {
            launchExpenseDetailFragmentDirectly(transactionUploadData);
        }
        updateScreen(null, null, true);
    }

    /**
     * Checks the intent with files attached and shows the importing dialog, or an error if all
     * the files are too large.
     *
     * @param b The bundle with the files URI
     */
    public void handleImportFilesIntent(Bundle b) {
        ClipData data = b.getParcelable(KEY_FILES_URI_IMPORTED);
        if (mPrefManager.isAppReadyToBeUsed(ExpensesWebservice.USES_EXTRA_STEP) && GeneralFunctionality.isNetworkAvailable(getActivity())) {
            sync();
        }

        if (data != null) {
            // Only imports of up to 5 items are handled; larger selections are ignored without any
            // dialog.
            if (data.getItemCount() <= 5) {
                Context context = getContext();
                if (context != null) {
                    updateLargeFiles(data, context);
                    // The importing dialog is shown as long as at least one file is under the
                    // limit. Only when every file is too large is the error dialog shown at once.
                    // For example, with 3 files of which 2 are too large, the importing dialog
                    // appears, and those 2 are listed after processing in updateScreen.
                    if (mLargeFiles.size() != data.getItemCount()) {
                        showImportingDialog(context);
                    } else {
                        showErrorImportingFilesDialog(context);
                    }
                }
            }
        }
    }

    /**
     * Updates the list of large files
     * @param data ClipData retrieved by the importing intent
     * @param context Context where the app is running
     */
    private void updateLargeFiles(ClipData data, Context context){
        // The list is recreated on every call, so it only ever holds files from the latest import.
        mLargeFiles = new ArrayList<>();
        if (data != null) {
            for (int i = 0; i < data.getItemCount(); i++) {
                ClipData.Item dataItem = data.getItemAt(i);
                if (dataItem != null) {
                    Uri currentUri = dataItem.getUri();
                    if (currentUri != null) {
                        String mimeType = ExpensesFileFunctionality.getInstance().getMimeTypeFromUri(context, currentUri);
                        // Only PDFs are checked against the size limit, using the approximate size
                        // after encoding; other MIME types are never counted as large.
                        if (mimeType != null && mimeType.equals("application/pdf") && ExpensesFileFunctionality.getInstance().getApproximateFileSizeAfterEncode(context, currentUri) >= ExpensesDynamicPreference.getMaxFileSize(context)) {
                            mLargeFiles.add(ExpensesFileFunctionality.getInstance().getDisplayNameFromUri(context, currentUri));
                        }
                    }
                }
            }
        }
    }

    /**
     * Compress the image taken with the camera and updates the URI.
     *
     * @param maxSize The maximum size the image will have once it is compressed.
     */
    private void compressAndSaveImage(int maxSize) {
        if (mImageFileUri != null) {
            // The URI is replaced by the compressed copy's file name. A maxSize of 0 or less
            // selects the default compression.
            mImageFileUri = Uri.parse((maxSize > 0
                    ? ExpensesFileFunctionality.createCompressedImage(mImageFileUri, getContext(), maxSize)
                    : ExpensesFileFunctionality.createCompressedImage(mImageFileUri, getContext())).fileName);
        }
    }

    /**
     * Stores the taken picture as a receipt for the URRS server.
     */
    private void saveForURRSServer() {
        if (mImageFileUri != null) {
            String uri = mImageFileUri.toString();
            if (uri != null) {
                URRSReceiptActionManager urrsReceiptManager = new URRSReceiptActionManager(getContext());
                long dbResult = urrsReceiptManager.saveReceiptForURRS(uri);
                // -1 is treated as a failed save, and then the list is left unchanged.
                if (dbResult != -1) {
                    mAdapter.updateAdapter(null, null, false);
                    updateEmptyMessage();
                }
            }
        }
    }

    /**
     * Create an express flow to create a new expense from the taken picture.
     */
    private void createExpenseFromCamera() {
        AppSetup cameraSetup = mCallBackIAppSetup.getCamera();
        if (cameraSetup != null) {
            AppSetup expenseSetup = AppSetup.getAppSetupFromList(cameraSetup.children, "EditExpense");
            if (expenseSetup != null) {
                AppSetup type = AppSetup.getAppSetupFromList(expenseSetup.children, "EditExpense_ExpenseType");
                if (type != null && type.hidden) {
                    ExpenseType expenseType = null;
                    if (type.defaultValue != null && !type.defaultValue.isEmpty()) {
                        expenseType = ExpensesDynamicPreference.getExpenseType(getActivity(),
                                type.defaultValue);
                    }
                    if (expenseType == null) {
                        List<ExpenseType> expenseTypes = ExpensesDynamicPreference.getExpenseTypes(getActivity(),
                                false);
                        if (!expenseTypes.isEmpty()) {
                            expenseType = expenseTypes.get(0);
                        }
                    }
                    ExpenseDetailsFragment expenseDetailsFragment = createExpenseDetailsFragment(false, null, expenseType, 0);
                    mCallBackITransition.addFragment(expenseDetailsFragment, "ExpenseDetailsFragment");
                    return;
                }
            }
        }
        launchExpenseTypesFragment(0);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        Activity activity = getActivity();
        if (activity != null) {
            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(R.menu.refresh_white, menu);
            MenuItem refreshMenuItem = menu.getItem(0);
            boolean enabledRefresh = forceEnableRefresh || ExpensesDynamicPreference.getIsEnvironmentUpdated(getContext());
            // A disabled refresh icon is drawn at 60% opacity: 255 * 60 / 100 = 153, using integer
            // division.
            int refreshIconAlpha = enabledRefresh ? 255 : 255 * 60 / 100;
            refreshMenuItem.getIcon().setAlpha(refreshIconAlpha);
            refreshMenuItem.setEnabled(enabledRefresh);
            // The forced enable applies to one menu preparation only, then it is reset.
            forceEnableRefresh = false;
        }

        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.refreshWhiteMenuItem) {
            if (getManager() != null) {
                getManager().refreshIfAppIsReady();
            }
            handle = true;
        }
        return handle;
    }

    /**
     * Sets the popup menu in each item of the list. It handled the different actions that each expense can perform.
     */
    private void setPopupMenu() {
        getExpandableListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean handle = false;
                // The id from the long-click listener is a packed position, so group and child are
                // unpacked from it rather than taken from the flat list position.
                final int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                final int group = mAdapter.simpleAdapter.getListGroup(groupPosition);
                // Only children of groups 0, 1, 3 and 4 get a popup; group headers and group 2
                // fall through, so the long click is not consumed.
                if (isChild(id) && groupHasPopupMenu(group)) {
                    URRSTransactionUploadData pendingTransaction = null;
                    if (group == 1) {
                        pendingTransaction = getPendingTransactionForId(id);
                    }
                    final URRSTransactionUploadData finalPendingTransaction = pendingTransaction;

                    PopupMenu popupMenu = createPopupMenu(view.findViewById(R.id.expense_child_type), group);

                    if (finalPendingTransaction != null) {
                        // For pending receipts, the first item is the confirm entry added by
                        // createPopupMenu. It is enabled only when the transaction is valid to
                        // upload.
                        MenuItem confirmItem = popupMenu.getMenu().getItem(0);
                        confirmItem.setEnabled(finalPendingTransaction.isValidToUpload());
                    }
                    view.setBackgroundColor(UIFunctionality.getColor(getActivity(), R.color.grey18));

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            boolean handle = false;
                            // The transaction is looked up again when an item is clicked, not when
                            // the menu opens. For group 0 this returns null, and delete uses the
                            // packed id instead.
                            ExternalTransactionBase transactionBase = getTransactionFromGroup(group, groupPosition, id);
                            switch (item.getItemId()) {
                                case MENU_CONFIRM_ID:
                                    confirmReceipt(transactionBase);
                                    handle = true;
                                    break;
                                case MENU_DELETE_ID:
                                    deleteTransaction(group, groupPosition, transactionBase, id);
                                    handle = true;
                                    break;
                                case MENU_LINK_ID:
                                    if (ExpensesGeneralFunctionality.isCurrentBackend(getContext())) {
                                        showTravelsFragment((ExternalTransactionData) transactionBase,
                                                group == 4 ?
                                                        groupPosition : -1);
                                    } else {
                                        showLinkClaimsFragment((ExternalTransactionData) transactionBase);
                                    }
                                    handle = true;
                                    break;
                                default:
                                    handle = false;
                            }
                            return handle;
                        }
                    });

                    popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                        @Override
                        public void onDismiss(final PopupMenu menu) {
                            view.setBackgroundColor(UIFunctionality.getColor(getActivity(), R.color.white));
                        }
                    });

                    popupMenu.show();
                    handle = true;
                }
                return handle;
            }
        });
    }

    /**
     * Checks if the click of the list is performed over a child of the list.
     *
     * @param id Packed position id of the item clicked.
     * @return True if the packed position is a child, False otherwise.
     */
    private boolean isChild(long id) {
        return ExpandableListView.getPackedPositionType(id) ==
                ExpandableListView.PACKED_POSITION_TYPE_CHILD;
    }

    /**
     * Check if the given group has action items like delete, cancel or more depending on the group type.
     *
     * @param group Integer that corresponds to the group in the list.
     * @return True if the given group has the action items for its items, False otherwise.
     */
    private boolean groupHasPopupMenu(int group) {
        // The allowed groups must match the cases in deleteTransaction and
        // getTransactionFromGroup; group 2 has no actions.
        return group == 0
                || group == 1
                || group == 3
                || group == 4;
    }

    /**
     * Creates the corresponding popup menu for the expense item clicked.
     *
     * @param view     Anchor view where the popup menu will be set.
     * @param groupHit Integer that defines the group which the item is located.
     * @return The corresponding popup menu instance.
     */
    private PopupMenu createPopupMenu(View view, int groupHit) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view, Gravity.END);
        // The pending group gets confirm plus delete. Other groups get link plus delete when
        // claims or external travel linking is supported, otherwise delete only. Delete is always
        // added, with order 1 so that it comes last.
        if (groupHit == 1) {
            popupMenu.getMenu().add(Menu.NONE, MENU_CONFIRM_ID, 0, DynamicPreference.getTitle(getActivity(), 104));
        } else if (ExpensesGeneralFunctionality.supportsClaimsFunctionality(getContext()) || ExpensesDynamicPreference.getEnvironment(getContext()).system.supportsExternalTravelLink) {
            int id = 282;
            // The link title differs for the current backend, which also decides between the
            // travels and claims screens.
            if (ExpensesGeneralFunctionality.isCurrentBackend(getContext())) {
                id = 237;
            }
            popupMenu.getMenu().add(Menu.NONE, MENU_LINK_ID, 0, ExpensesDynamicPreference.getTitle(getActivity(), id));
        }
        popupMenu.getMenu().add(Menu.NONE, MENU_DELETE_ID, 1, DynamicPreference.getTitle(getActivity(), 78));

        return popupMenu;
    }

    /**
     * Performs certain action depending on the group of the transaction.
     *
     * @param group         Integer that defines the group of the given expense.
     * @param groupPosition Integer that represents the position in the list.
     * @param item          Transaction which the action will be performed
     * @param id            Packed position id of the item.
     */
    private void deleteTransaction(int group, int groupPosition, ExternalTransactionBase item, long id) {
        switch (group) {
            case 0:
                showDeleteProcessingReceiptDialog(id);
                break;
            case 1:
                showDeletePendingReceiptDialog((URRSTransactionUploadData) item);
                break;
            case 3:
                showDeleteSyncedReceiptDialog((ExternalTransactionData) item, -1);
                break;
            case 4:
                showDeleteSyncedReceiptDialog((ExternalTransactionData) item, groupPosition);
                break;
        }
    }

    /**
     * Gets the corresponding expense data depending on the group of the item clicked and the packed position
     * id of the item.
     *
     * @param group         Integer that represents the item's group.
     * @param groupPosition Integer that represents the item's position in the list.
     * @param id            Packed position id of the item.
     * @return ExternalTransactionBase instance if the item exists, null if not.
     */
    private ExternalTransactionBase getTransactionFromGroup(int group, int groupPosition, long id) {
        ExternalTransactionBase transactionBase = null;
        switch (group) {
            case 1:
                transactionBase = getPendingTransactionForId(id);
                break;
            case 3:
                transactionBase = getSyncedTransactionForId(id);
                break;
            case 4:
                int childPosition = ExpandableListView.getPackedPositionChild(id);
                transactionBase = mAdapter.simpleAdapter.getExpenseFromTravel(groupPosition, childPosition);
                break;
        }
        return transactionBase;
    }

    /**
     * Gets the pending transaction depending on the packed position id of the item.
     *
     * @param id Integer that represents the packed position id of the item.
     * @return Instance of an URRSTransactionUploadData if there is an item that corresponds to the
     * given packed position id.
     */
    private URRSTransactionUploadData getPendingTransactionForId(long id) {
        int childPosition = ExpandableListView.getPackedPositionChild(id);
        // The child index is used straight away as an index into the pending list, so the
        // adapter's child order must match that list.
        URRSTransactionUploadData pendingTransaction = mAdapter.simpleAdapter.pendingTransactions.get(childPosition);
        return pendingTransaction;
    }

    /**
     * Gets the synced transaction depending on the packed position id of the item.
     *
     * @param id Integer that represents the packed position id of the item.
     * @return Instance of an ExternalTransactionData if there is an item that corresponds to the
     * given packed position id.
     */
    private ExternalTransactionData getSyncedTransactionForId(long id) {
        int childPosition = ExpandableListView.getPackedPositionChild(id);
        ExternalTransactionData syncedTransaction = mAdapter.simpleAdapter.syncedTransactions.get(childPosition);
        return syncedTransaction;
    }

    private void showTravelsFragment(ExternalTransactionData data, int groupPosition) {
        if (data != null) {
            TravelsFragment fragment = new TravelsFragment();
            Bundle b = new Bundle();
            b.putString("ExternalTransactionId", data.externalTransactionId);
            if (groupPosition != -1) {
                // The current travel is sent so the travels screen knows which travel the expense
                // is linked to now.
                b.putString("CurrentTravelId", mAdapter.simpleAdapter.getTravelInList(groupPosition).travelId);
            }
            b.putParcelableArrayList("TravelList", (ArrayList) mAdapter.simpleAdapter.travels);
            fragment.setArguments(b);
            mCallBackITransition.addFragment(fragment, "TravelsFragment");
        }
    }

    private void showLinkClaimsFragment(ExternalTransactionData data) {
        if (data != null) {
            LinkClaimsFragment fragment = LinkClaimsFragment.Companion.newInstance(data);
            mCallBackITransition.addFragment(fragment, "LinkClaimsFragments");
        }
    }

    private void confirmReceipt(ExternalTransactionBase transaction) {
        Activity activity = getActivity();
        if (transaction != null && activity != null && transaction instanceof URRSTransactionUploadData) {
            mUrrsReceiptActionManager.confirmPendingReceipt((URRSTransactionUploadData) transaction);
            // The broadcast asks listeners to reload the expense list after the receipt is
            // confirmed.
            activity.sendBroadcast(new Intent("com.pelbefen.expenses.UPDATE_EXPENSE_LIST"));
        }
    }

    /**
     * Creates a dialog to confirm the deletion of a synced transaction.
     *
     * @param transaction   ExternalTransactionData object that contains the
     *                      information of the transaction which is being deleted
     * @param groupPosition Integer that represents the item's position in the list.
     */
    private void showDeleteSyncedReceiptDialog(ExternalTransactionData transaction, int groupPosition) {
        mDialog = UIFunctionality.createDialogWithIcon(getActivity(),
                ExpensesDynamicPreference.getTitle(getActivity(), 104),
                ExpensesDynamicPreference.getTitle(getActivity(), 175),
                ExpensesDynamicPreference.getTitle(getActivity(), 79),
                DynamicPreference.getTitle(getActivity(), 47),
                null,
                UIFunctionality.getColor(getActivity(), R.color.black),
                UIFunctionality.getColor(getActivity(), R.color.red),
                UIFunctionality.getColor(getActivity(), R.color.blue),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (transaction != null) {
                            deleteSyncedReceipt(transaction, groupPosition);
                        }
                    }
                },
                null);
        mDialog.show();
    }

    /**
     * Create the delete receipt dialog for a pending transaction.
     *
     * @param transaction URRSTransactionUploadData object that contains the
     *                    information of the transaction which is being deleted
     */
    private void showDeletePendingReceiptDialog(URRSTransactionUploadData transaction) {
        mDialog = UIFunctionality.createDialogWithIcon(getActivity(),
                ExpensesDynamicPreference.getTitle(getActivity(), 104),
                ExpensesDynamicPreference.getTitle(getActivity(), 175),
                ExpensesDynamicPreference.getTitle(getActivity(), 79),
                DynamicPreference.getTitle(getActivity(), 47),
                null,
                UIFunctionality.getColor(getActivity(), R.color.black),
                UIFunctionality.getColor(getActivity(), R.color.red),
                UIFunctionality.getColor(getActivity(), R.color.blue),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (transaction != null) {
                            deletePendingReceipt(transaction);
                        }
                    }
                },
                null);
        mDialog.show();
    }

    /**
     * Creates a dialog to confirm the deletion of a processing transaction.
     *
     * @param id Packed position id of the transaction that is being deleted
     */
    private void showDeleteProcessingReceiptDialog(final long id) {
        mDialog = UIFunctionality.createDialogWithIcon(getActivity(),
                ExpensesDynamicPreference.getTitle(getActivity(), 104),
                ExpensesDynamicPreference.getTitle(getActivity(), 175),
                ExpensesDynamicPreference.getTitle(getActivity(), 79),
                DynamicPreference.getTitle(getActivity(), 47),
                null,
                UIFunctionality.getColor(getActivity(), R.color.black),
                UIFunctionality.getColor(getActivity(), R.color.red),
                UIFunctionality.getColor(getActivity(), R.color.blue),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        deleteProcessingReceipt(id);
                    }
                },
                null);
        mDialog.show();
    }

    /**
     * Create dialog that shows the user when the files are being imported.
     *
     * @param context Context of the app when the files were received
     */
    private void showImportingDialog(Context context) {
        mImportingFilesDialog = UIFunctionality.createProgressDialog(context,
                ExpensesDynamicPreference.getTitle(context, 268),
                false);
        mImportingFilesDialog.show();
    }

    /**
     * Create dialog that shows an error message listing the files that are too large.
     *
     * @param context Context of the app when the files were received
     */
    private void showErrorImportingFilesDialog(Context context) {
        // The limit is divided by 1024 as a double for display; for example, 2097152 becomes
        // 2048.0.
        final String message = ExpensesDynamicPreference.getTitle(context, 270, ((double) ExpensesDynamicPreference.getMaxFileSize(getContext()) / 1024));
        String messageFiles = message;
        for (String fileName : mLargeFiles) {
            messageFiles += ("\n\t" + fileName);
        }
        // The names are cleared after they are shown, so updateScreen does not show the same error
        // twice.
        mLargeFiles.clear();
        mDialog = UIFunctionality.createDialogWithOKButton(context, "", messageFiles);
        mDialog.show();
    }

    /**
     * Delete a pending transaction from the list and refreshes the adapter.
     *
     * @param transaction URRSTransactionUploadData object of the transaction that will be deleted
     */
    private void deletePendingReceipt(URRSTransactionUploadData transaction) {
        // The row is removed from the list before the stored receipt is deleted, so the list
        // updates without waiting for a reload.
        mAdapter.simpleAdapter.pendingTransactions.remove(transaction);
        mAdapter.refreshAdapter();
        mUrrsReceiptActionManager.deletePendingReceipt(transaction);
        updateEmptyMessage();
        mDialog.cancel();
    }

    /**
     * Deletes from the DB the record about the receipt.
     *
     * @param id Packed position id of the expense that is being deleted
     */
    private void deleteProcessingReceipt(long id) {
        int childPosition = ExpandableListView.getPackedPositionChild(id);
        // Processing receipts are addressed by position in the processingIdsWithStatus keys, so
        // the child index must follow that key order.
        int receiptId = mAdapter.simpleAdapter.processingIdsWithStatus.keyAt(childPosition);
        ((MainActivity) getActivity()).cancelReceipt(receiptId);
        ExpensesDatabaseManager dbManager = new ExpensesDatabaseManager(getContext());
        dbManager.deleteURRSDocument(receiptId);
        dbManager.deleteURRSReceiptStatus(receiptId);
        // The pending list is rebuilt from storage after the delete, rather than edited in place.
        mAdapter.simpleAdapter.setPendingTransactions();
        mAdapter.refreshAdapter();
        mDialog.cancel();
    }

    /**
     * Removes the expense from the list and stores it in the DB to be removed. Refreshes the adapter
     * to display the changes.
     *
     * @param transaction   Expense that is being deleted
     * @param groupPosition Group of the given expense
     */
    private void deleteSyncedReceipt(ExternalTransactionData transaction, int groupPosition) {
        // -1 means the expense is in the synced group; any other value is the travel group it is
        // removed from.
        if (groupPosition == -1) {
            mAdapter.simpleAdapter.syncedTransactions.remove(transaction);
        } else {
            mAdapter.simpleAdapter.removeExpenseFromTravel(groupPosition, transaction);
        }
        mAdapter.refreshAdapter();
        ExpensesDatabaseManager dbManager = new ExpensesDatabaseManager(getContext());
        // The expense is only marked for removal in the database; the actual delete happens in a
        // later sync.
        dbManager.storeExternalTransactionDataToRemove(transaction);
        mDialog.cancel();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.expenses_fragment;
    }

    @Override
    public void refresh() {
        if (ExpensesDynamicPreference.getIsEnvironmentUpdated(getActivity())) {
            sync();
        } else {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.restartDataProcess();
                getManager().setRefreshing();
            }
        }
    }

    @Override
    protected boolean isUsingExtraStep() {
        return ExpensesWebservice.USES_EXTRA_STEP;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, final View view, final int groupPosition, final int childPosition, long id) {
        enterSectionIfAppIsReady(new OnConfirmedListener() {
            @Override
            public void performAction() {
                // While processing transactions exist, group position 0 is not opened.
                boolean condition = !mAdapter.simpleAdapter.hasProcessingTransactions() || groupPosition != 0;
                if (condition) {
                    showExpenseDetailsFragment(view, groupPosition, childPosition);
                }
            }
        });
        // The details screen is opened, or refused, only when the app is ready. The base class
        // handling runs either way.
        return super.onChildClick(parent, view, groupPosition, childPosition, id);
    }

    /**
     * Gets the expense from the corresponding group and launch the expense detail screen with its information.
     *
     * @param view                      Item view clicked
     * @param listGroupPositionHit      Integer that represents the item's group
     * @param listChildPositionHit      Integer that represents the item's position in the group
     */
    private void showExpenseDetailsFragment(View view, int listGroupPositionHit, int
            listChildPositionHit) {
        if (mAdapter != null && mAdapter.simpleAdapter != null) {
            // The URI is cleared first so a stale camera image is not passed to an unrelated
            // expense.
            mImageFileUri = null;
            ExpenseDetailsFragment expenseDetailsFragment = null;
            int groupType = mAdapter.simpleAdapter.getListGroup(listGroupPositionHit);
            switch (groupType) {
                case 1:
                    View expenseDescription = view.findViewById(R.id.expense_child_error);
                    // The error text is passed on only while the error view is visible.
                    boolean showMessage = expenseDescription.getVisibility() == View.VISIBLE;
                    String message = showMessage ? ((TextView) view.findViewById(R.id.expense_child_description)).getText().toString() : "";
                    ExternalTransactionUploadData expenseData = mAdapter.simpleAdapter.pendingTransactions.get(listChildPositionHit);
                    ExpenseType type = ExpensesDynamicPreference.getExpenseType(getActivity(), expenseData.expenseTypeId);
                    if(expenseData.documentToAdd != null){
                        mImageFileUri = Uri.parse(expenseData.documentToAdd.fileName);
                    }
                    expenseDetailsFragment = createExpenseDetailsFragment(false, expenseData,
                            type, message);
                    break;
                case 2:
                    expenseData = mAdapter.simpleAdapter.unsyncedTransactions.get(listChildPositionHit);
                    // An expense that is being synced is not opened, and nothing happens on the
                    // click. Otherwise it is locked; onResume unlocks it when this screen returns.
                    if (!mCallBackISync.isSyncingExpense(expenseData.uploadId)) {
                        ExternalTransactionUpdateUploadData updateData = mAdapter.simpleAdapter.getModifiedTransaction(expenseData.uploadId);
                        mCallBackISync.lockExpense(expenseData.uploadId);
                        type = ExpensesDynamicPreference.getExpenseType(getActivity(), expenseData.expenseTypeId);
                        // If a pending modification exists, that edited version is opened instead
                        // of the queued upload.
                        if (updateData != null) {
                            expenseDetailsFragment = createExpenseDetailsFragment(true, updateData, type, null);
                        } else {
                            expenseDetailsFragment = createExpenseDetailsFragment(false, expenseData, type, null);
                        }
                    }
                    break;
                case 3:
                    ExternalTransactionData syncedData = mAdapter.simpleAdapter.getSyncedTransaction(listChildPositionHit);
                    type = ExpensesDynamicPreference.getExpenseType(getActivity(), syncedData.expenseTypeId);
                    expenseDetailsFragment = createExpenseDetailsFragment(true, syncedData, type, null);
                    break;

                case 4:
                    ExternalTransactionData travelExpenseData = mAdapter.simpleAdapter.getExpenseFromTravel(listGroupPositionHit, listChildPositionHit);
                    type = ExpensesDynamicPreference.getExpenseType(getActivity(), travelExpenseData.expenseTypeId);
                    expenseDetailsFragment = createExpenseDetailsFragment(true, travelExpenseData, type, null);
                    break;
            }
            if (expenseDetailsFragment != null) {
                mCallBackITransition.addFragment(expenseDetailsFragment, "ExpenseDetailsFragment");
            }
        }
    }

    /**
     * Launches the camera to capture the image for the expense.
     */
    public void launchCamera() {
        try {
            mImageFileUri = GeneralFunctionality.requestPermissionAndLaunchCamera(this, REQUEST_CODE_CAMERA, ExpensesFileFunctionality.getPath());
        } catch (Exception e) {
            CommonLog.error(getClass().getName(), e.toString());
            showError(DynamicPreference.getTitle(getActivity(), 94));
        }
    }

    /**
     * Launches the records screen based on the type of mileage (manual or record route).
     *
     * @param mileageType Integer that corresponds to the type of mileage expense.
     */
    private void launchMap(int mileageType) {
        // Mileage type 1 is the manual route, which needs network. Any other type opens the map
        // screen with that type.
        if (mileageType == 1) {
            if (GeneralFunctionality.isNetworkAvailable(getActivity())) {
                ExpensesManualRouteFragment manualRouteFragment = new ExpensesManualRouteFragment();
                mCallBackITransition.addFragment(manualRouteFragment, "ExpensesManualRouteFragment");
            } else {
                UIFunctionality.createDialogWithOKButton(getActivity(), DynamicPreference.getTitle(getActivity(), 103),
                        DynamicPreference.getTitle(getActivity(), 105)).show();
            }
        } else {
            ExpensesMapFragment expensesMapFragment = new ExpensesMapFragment();
            Bundle b = new Bundle();
            b.putInt("MileageType", mileageType);
            expensesMapFragment.setArguments(b);
            mCallBackITransition.addFragment(expensesMapFragment, "ExpensesMapFragment");
        }
    }

    private void enterSectionIfAppIsReady(OnConfirmedListener listener) {
        // A null listener is treated like an app that is not ready, and the same dialog is shown.
        if (listener != null && mPrefManager.isAppReadyToBeUsed(ExpensesWebservice.USES_EXTRA_STEP)) {
            listener.performAction();
        } else {
            UIFunctionality.createDialogWithOKButton(getActivity(), "",
                    DynamicPreference.getTitle(getActivity(), 76)).show();
        }
    }

    /**
     * Creates the click listener for the camera button.
     *
     * @return View.OnClickListener instance for the camera button.
     */
    private View.OnClickListener getCameraListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterSectionIfAppIsReady(new OnConfirmedListener() {
                    @Override
                    public void performAction() {
                        launchCamera();
                       ((MainActivity) getActivity()).getFabMenu().collapse();
                    }
                });
            }
        };
    }

    /**
     * Creates the click listener for a mileage button.
     *
     * @return View.OnClickListener instance for the mileage button of the given type.
     */
    private View.OnClickListener getMileageListener(int mileageType) {
        final int type = mileageType;
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enterSectionIfAppIsReady(new OnConfirmedListener() {
                    @Override
                    public void performAction() {
                        launchMap(type);
                        ((MainActivity) getActivity()).getFabMenu().collapse();
                    }
                });
            }
        };
    }

    private View.OnClickListener getExpenseListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterSectionIfAppIsReady(new OnConfirmedListener() {
                    @Override
                    public void performAction() {
                        launchExpenseTypesFragment(1);
                        ((MainActivity) getActivity()).getFabMenu().collapse();
                    }
                });
            }
        };
    }

    /**
     * Instance or updates the adapter that handles the list.
     */
    private void initializeAdapter() {
        if (mAdapter == null) {
            mAdapter = new ExternalTransactionDataAdapter(getActivity());
        } else {
            mAdapter.updateAdapter(null, null, false);
        }
        // The travel callback and list adapter are set again on every view creation, because the
        // adapter object outlives the view.
        mAdapter.simpleAdapter.setOpenTravelCallback(this);
        setListAdapter(mAdapter.simpleAdapter);
        try {
            UIFunctionality.expandAllItems(mAdapter.simpleAdapter, getExpandableListView());
            setCollapseFunction();
        } catch (Exception e) {
            CommonLog.error(getClass().getName(), e.toString());
        }
    }

    /**
     * Starts the synchronization for expenses, and travels when the environment supports them.
     */
    private void sync() {
        if (mRefreshAsyncTask != null) {
            mRefreshAsyncTask.cancel(true);
        }
        mRefreshAsyncTask = null;
        // Each sync bumps this id and hands it to the new task, so a result carrying an older id
        // can be told apart from the latest request. The previous task is cancelled first so at
        // most one refresh task is held here.
        lastCalledRefreshAsyncTaskId++;
        // The task type depends on the environment: when travel functionality is supported,
        // travels and expenses are fetched together, otherwise only expenses.
        if (ExpensesDynamicPreference.getEnvironment(getContext()).system.supportsTravelFunctionality) {
            mRefreshAsyncTask = new GetTravelAndExpensesAsyncTask(getActivity(), getManager(), this, lastCalledRefreshAsyncTaskId);
        } else {
            mRefreshAsyncTask = new GetExternalTransactionsAsyncTask(getActivity(), getManager(), this, lastCalledRefreshAsyncTaskId);
        }
        // Runs on the thread pool executor so this refresh does not queue behind other AsyncTasks
        // on the default serial executor.
        mRefreshAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void updateStringsFromTitles() {
        mCallBackITitle.setTitleFromFragment(ExpensesDynamicPreference.getTitle(getActivity(),
                161), mCallBackITitle.getTitlePathLevel(this));
    }

    /**
     * Updates the adapter with the new server data.
     *
     * @param expenses   New expenses list.
     * @param travels    New travel list.
     * @param reloadView Flag passed to the adapter update.
     */
    public void updateScreen(List<ExternalTransactionData> expenses, List<TravelData> travels, boolean reloadView) {
        // The refresh spinner is stopped only when server data has arrived; local-only updates
        // pass null for both lists.
        if (expenses != null || travels != null) {
            getManager().setRefreshComplete();
        }
        if (mAdapter != null) {
            // This is read before the update: if there were no travels before, every group is
            // expanded; otherwise only the synced and unsynced groups are, so travel groups keep
            // their collapsed state.
            boolean recreate = !mAdapter.simpleAdapter.hasTravels();
            mAdapter.updateAdapter(expenses, travels, reloadView);
            // The first processing transaction means the import has started. The progress dialog
            // is closed then, and any too-large files are listed.
            if (mAdapter.simpleAdapter.hasProcessingTransactions() && mImportingFilesDialog != null) {
                mImportingFilesDialog.cancel();
                mImportingFilesDialog = null;
                Context context = getContext();
                if (context != null && mLargeFiles != null && mLargeFiles.size() > 0) {
                    showErrorImportingFilesDialog(context);
                }
            }
            try {
                expandGroups(recreate);
                setCollapseFunction();
            } catch (Exception e) {
                CommonLog.error(getClass().getName(), e.toString());
            }
        }
    }

    /**
     * Show an empty message if there is no data to display.
     */
    public void updateEmptyMessage() {
        if (mMessageView != null) {
            if (mAdapter != null && mAdapter.simpleAdapter.hasAnyItem()) {
                mMessageView.setVisibility(View.GONE);
                try {
                    UIFunctionality.expandAllItems(mAdapter.simpleAdapter, getExpandableListView());
                } catch (IllegalStateException e) {
                    CommonLog.error(getClass().getName(), e.toString());
                }
            } else {
                mMessageView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void updateProgressBarView(String uploadId) {
        if (mAdapter != null) {
            mAdapter.simpleAdapter.updateUpdatingUploadId(uploadId);
        }
    }

    /**
     * Update the item synced in the list.
     *
     * @param data     Item synced that will be updated
     * @param travelId The identifier of the travel that will contain this expense or null if it has no travel
     */
    public void updateSyncItems(ExternalTransactionData data, String travelId) {
        mAdapter.updateSingleItem(data, travelId);
        // Null or empty means no travel, and no auto-attach notification is created; an unknown
        // travel id gives an empty travel name.
        if (travelId != null && !travelId.isEmpty()) {
            TravelData travel = mAdapter.simpleAdapter.getTravelById(travelId);
            String travelName = travel != null ?
                    travel.name :
                    "";
            ExpensesGeneralFunctionality.createAutoattachNotification(getActivity(), data, travelName);
        }
    }

    /**
     * Relocates the expense item synced in the list.
     *
     * @param externalTransactionId Identifier of the expense synced
     * @param oldTravelId           The identifier of the previous travel which the expenses was
     *                              attached to or null if it wasn't part of any travel.
     * @param newTravelId           The identifier of the new travel which the expense is now part or null
     *                              if it is not part of any travel.
     */
    public void updateLinkedExpenseInTravel(String externalTransactionId, String oldTravelId, String newTravelId) {
        mAdapter.simpleAdapter.unlinkExpenseFromTravel(externalTransactionId, oldTravelId);
        mAdapter.simpleAdapter.linkExpenseToTravel(externalTransactionId, newTravelId);
        mAdapter.refreshAdapter();
    }

    /**
     * Updates the travel information.
     *
     * @param travelData Travel data which will be updated.
     */
    public void updateTravelInfo(TravelData travelData) {
        TravelData travel = mAdapter.simpleAdapter.getTravelById(travelData.travelId);
        // The travel must already be in the adapter, as a missing id would give null here.
        travel.status = travelData.status;
        travel.totalAmountForTransactions = travelData.totalAmountForTransactions;
    }

    /**
     * Removes from the list the travel with the given identifier, because it was submitted.
     *
     * @param travelId The identifier of the travel which will be removed.
     */
    public void travelWasSubmitted(String travelId) {
        TravelData travel = mAdapter.simpleAdapter.getTravelById(travelId);
        mAdapter.simpleAdapter.travels.remove(travel);
        mAdapter.simpleAdapter.travelExpensesMap.remove(travelId);
    }

    /**
     * Removes the item being synced of the list.
     *
     * @param uploadId Identifier of the sync request.
     */
    public void removeModifiedTransaction(String uploadId) {
        if (mAdapter != null) {
            mAdapter.removeSingleItem(uploadId);
        }
        updateEmptyMessage();
    }

    /**
     * Remove from list an expense that is being synced.
     *
     * @param uploadId Identifier of the request in sync that must be removed from the adapter.
     */
    public void cancelModifiedTransaction(String uploadId) {
        mAdapter.cancelSingleItem(uploadId);
    }

    /**
     * Removes an expense synced from the list.
     *
     * @param externalTransactionId Identifier of the expense which will be deleted.
     */
    public void removeSyncedTransaction(String externalTransactionId) {
        mAdapter.removeSyncedTransaction(externalTransactionId);
    }

    /**
     * Displays an error message.
     *
     * @param message String that corresponds to the error that must be displayed.
     */
    public void showError(String message) {
        if (mCallBackIError != null) {
            mCallBackIError.showErrorMessage(message);
        }
    }

    /**
     * Shows the expense types screen, which is used for different tasks depending on the value received.
     *
     * @param launchedFrom Integer that represents where the screen was launched (camera or add
     *                     expense button).
     */
    private void launchExpenseTypesFragment(int launchedFrom) {
        ExpenseTypesFragment expenseTypesFragment = new ExpenseTypesFragment();
        Bundle b = new Bundle();
        b.putInt("LaunchedFrom", launchedFrom);
        // The image is sent only for the camera launch (0); launch 1 comes from the add-expense
        // button.
        if (mImageFileUri != null && launchedFrom == 0) {
            b.putString("ImageUri", mImageFileUri.toString());
        }
        expenseTypesFragment.setArguments(b);
        mCallBackITransition.addFragment(expenseTypesFragment, "ExpenseTypesFragment");
    }

    /**
     * Creates the expense detail or local expense detail fragment depending on the action specified.
     *
     * @param action If False is the create option, if True is the view option
     * @param data   Data of the expense that will be loaded in the expense detail fragment
     * @param type   The type of the expense loaded
     * @return Instance of an ExpenseDetailsFragment with the passed information.
     */
    private ExpenseDetailsFragment createExpenseDetailsFragment(boolean action, ExternalTransactionBase data, ExpenseType type, int launchedFrom) {
        ExpenseDetailsFragment expenseDetailsFragment = new ExpenseDetailsFragment();
        Bundle b = new Bundle();
        b.putBoolean("Action", action);
        // Any image URI set earlier, from the camera or a pending receipt, goes with every details
        // screen.
        if (mImageFileUri != null) {
            b.putString("ImageUri", mImageFileUri.toString());
        }
        b.putInt("LaunchedFrom", launchedFrom);
        if (data != null) {
            if (data instanceof ExternalTransactionUpdateUploadData) {
                b.putParcelable("ExternalTransactionUpdateUploadData", data);
                ExternalTransactionUpdateUploadData updateTransactionData = (ExternalTransactionUpdateUploadData) data;
                b.putBoolean("HasDocument", hasDocument(updateTransactionData));
                b.putParcelable("DocumentAttached", getDocument(updateTransactionData));
            } else if (data instanceof ExternalTransactionUploadData) {
                if (data instanceof URRSTransactionUploadData) {
                    b.putBoolean("IsUrrs", true);
                    if (((URRSTransactionUploadData) data).documentToAdd != null) {
                        ((URRSTransactionUploadData) data).documentToAdd.fileContent = "";
                    }
                }
                b.putParcelable("ExternalTransactionUploadData", data);
            } else if (data instanceof ExternalTransactionData) {
                b.putParcelable(EXTRA_EXTERNAL_TRANSACTION_DATA, data);
            }
        }
        if(type != null) {
            b.putParcelable("ExpenseType", type);
        }
        expenseDetailsFragment.setArguments(b);
        return expenseDetailsFragment;
    }

    private ExpenseDetailsFragment createExpenseDetailsFragment(boolean action, ExternalTransactionBase data, ExpenseType type, String description) {
        // The description is not used; this overload always launches with source 2.
        return createExpenseDetailsFragment(action, data, type, 2);
    }

    /**
     * Launches the expense detail directly from the notification intent.
     *
     * @param transactionData The data of the expense that will be loaded on the expense detail.
     */
    private void launchExpenseDetailFragmentDirectly(URRSTransactionUploadData transactionData) {
        Bundle b = createArgumentsForExpenseDetail(transactionData);
        ExpenseDetailsFragment fragment = new ExpenseDetailsFragment();
        fragment.setArguments(b);
        mCallBackITransition.addFragment(fragment, "ExpenseDetailsFragment");
    }

    /**
     * Creates the arguments that will be loaded on the expense detail screen.
     *
     * @param data The data of the expense that will be added in the bundle.
     * @return A bundle which contains the corresponding expense type to the transaction.
     */
    private Bundle createArgumentsForExpenseDetail(URRSTransactionUploadData data) {
        ExpenseType type = ExpensesDynamicPreference.getExpenseType(getContext(), data.expenseTypeId);
        Bundle b = new Bundle();
        b.putBoolean("IsUrrs", true);
        b.putParcelable("ExternalTransactionUploadData", data);
        b.putParcelable("ExpenseType", type);
        // The image is added only when the document has a file name.
        if (data.documentToAdd != null && data.documentToAdd.fileName != null) {
            b.putString("ImageUri", data.documentToAdd.fileName);
        }
        return b;
    }

    /**
     * Launches the screen given by the open variable:
     *  Mileage: Open the map in Record Route mode
     *  Manual: Open the manual map
     *  Camera: Open the camera
     * @param open The identifier of the screen to open
     */
    public void openExtraFragment(String open){
        switch (open){
            case OPEN_CAMERA:
                launchCamera();
                break;
            case OPEN_MANUAL:
                launchMap(1);
                break;
            case OPEN_MILEAGE:
                launchMap(2);
                break;
        }
    }

    @Override
    public void openTravel(TravelData travelData) {
        TravelDetailFragment travelDetailFragment = new TravelDetailFragment();
        Bundle b = new Bundle();
        b.putParcelable("TravelData", travelData);
        travelDetailFragment.setArguments(b);
        mCallBackITransition.addFragment(travelDetailFragment, "TravelDetailFragment");
    }

    @Override
    public void updateScreen(String externalTransactionId, TravelData newTravel, TravelData oldTravel, boolean reloadScreen) {
        if (reloadScreen) {
            // Both travel objects must be non-null even when the expense has no travel; an empty
            // or null travelId means no travel.
            updateLinkedExpenseInTravel(externalTransactionId, oldTravel.travelId, newTravel.travelId);
            if (newTravel.travelId != null && !newTravel.travelId.isEmpty()) {
                updateTravelInfo(newTravel);
            }
            if (oldTravel.travelId != null && !oldTravel.travelId.isEmpty()) {
                updateTravelInfo(oldTravel);
            }
        }
    }

    /**
     * This method expands all the groups in the list depending if all of them must be
     * expanded or not.
     *
     * @param expandAll If True all the groups must be expanded, False the otherwise.
     */
    private void expandGroups(boolean expandAll) {
        if (expandAll) {
            UIFunctionality.expandAllItems(mAdapter.simpleAdapter, getExpandableListView());
        } else {
            if (mAdapter.simpleAdapter.hasSyncedTransactions()) {
                getExpandableListView().expandGroup(mAdapter.simpleAdapter.getGroupPosition(3));
            }
            if (mAdapter.simpleAdapter.hasUnsyncedTransactions()) {
                getExpandableListView().expandGroup(mAdapter.simpleAdapter.getGroupPosition(2));
            }
        }
    }

    /**
     * Add the collapsible functionality to the travel groups in the list.
     */
    private void setCollapseFunction() {
        getExpandableListView().setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Group clicks are always consumed, so only travel groups (type 4) collapse or
                // expand; other headers stay as they are.
                int groupType = mAdapter.simpleAdapter.parentGroups.get(groupPosition);
                switch (groupType) {
                    case 4:
                        if (parent.isGroupExpanded(groupPosition)) {
                            parent.collapseGroup(groupPosition);
                            ((ImageView) v.findViewById(R.id.header_travel_expandable)).setImageResource(R.drawable.ic_arrow_collapsed);
                        } else {
                            parent.expandGroup(groupPosition, true);
                            ((ImageView) v.findViewById(R.id.header_travel_expandable)).setImageResource(R.drawable.ic_arrow_expanded);
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Checks if the expense in the screen contains a valid document attached to the expense or
     * if the document is going to be added or removed while the expense is being synced.
     *
     * @param updateData Data of the expense being synced
     * @return True if the expense has a valid attachment, False otherwise.
     */
    private boolean hasDocument(ExternalTransactionUpdateUploadData updateData) {
        ExternalTransactionUpdateUploadData modifiedTransaction = mAdapter.simpleAdapter.getModifiedTransaction(updateData.uploadId);
        ExternalTransactionData originalTransaction = null;

        if (modifiedTransaction != null) {
            originalTransaction = mAdapter.simpleAdapter.getOriginalTransaction(modifiedTransaction.externalTransactionId);
        }

        // True when a new document with content is being added, or when fewer documents are marked
        // for removal than the original has. For example, 1 original and 0 to remove gives true.
        return (updateData.documentToAdd != null && !updateData.documentToAdd.fileContent.isEmpty()) ||
                (originalTransaction != null && originalTransaction.documents != null && modifiedTransaction != null && modifiedTransaction.documentIdsToRemove.size() < originalTransaction.documents.size());
    }

    /**
     * Gets the document that the expense being synced has.
     *
     * @param updateData Data of the expense being synced
     * @return The document attached to the expense if it exists, null if not.
     */
    private DocumentInfo getDocument(ExternalTransactionUpdateUploadData updateData) {
        DocumentInfo document = null;
        ExternalTransactionUpdateUploadData modifiedTransaction = mAdapter.simpleAdapter.getModifiedTransaction(updateData.uploadId);
        ExternalTransactionData originalTransaction = null;

        if (modifiedTransaction != null) {
            originalTransaction = mAdapter.simpleAdapter.getOriginalTransaction(modifiedTransaction.externalTransactionId);
        }

        if (originalTransaction != null && originalTransaction.documents != null) {
            if (originalTransaction.documents.size() > 0) {
                // Only the first original document is passed to the details screen.
                document = originalTransaction.documents.get(0);
            }
        }

        return document;
    }

    @Override
    public void updateFloatingButtonConfiguration(FloatingActionsMenu fabMenu){
        if(fabMenu != null && mCallBackIAppSetup != null){
            if(isButtonAvailable(mCallBackIAppSetup.getCamera())){
                FloatingActionButton camera = fabMenu.findViewById(R.id.camera);
                setupFloatingActionButton(camera, ExpensesDynamicPreference.getTitle(getActivity(), 200), getCameraListener());
            }
            if(isButtonAvailable(mCallBackIAppSetup.getMileage())) {
                if(isButtonAvailable(mCallBackIAppSetup.getFindRoute())) {
                    FloatingActionButton manualRouteButton = fabMenu.findViewById(R.id.manual_route);
                    setupFloatingActionButton(manualRouteButton, ExpensesDynamicPreference.getTitle(getActivity(), 210), getMileageListener(1));
                }
                if(isButtonAvailable(mCallBackIAppSetup.getTracking())){
                    FloatingActionButton recordRouteButton = fabMenu.findViewById(R.id.record_route);
                    setupFloatingActionButton(recordRouteButton, ExpensesDynamicPreference.getTitle(getActivity(), 209), getMileageListener(2));
                }
            }
            if(isButtonAvailable(mCallBackIAppSetup.getAddExpense())){
                FloatingActionButton expense = fabMenu.findViewById(R.id.expense);
                setupFloatingActionButton(expense, ExpensesDynamicPreference.getTitle(getActivity(), 161), getExpenseListener());
            }
        }
    }

    @Override
    public void updateFloatingButtonConfiguration(@Nullable FloatingActionButton fab) {}

    @Override
    public int getFloatingButtonLayout() { return R.layout.expense_fragment_fab_menu; }

    @Override
    public boolean getFloatingButtonVisibility() {
        // The button is shown if any of camera, mileage or add-expense is available. Mileage alone
        // does not check its find-route and tracking sub-entries.
        return mCallBackIAppSetup != null && (isButtonAvailable(mCallBackIAppSetup.getCamera()) || isButtonAvailable(mCallBackIAppSetup.getMileage()) || isButtonAvailable(mCallBackIAppSetup.getAddExpense()));
    }

    private void setupFloatingActionButton(FloatingActionButton button, String title, View.OnClickListener listener) {
        if(button != null) {
            button.setOnClickListener(listener);
            button.setTitle(title);
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * checks if the button is availed with the app setup.
     * @return true if the give button should appear, false otherwise
     */
    private boolean isButtonAvailable(AppSetup setup){
        return setup != null && !setup.hidden;
    }

    interface OnConfirmedListener {

        /**
         * Defines the action that will be performed.
         */
        void performAction();
    }

    /**
     * Inflates the floating action menu and configures its buttons.
     */
    private void inflateFloatingMenu() {
        mCallBackFloatingButton.inflateFloatingActionMenu(getFloatingButtonLayout(), R.id.fab_menu);
        mCallBackFloatingButton.setFloatingActionLayoutVisibility(getFloatingButtonVisibility());
        mCallBackFloatingButton.setFloatingActionMenuButtonsConfiguration();
    }

    private void initInterfaces(Context context) {
        // The host context must implement all of these interfaces; otherwise attaching throws a
        // ClassCastException.
        mCallBackITitle = (ITitle) context;
        mCallBackIMenu = (IMenu) context;
        mCallBackITransition = (ITransition) context;
        mCallBackISync = (ISync) context;
        mCallBackIAppSetup = (IAppSetup) context;
        mCallBackIError = (IError) context;
        mCallBackFloatingButton = (IFloatingActionButton) context;
    }

    private void initManagers(Context context){
        mPrefManager = new ExpensesPreferenceManager(context);
        mUrrsReceiptActionManager = new URRSReceiptActionManager(context);
    }
}
