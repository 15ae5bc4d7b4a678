package com.pelbefen.expenses.screen

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import com.pelbefen.expenses.R
import com.pelbefen.expenses.adapter.ExpenseAdapterHelper
import com.pelbefen.expenses.entity.travel.AccountingElement
import com.pelbefen.expenses.entity.travel.DeleteExpenseLinePatchOperation
import com.pelbefen.expenses.entity.travel.DocumentLoaded
import com.pelbefen.expenses.entity.travel.DocumentUpload
import com.pelbefen.expenses.entity.travel.ExpenseLine
import com.pelbefen.expenses.entity.travel.ExpenseLineMode
import com.pelbefen.expenses.entity.travel.Receipt
import com.pelbefen.expenses.entity.waf.DocumentAPIResponse
import com.pelbefen.expenses.exception.ServiceNotInitializedException
import com.pelbefen.expenses.interfaces.IAppSetup
import com.pelbefen.expenses.interfaces.IFilePicker
import com.pelbefen.expenses.preference.ExpensesDynamicPreference
import com.pelbefen.expenses.service.DocumentLoader
import com.pelbefen.expenses.service.PendingClaimChangesService
import com.pelbefen.expenses.util.ExpensesFileFunctionality
import com.pelbefen.expenses.util.OpenClass
import com.pelbefen.expenses.webservice.TravelExpensesService
import com.pelbefen.expenses.webservice.WAFDocumentsService
import com.pelbefen.interfaces.IError
import com.pelbefen.interfaces.ITitle
import com.pelbefen.preference.DynamicPreference
import com.pelbefen.screen.CommonFragment
import com.pelbefen.screen.dialog.CommonUnit4Dialog
import com.pelbefen.screen.dialog.ProgressDialog
import com.pelbefen.util.DataFormatFunctionality
import com.pelbefen.util.GeneralFunctionality
import com.pelbefen.util.UIFunctionality

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.text.DateFormat

import okhttp3.ResponseBody

/**
 * Screen that shows one expense line of a claim (its row, date, amount, description, cost
 * categories and receipts). Unless the claim is read-only, receipts can be opened, added and
 * deleted, and the line can be removed from the claim when the claim screen allows it.
 */
@OpenClass
open class ExpenseLineFragment : CommonFragment(), IFilePicker {

    private lateinit var mExpenseLine: ExpenseLine
    private var mTransactionNumber: Long = -1
    private var mMode = ExpenseLineMode.NORMAL
    private var mIsDeleteButtonVisible = false
    private var mIsReadOnly = false

    /**
     * The file the camera writes to; it is read back when the camera returns.
     */
    private var mImageUri: Uri? = null
    private var mDialog: CommonUnit4Dialog? = null

    private lateinit var mCallBackITitle: ITitle
    private lateinit var mCallBackIError: IError
    private lateinit var mCallBackIAppSetup: IAppSetup

    override fun performOnAttach(context: Context?) {
        initInterfaces(context)
    }

    private fun initInterfaces(context: Context?) {
        // The host context must implement all three interfaces. Otherwise these casts throw
        // ClassCastException on attach.
        mCallBackITitle = context as ITitle
        mCallBackIError = context as IError
        mCallBackIAppSetup = context as IAppSetup
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retrieveInfoFromArguments()
    }

    private fun retrieveInfoFromArguments() {
        // Receipts are added to and removed from a copy, never from the line held in the
        // arguments. Throws if the arguments lack the line, so the fragment must be created
        // through newInstance.
        val expenseLine = arguments?.getParcelable<ExpenseLine>(KEY_EXPENSE_LINE)!!
        mExpenseLine = expenseLine.deepClone() ?: expenseLine
        // Bundle.getLong returns 0, not -1, for a missing key; newInstance always puts the number.
        mTransactionNumber = arguments?.getLong(KEY_TRANSACTION_NUMBER) ?: -1L
        // A missing value, or one of another type, gives NORMAL.
        mMode = arguments?.getSerializable(KEY_MODE) as? ExpenseLineMode ?: ExpenseLineMode.NORMAL
        mIsDeleteButtonVisible = arguments?.getBoolean(KEY_IS_DELETE_BUTTON_VISIBLE) ?: false
        mIsReadOnly = arguments?.getBoolean(KEY_IS_READ_ONLY) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_expense_line, container, false)
        updateViews(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        // The title is set in onResume, not in onCreateView, so it is restored when a screen
        // stacked on top is closed.
        mCallBackITitle.setTitleFromFragment(ExpensesDynamicPreference.getTitle(context, 216),
            mCallBackITitle.getTitlePathLevel(this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored, and mImageUri keeps the file of the last camera launch.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // The camera result carries no data: the photo is in the file given to the camera.
                GeneralFunctionality.REQUEST_CODE_CAPTURE_IMAGE_ACTIVITY -> mImageUri?.let { addImageReceipt(it) }
                // Gallery and file chooser return the chosen content in data.data; without it,
                // nothing is added.
                GeneralFunctionality.REQUEST_CODE_GALLERY_ACTIVITY -> data?.data?.let { addImageReceipt(it) }
                GeneralFunctionality.REQUEST_CODE_FILE_ACTIVITY -> data?.data?.let { addFileReceipt(it) }
            }
        }
    }

