/*
 * Shows one expense for viewing or editing, keeps every field in a shared transaction object, and
 * writes it to the local database as an upload record when saved. onCreate builds that transaction
 * from the launch arguments and keeps a copy of it. onCreateView binds the views and listeners,
 * and onResume applies the per-field app setup and copies the transaction values into the views.
 * The attachment (camera photo, gallery image or PDF) is tracked through mImageUri, mFileContent
 * and mTypeOfPhotoShown, which the load, activity-result and save paths all read and change. Other
 * screens push values back through the public update methods, and saving or deleting broadcasts a
 * list refresh and pops the screen.
 */
package com.pelbefen.expenses.screen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbefen.entity.AppSetup;
import com.pelbefen.entity.Value;
import com.pelbefen.expenses.R;
import com.pelbefen.expenses.adapter.ExpenseTypesAdapter;
import com.pelbefen.expenses.asynctask.GetDocumentFromUriAsyncTask;
import com.pelbefen.expenses.asynctask.GetDocumentFromWebserviceAsyncTask;
import com.pelbefen.expenses.database.ExpensesDatabaseManager;
import com.pelbefen.expenses.entity.DocumentInfo;
import com.pelbefen.expenses.entity.DocumentUpload;
import com.pelbefen.expenses.entity.Environment;
import com.pelbefen.expenses.entity.ExpenseType;
import com.pelbefen.expenses.entity.ExternalTransactionBase;
import com.pelbefen.expenses.entity.ExternalTransactionData;
import com.pelbefen.expenses.entity.ExternalTransactionResponseBase;
import com.pelbefen.expenses.entity.ExternalTransactionUpdateUploadData;
import com.pelbefen.expenses.entity.ExternalTransactionUploadData;
import com.pelbefen.expenses.entity.MileageData;
import com.pelbefen.expenses.entity.ReceiptResponse;
import com.pelbefen.expenses.entity.URRSTransactionUploadData;
import com.pelbefen.expenses.entity.travel.AttributeValue;
import com.pelbefen.expenses.entity.travel.WSAccountingElement;
import com.pelbefen.expenses.interfaces.IAppSetup;
import com.pelbefen.expenses.interfaces.IFilePicker;
import com.pelbefen.expenses.interfaces.INotifyChangesExpenses;
import com.pelbefen.expenses.interfaces.IShowDocument;
import com.pelbefen.expenses.interfaces.ISync;
import com.pelbefen.expenses.manager.URRSReceiptActionManager;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.util.ExpensesFileFunctionality;
import com.pelbefen.expenses.util.ExpensesGeneralFunctionality;
import com.pelbefen.interfaces.IMenu;
import com.pelbefen.interfaces.ITitle;
import com.pelbefen.interfaces.ITransition;
import com.pelbefen.preference.DynamicPreference;
import com.pelbefen.screen.CommonFragment;
import com.pelbefen.screen.dialog.CommonUnit4Dialog;
import com.pelbefen.screen.dialog.DatePickerDialog;
import com.pelbefen.util.CommonLog;
import com.pelbefen.util.DataFormatFunctionality;
import com.pelbefen.util.EditTextUtil;
import com.pelbefen.util.GeneralFunctionality;
import com.pelbefen.util.ImageFunctionality;
import com.pelbefen.util.NotificationHelper;
import com.pelbefen.util.UIFunctionality;
import com.pelbefen.view.NumericEditTextWatcher;

import java.io.File;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The host activity must implement ITitle, IMenu, ITransition, ISync, IAppSetup and
 * INotifyChangesExpenses, because initInterfaces casts the attach context to each of them. The
 * IFilePicker and IShowDocument methods are how the picker popup and the document tasks, which are
 * handed this fragment, call back in.
 */