    /* -------------------------- Views ------------------------ */

    private fun updateViews(view: View?) {
        // view is null once the view is destroyed, so an upload or deletion that finishes after
        // that changes only the line, not the screen.
        view?.let {
            updateMessages(it)
            updateSummary(it)
            updateGeneralDetails(it)
            updateCostCategories(it)
            updateReceipts(it)
            updateDeleteButton(it)
        }
    }

    private fun updateMessages(view: View) {
        // The approver's message is shown for a rejected line.
        val isRejected = mMode == ExpenseLineMode.REJECTED || mExpenseLine.workflowState == "R"
        view.findViewById<TextView>(R.id.expense_line_workflow_message).run {
            text = mExpenseLine.formattedWorkflowMessage
            visibility = if (isRejected && mExpenseLine.formattedWorkflowMessage.isNotEmpty()) View.VISIBLE else View.GONE
        }
        // As in the claim's line list, errors are shown only while the claim is being submitted.
        val hasError = mExpenseLine.accounting.hasSubmitError || mExpenseLine.hasInvalidDescription
                || mExpenseLine.error.isNotEmpty()
        view.findViewById<TextView>(R.id.expense_line_error_message).run {
            // Empty parts are dropped before joining, so an empty line error leaves only the
            // title, with no blank line.
            text = listOf(ExpensesDynamicPreference.getTitle(context, 299), mExpenseLine.error)
                .filter { it.isNotEmpty() }
                .joinToString(separator = "\n")
            visibility = if (mMode == ExpenseLineMode.SUBMITTING && hasError) View.VISIBLE else View.GONE
        }
    }

    /**
     * The line's row as the claim screen lists it: date, expense type with its icon, amount or
     * quantity with its unit, description and status icon.
     */
    private fun updateSummary(view: View) {
        val summary = view.findViewById<View>(R.id.expense_line_summary)
        // CHILD_FROM and CHILD_TO pair by index: the value under the n-th key goes into the n-th
        // view id, so both arrays must keep the same length and order.
        val data = ExpenseAdapterHelper.putDataChild(view.context, mExpenseLine)
        ExpenseAdapterHelper.CHILD_FROM.forEachIndexed { index, key ->
            summary.findViewById<TextView>(ExpenseAdapterHelper.CHILD_TO[index]).text = data[key]
        }
        // Errors are marked only while submitting. Lines with queued, unsent changes are marked as
        // edited.
        ExpenseAdapterHelper.updateExpenseRowView(
            view.context,
            summary,
            mExpenseLine,
            shouldShowErrors = mMode == ExpenseLineMode.SUBMITTING,
            isEdited = PendingClaimChangesService.hasPendingExpenseLineChanges(mExpenseLine.expenseLineId)
        )
    }

    private fun updateGeneralDetails(view: View) {
        val context = view.context
        view.findViewById<TextView>(R.id.expense_line_details_title).text = ExpensesDynamicPreference.getTitle(context, 291)
        view.findViewById<TextView>(R.id.expense_line_date_label).text = ExpensesDynamicPreference.getTitle(context, 166)
        view.findViewById<TextView>(R.id.expense_line_date).text =
            DataFormatFunctionality.formatDateValue(mExpenseLine.expenseDate, DateFormat.MEDIUM)
        view.findViewById<TextView>(R.id.expense_line_amount_label).text = ExpensesDynamicPreference.getTitle(context, 167)
        view.findViewById<TextView>(R.id.expense_line_amount).text = "%s %s".format(
            DataFormatFunctionality.formatDecimalValue(mExpenseLine.currencyAmount, false),
            mExpenseLine.currencyCode
        )
        view.findViewById<TextView>(R.id.expense_line_description_label).text = ExpensesDynamicPreference.getTitle(context, 97)
        view.findViewById<TextView>(R.id.expense_line_description).run {
            text = mExpenseLine.description
            // A description with square brackets blocks submitting, so it is marked while
            // submitting.
            setTextColor(ContextCompat.getColor(context,
                if (mMode == ExpenseLineMode.SUBMITTING && mExpenseLine.hasInvalidDescription) R.color.red else R.color.black))
        }
    }

    private fun updateCostCategories(view: View) {
        val list = view.findViewById<LinearLayout>(R.id.expense_line_cost_categories_list)
        // updateViews runs again after every receipt change, so without this clearing the rows
        // would be added twice.
        list.removeAllViews()
        // The same categories the claim's "Apply cost categories" offers: active, editable and
        // required ones that the app setup does not hide.
        val shownAttributeIds = mExpenseLine.accounting.getCostCategories(mCallBackIAppSetup).map { it.attributeId }
        // Rows follow this fixed order (dimensions one to seven, then tax code and tax system),
        // not the order of getCostCategories.
        mExpenseLine.accounting.run { listOf(dim1, dim2, dim3, dim4, dim5, dim6, dim7, taxCode, taxSystem) }
            .filter { shownAttributeIds.contains(it.attributeId) }
            .forEach { list.addView(createCostCategoryRow(list, it)) }
        view.findViewById<TextView>(R.id.expense_line_cost_categories_title).text =
            ExpensesDynamicPreference.getTitle(view.context, 292)
        // The card is hidden when no category passes the filter.
        view.findViewById<LinearLayout>(R.id.expense_line_cost_categories_card).visibility =
            if (list.childCount > 0) View.VISIBLE else View.GONE
    }

    private fun createCostCategoryRow(parent: ViewGroup, accountingElement: AccountingElement): View {
        val row = LayoutInflater.from(parent.context).inflate(R.layout.list_two_lines_child, parent, false)
        row.findViewById<TextView>(R.id.list_two_lines_value).text = accountingElement.attributeIdDescription ?: ""
        row.findViewById<TextView>(R.id.list_two_lines_description).run {
            // An empty value description falls back to the raw value.
            text = accountingElement.dimValueDescription.ifEmpty { accountingElement.dimValue }
            // A missing value blocks submitting, so it is marked while submitting.
            if (mMode == ExpenseLineMode.SUBMITTING && accountingElement.hasSubmitError) {
                // Rows are inflated anew on every update, so the color only needs setting, never
                // resetting.
                setTextColor(ContextCompat.getColor(context, R.color.red))
            }
        }
        return row
    }

    private fun updateReceipts(view: View) {
        view.findViewById<TextView>(R.id.expense_line_receipts_title).text = DynamicPreference.getTitle(view.context, 93)
        val list = view.findViewById<LinearLayout>(R.id.expense_line_receipts_list)
        // Cleared for the same reason as the cost categories. Numbers are recomputed, so deleting
        // Document 1 turns the former Document 2 into Document 1.
        list.removeAllViews()
        mExpenseLine.receipts.forEachIndexed { index, receipt -> list.addView(createReceiptRow(list, receipt, index)) }
        val addVisibility = if (mIsReadOnly) View.GONE else View.VISIBLE
        view.findViewById<Button>(R.id.expense_line_add_receipt).run {
            // Kotlin's uppercase() uses the invariant locale, so the result does not depend on the
            // device language.
            text = ExpensesDynamicPreference.getTitle(context, 269).uppercase()
            visibility = addVisibility
            setOnClickListener { showAddReceiptDialog() }
        }
    }