public class ExpenseDetailsFragment extends CommonFragment
        implements IFilePicker, IShowDocument {

    /**
     * Argument key for the LAUNCHED_FROM_* value, which picks the app setup branch in
     * readAppSetup. If the key is absent, mLaunchedFrom keeps its field default of 0, and
     * readAppSetup treats that the same as LAUNCHED_FROM_CAMERA.
     */
    public static final String KEY_LAUNCHED_FROM = "LaunchedFrom";
    public static final int LAUNCHED_FROM_CAMERA = 0;
    public static final int LAUNCHED_FROM_ADD = 1;
    public static final int LAUNCHED_FROM_BROWSE = 2;
    public static final int LAUNCHED_FROM_MILEAGE = 3;
    /**
     * Argument key for mAction. ACTION_ADD routes saving to saveExternalTransactionUploadData and
     * ACTION_UPDATE routes it to saveExternalTransactionUpdateUploadData. The same flag picks
     * which pending record manageUnsyncedExpenses deletes.
     */
    public static final String KEY_ACTION = "Action";
    public static final boolean ACTION_ADD = false;
    public static final boolean ACTION_UPDATE = true;
    public static final String KEY_EXPENSE_TYPE = "ExpenseType";
    /**
     * onCreate checks these three transaction keys in this order and uses only the first one
     * present. If none is present but an expense type was passed, it builds a new
     * ExternalTransactionData instead.
     */
    public static final String KEY_EXTERNAL_TRANSACTION_DATA = "ExternalTransactionData";
    public static final String KEY_EXTERNAL_TRANSACTION_UPLOAD_DATA = "ExternalTransactionUploadData";
    public static final String KEY_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA = "ExternalTransactionUpdateUploadData";
    public static final String KEY_HAS_DOCUMENT = "HasDocument";
    public static final String KEY_DOCUMENT_ATTACHED = "DocumentAttached";
    public static final String KEY_CREATED_FROM_MAP = "CreatedFromMap";
    public static final String KEY_IS_URRS = "IsUrrs";
    public static final String KEY_IMAGE_URI = "ImageUri";
    /**
     * updateValue parses its type string and compares it with this value, so the string "0" routes
     * a picked value to the currency field.
     */
    public static final int TYPE_CURRENCY = 0;
    /**
     * Request code handed to requestPermissionAndLaunchCamera in launchCamera.
     */
    public static final int REQUEST_CODE_CAMERA = 0;

    /**
     * States of mTypeOfPhotoShown. reloadAttachment switches on them, getFileExtension maps
     * sFILE_FROM_DEVICE to .pdf and all others to .jpg, and getDocumentsToRemove keeps the stored
     * document when the state is sPHOTO_FROM_BITMAP_OR_FILE.
     */
    private static final int sPHOTO_NONE = 0;
    private static final int sPHOTO_FROM_GALLERY = 1;
    private static final int sPHOTO_FROM_CAMERA = 2;
    private static final int sPHOTO_FROM_BITMAP_OR_FILE = 3;
    private static final int sFILE_FROM_DEVICE = 4;

    /**
     * Extensions appended to attachment names on save, after the save code has stripped any
     * existing extension with removeFileExtension.
     */
    private static final String sJPG_EXTENSION = ".jpg";
    private static final String sPDF_EXTENSION = ".pdf";
    /**
     * The photo click opens URIs with this scheme directly. Any other URI string is treated as a
     * plain file path and converted through ExpensesFileFunctionality.getUri first.
     */
    private static final String sSCHEME_CONTENT = "content";

    /**
     * Host callbacks, all the same context object cast to each interface in initInterfaces.
     */
    private IAppSetup mCallBackIAppSetup;
    private ITitle mCallBackITitle;
    private ITransition mCallBackITransition;
    private IMenu mCallBackIMenu;
    private ISync mCallBackISync;
    private INotifyChangesExpenses mCallBackINotifyChanges;

    /**
     * Set by updateExpenseEditableValues during decorateFields. isExpenseEditable controls whether
     * the trash item is visible in onPrepareOptionsMenu.
     */
    public boolean isExpenseEditable;
    public String expenseDeleteLabel;

    protected View mainView;
    private View mExpenseProgressBar;
    private View mDetailLayout;
    private ImageView mDetailPhoto;
    private Button mDetailPhotoInsert;
    private Button mDetailPhotoDelete;
    private Button mAddToClaim;
    private View mExpenseTypeRow;
    private TextView mExpenseTypeText;
    private View mDateRow;
    private TextView mDateLabel;
    private EditText mDateText;
    private View mDescriptionRow;
    private TextView mDescriptionLabel;
    private EditText mDescriptionText;
    private View mQuantityRow;
    private TextView mQuantityLabel;
    private EditText mQuantityText;
    private View mAmountRow;
    private TextView mAmountLabel;
    private EditText mAmountText;
    private View mCurrencyRow;
    private TextView mCurrencyLabel;
    private EditText mCurrencyText;
    private View mVatRow;
    private TextView mVatLabel;
    private EditText mVatText;
    private View mDim1Row;
    private EditText mDim1Text;
    private View mDim2Row;
    private EditText mDim2Text;
    private View mDim3Row;
    private EditText mDim3Text;
    private View mDim4Row;
    private EditText mDim4Text;
    private View mDim5Row;
    private EditText mDim5Text;
    private View mDim6Row;
    private EditText mDim6Text;
    private View mDim7Row;
    private EditText mDim7Text;
    private View mTaxCodeRow;
    private EditText mTaxCodeText;
    private View mTaxSystemRow;
    private EditText mTaxSystemText;
    private RelativeLayout mPhotoButtonsLayout;
    private RelativeLayout mAddPhotoContainer;
    private TextView mAddPhotoLabel;
    private RelativeLayout mFileContainer;
    private TextView mFileLabel;
    private Button mSave;
    /**
     * Currently selected expense type. updateExpenseType replaces it and copies its id into the
     * transaction. Its usesAmount, usesQuantity and canSetCurrency flags decide which rows are
     * shown and how correctExpenseValue zeroes values.
     */
    private ExpenseType mExpenseType;
    /**
     * The transaction being edited. Its runtime type (ExternalTransactionData,
     * ExternalTransactionUploadData, URRSTransactionUploadData or
     * ExternalTransactionUpdateUploadData) decides which save, delete, error and attachment paths
     * run.
     */
    private ExternalTransactionBase mExternalTransactionBase;
    /**
     * Copy taken at the end of onCreate. updateAddToClaimButtonState compares the live transaction
     * against it, so add-to-claim is enabled only while the edits still match the loaded values.
     */
    private ExternalTransactionBase mOriginalExternalTransactionBase;
    /**
     * Where the current attachment lives, as a content URI or as a plain file path string. It is
     * null when there is none, except that clearAttachment keeps it while a camera capture is
     * pending.
     */
    private Uri mImageUri;
    /**
     * Encoded attachment content. On save it is written into documentToAdd.fileContent or into a
     * new DocumentUpload.
     */
    private String mFileContent;
    private String mFileName;
    private DocumentInfo mAttachedDocument;
    private int mTypeOfPhotoShown;
    private Snackbar mSnackBar;
    private ExpensesDatabaseManager mDbManager;
    private URRSReceiptActionManager mUrrsReceiptActionManager;
    private CommonUnit4Dialog mDialog;
    private boolean mAction;
    /**
     * False until the first attachment load. The first updateScreenValues runs updateDocumentSync
     * and sets this flag; later calls only run reloadAttachment.
     */
    private boolean mPhotoAlreadyLoaded;
    /**
     * Limits showError to one snackbar for the life of this instance. initVariables resets it only
     * on attach.
     */
    private boolean mHasErrorBeenShown;
    private boolean mHasErrorSyncBeenShown;
    /**
     * Computed in decorateFields. It is true for URRS receipts or when the setup hides the
     * delete/change-attachment entry, and updatePhotoComponentsVisibility then hides the photo
     * buttons.
     */
    private boolean mAreAttachmentActionsHidden;
    /**
     * Sent to the expense type list as "IsMileage" when the user changes the type.
     */
    private boolean mIsMileageOriginally;
    /**
     * Marks an attachment as present before its bitmap or file has loaded. containsPhoto counts
     * it, so the attachment area can show while content is still on its way.
     */
    private boolean mHasDocument;
    /**
     * Set by clearAttachment. While it is set, saving drops documentToAdd, and the update path
     * asks to remove the first stored document. Showing a new bitmap in updatePhotoSection clears
     * it again.
     */
    private boolean mRemovedDocumentAdded;
    private boolean mIsUrrs;
    /**
     * Set just before the screen is popped after a save or a delete. onResume sets it back to
     * false.
     */
    public boolean isSavedOrDeletedAction;
    private NumberFormat mNumberFormat;
    /**
     * Set by any attachment change (capture, gallery, file, delete). While it is set, add-to-claim
     * stays disabled even if the fields match the original.
     */
    private boolean mDocumentHasChanged;
    /**
     * Set in launchCamera and cleared when request 1 returns OK. While it is set, clearAttachment
     * keeps mImageUri, because the capture path reads the photo from that URI.
     */
    private boolean mLaunchingCamera;
    private int mLaunchedFrom;

    /**
     * Runs on attach, before onCreate, so the resets in initVariables (mHasDocument,
     * mTypeOfPhotoShown) happen before onCreate sets them from the arguments and do not overwrite
     * them.
     */
    @Override
    protected void performOnAttach(Context context) {
        initInterfaces(context);
        initVariables(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonLog.info(getClass().getName(), "onCreate");
        // Needed so that onPrepareOptionsMenu is called and can show the trash item.
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        // With no arguments, nothing is read and the transaction and its original copy stay unset.
        if (args != null) {
            if (args.containsKey(KEY_LAUNCHED_FROM)) {
                // The -1 default is used only when the key is present but holds no int.
                mLaunchedFrom = args.getInt(KEY_LAUNCHED_FROM, -1);
            }
            if (args.containsKey(KEY_ACTION)) {
                mAction = args.getBoolean(KEY_ACTION, false);
            }
            if (args.containsKey(KEY_EXPENSE_TYPE)) {
                mExpenseType = args.getParcelable(KEY_EXPENSE_TYPE);
            }
            if (args.containsKey(KEY_IS_URRS)) {
                mIsUrrs = args.getBoolean(KEY_IS_URRS, false);
                // URRS receipts start out flagged as having a document.
                mHasDocument = mIsUrrs;
            }
            if (args.containsKey(KEY_EXTERNAL_TRANSACTION_DATA)) {
                mExternalTransactionBase = args.getParcelable(KEY_EXTERNAL_TRANSACTION_DATA);
            } else if (args.containsKey(KEY_EXTERNAL_TRANSACTION_UPLOAD_DATA)) {
                mExternalTransactionBase = args.getParcelable(KEY_EXTERNAL_TRANSACTION_UPLOAD_DATA);
                // The expense type passed separately overrides whatever type id came inside the
                // upload data.
                if (mExternalTransactionBase != null && mExpenseType != null) {
                    mExternalTransactionBase.expenseTypeId = mExpenseType.expenseTypeId;
                }
            } else if (args.containsKey(KEY_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA)) {
                mExternalTransactionBase = args.getParcelable(KEY_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA);
                // getBoolean returns false for a missing key, so the attached document is read
                // only when the flag was explicitly true.
                mHasDocument = args.getBoolean(KEY_HAS_DOCUMENT);
                if (mHasDocument) {
                    mAttachedDocument = args.getParcelable(KEY_DOCUMENT_ATTACHED);
                }
            } else if (mExpenseType != null) {
                // A fresh transaction for the given type, seeded with the default currency code
                // from preferences.
                mExternalTransactionBase = new ExternalTransactionData(mExpenseType, ExpensesDynamicPreference.getDefaultCurrencyCode(getActivity()));
            }
            // By operator precedence this is true when the screen came from the map, or when it is
            // an update of a mileage-type expense. For example, updating a mileage expense gives
            // true, and adding a non-map expense gives false.
            mIsMileageOriginally = args.getBoolean(KEY_CREATED_FROM_MAP, false) || (mAction) && mExpenseType != null && mExpenseType.isMileageType(getActivity());
            String uri = args.getString(KEY_IMAGE_URI);
            if (uri != null && !uri.isEmpty()) {
                mImageUri = Uri.parse(uri);
            }
            // Content is read from the URI unless the screen was launched from browse, though URRS
            // receipts always read it. A PDF takes its display name as the file name and becomes a
            // device file. Any other type leaves mTypeOfPhotoShown at sPHOTO_NONE, and
            // onCreateView later promotes it to sPHOTO_FROM_CAMERA.
            if ((mLaunchedFrom != LAUNCHED_FROM_BROWSE || mIsUrrs) && mImageUri != null) {
                mFileContent = ExpensesFileFunctionality.readContentFromUri(mImageUri);
                if ("application/pdf".equals(ExpensesFileFunctionality.getInstance().getMimeTypeFromUri(getActivity(), mImageUri))) {
                    mFileName = ExpensesFileFunctionality.getInstance().getDisplayNameFromUri(getActivity(), mImageUri);
                    mTypeOfPhotoShown = sFILE_FROM_DEVICE;
                }
            }
            // Moves non-empty document content out of the transaction into mFileContent and nulls
            // it there, so the copy taken next does not carry it. The save path writes
            // mFileContent back into documentToAdd.
            if (mExternalTransactionBase instanceof ExternalTransactionUploadData &&
                    ((ExternalTransactionUploadData) mExternalTransactionBase).documentToAdd != null &&
                    ((ExternalTransactionUploadData) mExternalTransactionBase).documentToAdd.fileContent != null &&
                    (!((ExternalTransactionUploadData) mExternalTransactionBase).documentToAdd.fileContent.isEmpty())) {
                mFileContent = ((ExternalTransactionUploadData) mExternalTransactionBase).documentToAdd.fileContent;
                ((ExternalTransactionUploadData) mExternalTransactionBase).documentToAdd.fileContent = null;
            }
            // The original copy used by updateAddToClaimButtonState. It must be taken after all
            // argument fixes above.
            mOriginalExternalTransactionBase = new ExternalTransactionBase(mExternalTransactionBase);
        }
    }

    /**
     * Builds the nine accounting rows (dim1 to dim7, tax code, tax system) from the expense type's
     * elements and the transaction's values. The card is shown only when the environment's system
     * supports accounting, claims are supported, and at least one row ended up visible. With no
     * expense type nothing is bound, and the row fields stay null.
     */
    private void decorateCostCategories() {
        Environment environment = ExpensesDynamicPreference.getEnvironment(getContext());
        if (mExpenseType != null) {
            View costCategoriesView = mainView.findViewById(R.id.expense_detail_cost_categories_card);
            ((TextView) costCategoriesView.findViewById(R.id.expense_detail_cost_categories_label)).setText(ExpensesDynamicPreference.getTitle(getContext(), 292));
            AppSetup appSetup = readAppSetup();
            // Setup lookup goes root, then "EditExpense", then the per-field child. A missing
            // level yields null, which the row calls below treat as not hidden.
            AppSetup editExpenseAppSetup = AppSetup.getAppSetupFromList(appSetup != null ? appSetup.children : null, "EditExpense");
            List<AppSetup> editExpenseChildren = editExpenseAppSetup != null ? editExpenseAppSetup.children : null;

            mDim1Row = costCategoriesView.findViewById(R.id.expense_detail_dim1);
            TextView dim1Label = (TextView) mDim1Row.findViewById(R.id.label);
            mDim1Text = (EditText) mDim1Row.findViewById(R.id.text);
            final AppSetup dim1AppSetup = AppSetup.getAppSetupFromList(editExpenseChildren, "EditExpense_Dim1");
            // Each row is visible only when the type has that element, the element says it should
            // be shown, and the setup does not hide it.
            decorateAccountingRow(mDim1Row, dim1Label, mDim1Text, mExpenseType.dim1, mExternalTransactionBase.dim1, dim1AppSetup != null ? dim1AppSetup.hidden : false);

            mDim2Row = costCategoriesView.findViewById(R.id.expense_detail_dim2);
            TextView dim2Label = (TextView) mDim2Row.findViewById(R.id.label);
            mDim2Text = (EditText) mDim2Row.findViewById(R.id.text);
            final AppSetup dim2AppSetup = AppSetup.getAppSetupFromList(editExpenseChildren, "EditExpense_Dim2");
            decorateAccountingRow(mDim2Row, dim2Label, mDim2Text, mExpenseType.dim2, mExternalTransactionBase.dim2, dim2AppSetup != null ? dim2AppSetup.hidden : false);

            mDim3Row = costCategoriesView.findViewById(R.id.expense_detail_dim3);
            TextView dim3Label = (TextView) mDim3Row.findViewById(R.id.label);
            mDim3Text = (EditText) mDim3Row.findViewById(R.id.text);
            final AppSetup dim3AppSetup = AppSetup.getAppSetupFromList(editExpenseChildren, "EditExpense_Dim3");
            decorateAccountingRow(mDim3Row, dim3Label, mDim3Text, mExpenseType.dim3, mExternalTransactionBase.dim3, dim3AppSetup != null ? dim3AppSetup.hidden : false);

            mDim4Row = costCategoriesView.findViewById(R.id.expense_detail_dim4);
            TextView dim4Label = (TextView) mDim4Row.findViewById(R.id.label);
            mDim4Text = (EditText) mDim4Row.findViewById(R.id.text);
            final AppSetup dim4AppSetup = AppSetup.getAppSetupFromList(editExpenseChildren, "EditExpense_Dim4");
            decorateAccountingRow(mDim4Row, dim4Label, mDim4Text, mExpenseType.dim4, mExternalTransactionBase.dim4, dim4AppSetup != null ? dim4AppSetup.hidden : false);

            mDim5Row = costCategoriesView.findViewById(R.id.expense_detail_dim5);
            TextView dim5Label = (TextView) mDim5Row.findViewById(R.id.label);
            mDim5Text = (EditText) mDim5Row.findViewById(R.id.text);
            final AppSetup dim5AppSetup = AppSetup.getAppSetupFromList(editExpenseChildren, "EditExpense_Dim5");
            decorateAccountingRow(mDim5Row, dim5Label, mDim5Text, mExpenseType.dim5, mExternalTransactionBase.dim5, dim5AppSetup != null ? dim5AppSetup.hidden : false);

            mDim6Row = costCategoriesView.findViewById(R.id.expense_detail_dim6);
            TextView dim6Label = (TextView) mDim6Row.findViewById(R.id.label);
            mDim6Text = (EditText) mDim6Row.findViewById(R.id.text);
            final AppSetup dim6AppSetup = AppSetup.getAppSetupFromList(editExpenseChildren, "EditExpense_Dim6");
            decorateAccountingRow(mDim6Row, dim6Label, mDim6Text, mExpenseType.dim6, mExternalTransactionBase.dim6, dim6AppSetup != null ? dim6AppSetup.hidden : false);

            mDim7Row = costCategoriesView.findViewById(R.id.expense_detail_dim7);
            TextView dim7Label = (TextView) mDim7Row.findViewById(R.id.label);
            mDim7Text = (EditText) mDim7Row.findViewById(R.id.text);
            final AppSetup dim7AppSetup = AppSetup.getAppSetupFromList(editExpenseChildren, "EditExpense_Dim7");
            decorateAccountingRow(mDim7Row, dim7Label, mDim7Text, mExpenseType.dim7, mExternalTransactionBase.dim7, dim7AppSetup != null ? dim7AppSetup.hidden : false);

            mTaxCodeRow = costCategoriesView.findViewById(R.id.expense_detail_tax_code);
            TextView taxCodeLabel = (TextView) mTaxCodeRow.findViewById(R.id.label);
            mTaxCodeText = (EditText) mTaxCodeRow.findViewById(R.id.text);
            final AppSetup taxCodeAppSetup = AppSetup.getAppSetupFromList(editExpenseChildren, "EditExpense_TaxCode");
            decorateAccountingRow(mTaxCodeRow, taxCodeLabel, mTaxCodeText, mExpenseType.taxCode, mExternalTransactionBase.taxCode, taxCodeAppSetup != null ? taxCodeAppSetup.hidden : false);

            mTaxSystemRow = costCategoriesView.findViewById(R.id.expense_detail_tax_system);
            TextView taxSystemLabel = (TextView) mTaxSystemRow.findViewById(R.id.label);
            mTaxSystemText = (EditText) mTaxSystemRow.findViewById(R.id.text);
            final AppSetup taxSystemAppSetup = AppSetup.getAppSetupFromList(editExpenseChildren, "EditExpense_TaxSystem");
            decorateAccountingRow(mTaxSystemRow, taxSystemLabel, mTaxSystemText, mExpenseType.taxSystem, mExternalTransactionBase.taxSystem, taxSystemAppSetup != null ? taxSystemAppSetup.hidden : false);

            // This check has to come after all rows are decorated, because
            // isAnyAccountingElementFieldVisible reads the visibility those calls set.
            if (environment.system != null && environment.system.supportsAccountingInformation && ExpensesGeneralFunctionality.supportsClaimsFunctionality(getContext())
                    && isAnyAccountingElementFieldVisible(costCategoriesView)) {
                costCategoriesView.setVisibility(View.VISIBLE);
            } else {
                costCategoriesView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the row with the element's description as label and the value's description as text,
     * or hides it. The click listener captures the element and value objects passed in at
     * decoration time and hands them to the list picker.
     */
    private void decorateAccountingRow(View accountingRowView, TextView labelView, EditText textView, final WSAccountingElement wsAccountingElement,
                                       final AttributeValue attributeValue, boolean isHidden) {
        if (wsAccountingElement != null && wsAccountingElement.getShouldBeShown() && !isHidden) {
            accountingRowView.setVisibility(View.VISIBLE);
            labelView.setText(wsAccountingElement.getAttributeIdDescription());
            // Shows the human-readable description, not the attribute value code. A null value
            // shows an empty field.
            textView.setText(attributeValue != null ? attributeValue.getDescription() : "");
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAccountingInformationListFragment(wsAccountingElement, attributeValue);
                }
            });
        } else {
            accountingRowView.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the rows again by id in the given card instead of using the fields, and returns true
     * as soon as any one of the nine rows is VISIBLE.
     */
    private boolean isAnyAccountingElementFieldVisible(View costCategoriesView) {
        return costCategoriesView.findViewById(R.id.expense_detail_dim1).getVisibility() == View.VISIBLE ||
                costCategoriesView.findViewById(R.id.expense_detail_dim2).getVisibility() == View.VISIBLE ||
                costCategoriesView.findViewById(R.id.expense_detail_dim3).getVisibility() == View.VISIBLE ||
                costCategoriesView.findViewById(R.id.expense_detail_dim4).getVisibility() == View.VISIBLE ||
                costCategoriesView.findViewById(R.id.expense_detail_dim5).getVisibility() == View.VISIBLE ||
                costCategoriesView.findViewById(R.id.expense_detail_dim6).getVisibility() == View.VISIBLE ||
                costCategoriesView.findViewById(R.id.expense_detail_dim7).getVisibility() == View.VISIBLE ||
                costCategoriesView.findViewById(R.id.expense_detail_tax_code).getVisibility() == View.VISIBLE ||
                costCategoriesView.findViewById(R.id.expense_detail_tax_system).getVisibility() == View.VISIBLE;
    }

    /**
     * Binds every view before decorateCostCategories and setNumericEditTextInputAttributes, which
     * use mainView and the amount/quantity fields. setAddToClaimButton and setSaveButton read
     * mExternalTransactionBase, so onCreate must already have set it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CommonLog.info(getClass().getName(), "onCreateView");
        container.setBackgroundColor(UIFunctionality.getColor(getContext(), R.color.greyBlue));
        View view = inflater.inflate(R.layout.fragment_expense_details, container, false);
        mainView = view.findViewById(R.id.mainView);
        mExpenseTypeRow = view.findViewById(R.id.expenseTypeLayout);
        mDetailLayout = view.findViewById(R.id.expenseLayout);
        mExpenseProgressBar = view.findViewById(R.id.expenseProgressBar);
        mDetailPhotoDelete = (Button) view.findViewById(R.id.expensePhotoDelete);
        mDetailPhotoDelete.setText(DynamicPreference.getTitle(getContext(), 78));
        setAddToClaimButton(view);
        setSaveButton(view);
        mExpenseTypeText = (TextView) mExpenseTypeRow.findViewById(R.id.expenseTypeText);
        TextView generalDetailsLabel = (TextView) mDetailLayout.findViewById(R.id.expenseGeneralDetailsLabel);
        generalDetailsLabel.setText(ExpensesDynamicPreference.getTitle(getContext(), 291));
        mDateRow = mDetailLayout.findViewById(R.id.expenseDateRow);
        mDateLabel = (TextView) mDetailLayout.findViewById(R.id.expenseDateLabel);
        mDateText = (EditText) mDetailLayout.findViewById(R.id.expenseDateText);
        mDescriptionRow = mDetailLayout.findViewById(R.id.expenseDescriptionRow);
        mDescriptionLabel = (TextView) mDetailLayout.findViewById(R.id.expenseDescriptionLabel);
        mDescriptionText = (EditText) mDetailLayout.findViewById(R.id.expenseDescriptionText);
        mAmountRow = mDetailLayout.findViewById(R.id.expenseAmountRow);
        mAmountLabel = (TextView) mAmountRow.findViewById(R.id.expenseAmountLabel);
        mAmountText = (EditText) mAmountRow.findViewById(R.id.expenseAmountText);
        mQuantityRow = mDetailLayout.findViewById(R.id.expenseQuantityRow);
        mQuantityLabel = (TextView) mQuantityRow.findViewById(R.id.expenseQuantityLabel);
        mQuantityText = (EditText) mQuantityRow.findViewById(R.id.expenseQuantityText);
        mCurrencyRow = mDetailLayout.findViewById(R.id.expenseCurrencyRow);
        mCurrencyLabel = (TextView) mCurrencyRow.findViewById(R.id.expenseCurrencyLabel);
        mCurrencyText = (EditText) mCurrencyRow.findViewById(R.id.expenseCurrencyText);
        mVatRow = mDetailLayout.findViewById(R.id.expenseVatRow);
        mVatLabel = (TextView) mVatRow.findViewById(R.id.expenseVatLabel);
        mVatText = (EditText) mVatRow.findViewById(R.id.expenseVatText);
        decorateCostCategories();
        View photoSectionView = view.findViewById(R.id.photoSection);
        mDetailPhoto = (ImageView) photoSectionView.findViewById(R.id.expensePhoto);
        mPhotoButtonsLayout = (RelativeLayout) photoSectionView.findViewById(R.id.photoButtons);
        mDetailPhotoInsert = (Button) mPhotoButtonsLayout.findViewById(R.id.expensePhotoInsert);
        mAddPhotoContainer = (RelativeLayout) view.findViewById(R.id.addPhotoContainer);
        mAddPhotoLabel = (TextView) view.findViewById(R.id.addPhotoLabel);
        mFileContainer = (RelativeLayout) view.findViewById(R.id.fileContainer);
        mFileLabel = (TextView) view.findViewById(R.id.fileLabel);
        setNumericEditTextInputAttributes();
        // Initial attachment load, skipped if a bitmap is already shown. With an existing URI it
        // either reloads (the view was recreated) or decodes from storage. Otherwise, for an
        // upload record whose documentToAdd has a file name, it resolves a URI from that name and
        // shows the PDF entry or the bitmap.
        if (!isPhotoLoaded()) {
            if (mImageUri != null) {
                if (mPhotoAlreadyLoaded) {
                    reloadAttachment();
                } else {
                    updatePhotoSection(getBitmapFromStorage(mImageUri.toString()));
                }
                // An image URI with no known type is treated as camera-backed, so reloadAttachment
                // reloads it from the URI.
                if (mTypeOfPhotoShown == sPHOTO_NONE) {
                    mTypeOfPhotoShown = sPHOTO_FROM_CAMERA;
                }
            } else if (isSyncingExpenseWithError()) {
                Uri uri = getUriFromDocumentUpload();
                if (uri != null) {
                    // A PDF goes through updatePdfInfo, which sets sFILE_FROM_DEVICE, so the
                    // sPHOTO_NONE check below leaves it alone.
                    String mimeType = ExpensesFileFunctionality.getInstance().getMimeTypeFromUri(getActivity(), uri);
                    if (mimeType != null && mimeType.equals("application/pdf")) {
                        updatePdfInfo(uri);
                        updatePhotoSection(null);
                    } else {
                        updatePhotoSection(getBitmapFromStorage(uri.toString()));
                    }
                }
                // Marks the attachment as handled, so the updateScreenValues in onResume calls
                // reloadAttachment instead of updateDocumentSync.
                mPhotoAlreadyLoaded = true;
                if (mTypeOfPhotoShown == sPHOTO_NONE) {
                    mTypeOfPhotoShown = sPHOTO_FROM_CAMERA;
                }
            }
        }
        // Listeners are attached on each view creation, after the fields they touch are bound.
        addExpenseTypeListener();
        addPhotoListener();
        addPhotoInsertListener();
        addFileListener();
        addPhotoDeleteListener();
        addDateListener();
        addDescriptionListener();
        addAmountListener();
        addQuantityListener();
        addVatListener();
        addSaveExpenseListener();
        addAddToClaimListener();
        return view;
    }

    /**
     * Runs after any picker screen returns. decorateFields must run before updateScreenValues,
     * because the update*TextView methods write only rows that are already VISIBLE. The lock error
     * is cleared on each resume, so deleteExpense can proceed until manageLockError sets it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        CommonLog.info(getClass().getName(), "onResume");
        mCallBackITitle.setTitleFromFragment(ExpensesDynamicPreference.getTitle(getContext(), 216), mCallBackITitle.getTitlePathLevel(this));
        mCallBackIMenu.updateMenu();
        mCallBackISync.setLockError(false);
        // Re-applies row visibility and editability, which depend on the expense type that may
        // have just changed on another screen.
        decorateFields();
        updateScreenValues();
        updateDetailCardVisibility();
        isSavedOrDeletedAction = false;
        updateAddToClaimButtonState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The snackbar and soft keyboard are dismissed so they do not stay over the next screen.
        hideSnackBar();
        hideKeyboard();
    }

    /**
     * Recycles the shown bitmap. Any exception, such as mDetailPhoto being null when no view was
     * ever created, is only logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            Drawable drawable = mDetailPhoto.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) drawable).getBitmap();
                if (b != null) {
                    b.recycle();
                }
            }
        }
        catch (Exception e) {
            CommonLog.error(getClass().getName(), "Problem when recycling Bitmap: " + e.getMessage());
        }
    }

    /**
     * Only RESULT_OK results are handled. Request 1 is a camera capture that reads from the
     * mImageUri set by launchCamera, request 2 is a gallery pick whose URI comes in the intent,
     * and request 3 is a file chooser result. Each successful branch marks the document as present
     * and changed, which disables add-to-claim.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    mLaunchingCamera = false;
                    if (mImageUri != null) {
                        mHasDocument = true;
                        mDocumentHasChanged = true;
                        // Re-encodes the captured image within the size limit and may swap
                        // mImageUri to the saved copy. It must run before reloadAttachment so that
                        // the compressed file is what gets shown.
                        compressBitmapAndUpdateUri();
                        mTypeOfPhotoShown = sPHOTO_FROM_CAMERA;
                        reloadAttachment();
                    }
                    break;
                }
                case 2: {
                    if (data != null) {
                        mImageUri = data.getData();
                        if (mImageUri != null) {
                            mHasDocument = true;
                            mDocumentHasChanged = true;
                            compressBitmapAndUpdateUri();
                            mTypeOfPhotoShown = sPHOTO_FROM_GALLERY;
                            updatePhotoSection(getBitmapFromStorage(mImageUri.toString()));
                        }
                    }
                    break;
                }
                case 3: {
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            // readFile returns null when the content cannot be read. The branch
                            // then only reloads the current attachment.
                            DocumentUpload documentUpload = readFileFromUri(uri);
                            Context context = getContext();
                            if (documentUpload != null && context != null) {
                                int maxFileSize = ExpensesDynamicPreference.getMaxFileSize(context);
                                // The preference is in KB, and it is compared with the encoded
                                // content's character count. For example, a max of 2048 allows up
                                // to 2,097,152 characters; anything longer shows the too-large
                                // dialog and the attachment is left unchanged.
                                if (documentUpload.fileContent.length() > maxFileSize * 1024) {
                                    createTooLargeFileDialogError(maxFileSize);
                                } else if (documentUpload.fileContent.length() > 0) {
                                    // Saves the content to local storage, and mImageUri then
                                    // points at that copy rather than at the chooser's URI.
                                    mImageUri = ExpensesFileFunctionality.getInstance().saveFileContent(context, documentUpload.fileName, documentUpload.fileContent);
                                    updateFileInfo(documentUpload.fileName, documentUpload.fileContent);
                                    mTypeOfPhotoShown = sFILE_FROM_DEVICE;
                                    mHasDocument = true;
                                    mDocumentHasChanged = true;

                                }
                            }
                            // Runs even when the file was rejected, so the view redisplays
                            // whatever attachment state is current.
                            reloadAttachment();
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Delegates to the file helper. A null result is handled by the caller in onActivityResult.
     */
    protected DocumentUpload readFileFromUri(Uri uri) {
        return ExpensesFileFunctionality.getInstance().readFile(getContext(), uri);
    }

    /**
     * The menu is cleared and re-inflated on each prepare. The trash item's visibility follows
     * isExpenseEditable as last set in decorateFields. Without an activity, the menu is left
     * empty.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        Activity activity = getActivity();
        if (activity != null) {
            activity.getMenuInflater().inflate(R.menu.trash, menu);
            menu.findItem(R.id.menuTrash).setVisible(isExpenseEditable);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Trash is handled here whatever the superclass returned, and then it reports the item as
        // consumed.
        boolean ret = super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.menuTrash:
                deleteExpense();
                ret = true;
                break;
        }

        return ret;
    }

    /**
     * Entry point for values picked on another screen. The type string must parse as an int, or
     * Integer.valueOf throws NumberFormatException. Only TYPE_CURRENCY is handled, and it passes
     * clearIfNotEditable false so the picked code is always shown.
     */
    public void updateValue(String type, Value value) {
        int intType = Integer.valueOf(type);
        switch (intType) {
            case TYPE_CURRENCY: {
                updateDetailCurrency(value.value, false);
                break;
            }
        }
    }

    /**
     * Applies the per-field app setup to every general row: visibility, enabled state and label.
     * It also picks a default expense type when none is set and recomputes attachment-action
     * visibility and the delete menu state. Rows are also fixed when the expense is pending
     * deletion, except the expense type row, which only gets its visibility.
     */
    public void decorateFields() {
        boolean isBeingDeleted = isExpenseBeingDeleted();
        AppSetup appSetup = readAppSetup();
        AppSetup editExpenseAppSetup = AppSetup.getAppSetupFromList(appSetup != null ? appSetup.children : null, "EditExpense");
        List<AppSetup> editExpenseChildren = editExpenseAppSetup != null ? editExpenseAppSetup.children : null;
        AppSetup expenseTypeAppSetup = AppSetup.getAppSetupFromList(editExpenseChildren, "EditExpense_ExpenseType");
        AppSetup dateAppSetup = AppSetup.getAppSetupFromList(editExpenseChildren, "EditExpense_Date");
        AppSetup descriptionAppSetup = AppSetup.getAppSetupFromList(editExpenseChildren, "EditExpense_Description");
        AppSetup quantityAppSetup = AppSetup.getAppSetupFromList(editExpenseChildren, "EditExpense_Quantity");
        AppSetup currencyAppSetup = AppSetup.getAppSetupFromList(editExpenseChildren, "EditExpense_Currency");
        AppSetup amountAppSetup = AppSetup.getAppSetupFromList(editExpenseChildren, "EditExpense_Amount");
        AppSetup vatAppSetup = AppSetup.getAppSetupFromList(editExpenseChildren, "EditExpense_Vat");
        AppSetup deleteExpenseAppSetup = AppSetup.getAppSetupFromList(editExpenseChildren, "EditExpense_DeleteExpense");
        AppSetup deleteOrChangeAttachmentAppSetup = AppSetup.getAppSetupFromList(editExpenseChildren, "EditExpense_DeleteOrChangeAttachment");
        decorateRow(mExpenseTypeRow, null, null, expenseTypeAppSetup, true, false, -1);
        // A default expense type from the setup applies only when no type is selected yet. It goes
        // through updateExpenseType, so description, currency and cost categories are adjusted as
        // well.
        if (mExpenseType == null && expenseTypeAppSetup != null && expenseTypeAppSetup.defaultValue != null) {
            updateExpenseType(ExpensesDynamicPreference.getExpenseType(getActivity(), expenseTypeAppSetup.defaultValue));
        }
        decorateRow(mDateRow, mDateLabel, mDateText, dateAppSetup, true, isBeingDeleted, 166);
        decorateRow(mDescriptionRow, mDescriptionLabel, mDescriptionText, descriptionAppSetup, true, isBeingDeleted, 97);
        // With no type selected, quantity and amount are both shown. Otherwise each follows the
        // type's usesQuantity and usesAmount flags.
        decorateRow(mQuantityRow, mQuantityLabel, mQuantityText, quantityAppSetup, mExpenseType == null || mExpenseType.usesQuantity, isBeingDeleted, -1);
        // Replaces the label decorateRow just set (with title id -1) with the quantity label,
        // which may carry a mileage unit.
        mQuantityLabel.setText(getQuantityLabelText(quantityAppSetup != null ? quantityAppSetup.label : null));
        decorateRow(mAmountRow, mAmountLabel, mAmountText, amountAppSetup, mExpenseType == null || mExpenseType.usesAmount, isBeingDeleted, 167);
        boolean canSetCurrency = isCurrencyEditable(isBeingDeleted, currencyAppSetup);
        // The currency row is always eligible to show. It is fixed whenever isCurrencyEditable
        // says no, and the click listener below is attached only in the editable case.
        decorateRow(mCurrencyRow, mCurrencyLabel, mCurrencyText, currencyAppSetup, true, !canSetCurrency, 168);
        addCurrencyListener(canSetCurrency);
        // The VAT row is shown only when ExpensesGeneralFunctionality.isCurrentBackend is true for
        // this context.
        decorateRow(mVatRow, mVatLabel, mVatText, vatAppSetup, ExpensesGeneralFunctionality.isCurrentBackend(getContext()), isBeingDeleted, 219);
        mAreAttachmentActionsHidden = mIsUrrs || (deleteOrChangeAttachmentAppSetup != null && deleteOrChangeAttachmentAppSetup.hidden);
        updatePhotoComponentsVisibility();
        // Chooses between two title ids for the delete label depending on isUnsyncedExpense.
        int labelTitleId = isUnsyncedExpense() ? 47 : 78;
        updateExpenseEditableValues(deleteExpenseAppSetup, labelTitleId);
    }

    /**
     * Currency is editable only when the expense is not pending deletion, the setup does not fix
     * it, and either the receipt is URRS, no type is set, or the type allows setting currency. For
     * example, a non-URRS expense whose type has canSetCurrency false gives false.
     */
    private boolean isCurrencyEditable(boolean isBeingDeleted, AppSetup currencyAppSetup) {
        boolean usesCurrency = mIsUrrs || mExpenseType == null || mExpenseType.canSetCurrency;
        boolean isVariable = currencyAppSetup == null || !currencyAppSetup.fixedValue;
        return !isBeingDeleted && usesCurrency && isVariable;
    }

    /**
     * A row is visible only when isShown is true and the setup does not hide it. Its text is
     * disabled when either the caller or the setup fixes the value. The label is the setup label
     * if non-empty, otherwise the title for titleId. Callers pass -1 only where the label is null
     * or is overwritten afterwards.
     */
    private void decorateRow(View row, TextView label, TextView text, AppSetup appSetup, boolean isShown, boolean isFixedValue, int titleId) {
        row.setVisibility(isShown && (appSetup == null || !appSetup.hidden) ? View.VISIBLE : View.GONE);
        boolean fixed = isFixedValue || (appSetup != null && appSetup.fixedValue);
        if (text != null) {
            text.setEnabled(!fixed);
            UIFunctionality.updateTextAppearance(text, R.style.EditText);
        }
        if (label != null) {
            label.setText(getLabel(appSetup != null ? appSetup.label : null, titleId));
        }
    }

    /**
     * Only ever hides the detail card, when the transaction is not valid to upload. Nothing here
     * makes it visible again.
     */
    private void updateDetailCardVisibility() {
        if (!mExternalTransactionBase.isValidToUpload()) {
            mDetailLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a bitmap scaled to the screen. Showing one clears mRemovedDocumentAdded so a later
     * save keeps the document. A null bitmap blanks the image only when there is no attachment
     * type; for PDFs, the old drawable stays but is hidden by updatePhotoComponentsVisibility. The
     * spinner is hidden, and labels and component visibility are refreshed after either case.
     */
    public void updatePhotoSection(Bitmap bitmap) {
        if (bitmap != null) {
            mDetailPhoto.setImageBitmap(ImageFunctionality.createScreenSizeScaledBitmap(getContext(), bitmap));
            mRemovedDocumentAdded = false;
        } else if (mTypeOfPhotoShown == sPHOTO_NONE) {
            mDetailPhoto.setImageResource(android.R.color.transparent);
        }
        updateSpinnerVisibility(View.GONE);
        updateAddPhotoContainer();
        updateFileLabel();
        updatePhotoComponentsVisibility();
    }

    /**
     * Add-to-claim is visible only for an ExternalTransactionData with a non-empty external id,
     * and only when claims are supported.
     */
    private void setAddToClaimButton(View view) {
        mAddToClaim = (Button) view.findViewById(R.id.add_to_claim);
        mAddToClaim.setText(ExpensesDynamicPreference.getTitle(getContext(), 282));
        mAddToClaim.setVisibility(isSyncedExpenses() && ExpensesGeneralFunctionality.supportsClaimsFunctionality(getContext()) ?
                View.VISIBLE : View.GONE);
    }

    /**
     * Called after every field edit. The button is enabled only while the transaction equals the
     * copy from onCreate and the attachment has not changed; otherwise it is disabled and greyed.
     */
    private void updateAddToClaimButtonState() {
        if (mExternalTransactionBase.isEqualToTransaction(mOriginalExternalTransactionBase) && !mDocumentHasChanged) {
            mAddToClaim.setEnabled(true);
            mAddToClaim.setTextColor(UIFunctionality.getColor(getContext(), R.color.blue));
        } else {
            mAddToClaim.setEnabled(false);
            mAddToClaim.setTextColor(UIFunctionality.getColor(getContext(), R.color.blue_opacity_40));
        }
    }

    /**
     * Save is hidden while the expense is pending deletion. It is disabled and greyed when the
     * transaction is not valid to upload.
     */
    private void setSaveButton(View view) {
        mSave = (Button) view.findViewById(R.id.save);
        mSave.setText(DynamicPreference.getTitle(getContext(), 23));
        mSave.setVisibility(isExpenseBeingDeleted() ? View.GONE : View.VISIBLE);
        if (mExternalTransactionBase.isValidToUpload()) {
            mSave.setEnabled(true);
        } else {
            mSave.setEnabled(false);
            mSave.setTextColor(UIFunctionality.getColor(getContext(), R.color.blue_opacity_40));
        }
    }

    /**
     * Limits the amount and quantity fields to digits, comma and dot, so either decimal separator
     * can be typed. The raw input type finally set is number with the decimal flag, and the cursor
     * is placed at the end of any existing text.
     */
    private void setNumericEditTextInputAttributes() {
        mAmountText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        mAmountText.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
        mAmountText.setRawInputType(InputType.TYPE_CLASS_PHONE);
        mAmountText.setSelection(mAmountText.getText().length());
        mAmountText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        mQuantityText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        mQuantityText.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
        mQuantityText.setRawInputType(InputType.TYPE_CLASS_PHONE);
        mQuantityText.setSelection(mQuantityText.getText().length());
        mQuantityText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    /**
     * containsPhoto decides between the add-photo placeholder and the attachment. A PDF attachment
     * shows the file container and any other attachment shows the image. The change/delete buttons
     * are hidden for URRS or setup-hidden actions, for an expense pending deletion, and for
     * mileage types.
     */
    private void updatePhotoComponentsVisibility() {
        boolean containsPhoto = containsPhoto();
        boolean fileSelected = mTypeOfPhotoShown == sFILE_FROM_DEVICE;
        boolean isBeingDeleted = isExpenseBeingDeleted();
        boolean isMileage = isMileageExpenseType();
        mAddPhotoContainer.setVisibility(containsPhoto ? View.GONE : View.VISIBLE);
        mDetailPhoto.setVisibility(containsPhoto && !fileSelected ? View.VISIBLE : View.GONE);
        mFileContainer.setVisibility(containsPhoto && fileSelected ? View.VISIBLE : View.GONE);
        String upperCaseChangeAttachmentTitle = ExpensesDynamicPreference.getTitle(getContext(), 214).toUpperCase();
        mDetailPhotoInsert.setText(upperCaseChangeAttachmentTitle);
        mDetailPhotoDelete.setVisibility(containsPhoto ? View.VISIBLE : View.GONE);
        mDetailPhotoInsert.setVisibility(containsPhoto ? View.VISIBLE : View.GONE);
        mPhotoButtonsLayout.setVisibility(mAreAttachmentActionsHidden || isBeingDeleted || isMileage ? View.GONE : View.VISIBLE);
    }

    /**
     * Loads the attachment for the transaction's type. For ExternalTransactionData it uses the
     * first stored document: memory cache first, then the stored PDF or bitmap, then a download.
     * For upload data it resolves the URI from documentToAdd and decodes it, or starts the URI
     * task when decoding fails. Upload data with only mHasDocument set shows the spinner while
     * content is awaited.
     */
    public void updateDocumentSync() {
        if ((mExternalTransactionBase instanceof ExternalTransactionData)) {
            ExternalTransactionData ExternalTransactionData = (ExternalTransactionData) mExternalTransactionBase;
            if (ExternalTransactionData != null && ExternalTransactionData.documents != null && !ExternalTransactionData.documents.isEmpty()) {
                DocumentInfo documentInfo = getFirstDocumentInfo();
                Boolean resourcesLoad = documentInfo != null;
                if (resourcesLoad) {
                    // Returns whether the memory cache could set the photo. A cache hit, or a
                    // device where the file system cannot be used, only records the
                    // sPHOTO_FROM_BITMAP_OR_FILE state.
                    boolean photoIsLoadedFromCache = MainApplication.getBitmapMemoryCache().setImageBitmapFromMemCache(getActivity(), documentInfo.documentId);
                    if (!photoIsLoadedFromCache && MainApplication.canUseFileSystem) {
                        if (documentInfo.mimeType.equals("application/pdf")) {
                            loadPdf(documentInfo);
                        } else {
                            loadBitmap(documentInfo);
                        }
                    } else {
                        mTypeOfPhotoShown = sPHOTO_FROM_BITMAP_OR_FILE;
                    }
                }
            }
        } else if (mExternalTransactionBase instanceof ExternalTransactionUploadData) {
            ExternalTransactionUploadData ExternalTransactionUploadData = (ExternalTransactionUploadData) mExternalTransactionBase;
            if (ExternalTransactionUploadData != null && ExternalTransactionUploadData.documentToAdd != null) {
                if (mImageUri == null) {
                    mImageUri = getUriFromDocumentUpload();
                }
                Bitmap bitmap = getBitmapFromStorage(mImageUri.toString());
                if (bitmap == null) {
                    // No decodable bitmap at the URI, so the content is loaded asynchronously from
                    // the URI by the task, which gets this fragment as its callback.
                    new GetDocumentFromUriAsyncTask(getActivity(), this, mImageUri).execute();
                } else if (!isPhotoLoaded()) {
                    mTypeOfPhotoShown = sPHOTO_FROM_BITMAP_OR_FILE;
                    updatePhotoSection(bitmap);
                }
            } else if (mHasDocument) {
                updateSpinnerVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows a stored PDF named from a title plus ".pdf" when it exists on the device by document
     * id. Otherwise the document is downloaded.
     */
    private void loadPdf(DocumentInfo documentInfo) {
        DocumentUpload documentUpload = ExpensesFileFunctionality.getInstance().readFileFromDocumentId(getContext(), documentInfo.documentId, documentInfo.mimeType);
        if (documentUpload != null) {
            mTypeOfPhotoShown = sFILE_FROM_DEVICE;
            updateFileInfo(ExpensesDynamicPreference.getTitle(getContext(), 271) + ".pdf", documentUpload.fileContent);
            updatePhotoSection(null);
        } else {
            downloadAttachment(documentInfo);
        }
    }

    /**
     * Shows a stored bitmap when it exists by document id and MIME type. Otherwise the document is
     * downloaded.
     */
    private void loadBitmap(DocumentInfo documentInfo) {
        Bitmap bitmap = ExpensesFileFunctionality.getInstance().getBitmapFromFileFromStorage(getActivity(), documentInfo.documentId, documentInfo.mimeType);
        if (bitmap != null) {
            mTypeOfPhotoShown = sPHOTO_FROM_BITMAP_OR_FILE;
            updatePhotoSection(bitmap);
        } else {
            downloadAttachment(documentInfo);
        }
    }

    /**
     * Appends ".pdf" unless the name already contains it anywhere. For example, "receipt" becomes
     * "receipt.pdf" and "receipt.pdf" is unchanged.
     */
    private void updateFileInfo(String filename, String fileContent) {
        mFileName = !filename.contains(".pdf") ? filename.concat(".pdf") : filename;
        mFileContent = fileContent;
    }

    /**
     * Without a network the spinner is left visible and nothing retries here. With a network, the
     * webservice task fetches the document and reports back through this fragment.
     */
    private void downloadAttachment(DocumentInfo documentInfo) {
        if (GeneralFunctionality.isNetworkAvailable(getActivity())) {
            new GetDocumentFromWebserviceAsyncTask(getActivity(), this, documentInfo).execute();
        } else {
            updateSpinnerVisibility(View.VISIBLE);
        }
    }

    /**
     * The description is replaced by the new type's template only when it is empty or still equals
     * the old type's template, so text typed by the user is kept. For example, a description equal
     * to the old template becomes the new template, while anything else is left. The check must
     * run before mExpenseType is replaced, because it compares against the old type.
     */
    public void updateExpenseType(ExpenseType expenseType) {
        if (expenseType != null &&
                (mExternalTransactionBase.description == null || mExternalTransactionBase.description.isEmpty() ||
                (mExpenseType != null && mExternalTransactionBase.description.compareTo(mExpenseType.transactionTemplateText) == 0))) {
            updateDetailDescription(expenseType.transactionTemplateText);
        }
        if (expenseType != null) {
            // An empty currency becomes the default code when the new type uses amounts, and ""
            // otherwise. A set currency is forced back to the default when the new type does not
            // allow setting currency.
            if (mExternalTransactionBase.currencyCode == null || mExternalTransactionBase.currencyCode.isEmpty()) {
                updateDetailCurrency(expenseType.usesAmount
                        ? ExpensesDynamicPreference.getDefaultCurrencyCode(getActivity()) : "", true);
            } else {
                if (!expenseType.canSetCurrency) {
                    updateDetailCurrency(ExpensesDynamicPreference.getDefaultCurrencyCode(getContext()), true);
                }
            }
            // Blanks any saved cost category value whose element the new type marks as not shown.
            clearCostCategoryValueIfNotShown(expenseType.dim1, mExternalTransactionBase.dim1);
            clearCostCategoryValueIfNotShown(expenseType.dim2, mExternalTransactionBase.dim2);
            clearCostCategoryValueIfNotShown(expenseType.dim3, mExternalTransactionBase.dim3);
            clearCostCategoryValueIfNotShown(expenseType.dim4, mExternalTransactionBase.dim4);
            clearCostCategoryValueIfNotShown(expenseType.dim5, mExternalTransactionBase.dim5);
            clearCostCategoryValueIfNotShown(expenseType.dim6, mExternalTransactionBase.dim6);
            clearCostCategoryValueIfNotShown(expenseType.dim7, mExternalTransactionBase.dim7);
            clearCostCategoryValueIfNotShown(expenseType.taxCode, mExternalTransactionBase.taxCode);
            clearCostCategoryValueIfNotShown(expenseType.taxSystem, mExternalTransactionBase.taxSystem);
        }

        mExpenseType = expenseType;
        // A null type also clears the transaction's type id.
        mExternalTransactionBase.expenseTypeId = mExpenseType != null ? mExpenseType.expenseTypeId : null;
        updateExpenseTypeTextView();
    }

    /**
     * Mutates the existing value in place to empty code and description. A null value or a null
     * element leaves it as it is.
     */
    private void clearCostCategoryValueIfNotShown(WSAccountingElement newWsAccountingElement, AttributeValue attributeValue) {
        if (attributeValue != null && newWsAccountingElement != null && !newWsAccountingElement.getShouldBeShown()) {
            attributeValue.setAttributeValue("");
            attributeValue.setDescription("");
        }
    }

    /**
     * The date, VAT, description and currency setters refresh their text views. The amount and
     * quantity setters do not, because their input comes from the text watcher on that same field.
     */
    public void updateDetailDate(Date date) {
        mExternalTransactionBase.date = date;
        updateDateTextView();
    }

    public void updateDetailVat(String vat) {
        mExternalTransactionBase.vat = vat;
        updateVatTextView();
    }

    public void updateDetailDescription(String description) {
        mExternalTransactionBase.description = description;
        updateDescriptionTextView();
    }

    public void updateDetailAmount(double amount) {
        mExternalTransactionBase.amount = amount;
    }

    public void updateDetailQuantity(double quantity) {
        mExternalTransactionBase.quantity = quantity;
    }

    /**
     * clearIfNotEditable true lets updateCurrencyTextView blank the field for types that do not
     * use amounts.
     */
    public void updateDetailCurrency(String currencyCode, boolean clearIfNotEditable) {
        mExternalTransactionBase.currencyCode = currencyCode;
        updateCurrencyTextView(clearIfNotEditable);
    }

    /**
     * Copies every transaction field into its view, refreshes the labels and shows any stored
     * error. The attachment is loaded only if no bitmap is shown: the first time through
     * updateDocumentSync, and after that through reloadAttachment.
     */
    private void updateScreenValues() {
        if (mExternalTransactionBase != null) {
            updateExpenseTypeTextView();
            updateDateTextView();
            updateDescriptionTextView();
            updateAmountTextView();
            updateQuantityTextView();
            updateCurrencyTextView(false);
            updateVatTextView();
            updateCostCategoriesView();
            updateAddPhotoContainer();
            updateFileLabel();
            updateErrorView();
            if (!isPhotoLoaded()) {
                if (!mPhotoAlreadyLoaded) {
                    updateDocumentSync();
                    mPhotoAlreadyLoaded = true;
                } else {
                    reloadAttachment();
                }
            }
        }
    }

    /**
     * Redisplays the attachment according to mTypeOfPhotoShown. sPHOTO_NONE clears it, camera and
     * gallery images reload from the URI through the memory cache, stored documents go back
     * through updateDocumentSync, and device files only refresh the PDF entry.
     */
    private void reloadAttachment() {
        switch (mTypeOfPhotoShown) {
            case sPHOTO_NONE:
                clearAttachment();
                break;
            case sPHOTO_FROM_CAMERA:
            case sPHOTO_FROM_GALLERY:
                if (mImageUri != null) {
                    MainApplication.getBitmapMemoryCache().loadBitmapFromUri(getActivity(), mImageUri);
                }
                break;
            case sPHOTO_FROM_BITMAP_OR_FILE:
                updateDocumentSync();
                break;
            case sFILE_FROM_DEVICE:
                updatePhotoSection(null);
                break;
        }
    }

    /**
     * Resets the attachment to none and sets mRemovedDocumentAdded, so saving drops or removes the
     * document. mImageUri survives only while a camera launch is pending.
     */
    private void clearAttachment() {
        mTypeOfPhotoShown = sPHOTO_NONE;
        mImageUri = mLaunchingCamera ? mImageUri : null;
        mHasDocument = false;
        mRemovedDocumentAdded = true;
        updatePhotoSection(null);
    }

    /**
     * Shows the type's icon and description, or a placeholder title in a grey style when no type
     * is selected.
     */
    private void updateExpenseTypeTextView() {
        ImageView expenseTypeIcon = (ImageView) mExpenseTypeRow.findViewById(R.id.expenseTypeIcon);
        ExpenseTypesAdapter.updateIcon(expenseTypeIcon, mExpenseType, false);
        mExpenseTypeText.setText(
                mExpenseType != null ? mExpenseType.description : ExpensesDynamicPreference.getTitle(getContext(), 235));
        mExpenseTypeText.setTextAppearance(getContext(), mExpenseType != null ? R.style.Unit4Subheading1 :
                R.style.Unit4Subheading1_Grey110);
    }

    /**
     * Shows an empty field when there is no date; otherwise it formats with the helper's format
     * code 2.
     */
    private void updateDateTextView() {
        mDateText.setText(mExternalTransactionBase.date != null ? DataFormatFunctionality.formatDateValue(mExternalTransactionBase.date,
                2) : "");
    }

    private void updateDescriptionTextView() {
        mDescriptionText.setText(mExternalTransactionBase.description != null ? mExternalTransactionBase.description : "");
    }

    /**
     * Amount and quantity are written only into visible rows. Hidden rows keep whatever text they
     * had.
     */
    private void updateAmountTextView() {
        if (mAmountRow.getVisibility() == View.VISIBLE) {
            mAmountText.setText(DataFormatFunctionality.formatDecimalValueWithMaximumFractionDigitsDefault(mExternalTransactionBase.amount));
        }
    }

    private void updateQuantityTextView() {
        if (mQuantityRow.getVisibility() == View.VISIBLE) {
            mQuantityText.setText(
                    DataFormatFunctionality.formatDecimalValueWithMaximumFractionDigitsDefault(mExternalTransactionBase.quantity));
        }
    }

    /**
     * The field is blank when asked to clear for a type that does not use amounts, or when there
     * is no code.
     */
    private void updateCurrencyTextView(boolean clearIfNotEditable) {
        if (mCurrencyRow.getVisibility() == View.VISIBLE) {
            mCurrencyText.setText(
                    (clearIfNotEditable && mExpenseType != null && !mExpenseType.usesAmount) || mExternalTransactionBase.currencyCode == null
                            ? "" : mExternalTransactionBase.currencyCode);
        }
    }

    private void updateVatTextView() {
        if (mVatRow.getVisibility() == View.VISIBLE) {
            mVatText.setText(mExternalTransactionBase.vat != null ? mExternalTransactionBase.vat : "");
        }
    }

    /**
     * Shows each cost category's description in its row. Null rows (the card was not built because
     * there was no expense type) and hidden rows are skipped.
     */
    private void updateCostCategoriesView() {
        updateCostCategoryView(mDim1Row, mDim1Text, mExternalTransactionBase.dim1);
        updateCostCategoryView(mDim2Row, mDim2Text, mExternalTransactionBase.dim2);
        updateCostCategoryView(mDim3Row, mDim3Text, mExternalTransactionBase.dim3);
        updateCostCategoryView(mDim4Row, mDim4Text, mExternalTransactionBase.dim4);
        updateCostCategoryView(mDim5Row, mDim5Text, mExternalTransactionBase.dim5);
        updateCostCategoryView(mDim6Row, mDim6Text, mExternalTransactionBase.dim6);
        updateCostCategoryView(mDim7Row, mDim7Text, mExternalTransactionBase.dim7);
        updateCostCategoryView(mTaxCodeRow, mTaxCodeText, mExternalTransactionBase.taxCode);
        updateCostCategoryView(mTaxSystemRow, mTaxSystemText, mExternalTransactionBase.taxSystem);
    }

    private void updateCostCategoryView(View dimView, EditText dimTextView, AttributeValue dimAttributeValue) {
        if (dimView != null && dimView.getVisibility() == View.VISIBLE) {
            dimTextView.setText(dimAttributeValue != null ? dimAttributeValue.getDescription() : "");
        }
    }

    /**
     * Shows or hides the progress spinner. It is also reachable through the interface method it
     * overrides.
     */
    @Override
    public void updateSpinnerVisibility(int visibility) {
        mExpenseProgressBar.setVisibility(visibility);
    }

    public void updateAddPhotoContainer() {
        mAddPhotoLabel.setText(ExpensesDynamicPreference.getTitle(getContext(), 269).toUpperCase());
    }

    /**
     * A null file name leaves the label empty.
     */
    public void updateFileLabel() {
        mFileLabel.setText(mFileName);
    }

    /**
     * URRS receipts take their error from the stored receipt response for the receipt id. Other
     * expenses take the stored upload response error. In both cases showError ignores a null or
     * empty message.
     */
    private void updateErrorView() {
        if (mIsUrrs) {
            ReceiptResponse receiptResponse = mDbManager.getReceiptResponseByReceiptId(((URRSTransactionUploadData) mExternalTransactionBase).receiptResponseId);
            if (receiptResponse != null && receiptResponse.hasError()) {
                String error = receiptResponse.getErrorAsString(getContext());
                showError(error);
            }
        } else {
            String errorOfExpense = getErrorFromDatabase();
            showError(errorOfExpense);
        }
    }

    /**
     * Shows a red snackbar at most once per instance, and only for a non-empty message.
     */
    private void showError(String error) {
        if (!mHasErrorBeenShown && error != null && !error.isEmpty()) {
            mSnackBar = NotificationHelper.createSnackBar(mainView, error, false, NotificationHelper.SnackBarColor.NEGATIVE);
            mSnackBar.show();
            mHasErrorBeenShown = true;
        }
    }

    /**
     * Only upload records carry an upload id. The stored message is returned only for a failed
     * response with a non-empty message; otherwise the result is null.
     */
    private String getErrorFromDatabase() {
        String uploadId = mExternalTransactionBase instanceof ExternalTransactionUploadData ? ((ExternalTransactionUploadData) mExternalTransactionBase).uploadId : null;
        if (uploadId != null) {
            ExternalTransactionResponseBase responseError = mDbManager.getExternalTransactionResponse(uploadId);
            if (responseError != null && !responseError.isSuccess && !responseError.errorMessage.isEmpty()) {
                return responseError.errorMessage;
            }
        }
        return null;
    }

    /**
     * When the lock error concerns this expense's upload id, it shows the lock title once and
     * flags the lock on the host. deleteExpense refuses to open while the lock is flagged, and
     * onResume clears it.
     */
    public void manageLockError(String curUploadId) {
        if (!mHasErrorSyncBeenShown && isSameUploadId(curUploadId)) {
            String message = ExpensesDynamicPreference.getTitle(getActivity(), 196);
            showError(message);
            mCallBackISync.setLockError(true);
        }
    }

    /**
     * True only for upload records whose upload id equals the given id.
     */
    private boolean isSameUploadId(String curUploadId) {
        return mExternalTransactionBase instanceof ExternalTransactionUploadData &&
                ((ExternalTransactionUploadData) mExternalTransactionBase).uploadId.compareTo(curUploadId) == 0;
    }

    /**
     * Opens the expense type list with the mileage flag and the current type id. For URRS receipts
     * it also passes the receipt's suggestion list. The chosen type comes back through
     * updateExpenseType.
     */
    private void addExpenseTypeListener() {
        mExpenseTypeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExpenseTypesFragment expenseTypesFragment = new ExpenseTypesFragment();
                Bundle args = new Bundle();
                args.putBoolean("IsMileage", mIsMileageOriginally);
                if (mExpenseType != null) {
                    args.putString("SelectedExpenseTypeId", mExpenseType.expenseTypeId);
                }
                if (mIsUrrs) {
                    args.putBoolean("IsUrrs", true);
                    args.putParcelableArrayList("ExpenseTypeSuggestionList",
                            ((URRSTransactionUploadData) mExternalTransactionBase).expenseTypeSuggestionList);
                }
                expenseTypesFragment.setArguments(args);
                mCallBackITransition.addFragment(expenseTypesFragment, "ExpenseTypesFragment");
            }
        });
    }

    /**
     * Clears the attachment and marks it changed, so add-to-claim becomes disabled at the next
     * state check.
     */
    private void addPhotoDeleteListener() {
        mDetailPhotoDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearAttachment();
                mDocumentHasChanged = true;
            }
        });
    }

    /**
     * Opens a new picker only when no dialog is currently showing, so repeated taps do not stack
     * dialogs. The picker starts at the transaction's date, or at now when there is none.
     */
    private void addDateListener() {
        mDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDialog == null || mDialog.getDialog() == null || !mDialog.getDialog().isShowing()) {
                    Calendar calendar = Calendar.getInstance();
                    if (mExternalTransactionBase != null && mExternalTransactionBase.date != null) {
                        calendar.setTime(mExternalTransactionBase.date);
                    }
                    createDatePickerDialog(calendar);
                }
            }
        });
    }

    private void addDescriptionListener() {
        mDescriptionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchDescriptionFragment();
            }
        });
    }

    /**
     * Passes the current description text to the editor screen.
     */
    private void launchDescriptionFragment() {
        Bundle args = new Bundle();
        args.putString("Description", mDescriptionText.getText().toString());
        ExpensesDescriptionFragment expensesDescriptionFragment = new ExpensesDescriptionFragment();
        expensesDescriptionFragment.setArguments(args);
        mCallBackITransition.addFragment(expensesDescriptionFragment, "ExpensesDescriptionFragment");
    }

    /**
     * With a URI it opens the image directly (content scheme) or after turning the file path into
     * a shareable URI. With no URI it opens the first stored document by id for
     * ExternalTransactionData, or the documentToAdd file for upload records, and only when the
     * file system can be used. Any exception is logged and nothing opens.
     */
    private void addPhotoListener() {
        mDetailPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (mImageUri != null) {
                        if (mImageUri.getScheme() != null && mImageUri.getScheme().equals(sSCHEME_CONTENT)) {
                            ExpenseDetailsFragment.this.startActivity(GeneralFunctionality.createIntentForOpeningAnImage(mImageUri));
                        } else {
                            File file = new File(mImageUri.toString());
                            Uri uri = ExpensesFileFunctionality.getInstance().getUri(getContext(), file);
                            ExpenseDetailsFragment.this.startActivity(GeneralFunctionality.createIntentForOpeningAnImage(uri));
                        }
                    } else {
                        if (mExternalTransactionBase instanceof ExternalTransactionData) {
                            DocumentInfo documentInfo = getFirstDocumentInfo();
                            if (documentInfo != null && MainApplication.canUseFileSystem) {
                                ExpenseDetailsFragment.this.startActivity(ExpensesFileFunctionality.getInstance()
                                        .createIntentForOpeningAFile(getActivity(), documentInfo.documentId, documentInfo.mimeType));
                            }
                        } else if (mExternalTransactionBase instanceof ExternalTransactionUploadData && MainApplication.canUseFileSystem) {
                            openImageFromDocumentUpload();
                        }
                    }
                } catch (Exception e) {
                    CommonLog.error(getClass().getName(), "Problem when opening image" + e.toString());
                }
            }
        });
    }

    /**
     * Writes the amount only while the field has focus, so the setText in updateAmountTextView
     * does not feed back into the transaction or toggle add-to-claim.
     */
    private void addAmountListener() {
        mAmountText.addTextChangedListener(new NumericEditTextWatcher(mAmountText) {
            @Override
            public void onTextChanged(Double amount) {
                if (mAmountText.hasFocus()) {
                    updateDetailAmount(amount);
                    updateAddToClaimButtonState();
                }
            }
        });
    }

    /**
     * Same focus rule as the amount watcher, so programmatic updates to the quantity text are
     * ignored.
     */
    private void addQuantityListener() {
        mQuantityText.addTextChangedListener(new NumericEditTextWatcher(mQuantityText) {
            @Override
            public void onTextChanged(Double quantity) {
                if (mQuantityText.hasFocus()) {
                    updateDetailQuantity(quantity);
                    updateAddToClaimButtonState();
                }
            }
        });
    }

    /**
     * The picker listener is attached only when currency is editable, as decided in
     * decorateFields.
     */
    private void addCurrencyListener(boolean canSetCurrency) {
        if (canSetCurrency) {
            mCurrencyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchCurrencyFragment();
                }
            });
        }
    }

    /**
     * Passes the shown currency code. URRS receipts also pass their currency suggestion list.
     */
    private void launchCurrencyFragment() {
        Bundle args = new Bundle();
        args.putString("SelectedCurrencyCode", mCurrencyText.getText().toString());
        if (mIsUrrs) {
            args.putBoolean("IsUrrs", true);
            args.putParcelableArrayList("CurrencySuggestionList",
                    ((URRSTransactionUploadData) mExternalTransactionBase).currencySuggestionList);
        }
        ExpensesCurrencyFragment expensesCurrencyFragment = new ExpensesCurrencyFragment();
        expensesCurrencyFragment.setArguments(args);
        mCallBackITransition.addFragment(expensesCurrencyFragment, "ExpensesCurrencyFragment");
    }

    private void addVatListener() {
        mVatText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchVatFragment();
            }
        });
    }

    /**
     * Passes the shown VAT text. URRS receipts also pass their VAT suggestion list.
     */
    private void launchVatFragment() {
        Bundle args = new Bundle();
        args.putString("SelectedVat", mVatText.getText().toString());
        if (mIsUrrs) {
            args.putBoolean("IsUrrs", true);
            args.putParcelableArrayList("VatSuggestionList",
                    ((URRSTransactionUploadData) mExternalTransactionBase).vatSuggestionList);
        }
        ExpensesVatFragment expensesVatFragment = new ExpensesVatFragment();
        expensesVatFragment.setArguments(args);
        mCallBackITransition.addFragment(expensesVatFragment, "ExpensesVatFragment");
    }

    /**
     * Both the change button and the empty placeholder open the same source popup, each with its
     * own listener instance.
     */
    private void addPhotoInsertListener() {
        mDetailPhotoInsert.setOnClickListener(getPhotoInsertListener());
        mAddPhotoContainer.setOnClickListener(getPhotoInsertListener());
    }

    private void addFileListener() {
        mFileContainer.setOnClickListener(getFileContainerListener());
    }

    private void addSaveExpenseListener() {
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAndCloseDetail();
            }
        });
    }

    /**
     * Only ExternalTransactionData can be linked to claims. For any other type the click does
     * nothing.
     */
    private void addAddToClaimListener() {
        mAddToClaim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mExternalTransactionBase instanceof ExternalTransactionData) {
                    LinkClaimsFragment linkClaimsFragment = LinkClaimsFragment.Companion.newInstance((ExternalTransactionData) mExternalTransactionBase);
                    mCallBackITransition.addFragment(linkClaimsFragment, "LinkClaimsFragments");
                }
            }
        });
    }

    /**
     * Only the first document is ever considered. Any further documents on the transaction are
     * ignored by every caller.
     */
    private DocumentInfo getFirstDocumentInfo() {
        DocumentInfo documentInfo = null;
        if (mExternalTransactionBase instanceof ExternalTransactionData) {
            ExternalTransactionData externalTransactionData = (ExternalTransactionData) mExternalTransactionBase;
            if (externalTransactionData != null && externalTransactionData.documents != null && !externalTransactionData.documents.isEmpty()) {
                documentInfo = externalTransactionData.documents.get(0);
            }
        }
        return documentInfo;
    }

    /**
     * Opens the documentToAdd file. The MIME type is guessed from the name's extension and
     * standardised, and the file is looked up by its base name without the extension.
     */
    private void openImageFromDocumentUpload() {
        Uri url = getUriFromDocumentUpload();
        File file = new File(url.toString());
        String extension = ExpensesFileFunctionality.getFileExtension(url.toString());
        String typeBasedOnExtension = URLConnection.guessContentTypeFromName(url.toString());
        String mimeType = ExpensesFileFunctionality.standardiseMimeType(typeBasedOnExtension, extension);
        ExpenseDetailsFragment.this.startActivity(ExpensesFileFunctionality.getInstance().createIntentForOpeningAFile(getActivity(),
                ExpensesFileFunctionality.removeFileExtension(file.getName()), mimeType));
    }

    /**
     * Takes a value picked for an accounting attribute. First, every field whose element has that
     * attribute id is replaced with a fresh empty value, so the following calls never write into
     * null. Then the picked code and description are copied into each matching field. mExpenseType
     * must be set.
     */
    public void updateAccountingInfo(String attributeId, AttributeValue attributeValue) {
        initCostCategory(attributeId);
        updateCostCategoryValue(attributeId, mExpenseType.dim1, mExternalTransactionBase.dim1, attributeValue);
        updateCostCategoryValue(attributeId, mExpenseType.dim2, mExternalTransactionBase.dim2, attributeValue);
        updateCostCategoryValue(attributeId, mExpenseType.dim3, mExternalTransactionBase.dim3, attributeValue);
        updateCostCategoryValue(attributeId, mExpenseType.dim4, mExternalTransactionBase.dim4, attributeValue);
        updateCostCategoryValue(attributeId, mExpenseType.dim5, mExternalTransactionBase.dim5, attributeValue);
        updateCostCategoryValue(attributeId, mExpenseType.dim6, mExternalTransactionBase.dim6, attributeValue);
        updateCostCategoryValue(attributeId, mExpenseType.dim7, mExternalTransactionBase.dim7, attributeValue);
        updateCostCategoryValue(attributeId, mExpenseType.taxCode, mExternalTransactionBase.taxCode, attributeValue);
        updateCostCategoryValue(attributeId, mExpenseType.taxSystem, mExternalTransactionBase.taxSystem, attributeValue);
    }

    private void initCostCategory(String attributeId) {
        if (mExpenseType.dim1 != null && attributeId.equals(mExpenseType.dim1.getAttributeId())) {
            mExternalTransactionBase.dim1 = new AttributeValue("", "");
        }
        if (mExpenseType.dim2 != null && attributeId.equals(mExpenseType.dim2.getAttributeId())) {
            mExternalTransactionBase.dim2 = new AttributeValue("", "");
        }
        if (mExpenseType.dim3 != null && attributeId.equals(mExpenseType.dim3.getAttributeId())) {
            mExternalTransactionBase.dim3 = new AttributeValue("", "");
        }
        if (mExpenseType.dim4 != null && attributeId.equals(mExpenseType.dim4.getAttributeId())) {
            mExternalTransactionBase.dim4 = new AttributeValue("", "");
        }
        if (mExpenseType.dim5 != null && attributeId.equals(mExpenseType.dim5.getAttributeId())) {
            mExternalTransactionBase.dim5 = new AttributeValue("", "");
        }
        if (mExpenseType.dim6 != null && attributeId.equals(mExpenseType.dim6.getAttributeId())) {
            mExternalTransactionBase.dim6 = new AttributeValue("", "");
        }
        if (mExpenseType.dim7 != null && attributeId.equals(mExpenseType.dim7.getAttributeId())) {
            mExternalTransactionBase.dim7 = new AttributeValue("", "");
        }
        if (mExpenseType.taxCode != null && attributeId.equals(mExpenseType.taxCode.getAttributeId())) {
            mExternalTransactionBase.taxCode = new AttributeValue("", "");
        }
        if (mExpenseType.taxSystem != null && attributeId.equals(mExpenseType.taxSystem.getAttributeId())) {
            mExternalTransactionBase.taxSystem = new AttributeValue("", "");
        }
    }

    /**
     * Copies the picked code and description into the field only when this element's attribute id
     * matches.
     */
    private void updateCostCategoryValue(String attributeId, WSAccountingElement wsAccountingElement, AttributeValue costCategoryValue,
                                         AttributeValue newAttributeValue) {
        if (wsAccountingElement != null && attributeId.equals(wsAccountingElement.getAttributeId())) {
            costCategoryValue.setAttributeValue(newAttributeValue.getAttributeValue());
            costCategoryValue.setDescription(newAttributeValue.getDescription());
        }
    }

    /**
     * Opens the list of values for one accounting element, starting from its current value.
     */
    private void openAccountingInformationListFragment(WSAccountingElement wsAccountingElement, AttributeValue attributeValue) {
        AccountingInformationListFragment accountingInformationListFragment =
                AccountingInformationListFragment.Companion.newInstance(wsAccountingElement, attributeValue);
        mCallBackITransition.addFragment(accountingInformationListFragment, "AccountingInformationListFragment");
    }

    /**
     * Used for the first stored document. When a context exists it appends ".pdf" to that
     * document's label in place, then forwards with an empty identifier and the document's id,
     * type and size.
     */
    @Override
    public void setDocument(String urlSchemeDocumentContent) {
        DocumentInfo documentInfo = getFirstDocumentInfo();
        if (documentInfo != null) {
            if (getContext() != null) {
                documentInfo.label = documentInfo.label + ".pdf";
            }
            setDocument("", urlSchemeDocumentContent, documentInfo.documentId, documentInfo.mimeType, documentInfo.label, documentInfo.dataSize);
        }
    }

    /**
     * Writes the content to storage only when the content and id are present, the file system can
     * be used and there is enough space, and it records the saved file name in preferences. A PDF
     * then shows the file entry. Other types only get marked as stored documents for the normal
     * image path to load. Errors are logged, and the state stays unchanged.
     */
    @Override
    public void setDocument(@NonNull String attachmentIdentifier, String urlSchemeDocumentContent, String attachmentInternalId, @NonNull String documentMimeType,
                            @NonNull String documentLabel, long documentSize) {
        try {
            if (urlSchemeDocumentContent != null && attachmentInternalId != null && MainApplication.canUseFileSystem &&
                    ExpensesFileFunctionality.getInstance().isEnoughSpace(getActivity(), documentSize)) {
                ExpensesFileFunctionality.getInstance().createFileInStorage(getActivity(), attachmentInternalId, documentMimeType, urlSchemeDocumentContent);
                ExpensesDynamicPreference.addSavedFile(getActivity(), ExpensesFileFunctionality.getInstance().createFilename(attachmentInternalId, documentMimeType));
                if (documentMimeType.equals("application/pdf")) {
                    mTypeOfPhotoShown = sFILE_FROM_DEVICE;
                    updateFileInfo(documentLabel, urlSchemeDocumentContent);
                    updatePhotoSection(null);
                } else {
                    mTypeOfPhotoShown = sPHOTO_FROM_BITMAP_OR_FILE;
                }
            }
        } catch (Exception e) {
            CommonLog.error(getClass().getName(), "Problem when creating file: " + e.toString());
        }
    }

    /**
     * Takes the content read by an async task, which the save paths later send.
     */
    @Override
    public void setFileContent(String fileContent) {
        mFileContent = fileContent;
    }

    /**
     * Re-encodes the image at mImageUri within the max resolution and a byte limit of max size
     * times 1024, then saves it and points mImageUri at the saved copy. If encoding returns null,
     * the URI and content are left unchanged.
     */
    public void compressBitmapAndUpdateUri() {
        String encodedFileFromURI = ImageFunctionality.encodeImageToBase64FromContentUri(getContext(), mImageUri,
                ExpensesDynamicPreference.getMaxResolution(getContext()), ExpensesDynamicPreference.getMaxFileSize(getContext()) * 1024);
        if (encodedFileFromURI != null) {
            mImageUri = ExpensesFileFunctionality.saveImage(encodedFileFromURI, mImageUri, getContext());
            mFileContent = encodedFileFromURI;
        }
    }

    /**
     * Treats the URI string as a file path. The MIME type comes from its extension and the bitmap
     * is looked up by the base name. For example, ".../abc.jpg" is looked up as "abc" with a JPEG
     * type.
     */
    private Bitmap getBitmapFromStorage(String uri) {
        Bitmap bitmap;
        File file = new File(uri);
        String extension = ExpensesFileFunctionality.getFileExtension(uri);
        String typeBasedOnExtension = URLConnection.guessContentTypeFromName(uri);
        String mimeType = ExpensesFileFunctionality.standardiseMimeType(typeBasedOnExtension, extension);
        bitmap = ExpensesFileFunctionality.getInstance().getBitmapFromFileFromStorage(getActivity(),
                ExpensesFileFunctionality.removeFileExtension(file.getName()), mimeType);
        return bitmap;
    }

    /**
     * Loads the first stored document's bitmap from the storage path, re-encodes it within the
     * size limit into mFileContent, and stores it as a new file named by the current time in
     * seconds. It returns that file, or null when there is no document.
     */
    private File saveBitmapFromDocumentInfo() {
        File file = null;
        DocumentInfo documentInfo = getFirstDocumentInfo();
        if (documentInfo != null) {
            Bitmap imageBitmap = getBitmapFromStorage(new File(ExpensesFileFunctionality.getInstance().getPath(getActivity()),
                    ExpensesFileFunctionality.getInstance().createFilename(documentInfo.documentId, documentInfo.mimeType)).getPath());
            mFileContent = ImageFunctionality.encodeBitmapToBase64(imageBitmap, ExpensesDynamicPreference.getMaxFileSize(getActivity()) * 1024);
            Long timeStamp = System.currentTimeMillis() / 1000;
            Uri imageUri = ExpensesFileFunctionality.getInstance().createFileInStorage(getActivity(),
                    timeStamp.toString(), documentInfo.mimeType, mFileContent);
            file = new File(imageUri.getPath());
        }
        return file;
    }

    /**
     * Closes only when saving produced a record: it broadcasts the expense-list update and map
     * reset actions, sets the saved flag and goes back. On a null result the screen stays open.
     */
    private void saveAndCloseDetail() {
        if (saveExternalTransaction(true) != null) {
            getActivity().sendBroadcast(new Intent("com.pelbefen.expenses.UPDATE_EXPENSE_LIST"));
            getActivity().sendBroadcast(new Intent("com.pelbefen.expenses.RESET_MAP"));
            isSavedOrDeletedAction = true;
            getActivity().onBackPressed();
        }
    }

    /**
     * Zeroes the values that do not apply before saving. Add mode builds or stores upload data,
     * and update mode builds an update record. It returns null when nothing was saved.
     */
    public Object saveExternalTransaction(boolean storeInDatabase) {
        Object externalTransactionUpload;
        correctExpenseValue();
        if (!mAction) {
            externalTransactionUpload = saveExternalTransactionUploadData(storeInDatabase);
        } else {
            externalTransactionUpload = saveExternalTransactionUpdateUploadData();
        }
        return externalTransactionUpload;
    }

    /**
     * Amount is zeroed when its field is empty or the type uses quantity, and quantity is zeroed
     * when its field is empty or the type uses amount. For example, a quantity-based type with
     * quantity 12 and a leftover amount of 30 is saved with amount 0.
     */
    private void correctExpenseValue() {
        if (EditTextUtil.isEmpty(mAmountText) || mExpenseType.usesQuantity) {
            mExternalTransactionBase.amount = 0;
        }
        if (EditTextUtil.isEmpty(mQuantityText) || mExpenseType.usesAmount) {
            mExternalTransactionBase.quantity = 0;
        }
    }

    /**
     * Upload records are updated in place: the document is dropped if it was removed, or its name,
     * path and content are refreshed. URRS receipts are then confirmed and other records stored,
     * and their upload error is cleared. ExternalTransactionData is wrapped into a new upload
     * record with an optional document, and stored only when storeInDatabase is set. Any other
     * type returns null.
     */
    public ExternalTransactionUploadData saveExternalTransactionUploadData(boolean storeInDatabase) {
        ExternalTransactionUploadData externalTransactionUpload;
        if (mExternalTransactionBase instanceof ExternalTransactionUploadData) {
            externalTransactionUpload = (ExternalTransactionUploadData) mExternalTransactionBase;
            if (mRemovedDocumentAdded) {
                externalTransactionUpload.documentToAdd = null;
            } else if (externalTransactionUpload.documentToAdd != null) {
                if (mImageUri != null) {
                    externalTransactionUpload.documentToAdd.fileName =
                            ExpensesFileFunctionality.removeFileExtension(new File(mImageUri.toString()).getName()) + getFileExtension();
                    externalTransactionUpload.documentToAdd.filePath = mImageUri.toString();
                }
                externalTransactionUpload.documentToAdd.fileContent = mFileContent;
            }
            if (mIsUrrs) {
                mUrrsReceiptActionManager.confirmPendingReceipt((URRSTransactionUploadData) externalTransactionUpload);
            } else {
                mDbManager.storeExternalTransactionUploadData(externalTransactionUpload);
                mDbManager.deleteUploadError(externalTransactionUpload.uploadId);
            }
        } else if (mExternalTransactionBase instanceof ExternalTransactionData) {
            try {
                DocumentUpload documentUpload = null;
                // A document is built only when there is an attachment type and content. A device
                // PDF uses mFileName. An image uses the URI file, or else a freshly re-saved copy
                // of the stored bitmap.
                if (mTypeOfPhotoShown != sPHOTO_NONE && mFileContent != null) {
                    if (mTypeOfPhotoShown == sFILE_FROM_DEVICE) {
                        documentUpload = new DocumentUpload(ExpensesFileFunctionality.removeFileExtension(mFileName) + getFileExtension(), mFileContent,
                                mImageUri != null ? mImageUri.getPath() : null);
                    } else {
                        File imageFile = mImageUri == null ? saveBitmapFromDocumentInfo() : new File(mImageUri.toString());
                        if (imageFile != null) {
                            documentUpload = new DocumentUpload(ExpensesFileFunctionality.removeFileExtension(imageFile.getName()) + getFileExtension(),
                                    mFileContent, mImageUri != null ? mImageUri.getPath() : imageFile.getPath());
                        }
                    }
                    // The document is attached only when it has a file path; otherwise the record
                    // is created without one.
                    externalTransactionUpload = new ExternalTransactionUploadData(mExternalTransactionBase, "",
                            documentUpload.filePath == null ? null : documentUpload);
                } else {
                    externalTransactionUpload = new ExternalTransactionUploadData(mExternalTransactionBase, "", null);
                }
                if (storeInDatabase) {
                    // Storing returns the new upload id, which is also used to clear any old error
                    // for it.
                    externalTransactionUpload.uploadId = mDbManager.storeExternalTransactionUploadData(externalTransactionUpload);
                    mDbManager.deleteUploadError(externalTransactionUpload.uploadId);
                }
            } catch (Exception e) {
                createSaveImageErrorDialog();
                externalTransactionUpload = null;
            }
        } else {
            externalTransactionUpload = null;
        }
        return externalTransactionUpload;
    }

    /**
     * .pdf for device files, .jpg for every other attachment type.
     */
    private String getFileExtension() {
        return mTypeOfPhotoShown == sFILE_FROM_DEVICE ? sPDF_EXTENSION : sJPG_EXTENSION;
    }

    /**
     * An existing update record gets a new document from mImageUri, or else the attached document
     * queued for removal. A removed attachment cancels the added document, and the record is
     * stored. Other types are first built as unstored upload data and then wrapped with the
     * external id and a removal list: the first document is removed when the attachment was
     * removed or replaced by a new URI, and nothing is removed otherwise.
     */
    public ExternalTransactionUpdateUploadData saveExternalTransactionUpdateUploadData() {
        ExternalTransactionUpdateUploadData externalTransactionUpdateUpload;
        if (mExternalTransactionBase instanceof ExternalTransactionUpdateUploadData) {
            externalTransactionUpdateUpload = (ExternalTransactionUpdateUploadData) mExternalTransactionBase;
            if (mImageUri != null) {
                String filename = ExpensesFileFunctionality.removeFileExtension(new File(mImageUri.toString()).getName()) + getFileExtension();
                externalTransactionUpdateUpload.documentToAdd = new DocumentUpload(filename, mFileContent);
            } else if (mAttachedDocument != null) {
                externalTransactionUpdateUpload.documentIdsToRemove = getDocumentsToRemove(mAttachedDocument);
            }
            if (mRemovedDocumentAdded) {
                externalTransactionUpdateUpload.documentToAdd = null;
            }
            mDbManager.storeExternalTransactionUpdateUploadData(externalTransactionUpdateUpload);
        } else {
            ExternalTransactionUploadData externalTransactionUpload = saveExternalTransactionUploadData(false);
            if (externalTransactionUpload != null && mExternalTransactionBase instanceof ExternalTransactionData) {
                if (mRemovedDocumentAdded) {
                    externalTransactionUpdateUpload = new ExternalTransactionUpdateUploadData(externalTransactionUpload,
                            ((ExternalTransactionData) mExternalTransactionBase).externalTransactionId,
                            getDocumentsToRemove(getFirstDocumentInfo()));
                } else {
                    externalTransactionUpdateUpload = new ExternalTransactionUpdateUploadData(externalTransactionUpload,
                            ((ExternalTransactionData) mExternalTransactionBase).externalTransactionId,
                            mImageUri != null ? getDocumentsToRemove(getFirstDocumentInfo()) : null);
                }
                // Storing assigns the update's upload id, and any old error for that id is
                // cleared.
                externalTransactionUpdateUpload.uploadId = mDbManager.storeExternalTransactionUpdateUploadData(externalTransactionUpdateUpload);
                mDbManager.deleteUploadError(externalTransactionUpdateUpload.uploadId);
            } else {
                externalTransactionUpdateUpload = null;
            }
        }
        return externalTransactionUpdateUpload;
    }

    /**
     * Error dialog offering two ways out. The first button drops the attachment and content and
     * saves again, which now takes the no-document branch because mFileContent is null. The second
     * button dismisses the dialog and opens the camera for a new photo.
     */
    private void createSaveImageErrorDialog() {
        Context context = getContext();
        mDialog = UIFunctionality.createDialog(context,
                ExpensesDynamicPreference.getTitle(context, 262),
                ExpensesDynamicPreference.getTitle(context, 260),
                DynamicPreference.getTitle(context, 23),
                ExpensesDynamicPreference.getTitle(context, 261),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mDialog.getDialog().dismiss();
                        mHasDocument = false;
                        mFileContent = null;
                        saveAndCloseDetail();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.getDialog().dismiss();
                        launchCamera();
                    }
                });
        mDialog.show();
    }

    /**
     * Passes the KB limit divided by 1024 as a double into the message. For example, 2048 gives
     * 2.0.
     */
    protected void createTooLargeFileDialogError(int maxFileSize) {
        mDialog = UIFunctionality.createDialogWithOKButton(getContext(), "",
                ExpensesDynamicPreference.getTitle(getContext(), 270, (double) maxFileSize / 1024));
        mDialog.show();
    }

    /**
     * Confirmation dialog whose text depends on isUnsyncedExpense. Confirming runs the matching
     * delete in the database, closes the dialog and goes back. An IllegalStateException from going
     * back is only logged.
     */
    private void createDeleteDialog() {
        mDialog = UIFunctionality.createDialogWithIcon(getActivity(),
                ExpensesDynamicPreference.getTitle(getActivity(), 104),
                ExpensesDynamicPreference.getTitle(getActivity(), isUnsyncedExpense() ? 199 : 175),
                ExpensesDynamicPreference.getTitle(getActivity(), 79),
                DynamicPreference.getTitle(getActivity(), 47),
                null, UIFunctionality.getColor(getActivity(), R.color.black), UIFunctionality.getColor(getActivity(), R.color.red),
                UIFunctionality.getColor(getActivity(), R.color.blue),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        manageCancelDeleteExpenseListener();
                        mDialog.cancel();
                        try {
                            isSavedOrDeletedAction = true;
                            getActivity().onBackPressed();
                        } catch (IllegalStateException e) {
                            CommonLog.error(getClass().getName(), e.toString());
                        }
                    }
                },
                null);
        mDialog.show();
    }

    /**
     * The positive button builds a Calendar from now and sets only year, month and day. The saved
     * date therefore keeps the current time of day.
     */
    private void createDatePickerDialog(Calendar calendar) {
        mDialog = new DatePickerDialog(getContext(), calendar);
        mDialog.getPossitiveButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog datePickerDialog = ((DatePickerDialog) mDialog);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, datePickerDialog.getYear());
                calendar.set(Calendar.MONTH, datePickerDialog.getMonth());
                calendar.set(Calendar.DAY_OF_MONTH, datePickerDialog.getDay());
                updateDetailDate(calendar.getTime());
                updateAddToClaimButtonState();
                mDialog.cancel();
            }
        });
    }

    /**
     * Opens the delete dialog only when the sync callback exists, no lock error is flagged, and
     * either no dialog exists or the current one has a dialog that is not showing.
     */
    public void deleteExpense() {
        if (mCallBackISync != null && !mCallBackISync.hasLockError() && (mDialog == null || mDialog.getDialog() != null && !mDialog.getDialog().isShowing())) {
            createDeleteDialog();
        }
    }

    /**
     * URRS receipts are deleted through the receipt manager. Unsynced records are removed from the
     * local tables. Any other expense is queued for removal in the database.
     */
    private void manageCancelDeleteExpenseListener() {
        if (mIsUrrs) {
            mUrrsReceiptActionManager.deletePendingReceipt((URRSTransactionUploadData) mExternalTransactionBase);
        } else if (isUnsyncedExpense()) {
            manageUnsyncedExpenses();
        } else {
            mDbManager.storeExternalTransactionDataToRemove((ExternalTransactionData) mExternalTransactionBase);
        }
    }

    /**
     * Add mode deletes the pending upload record. Update mode deletes the pending update, tells
     * the host to cancel the modification, and also drops a pending removal for the same external
     * id. The upload error for the record is cleared in both cases.
     */
    private void manageUnsyncedExpenses() {
        if (!mAction) {
            mDbManager.deleteExternalTransactionUploadData((ExternalTransactionUploadData) mExternalTransactionBase);
        } else {
            mDbManager.deleteExternalTransactionUpdateUploadData((ExternalTransactionUpdateUploadData) mExternalTransactionBase);
            mCallBackINotifyChanges.cancelModifiedTransaction(
                    ((ExternalTransactionUpdateUploadData) mExternalTransactionBase).externalTransactionId);
            if (isExpenseBeingDeleted()) {
                mDbManager.deleteExternalTransactionDataToRemove(
                        ((ExternalTransactionUpdateUploadData) mExternalTransactionBase).externalTransactionId);
            }
        }
        mDbManager.deleteUploadError(((ExternalTransactionUploadData) mExternalTransactionBase).uploadId);
    }

    /**
     * Builds the popup each time with the take-photo, add-image and add-file entries, each of
     * which closes the popup after launching.
     */
    private View.OnClickListener getPhotoInsertListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                View promptView = layoutInflater.inflate(R.layout.photo_popup, null);
                final AlertDialog alertDialog = UIFunctionality.createCustomDialog(getContext(),
                        DynamicPreference.getTitle(getActivity(), 93), promptView);
                decorateTakePhotoView(promptView, alertDialog);
                decorateAddImage(promptView, alertDialog);
                decorateAddFile(promptView, alertDialog);
                alertDialog.show();
            }
        };
    }

    /**
     * With a URI it opens a content-provider URI as a PDF directly. A plain path is wrapped
     * through FileProvider, using ExpensesFileFunctionality.getPath() as the authority. With no
     * URI it opens the first stored document by id. A missing viewer shows the error snackbar,
     * subject to the once-only rule in showError.
     */
    private View.OnClickListener getFileContainerListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (mImageUri != null) {
                        if (ExpensesFileFunctionality.isFileFromContentProvider(mImageUri.toString())) {
                            ExpenseDetailsFragment.this.startActivity(GeneralFunctionality.createIntentForOpeningAPdf(mImageUri));
                        } else {
                            String fileRoute = ExpensesFileFunctionality.getPath();
                            File fileMileage = new File(mImageUri.toString());
                            Uri imageUri = FileProvider.getUriForFile(getActivity(), fileRoute, fileMileage);
                            ExpenseDetailsFragment.this.startActivity(GeneralFunctionality.createIntentForOpeningAPdf(imageUri));
                        }
                    } else {
                        DocumentInfo documentInfo = getFirstDocumentInfo();
                        if (documentInfo != null) {
                            ExpenseDetailsFragment.this.startActivity(ExpensesFileFunctionality.getInstance()
                                    .createIntentForOpeningAFile(getActivity(), documentInfo.documentId, documentInfo.mimeType));
                        }
                    }
                } catch (ActivityNotFoundException ex) {
                    showError(ex.getLocalizedMessage());
                }
            }
        };
    }

    /**
     * On devices without a camera the entry is disabled and gets no listener.
     */
    private void decorateTakePhotoView(View promptView, AlertDialog alertDialog) {
        TextView takePhotoView = (TextView) promptView.findViewById(R.id.takePhoto);
        takePhotoView.setText(ExpensesDynamicPreference.getTitle(getActivity(), 163));
        if (GeneralFunctionality.hasCamera(getContext())) {
            takePhotoView.setOnClickListener(getLaunchCameraListener(alertDialog));
        } else {
            takePhotoView.setEnabled(false);
        }
    }

    private void decorateAddImage(View promptView, AlertDialog alertDialog) {
        TextView addImageView = (TextView) promptView.findViewById(R.id.addImage);
        addImageView.setText(ExpensesDynamicPreference.getTitle(getActivity(), 164));
        addImageView.setOnClickListener(getLaunchGalleryListener(alertDialog));
    }

    private void decorateAddFile(View promptView, AlertDialog alertDialog) {
        TextView addFileView = (TextView) promptView.findViewById(R.id.addFile);
        addFileView.setText(ExpensesDynamicPreference.getTitle(getActivity(), 269));
        addFileView.setOnClickListener(getLaunchFileChooserListener(alertDialog));
    }

    /**
     * Launches before dismissing the popup.
     */
    private View.OnClickListener getLaunchCameraListener(final AlertDialog alertDialog) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                launchCamera();
                alertDialog.dismiss();
            }
        };
    }

    private View.OnClickListener getLaunchGalleryListener(final AlertDialog alertDialog) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                launchGallery();
                alertDialog.dismiss();
            }
        };
    }

    private View.OnClickListener getLaunchFileChooserListener(final AlertDialog alertDialog) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                launchFileChooser();
                alertDialog.dismiss();
            }
        };
    }

    /**
     * If the URI string is an existing file path it is used as is. Otherwise it is resolved under
     * the storage directory with any extension stripped. The file name then gets ".pdf" if it
     * lacks it, and the attachment is marked as a present device file. Without a context nothing
     * changes.
     */
    private void updatePdfInfo(Uri uri) {
        Uri photoUri;
        Context context = getContext();

        if (uri != null) {
            boolean existUri = (new File(uri.toString())).exists();
            if (context != null) {
                if (existUri) {
                    this.mImageUri = uri;
                } else {
                    File pdfRoute = ExpensesFileFunctionality.getInstance().getPath(context);
                    File file = new File(pdfRoute, uri.toString());
                    photoUri = Uri.parse(file.getPath());
                    String extension = ExpensesFileFunctionality.getFileExtension(photoUri.getLastPathSegment());
                    if (!extension.isEmpty()) {
                        photoUri = Uri.parse(ExpensesFileFunctionality.removeFileExtension(file.getPath()));
                    }
                    this.mImageUri = photoUri;
                }

                if (this.mImageUri != null) {
                    String fileName = this.mImageUri.getLastPathSegment();
                    this.mFileName = !fileName.contains(".pdf") ? fileName.concat(".pdf") : fileName;
                    this.mTypeOfPhotoShown = sFILE_FROM_DEVICE;
                    this.mHasDocument = true;
                }

            }
        }
    }

    /**
     * Returns the setup tree for the launch source and logs which one was used. An unknown source
     * returns null, which makes every field fall back to its defaults.
     */
    private AppSetup readAppSetup() {
        AppSetup appSetup = null;
        switch (mLaunchedFrom) {
            default:
                break;
            case LAUNCHED_FROM_CAMERA:
                CommonLog.info(getClass().getName(), "AppSetup used: Camera");
                appSetup = mCallBackIAppSetup.getCamera();
                break;
            case LAUNCHED_FROM_ADD:
                CommonLog.info(getClass().getName(), "AppSetup used: Add");
                appSetup = mCallBackIAppSetup.getAddExpense();
                break;
            case LAUNCHED_FROM_BROWSE:
                CommonLog.info(getClass().getName(), "AppSetup used: Browse");
                appSetup = mCallBackIAppSetup.getBrowseExpenses();
                break;
            case LAUNCHED_FROM_MILEAGE:
                CommonLog.info(getClass().getName(), "AppSetup used: Mileage");
                appSetup = mCallBackIAppSetup.getMileage();
                break;
        }
        return appSetup;
    }

    /**
     * A null or empty setup label falls back to the title for titleId.
     */
    private String getLabel(String originalLabel, int titleId) {
        return originalLabel == null || originalLabel.isEmpty() ? ExpensesDynamicPreference.getTitle(getActivity(), titleId) : originalLabel;
    }

    /**
     * For mileage types the mileage unit is appended when it is non-empty. For example, a label L
     * with unit "km" becomes "L (km)".
     */
    private String getQuantityLabelText(String originalLabel) {
        originalLabel = originalLabel == null || originalLabel.isEmpty() ? ExpensesDynamicPreference.getTitle(getActivity(), 174) : originalLabel;
        if (mExpenseType != null && mExpenseType.isMileageType(getActivity())) {
            MileageData mileageData = ExpensesDynamicPreference.getMileageData(getActivity());
            if (!mileageData.mileageUnitName.isEmpty()) {
                originalLabel += " (" + mileageData.mileageUnitName + ")";
            }
        }
        return originalLabel;
    }

    /**
     * New means add mode with either ExternalTransactionData or a mileage-type upload record. New
     * expenses cannot be deleted from the menu.
     */
    private boolean isNewExpense() {
        return (!mAction && (mExternalTransactionBase instanceof ExternalTransactionData ||
                (isMileageExpenseType() && mExternalTransactionBase instanceof ExternalTransactionUploadData)));
    }

    /**
     * Editable (trash shown) only when the expense is not new and the setup does not hide
     * deletion. The label falls back to the given title id.
     */
    private void updateExpenseEditableValues(AppSetup appSetup, int titleId) {
        isExpenseEditable = !isNewExpense() && (appSetup == null || !appSetup.hidden);
        expenseDeleteLabel = getLabel(appSetup != null ? appSetup.label : null, titleId);
    }

    /**
     * Queries the database on each call, by the external id of a data record or an update record.
     * Any other type is never reported as being deleted.
     */
    public boolean isExpenseBeingDeleted() {
        boolean isBeingDeleted = false;
        if (mExternalTransactionBase instanceof ExternalTransactionData) {
            isBeingDeleted = mDbManager.isExternalTransactionIdToRemove(
                    ((ExternalTransactionData) mExternalTransactionBase).externalTransactionId);
        } else if (mExternalTransactionBase instanceof ExternalTransactionUpdateUploadData) {
            isBeingDeleted = mDbManager.isExternalTransactionIdToRemove(
                    ((ExternalTransactionUpdateUploadData) mExternalTransactionBase).externalTransactionId);
        }
        return isBeingDeleted;
    }

    /**
     * True only when the image view holds a BitmapDrawable with a non-null bitmap. Resource
     * drawables such as the transparent color do not count.
     */
    private boolean isPhotoLoaded() {
        return mDetailPhoto != null && mDetailPhoto.getDrawable() != null &&
                mDetailPhoto.getDrawable() instanceof BitmapDrawable &&
                ((BitmapDrawable) mDetailPhoto.getDrawable()).getBitmap() != null;
    }

    /**
     * An attachment counts as present if a stored document exists that was not removed, a bitmap
     * is shown, or mHasDocument is set.
     */
    private boolean containsPhoto() {
        return (getFirstDocumentInfo() != null && !mRemovedDocumentAdded) || isPhotoLoaded() || mHasDocument;
    }

    private boolean isMileageExpenseType() {
        return mExpenseType != null && mExpenseType.isMileageType(getActivity());
    }

    /**
     * Upload records that are not URRS receipts.
     */
    private boolean isUnsyncedExpense() {
        return mExternalTransactionBase instanceof ExternalTransactionUploadData && !(mExternalTransactionBase instanceof URRSTransactionUploadData);
    }

    /**
     * Requires a non-empty external transaction id, so a freshly built ExternalTransactionData is
     * not counted.
     */
    private boolean isSyncedExpenses() {
        return mExternalTransactionBase instanceof ExternalTransactionData &&
                !TextUtils.isEmpty(((ExternalTransactionData) mExternalTransactionBase).externalTransactionId);
    }

    /**
     * Returns an empty list unless a document exists, the attachment is not that stored document
     * itself, and no load spinner is showing. Otherwise it holds just that document's id.
     */
    private List<String> getDocumentsToRemove(DocumentInfo firstDocumentInfo) {
        List<String> documentsToRemoveList = new ArrayList<>();
        if (firstDocumentInfo != null && mTypeOfPhotoShown != sPHOTO_FROM_BITMAP_OR_FILE && mExpenseProgressBar.getVisibility() != View.VISIBLE) {
            documentsToRemoveList.add(firstDocumentInfo.documentId);
        }
        return documentsToRemoveList;
    }

    private void hideSnackBar() {
        if (mSnackBar != null && mSnackBar.isShown()) {
            mSnackBar.dismiss();
            mSnackBar = null;
        }
    }

    /**
     * Needs an attached activity. Nothing happens when no view has focus.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * True for an upload record with no URI whose documentToAdd has a non-empty file name, meaning
     * the attachment is recovered from that name.
     */
    private boolean isSyncingExpenseWithError() {
        return mImageUri == null && mExternalTransactionBase instanceof ExternalTransactionUploadData &&
                ((ExternalTransactionUploadData) mExternalTransactionBase).documentToAdd != null &&
                !((ExternalTransactionUploadData) mExternalTransactionBase).documentToAdd.fileName.isEmpty();
    }

    /**
     * Parses documentToAdd's file name as the URI, or returns null. Callers reach it only after
     * confirming the transaction is upload data.
     */
    private Uri getUriFromDocumentUpload() {
        return mExternalTransactionBase != null && ((ExternalTransactionUploadData) mExternalTransactionBase).documentToAdd != null &&
                        ((ExternalTransactionUploadData) mExternalTransactionBase).documentToAdd.fileName != null ?
                        Uri.parse(((ExternalTransactionUploadData) mExternalTransactionBase).documentToAdd.fileName) : null;
    }

    /**
     * mImageUri is set to the capture target before the result arrives, and mLaunchingCamera
     * protects it from clearAttachment until then. A failure logs the error and shows an error
     * title.
     */
    @Override
    public void launchCamera() {
        try {
            mImageUri = GeneralFunctionality
                    .requestPermissionAndLaunchCamera(this, REQUEST_CODE_CAMERA, ExpensesFileFunctionality.getPath());
            mLaunchingCamera = true;
        } catch (Exception e) {
            CommonLog.error(getClass().getName(), e.getMessage());
            showError(DynamicPreference.getTitle(getActivity(), 94));
        }
    }

    @Override
    public void launchGallery() {
        // Launched with request code 10.
        GeneralFunctionality.requestPermissionAndLaunchGallery(this, 10);
    }

    @Override
    public void launchFileChooser() {
        // Launched with request code 10.
        GeneralFunctionality.requestPermissionAndLaunchFileChooser(this, 10);
    }

    /**
     * A host missing any of these interfaces fails on attach with a ClassCastException.
     */
    private void initInterfaces(Context context) {
        mCallBackITitle = (ITitle) context;
        mCallBackIMenu = (IMenu) context;
        mCallBackITransition = (ITransition) context;
        mCallBackISync = (ISync) context;
        mCallBackIAppSetup = (IAppSetup) context;
        mCallBackINotifyChanges = (INotifyChangesExpenses) context;
    }

    /**
     * Resets attachment, error and document flags for a fresh attach and creates the database and
     * receipt managers. The number format always shows two decimals and at most 11 integer digits;
     * for example, 1234.5 becomes "1,234.50" in an English locale.
     */
    private void initVariables(Context context) {
        mPhotoAlreadyLoaded = false;
        mTypeOfPhotoShown = sPHOTO_NONE;
        mDbManager = new ExpensesDatabaseManager(context);
        mUrrsReceiptActionManager = new URRSReceiptActionManager(context);
        mHasErrorBeenShown = false;
        mHasErrorSyncBeenShown = false;
        mHasDocument = false;
        mRemovedDocumentAdded = false;
        mNumberFormat = NumberFormat.getInstance();
        mNumberFormat.setMaximumFractionDigits(2);
        mNumberFormat.setMinimumFractionDigits(2);
        mNumberFormat.setMaximumIntegerDigits(11);
    }

}