    /**
     * A receipt is named "Document 1", "Document 2" ... in line order; its file is only fetched
     * when it is opened.
     */
    private fun createReceiptRow(parent: ViewGroup, receipt: Receipt, index: Int): View {
        val row = LayoutInflater.from(parent.context).inflate(R.layout.list_two_lines_child, parent, false)
        row.setBackgroundResource(R.drawable.ripple_selector)
        row.findViewById<TextView>(R.id.list_two_lines_value).run {
            text = "%s %d".format(ExpensesDynamicPreference.getTitle(context, 271), index + 1)
            setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_attachment, 0, 0, 0)
            // 16 dp in pixels, for example 32 px at density 2.0 and 48 px at 3.0.
            compoundDrawablePadding = (16 * resources.displayMetrics.density).toInt()
        }
        row.findViewById<TextView>(R.id.list_two_lines_description).visibility = View.GONE
        row.setOnClickListener { openReceipt(receipt) }
        // Long clicks are consumed even when read-only, so no other long-click handling runs.
        row.setOnLongClickListener {
            if (!mIsReadOnly) {
                showReceiptPopupMenu(it, receipt)
            }
            true
        }
        return row
    }

    private fun updateDeleteButton(view: View) {
        // Both flags must allow it: read-only hides the button even when the claim screen asked
        // for it.
        val deleteVisibility = if (mIsDeleteButtonVisible && !mIsReadOnly) View.VISIBLE else View.GONE
        view.findViewById<Button>(R.id.expense_line_delete_button).run {
            text = DynamicPreference.getTitle(context, 78)
            visibility = deleteVisibility
            setOnClickListener { showDeleteExpenseLineDialog() }
        }
    }

    /* -------------------------- Opening a receipt ------------------------ */

    private fun openReceipt(receipt: Receipt) {
        // Without an activity, the load is not started and no dialog is shown.
        val activity = activity ?: return
        // Cancelable: a document the server does not deliver never arrives.
        val dialog = showProgressDialog(ExpensesDynamicPreference.getTitle(activity, 217), true)
        try {
            // DocumentLoader reads the cached copy, or fetches the document with SOAP GetDocument.
            DocumentLoader(activity, receipt.documentType, receipt.documentId).loadDocument()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ document ->
                    dialog.cancel()
                    showDocument(document)
                }, { dialog.cancel() })
        } catch (e: Exception) {
            // This catches exceptions thrown while setting up the load. A failed load itself
            // reaches the error callback above, which only closes the dialog and shows no message.
            Log.e(javaClass.name, "The receipt could not be loaded: $e")
            dialog.cancel()
        }
    }

    private fun showDocument(document: DocumentLoaded) {
        val context = context ?: return
        // A content URI from the file provider is needed because file URIs may not be passed to
        // other apps on newer Android versions. The authority is the same value the camera launch
        // uses.
        try {
            // DocumentLoader keeps the file in the cache directory, which the file provider shares.
            val uri = FileProvider.getUriForFile(context, ExpensesFileFunctionality.getPath(),
                File(context.cacheDir, document.path))
            startActivity(GeneralFunctionality.createIntentForOpeningAFile(uri, document.mimeType))
        } catch (e: ActivityNotFoundException) {
            // Thrown when no installed app handles the document's MIME type; the system's message
            // is shown.
            showError(e.localizedMessage)
        }
    }

    /* -------------------------- Adding a receipt ------------------------ */

    private fun showAddReceiptDialog() {
        val context = context ?: return
        // The root is null because the layout becomes the dialog's content.
        val promptView = LayoutInflater.from(context).inflate(R.layout.photo_popup, null)
        val alertDialog = UIFunctionality.createCustomDialog(context, DynamicPreference.getTitle(context, 93), promptView)
        promptView.findViewById<TextView>(R.id.takePhoto).run {
            text = ExpensesDynamicPreference.getTitle(context, 163)
            // Without a camera, the option stays visible but disabled.
            if (GeneralFunctionality.hasCamera(context)) {
                setOnClickListener {
                    launchCamera()
                    alertDialog.dismiss()
                }
            } else {
                isEnabled = false
            }
        }
        promptView.findViewById<TextView>(R.id.addImage).run {
            text = ExpensesDynamicPreference.getTitle(context, 164)
            setOnClickListener {
                launchGallery()
                alertDialog.dismiss()
            }
        }
        promptView.findViewById<TextView>(R.id.addFile).run {
            text = ExpensesDynamicPreference.getTitle(context, 269)
            setOnClickListener {
                launchFileChooser()
                alertDialog.dismiss()
            }
        }
        alertDialog.show()
    }

    /**
     * Without the permission the camera is not opened; the host asks for it and calls this again.
     */
    override fun launchCamera() {
        try {
            mImageUri = GeneralFunctionality.requestPermissionAndLaunchCamera(this, PERMISSION_REQUEST_CAMERA,
                ExpensesFileFunctionality.getPath())
        } catch (e: Exception) {
            Log.e(javaClass.name, e.toString())
            showError(DynamicPreference.getTitle(context, 94))
        }
    }

    override fun launchGallery() {
        GeneralFunctionality.requestPermissionAndLaunchGallery(this, PERMISSION_REQUEST_STORAGE)
    }

    override fun launchFileChooser() {
        GeneralFunctionality.requestPermissionAndLaunchFileChooser(this, PERMISSION_REQUEST_STORAGE)
    }

    /**
     * Photos and gallery images are scaled and compressed to the server's maximum resolution and
     * file size, as expense attachments are, and stored as a file for the upload.
     */
    private fun addImageReceipt(uri: Uri) {
        val context = context ?: return
        val image = try {
            // Any exception while reading or compressing counts as an unreadable image, like empty
            // content does.
            ExpensesFileFunctionality.createCompressedImage(uri, context)
        } catch (e: Exception) {
            Log.e(javaClass.name, "The image could not be read: $e")
            null
        }
        val path = image?.filePath
        if (image == null || path == null || image.fileContent.isNullOrEmpty()) {
            showError(DynamicPreference.getTitle(context, 37))
        } else {
            // The type comes from the file extension; an unknown extension falls back to
            // image/jpeg.
            val mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(ExpensesFileFunctionality.getFileExtension(path)) ?: IMAGE_MIME_TYPE
            // Only the last path segment becomes the document name.
            uploadReceipt(DocumentUpload(File(path).name, mimeType, image.fileContent), path)
        }
    }

    /**
     * The file chooser offers PDF files only. Files above the server's maximum size are refused.
     */
    private fun addFileReceipt(uri: Uri) {
        val context = context ?: return
        val file = ExpensesFileFunctionality.getInstance().readFile(context, uri)
        // Example: 2048 KB allows 2,097,152 Base64 characters, about 1,572,864 bytes of file,
        // since Base64 takes 4 characters for every 3 bytes. An empty file is neither uploaded nor
        // reported.
        val maxFileSize = ExpensesDynamicPreference.getMaxFileSize(context)
        // The limit is in KB and is compared with the length of the Base64 content, as for
        // expense attachments.
        if (file.fileContent.length > maxFileSize * 1024) {
            showTooLargeFileDialog(maxFileSize)
        } else if (file.fileContent.isNotEmpty()) {
            val name = if (file.fileName.isNullOrEmpty()) ExpensesDynamicPreference.getTitle(context, 271) else file.fileName
            // A name containing ".pdf" is kept; otherwise the extension is added, so "Receipt"
            // becomes "Receipt.pdf".
            val fileName = if (name.contains(".pdf")) name else "$name.pdf"
            // The content is saved to storage because the WAF upload reads the file from its path.
            val path = ExpensesFileFunctionality.getInstance().saveFileContent(context, fileName, file.fileContent)?.path
            if (path == null) {
                showError(DynamicPreference.getTitle(context, 37))
            } else {
                uploadReceipt(DocumentUpload(fileName, ExpensesFileFunctionality.PDF_MIME_TYPE, file.fileContent), path)
            }
        }
    }

    /**
     * With the documents API the file is sent to WAF as multipart (read from path); otherwise it
     * is sent to the public API as Base64 JSON.
     */
    private fun uploadReceipt(document: DocumentUpload, path: String) {
        val context = context ?: return
        // Not cancelable: the dialog stays until the upload result arrives, and the callbacks
        // close it.
        val dialog = showProgressDialog(ExpensesDynamicPreference.getTitle(context, 293), false)
        // A missing system counts as no documents API.
        if (ExpensesDynamicPreference.getEnvironment(context).system?.useDocumentsAPI == true) {
            WAFDocumentsService.saveExpenseLineDocument(context, mTransactionNumber.toString(),
                mExpenseLine.expenseLineId.toString(), document, path)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response -> onReceiptSavedByWaf(dialog, response) },
                    UploadReceiptByWafApiErrorConsumer<DocumentAPIResponse>(dialog))
        } else {
            TravelExpensesService.createReceipt(context, mTransactionNumber, mExpenseLine.expenseLineId, document,
                mCallBackIError)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ receipt -> onReceiptAdded(dialog, receipt) },
                    UploadReceiptByApiErrorConsumer<Receipt>(dialog))
        }
    }

    private fun onReceiptSavedByWaf(dialog: ProgressDialog, response: DocumentAPIResponse) {
        if (response.successful) {
            // The receipt is built from the document id and type the server returned.
            val receipt = Receipt(response.data.id, response.data.docType)
            // Unlike the public API call, the WAF call does not put the receipt into the claims
            // cache, which the claim screen reloads from.
            try {
                TravelExpensesService.addReceipt(mTransactionNumber, mExpenseLine.expenseLineId, receipt)
            } catch (e: NoSuchElementException) {
                // The receipt still appears on this screen; only the claims cache lacks it.
                Log.e(javaClass.name, "The claim of the receipt is not cached")
            }
            onReceiptAdded(dialog, receipt)
        } else {
            dialog.cancel()
            // Server messages are joined one per line; with no messages, the fallback title is
            // shown instead.
            showError(response.messages.orEmpty().joinToString(separator = "\n")
                .ifEmpty { DynamicPreference.getTitle(context, 139) })
        }
    }

    private fun onReceiptAdded(dialog: ProgressDialog, receipt: Receipt) {
        dialog.cancel()
        // The local copy and the pending copy are separate objects, so both are changed.
        mExpenseLine.receipts.add(receipt)
        updatePendingExpenseLine { it.receipts.add(receipt) }
        updateViews(view)
    }

    /* -------------------------- Deleting a receipt ------------------------ */

    private fun showReceiptPopupMenu(anchor: View, receipt: Receipt) {
        val popup = PopupMenu(context, anchor, Gravity.END)
        popup.menu.add(Menu.NONE, MENU_DELETE_ID, Menu.NONE, DynamicPreference.getTitle(context, 78))
        popup.setOnMenuItemClickListener { menuItem ->
            if (menuItem.itemId == MENU_DELETE_ID) {
                showDeleteReceiptDialog(receipt)
                true
            } else {
                false
            }
        }
        popup.show()
    }

    private fun showDeleteReceiptDialog(receipt: Receipt) {
        showDeleteConfirmationDialog(ExpensesDynamicPreference.getTitle(context, 287)) { deleteReceipt(receipt) }
    }

    private fun deleteReceipt(receipt: Receipt) {
        val context = context ?: return
        val dialog = showProgressDialog(ExpensesDynamicPreference.getTitle(context, 176), false)
        TravelExpensesService.deleteReceipt(context, mTransactionNumber, mExpenseLine.expenseLineId,
            receipt.documentId, mCallBackIError)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onReceiptDeleted(dialog, receipt) }, DeleteReceiptErrorConsumer<ResponseBody>(dialog))
    }

    private fun onReceiptDeleted(dialog: ProgressDialog, receipt: Receipt) {
        dialog.cancel()
        // Matched by document id, not identity, so copies holding other Receipt instances are
        // updated too.
        mExpenseLine.receipts.removeAll { it.documentId == receipt.documentId }
        updatePendingExpenseLine { line -> line.receipts.removeAll { it.documentId == receipt.documentId } }
        updateViews(view)
    }

    /**
     * For a line with queued changes the claim screen shows the copy held by
     * PendingClaimChangesService, so receipt changes are made there too.
     */
    private fun updatePendingExpenseLine(update: (ExpenseLine) -> Unit) {
        try {
            // A line without queued changes has no pending copy and is left alone.
            PendingClaimChangesService.getExpenseLine(mExpenseLine.expenseLineId)?.let(update)
        } catch (e: ServiceNotInitializedException) {
            Log.e(javaClass.name, e.message)
        }
    }

    /* -------------------------- Deleting the line ------------------------ */

    private fun showDeleteExpenseLineDialog() {
        showDeleteConfirmationDialog(ExpensesDynamicPreference.getTitle(context, 303)) { deleteExpenseLine() }
    }

    private fun deleteExpenseLine() {
        val expenseLineId = mExpenseLine.expenseLineId
        if (mMode == ExpenseLineMode.REJECTED) {
            // As on the claim screen, a rejected claim only queues the removal; it is sent with
            // the other pending changes. The claim screen drops the line when it resumes.
            try {
                PendingClaimChangesService.addExpenseLinePatchOperation(expenseLineId,
                    DeleteExpenseLinePatchOperation(expenseLineId))
            } catch (e: ServiceNotInitializedException) {
                Log.e(javaClass.name, e.message)
            }
            // The screen is left at once, and nothing is sent now.
            activity?.onBackPressed()
        } else {
            val context = context ?: return
            val dialog = showProgressDialog(ExpensesDynamicPreference.getTitle(context, 304), false)
            TravelExpensesService.updateClaim(context, mTransactionNumber,
                listOf(DeleteExpenseLinePatchOperation(expenseLineId)), mCallBackIError)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    dialog.cancel()
                    // Queued edits of a removed line must not be sent any more.
                    PendingClaimChangesService.clearPendingExpenseLineChanges(expenseLineId)
                    activity?.onBackPressed()
                }, DeleteExpenseLineErrorHandler(dialog))
        }
    }

    /* -------------------------- Dialogs ------------------------ */

    private fun showDeleteConfirmationDialog(message: String, onConfirmed: () -> Unit) {
        val context = context ?: return
        // Kept in a field so the button listeners, created before the dialog exists, can close it.
        mDialog = UIFunctionality.createDialogWithIcon(
            context, null, message,
            DynamicPreference.getTitle(context, 78), DynamicPreference.getTitle(context, 47),
            null,
            ContextCompat.getColor(context, R.color.black),
            ContextCompat.getColor(context, R.color.red),
            ContextCompat.getColor(context, R.color.blue),
            View.OnClickListener {
                // The confirmation closes first, so the progress dialog of the action is the only
                // one shown.
                mDialog?.cancel()
                onConfirmed()
            },
            View.OnClickListener { mDialog?.cancel() }
        )
        mDialog?.show()
    }

    private fun showTooLargeFileDialog(maxFileSize: Int) {
        // The title gets megabytes, for example 2048 KB gives 2.0 and 1536 KB gives 1.5.
        mDialog = UIFunctionality.createDialogWithOKButton(context, "",
            ExpensesDynamicPreference.getTitle(context, 270, maxFileSize.toDouble() / 1024))
        mDialog?.show()
    }

    private fun showProgressDialog(message: String, cancelable: Boolean): ProgressDialog {
        val dialog = UIFunctionality.createProgressDialog(context, message, cancelable)
        dialog.show()
        return dialog
    }

    private fun showError(error: String?) {
        // A null message is dropped without showing anything.
        error?.let {
            mCallBackIError.showErrorMessage(it)
        }
    }

    companion object {
        private const val KEY_EXPENSE_LINE = "ExpenseLine"
        private const val KEY_TRANSACTION_NUMBER = "TransactionNumber"
        private const val KEY_MODE = "ExpenseLineMode"
        private const val KEY_IS_DELETE_BUTTON_VISIBLE = "IsDeleteButtonVisible"
        private const val KEY_IS_READ_ONLY = "IsReadOnly"
        private const val MENU_DELETE_ID = 1
        /**
         * The permission request codes ExpenseDetailsFragment uses, so the host answers a granted
         * permission the same way for both screens.
         */
        private const val PERMISSION_REQUEST_CAMERA = 0
        private const val PERMISSION_REQUEST_STORAGE = 10
        /**
         * Fallback when the file extension gives no MIME type.
         */
        private const val IMAGE_MIME_TYPE = "image/jpeg"

        /**
         * The line travels as a parcelable argument, so it is rebuilt on recreation and cloned
         * again in onCreate. mode decides how errors and the workflow message are shown and
         * whether removing the line is queued (REJECTED) or sent at once.
         */
        fun newInstance(expenseLine: ExpenseLine, transactionNumber: Long, mode: ExpenseLineMode,
                        isDeleteButtonVisible: Boolean, isReadOnly: Boolean): Fragment =
            ExpenseLineFragment().apply {
                // Every value goes into the arguments so it survives recreation of the fragment.
                arguments = Bundle().apply {
                    putParcelable(KEY_EXPENSE_LINE, expenseLine)
                    putLong(KEY_TRANSACTION_NUMBER, transactionNumber)
                    putSerializable(KEY_MODE, mode)
                    putBoolean(KEY_IS_DELETE_BUTTON_VISIBLE, isDeleteButtonVisible)
                    putBoolean(KEY_IS_READ_ONLY, isReadOnly)
                }
            }
    }
}
