/*
 * Shows one travel expense claim with its purpose, date, status, total and expense lines, and lets
 * the user save, submit or delete the claim and delete, unlink, open or add lines. Local edits are
 * tracked in PendingClaimChangesService, which is initialised in onCreate and again after every
 * cache refresh, and closed in onDestroy. Save and submit send that service's pending patch
 * operations through TravelExpensesService.updateClaim and then clear them. Each onResume reloads
 * the claim from the cached claims list and merges the pending edits back in before redrawing. The
 * status the screen opened with decides which buttons appear, how submit behaves and whether a
 * line deletion is sent at once or kept as a pending change.
 */
package com.pelbefen.expenses.screen

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.SimpleAdapter
import android.widget.TextView

import com.pelbefen.expenses.R
import com.pelbefen.expenses.adapter.ExpenseAdapterHelper
import com.pelbefen.expenses.entity.travel.Claim
import com.pelbefen.expenses.entity.travel.ClaimPatchOperation
import com.pelbefen.expenses.entity.travel.ClaimState
import com.pelbefen.expenses.entity.travel.DeleteExpenseLinePatchOperation
import com.pelbefen.expenses.entity.travel.ExpenseLine
import com.pelbefen.expenses.entity.travel.ExpenseLineMode
import com.pelbefen.expenses.entity.travel.TravelType
import com.pelbefen.expenses.interfaces.IAppSetup
import com.pelbefen.expenses.manager.UnlinkExpenseLineManager
import com.pelbefen.expenses.preference.ExpensesDynamicPreference
import com.pelbefen.expenses.service.PendingClaimChangesService
import com.pelbefen.expenses.storage.ExternalTransactionsStorage
import com.pelbefen.expenses.util.ExpensesGeneralFunctionality
import com.pelbefen.expenses.util.OpenClass
import com.pelbefen.expenses.webservice.TravelExpensesService
import com.pelbefen.interfaces.IError
import com.pelbefen.interfaces.ITitle
import com.pelbefen.interfaces.ITransition
import com.pelbefen.preference.DynamicPreference
import com.pelbefen.screen.CommonFragment
import com.pelbefen.screen.dialog.CommonUnit4Dialog
import com.pelbefen.screen.dialog.ProgressDialog
import com.pelbefen.util.DataFormatFunctionality
import com.pelbefen.util.UIFunctionality

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Screen that shows all mandatory information and allows to Submit all lines of a Travel Expense Claim
 */
@OpenClass
open class ClaimDetailsFragment : CommonFragment() {

    /**
     * Claim shown on screen. Set from the arguments in onCreate, then replaced by each successful
     * cache refresh after pending claim and line changes have been merged into it.
     */
    private lateinit var mClaim: Claim
    /**
     * Set once in onCreate and never reassigned, so it keeps the opening status after mClaim is
     * replaced. It drives the status label, save button, add icon, submit path and local versus
     * remote line deletion.
     */
    private lateinit var mOriginalClaimState: ClaimState
    private lateinit var mDefaultCurrency: String
    /**
     * Source of the workflow flag that isReadOnly checks.
     */
    private lateinit var mTravelType: TravelType

    /**
     * When true, the list marks lines that have errors and line details open in SUBMITTING mode.
     * It is set in onCreate for claims that are neither draft nor rejected, and after a successful
     * submit.
     */
    private var isSubmitMode = false
    /**
     * Only the cache refresh subscription is kept here, so onPause can dispose it. The save,
     * submit and delete requests are not held.
     */
    private var mClaimsDisposable: Disposable? = null
    /**
     * The confirmation dialog currently shown, kept so its own button listeners can cancel it. The
     * rejected-lines prompt and both delete prompts share it, and each new dialog overwrites it.
     */
    private var mConfirmationDialog: CommonUnit4Dialog? = null

    override fun performOnAttach(context: Context?) {
        initInterfaces(context)
    }

    /**
     * The host context must implement all four callback interfaces. A missing interface or a null
     * context makes the matching cast throw during attach.
     */
    private fun initInterfaces(context: Context?) {
        mCallBackITitle = context as ITitle
        mCallBackITransition = context as ITransition
        mCallBackIError = context as IError
        mCallBackIAppSetup = context as IAppSetup
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Without a claim argument an empty Claim() is used, so the later code never sees a null
        // claim.
        mClaim = arguments?.getParcelable<Claim>(KEY_CLAIM)?.deepClone() ?: Claim()
        // Captured before anything can change mClaim, so later refreshes or submits do not alter
        // it.
        mOriginalClaimState = mClaim.status
        mTravelType = arguments?.getParcelable(KEY_TRAVEL_TYPE) ?: mTravelType
        mDefaultCurrency = ExpensesDynamicPreference.getDefaultCurrencyCode(context)
        // Any claim that is neither a draft nor rejected opens in submit mode. In submit mode, lines with errors
        // get their error marker and error text in the list.
        isSubmitMode = mClaim.status != ClaimState.DRAFT && mClaim.status != ClaimState.REJECTED
        // Sorting must happen before the list is built, because adapter rows and click positions
        // both index mClaim.expenseLines in this order.
        sortExpenseLines()

        // Starts change tracking from the prepared claim. onDestroy closes it.
        PendingClaimChangesService.init(mClaim)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_claim_details, container, false)
        view?.run {
            findViewById<TextView>(R.id.claim_detail_date_label)
                .text = ExpensesDynamicPreference.getTitle(context, 166)
            findViewById<TextView>(R.id.claim_detail_status_label)
                .text = ExpensesDynamicPreference.getTitle(context, 280)
            findViewById<TextView>(R.id.claim_detail_lines_title)
                .text = ExpensesDynamicPreference.getTitle(context, 161)
            // These four run after the labels are set. addClickListeners comes last because it
            // reads widgets and read-only state the earlier calls have prepared.
            updateWorkflowMessage(this)
            updateClaimState(this)
            updateViews(this)
            addClickListeners(this)
        }
        return view
    }

    /**
     * Redraws every part that depends on mClaim or on the pending changes. It is called after
     * creation, a save, a cache refresh and a local line deletion. Each helper ignores a null
     * view.
     */
    fun updateViews(view: View?) {
        updateClaimDetailInfo(view)
        updateTotalAmount(view)
        updateList(view)
        updateSaveButton(view)
        updateSubmitButton(view)
        updateSaveButton(view)
        updateApplyCostCategoriesButton(view)
    }

    /**
     * The button is hidden when the claim has no lines. It is disabled and drawn in the dimmed
     * colour when the claim is read-only.
     */
    private fun updateSubmitButton(view: View?) {
        view?.run {
            findViewById<Button>(R.id.claim_detail_submit_button)?.apply {
                text = ExpensesDynamicPreference.getTitle(context, 290)
                visibility = if (mClaim.expenseLines.size == 0) View.GONE else View.VISIBLE
                isEnabled = !isReadOnly
                setTextColor(textColor)
            }
        }
    }

    /**
     * Dimmed blue for read-only claims, plain blue otherwise, so the submit button's look matches
     * its enabled state.
     */
    private val textColor: Int
        get() = if (isReadOnly) {
            UIFunctionality.getColor(context, R.color.blue_opacity_40)
        } else {
            UIFunctionality.getColor(context, R.color.blue)
        }

    /**
     * Shown only when there are pending changes and the claim opened as a draft. A rejected claim
     * with edits still hides it, because its changes go out through the submit button instead.
     */
    private fun updateSaveButton(view: View?) {
        view?.run {
            findViewById<Button>(R.id.claim_detail_save_button)?.apply {
                text = DynamicPreference.getTitle(context, 23)
                visibility = if (PendingClaimChangesService.hasPendingChanges()
                    && (mOriginalClaimState == ClaimState.DRAFT)) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Orders lines by expenseLineId, highest first. For example, ids 3, 7 and 5 become 7, 5, 3.
     * Lists of zero or one line are left as they are.
     */
    private fun sortExpenseLines() {
        val expenseLinesToSort = mClaim.expenseLines
        if (expenseLinesToSort.size > 1) {
            expenseLinesToSort.sortByDescending { it.expenseLineId }
        }
    }

    private fun updateWorkflowMessage(view: View) {
        // The message box appears only for rejected claims that have a workflow message. The text
        // below is set in every case.
        view.findViewById<LinearLayout>(R.id.claim_detail_workflow_container)?.run {
            visibility = if (mClaim.workflowMessage != null && (mClaim.status == ClaimState.REJECTED)) View.VISIBLE
            else View.GONE
        }
        view.findViewById<TextView>(R.id.claim_detail_workflow_message)?.run {
            text = mClaim.formattedWorkflowMessage
        }
    }

    /**
     * Label and icon follow the opening status, not the current one. DRAFT sets only the text and
     * adds no icon, and any other state leaves the label as the layout defines it. The cast
     * requires the status view to be a TextView.
     */
    private fun updateClaimState(view: View) {
        (view.findViewById<View>(R.id.claim_detail_status) as TextView).apply {
            when (mOriginalClaimState) {
                ClaimState.DRAFT -> text = ExpensesDynamicPreference.getTitle(context, 273)
                ClaimState.IN_PROGRESS -> {
                    text = ExpensesDynamicPreference.getTitle(context, 275)
                    setCompoundDrawablesRelativeWithIntrinsicBounds(
                        resources.getDrawable(R.drawable.ic_inprogress, context.theme),
                        null, null, null
                    )
                }
                ClaimState.REJECTED -> {
                    text = ExpensesDynamicPreference.getTitle(context, 276)
                    setCompoundDrawablesRelativeWithIntrinsicBounds(
                        resources.getDrawable(R.drawable.ic_rejected, context.theme),
                        null, null, null
                    )
                }
                ClaimState.APPROVED -> {
                    text = ExpensesDynamicPreference.getTitle(context, 277)
                    setCompoundDrawablesRelativeWithIntrinsicBounds(
                        resources.getDrawable(R.drawable.ic_approved, context.theme),
                        null, null, null
                    )
                }
            }
        }
    }

    private fun updateClaimDetailInfo(view: View?) {
        view?.findViewById<TextView>(R.id.claim_detail_purpose)?.text = mClaim.purpose
        view?.findViewById<TextView>(R.id.claim_detail_date)?.text = mClaim.formattedDate
    }

    /**
     * Shows a placeholder title instead of an amount when any line with pending changes is missing
     * from the claim's calculable set. For example, pending line ids {4, 9} with calculable {4}
     * shows the placeholder, because 9 is missing. With no pending line operations the formatted
     * totalAmount is shown with the default currency code.
     */
    private fun updateTotalAmount(view: View?) {
        view?.run {
            // True when any line operation is pending. The any() check below runs only in that
            // case, and its keys are expense line ids.
            val isPatchedOperationEmpty = PendingClaimChangesService.getExpenseLinePatchOperations().isNotEmpty()
            val hasNotCalculableExpense = isPatchedOperationEmpty
                && PendingClaimChangesService.getExpenseLinePatchOperations().keys.any {
                !mClaim.expensesWithCalculableAmount(context).contains(it)
            }

            val totalAmountText: TextView = findViewById(R.id.claim_detail_total_text)
            if (hasNotCalculableExpense) {
                totalAmountText.text = "%s: %s".format(
                    ExpensesDynamicPreference.getTitle(context, 279),
                    ExpensesDynamicPreference.getTitle(context, 310)
                )
            } else {
                totalAmountText.text = "%s: %s %s".format(
                    ExpensesDynamicPreference.getTitle(context, 279),
                    DataFormatFunctionality.formatDecimalValue(mClaim.totalAmount, false),
                    ExpensesDynamicPreference.getDefaultCurrencyCode(context)
                )
            }
        }
    }

    /**
     * The adapter is rebuilt on every call from the current mClaim.expenseLines, so rows stay in
     * step with the positions the click handlers use. With no lines, the empty-state container and
     * its add button replace the list.
     */
    private fun updateList(view: View?) {
        view?.run {
            val environment = ExpensesDynamicPreference.getEnvironment(context)
            val expensesList = findViewById<ListView>(R.id.claim_detail_lines_list)
            expensesList.adapter = createAdapter()

            if (mClaim.expenseLines.size > 0) {
                findViewById<LinearLayout>(R.id.claim_detail_lines_container).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.claim_detail_no_lines_container).visibility = View.GONE
                // The add icon is always visible when the system supports accounting information.
                // Otherwise it is visible only for claims that opened as drafts.
                findViewById<ImageView>(R.id.claim_detail_lines_add)
                    .visibility = if (environment?.system?.supportsAccountingInformation == true) {
                    View.VISIBLE
                } else {
                    if (mOriginalClaimState != ClaimState.DRAFT) View.GONE else View.VISIBLE
                }
            } else {
                findViewById<TextView>(R.id.claim_detail_no_lines_title)
                    .text = ExpensesDynamicPreference.getTitle(context, 278)
                findViewById<Button>(R.id.claim_detail_no_lines_button).text = ExpensesDynamicPreference.getTitle(
                    context,
                    281
                ).uppercase()
                findViewById<LinearLayout>(R.id.claim_detail_lines_container).visibility = View.GONE
                findViewById<LinearLayout>(R.id.claim_detail_no_lines_container).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Wires the add icon, the empty-state button, row taps, row long-presses, submit and save. For
     * read-only claims the add icon is disabled and its image alpha is lowered to 102, so its
     * listener is attached but does not fire.
     */
    private fun addClickListeners(view: View) {
        view.findViewById<ImageView>(R.id.claim_detail_lines_add).run {
            isEnabled = !isReadOnly
            imageAlpha = if (isEnabled) 255 else 102
            setOnClickListener { openLinkExpenseLineScreen() }
        }
        view.findViewById<Button>(R.id.claim_detail_no_lines_button)
            .setOnClickListener { openLinkExpenseLineScreen() }
        view.findViewById<ListView>(R.id.claim_detail_lines_list).run {
            // position indexes mClaim.expenseLines directly, which holds because the adapter was
            // built from that same list in the same order.
            setOnItemClickListener { _, _, position, _ ->
                openExpenseLineDetailScreen(mClaim.expenseLines[position])
            }
            // Here view is the pressed row, not the fragment view. The popup is anchored on the
            // row's type text. The handler returns true even for read-only claims, so the long
            // press is consumed without a menu.
            setOnItemLongClickListener { _, view, position, _ ->
                if (!isReadOnly) {
                    val child = view.findViewById<View>(R.id.expense_child_type)
                    val popup = createPopupMenu(child)
                    popup.setOnMenuItemClickListener { menuItem ->
                        when (menuItem.itemId) {
                            // Delete and unlink both check first whether the line may be removed
                            // at all.
                            MENU_DELETE_ID -> checkLastItemToDelete(position)
                            MENU_UNLINK_ID -> checkLastItemToUnlink(position)
                            else -> return@setOnMenuItemClickListener false
                        }
                        true
                    }
                    popup.show()
                }
                true
            }
        }
        view.findViewById<Button>(R.id.claim_detail_submit_button).setOnClickListener {
            // Claims that opened as rejected go through the confirmation and save path, which
            // leaves the screen on success. Every other claim goes through submitClaim.
            if (mOriginalClaimState == ClaimState.REJECTED) {
                checkAndSaveExpenseLineChanges()
            } else {
                submitClaim()
            }
        }
        view.findViewById<Button>(R.id.claim_detail_save_button).setOnClickListener { saveClaim() }
    }

    /**
     * Runs each time the screen returns, for example after a line or edit screen closes. It
     * reloads the claim and rebuilds the options menu so the menu follows the current read-only
     * state.
     */
    override fun onResume() {
        super.onResume()
        updateClaimFromCache()
        activity?.invalidateOptionsMenu()
        mCallBackITitle.setTitleFromFragment(mClaim.purpose, mCallBackITitle.getTitlePathLevel(this))
    }

    override fun onPause() {
        // Drops a refresh still running so its result is not applied while the screen is paused.
        mClaimsDisposable?.dispose()
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends change tracking for this claim once the screen is destroyed.
        PendingClaimChangesService.close()
    }

    /**
     * Checks the lines for errors first. If there are any, the list is redrawn and the joined
     * error text is shown, and nothing is sent. Otherwise one update sends the pending operations
     * plus a replace of isReady set to true, then fetches the claim again to check the result.
     */
    private fun submitClaim() {
        getExpenseLineErrorMessage().let {
            // An empty message means no line is listed with an error.
            if (it == "") {
                val dialog = showSubmittingDialog()
                val claimPatchOperations = PendingClaimChangesService.getPendingPatchOperations().toMutableList()
                // Appended after the user's pending operations, so edits and the ready flag go in
                // the same request.
                claimPatchOperations.add(ClaimPatchOperation("isReady", "replace", true))
                TravelExpensesService.updateClaim(
                    context!!,
                    mClaim.transactionNumber,
                    claimPatchOperations,
                    mCallBackIError
                )
                    .flatMap {
                        // The claim is fetched again only after the update succeeds. The fetched
                        // claim, not the local one, decides whether submit worked.
                        TravelExpensesService.getClaim(context!!, mClaim.transactionNumber, mCallBackIError)
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ claim ->
                        isSubmitMode = true
                        onSubmitClaimSuccess(dialog, claim)
                    }, { dialog.cancel() })
            } else {
                updateList(view)
                showError(it)
            }
        }
    }

    /**
     * Builds one text line per errored id, numbered by its 1-based position in the sorted list,
     * and joins them with newlines. For example, with lines [9, 7, 4] and error id 4, indexOfFirst
     * gives 2, so the text reads "<line title> 3: <error title>". An id not in the list gets
     * number 0, and no errors gives "".
     */
    private fun getExpenseLineErrorMessage(): String {
        val lineText = ExpensesDynamicPreference.getTitle(context, 298)
        val expenseLineError = ExpensesDynamicPreference.getTitle(context, 299)
        val errorMessage = mClaim.expenseLinesIdsWithError.joinToString(
            separator = "\n"
        ) { expenseLineWithError ->
            mClaim.expenseLines.indexOfFirst { it.expenseLineId == expenseLineWithError }.let { index ->
                "$lineText ${index + 1}: $expenseLineError"
            }
        }
        return errorMessage
    }

    private fun showSubmittingDialog(): ProgressDialog {
        val dialog = UIFunctionality.createProgressDialog(
            context, ExpensesDynamicPreference.getTitle(context, 294), false)
        dialog.show()
        return dialog
    }

    private fun onSubmitClaimSuccess(dialog: ProgressDialog, claim: Claim) {
        // Pending changes are cleared before checking the result, so a failed check still leaves
        // nothing pending.
        PendingClaimChangesService.clearPendingChanges()
        checkClaimHasBeenSubmitted(claim)
        dialog.cancel()
    }

    private fun checkClaimHasBeenSubmitted(claim: Claim) {
        // An isReady of 1 leaves the screen through a back press. Any other value shows an error
        // title and the user stays on the screen.
        when (claim.isReady) {
            1 -> activity?.onBackPressed()
            else -> showError(ExpensesDynamicPreference.getTitle(context, 295))
        }
    }

    /**
     * Sends only the pending operations, without the ready flag. On success the screen stays open
     * and is redrawn.
     */
    private fun saveClaim() {
        val dialog = showSavingDialog()
        val transactionNumber = mClaim.transactionNumber
        PendingClaimChangesService.getPendingPatchOperations().let {
            TravelExpensesService.updateClaim(context!!, transactionNumber, it, mCallBackIError)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onSaveClaimSuccess(dialog) }, { dialog.cancel() })
        }
    }

    private fun showSavingDialog(): ProgressDialog {
        val dialog = UIFunctionality.createProgressDialog(
            context, ExpensesDynamicPreference.getTitle(context, 293), false)
        dialog.show()
        return dialog
    }

    /**
     * After clearing, updateViews hides the save button again. The title is reset because the
     * purpose may have come from a pending edit.
     */
    private fun onSaveClaimSuccess(dialog: ProgressDialog) {
        PendingClaimChangesService.clearPendingChanges()
        updateViews(view)
        mCallBackITitle.setTitleFromFragment(mClaim.purpose, mCallBackITitle.getTitlePathLevel(this))
        dialog.cancel()
    }

    /**
     * Runs only when claims are supported. It fetches the company's claims list and picks this
     * claim out of it. Errors are ignored, so the current data stays on screen.
     */
    private fun updateClaimFromCache() {
        if (ExpensesGeneralFunctionality.supportsClaimsFunctionality(context)) {
            mClaimsDisposable = TravelExpensesService.travelExpensesForCompany(context!!, true, false, mCallBackIError)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ claims -> onUpdateClaimSuccess(claims) }, { })
        }
    }

    /**
     * The claim's transactionNumber must be in the list, or first throws. The server copy replaces
     * mClaim, then the pending claim fields and line changes are applied on top. After that the
     * lines are re-sorted and the service is re-initialised with the merged claim before the
     * redraw.
     */
    private fun onUpdateClaimSuccess(claimList: List<Claim>) {
        claimList.first { it.transactionNumber == mClaim.transactionNumber }.run {
            mClaim = this.deepClone() ?: Claim()
            updateClaimDetailsInfoWithPendingChanges()
            updateLinesWithPendingChanges()
            sortExpenseLines()
            PendingClaimChangesService.init(mClaim)
            updateViews(view)
        }
    }

    /**
     * Rejected claims with any rejected line left unedited ask for confirmation first. Otherwise
     * the pending changes are saved directly.
     */
    private fun checkAndSaveExpenseLineChanges() {
        if (hasRejectedLinesWithoutChanges()) {
            showConfirmationDialog()
        } else {
            savePendingChanges()
        }
    }

    private fun hasRejectedLinesWithoutChanges(): Boolean {
        return mClaim.expenseLines.any {
            // A line counts here when its workflowState is "R" and it has no pending change of its
            // own.
            it.workflowState == "R" && !PendingClaimChangesService.hasPendingExpenseLineChanges(
                it.expenseLineId
            )
        }
    }

    /**
     * The confirm button closes the dialog and then saves. The cancel button only closes it,
     * leaving the pending changes in place.
     */
    private fun showConfirmationDialog() {
        mConfirmationDialog = UIFunctionality.createDialog(
            context,
            DynamicPreference.getTitle(context, 104),
            ExpensesDynamicPreference.getTitle(context, 297),
            ExpensesDynamicPreference.getTitle(context, 290),
            DynamicPreference.getTitle(context, 47),
            View.OnClickListener {
                mConfirmationDialog?.cancel()
                savePendingChanges()
            },
            View.OnClickListener { mConfirmationDialog?.cancel() })
        mConfirmationDialog?.show()
    }

    /**
     * Sends the same request as saveClaim but uses the submitting progress title. On success it
     * leaves the screen instead of redrawing.
     */
    private fun savePendingChanges() {
        val dialog = showSubmittingDialog()
        val transactionNumber = mClaim.transactionNumber
        PendingClaimChangesService.getPendingPatchOperations().let {
            TravelExpensesService.updateClaim(context!!, transactionNumber, it, mCallBackIError)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onSavePendingChangesSuccess(dialog) }, { dialog.cancel() })
        }
    }

    private fun onSavePendingChangesSuccess(dialog: ProgressDialog) {
        if (mOriginalClaimState == ClaimState.REJECTED) {
            // Marks the cached copy of a claim that opened as rejected as in progress. This
            // happens before the screen is left.
            TravelExpensesService.setCachedClaimToInProgress(mClaim.transactionNumber)
        }
        PendingClaimChangesService.clearPendingChanges()
        dialog.cancel()
        activity?.onBackPressed()
    }

    private fun showError(error: String?) {
        // A null error shows nothing.
        error?.let {
            mCallBackIError.showErrorMessage(it)
        }
    }

    /**
     * Each row's data comes from ExpenseAdapterHelper.putDataChild with a calculable flag. getView
     * then restyles the row: error display follows isSubmitMode, and the error icon and type
     * colour depend on whether the line has pending edits or errors.
     */
    private fun createAdapter(): SimpleAdapter {
        val adapter: SimpleAdapter = object : SimpleAdapter(
            context,
            mClaim.expenseLines.map {
                ExpenseAdapterHelper.putDataChild(context!!, it, isExpenseWithCalculableAmount(it))
            },
            R.layout.expenses_child,
            ExpenseAdapterHelper.CHILD_FROM,
            ExpenseAdapterHelper.CHILD_TO
        ) {
            override fun getView(
                position: Int,
                convertView: View?,
                parent: ViewGroup?
            ): View {
                val view = super.getView(position, convertView, parent)
                // A line counts as edited when PendingClaimChangesService holds changes for its
                // id.
                val isExpenseEdited =
                    PendingClaimChangesService
                        .hasPendingExpenseLineChanges(mClaim.expenseLines[position].expenseLineId)
                ExpenseAdapterHelper.updateExpenseRowView(
                    context!!,
                    view,
                    mClaim.expenseLines[position],
                    shouldShowErrors = isSubmitMode,
                    isEdited = isExpenseEdited
                )
                updateLineStatusIconVisibility(view, position)
                updateLineExpenseTypeColor(view, isExpenseEdited)
                return view
            }

            // The error icon is forced visible only in submit mode for lines listed with errors.
            // Otherwise it keeps the visibility the row already had.
            private fun updateLineStatusIconVisibility(view: View, position: Int) {
                view.findViewById<ImageView>(R.id.expense_child_error).let {
                    it.visibility =
                        if (isSubmitMode && mClaim.expenseLinesIdsWithError.contains(mClaim.expenseLines[position].expenseLineId))
                            View.VISIBLE
                    else it.visibility
                }
            }

            // Edited lines show blue text and icons, others black. Each compound drawable is
            // mutated before tinting so the tint stays on this row's drawable and not on the
            // shared resource state.
            private fun updateLineExpenseTypeColor(view: View, isEdited: Boolean) {
                val colorValue = if (isEdited) R.color.blue else R.color.black
                (view.findViewById<View>(R.id.expense_child_type) as TextView).apply {
                    setTextColor(ContextCompat.getColor(context, colorValue))

                    compoundDrawablesRelative.forEach { drawable ->
                        drawable?.mutate()?.colorFilter = PorterDuffColorFilter(
                            ContextCompat.getColor(context, colorValue),
                            PorterDuff.Mode.SRC_IN
                        )
                    }
                }
            }
        }
        return adapter
    }

    /**
     * A line counts as calculable if it is in the claim's calculable set or has no pending
     * changes. For example, an unedited line outside the set gives true, and an edited line
     * outside the set gives false.
     */
    private fun isExpenseWithCalculableAmount(expenseLine: ExpenseLine) =
        (mClaim.expensesWithCalculableAmount(context!!).contains(expenseLine.expenseLineId)
            || !PendingClaimChangesService.hasPendingExpenseLineChanges(expenseLine.expenseLineId))

    /**
     * Submit mode takes priority over the rejected state. A rejected claim after a successful
     * submit therefore opens lines as SUBMITTING. The line screen shows its delete button only
     * under the same rule the popup uses.
     */
    private fun openExpenseLineDetailScreen(expenseLine: ExpenseLine) {
        mCallBackITransition.addFragment(
            ExpenseLineFragment.newInstance(
                expenseLine,
                mClaim.transactionNumber,
                when {
                    isSubmitMode -> ExpenseLineMode.SUBMITTING
                    mOriginalClaimState == ClaimState.REJECTED -> ExpenseLineMode.REJECTED
                    else -> ExpenseLineMode.NORMAL
                },
                isDeleteButtonVisible = canRemoveExpenseLine(),
                isReadOnly = isReadOnly
            ),
            "ExpenseLineFragment"
        )
    }

    /**
     * Passes the current claim status, not the opening one, together with the stored external
     * transactions.
     */
    private fun openLinkExpenseLineScreen() {
        mCallBackITransition.addFragment(
            LinkExpensesFragment.newInstance(
                mClaim.transactionNumber,
                mClaim.status,
                ExternalTransactionsStorage.externalTransactions
            ),
            "LinkExpensesFragment"
        )
    }

    /**
     * Delete is ordered first (order Menu.NONE, that is 0) and unlink second (order 1). The popup
     * is anchored at the end edge of the row's type text.
     */
    private fun createPopupMenu(view: View): PopupMenu {
        val popup = PopupMenu(context, view, Gravity.END)
        popup.menu
            .add(
                Menu.NONE,
                MENU_DELETE_ID,
                Menu.NONE,
                DynamicPreference.getTitle(context, 78)
            )
        popup.menu.add(
            Menu.NONE,
            MENU_UNLINK_ID,
            1,
            ExpensesDynamicPreference.getTitle(context, 316)
        )
        return popup
    }

    /**
     * The menu is cleared on each prepare so items are not added twice. Read-only claims get no
     * edit or delete item. MENU_DELETE_ID here deletes the whole claim, while the same id in the
     * row popup deletes one line.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        menu?.clear()
        if (!isReadOnly) {
            menu?.add(
                Menu.NONE,
                MENU_EDIT_ID,
                Menu.NONE,
                DynamicPreference.getTitle(context, 102)
            )
            menu?.add(
                Menu.NONE,
                MENU_DELETE_ID,
                1,
                DynamicPreference.getTitle(context, 78)
            )
        }
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The base result is returned whatever the item. The edit and delete actions run in
        // addition to it.
        val action = super.onOptionsItemSelected(item)
        when (item?.itemId) {
            MENU_EDIT_ID -> openEditClaimFragment()
            MENU_DELETE_ID -> showDeleteClaimDialog()
        }
        return action
    }

    private fun openEditClaimFragment() {
        mCallBackITransition.addFragment(
            EditClaimFragment.newInstance(mClaim),
            "EditClaimFragment"
        )
    }

    /**
     * True only when the travel type's workflow forbids amendments and the current claim status is
     * APPROVED or IN_PROGRESS. Because it reads mClaim, the result can change after a refresh.
     */
    private val isReadOnly
        get() = mTravelType.workflow.noAmendmentsWhenSentToWorkflow
            && (mClaim.status == ClaimState.APPROVED || mClaim.status == ClaimState.IN_PROGRESS)

    /**
     * Confirms deletion of the whole claim. The title includes the claim's purpose, the confirm
     * button is red and cancel is blue.
     */
    private fun showDeleteClaimDialog() {
        val message = ExpensesDynamicPreference.getTitle(context, 301)
        val title =
            ExpensesDynamicPreference.getTitle(context, 302, mClaim.purpose)
        val okText = DynamicPreference.getTitle(context, 78)
        val cancelText = DynamicPreference.getTitle(context, 47)
        val messageColor = ContextCompat.getColor(context!!, R.color.black)
        val buttonColor = ContextCompat.getColor(context!!, R.color.red)
        val cancelColor = ContextCompat.getColor(context!!, R.color.blue)
        mConfirmationDialog = UIFunctionality.createDialogWithIcon(
            context, message, title, okText, cancelText,
            null, messageColor, buttonColor, cancelColor, View.OnClickListener {
                mConfirmationDialog?.cancel()
                deleteClaim()
            },
            View.OnClickListener { mConfirmationDialog?.cancel() }
        )
        mConfirmationDialog?.show()
    }

    /**
     * On success the dialog closes and the screen is left. On failure only the dialog closes.
     */
    private fun deleteClaim() {
        val dialog = showDeletingClaimDialog()
        TravelExpensesService.deleteClaim(context!!, mClaim.transactionNumber, mCallBackIError)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                dialog.cancel()
                activity?.onBackPressed()
            }, { dialog.cancel() })
    }

    /**
     * Open, so a subclass can supply its own progress dialog.
     */
    open fun showDeletingClaimDialog(): ProgressDialog {
        val dialog = UIFunctionality.createProgressDialog(
            context, ExpensesDynamicPreference.getTitle(context, 300), false)
        dialog.show()
        return dialog
    }

    /**
     * A line may be removed when more than one remains, or at any count when the claim opened as a
     * draft. For example, a rejected claim with one line gives false, and a draft with one line
     * gives true.
     */
    private fun canRemoveExpenseLine(): Boolean {
        return mClaim.expenseLines.size > 1 || mOriginalClaimState == ClaimState.DRAFT
    }

    private fun showNotPossibleToDeleteLine() {
        showError(
            ExpensesDynamicPreference.getTitle(context, 311)
        )
    }

    private fun checkLastItemToDelete(position: Int) {
        if (canRemoveExpenseLine()) {
            showDeleteExpenseLineDialog(mClaim.expenseLines[position].expenseLineId)
        } else {
            showNotPossibleToDeleteLine()
        }
    }

    private fun showDeleteExpenseLineDialog(expenseLineId: Int) {
        val message =
            ExpensesDynamicPreference.getTitle(context, 303)
        val okText = DynamicPreference.getTitle(activity, 78)
        val cancelText = DynamicPreference.getTitle(activity, 47)
        val messageColor = ContextCompat.getColor(context!!, R.color.black)
        val buttonColor = ContextCompat.getColor(context!!, R.color.red)
        val cancelColor = ContextCompat.getColor(context!!, R.color.blue)
        mConfirmationDialog = UIFunctionality.createDialogWithIcon(
            context, null, message, okText, cancelText,
            null, messageColor, buttonColor, cancelColor, View.OnClickListener {
                mConfirmationDialog?.cancel()
                deleteExpenseLine(expenseLineId)
            },
            View.OnClickListener { mConfirmationDialog?.cancel() }
        )
        mConfirmationDialog?.show()
    }

    /**
     * For claims that opened as rejected, the deletion stays a pending change and is sent with the
     * later save. For every other claim it is sent at once.
     */
    private fun deleteExpenseLine(expenseLineId: Int) {
        if (mOriginalClaimState == ClaimState.REJECTED) {
            deleteExpenseLineLocally(expenseLineId)
        } else {
            deleteExpenseLineFromBackend(expenseLineId)
        }
    }

    /**
     * Stores the deletion keyed by the line id, removes the line from mClaim and redraws. The id
     * must be present in the list, since indexOfFirst returns -1 otherwise and removeAt rejects
     * that.
     */
    fun deleteExpenseLineLocally(expenseLineId: Int) {
        PendingClaimChangesService.addExpenseLinePatchOperation(
            expenseLineId,
            DeleteExpenseLinePatchOperation(expenseLineId)
        )
        mClaim.expenseLines.removeAt(mClaim.expenseLines.indexOfFirst { it.expenseLineId == expenseLineId })
        updateViews(view)
    }

    /**
     * Sends one delete operation on its own, leaving the other pending changes untouched. On
     * success it refreshes from the cache to redraw from server data.
     */
    fun deleteExpenseLineFromBackend(expenseLineId: Int) {
        val dialog = showDeletingExpenseLineDialog()
        val operation = DeleteExpenseLinePatchOperation(expenseLineId)
        TravelExpensesService.updateClaim(context!!, mClaim.transactionNumber, listOf(operation), mCallBackIError)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                dialog.cancel()
                updateClaimFromCache()
            }, { dialog.cancel() })
    }

    open fun showDeletingExpenseLineDialog(): ProgressDialog {
        val dialog = UIFunctionality.createProgressDialog(
            context, ExpensesDynamicPreference.getTitle(context, 304), false)
        dialog.show()
        return dialog
    }

    /**
     * Enabled only when the claim has lines and is not read-only. The click listener is attached
     * only in that case.
     */
    private fun updateApplyCostCategoriesButton(view: View?) {
        view?.run {
            findViewById<Button>(R.id.claim_detail_apply_cost_categories)?.run {
                text = ExpensesDynamicPreference.getTitle(context, 312)

                if (mClaim.expenseLines.isNotEmpty() && !isReadOnly) {
                    setTextColor(UIFunctionality.getColor(context, R.color.blue))
                    isEnabled = true
                    setOnClickListener { openCostCategoriesScreen() }
                } else {
                    setTextColor(UIFunctionality.getColor(context, R.color.blue_opacity_40))
                    isEnabled = false
                }
            }
        }
    }

    private fun openCostCategoriesScreen() {
        mCallBackITransition.addFragment(
            CostCategoriesFragment.newInstance(mClaim.getCostCategories(mCallBackIAppSetup)),
            "CostCategoriesFragment"
        )
    }

    /**
     * Only the purpose and expenseDate are copied from the pending claim, and only when
     * claim-level changes are pending.
     */
    private fun updateClaimDetailsInfoWithPendingChanges() {
        if (PendingClaimChangesService.hasPendingClaimChanges()) {
            PendingClaimChangesService.getClaim().run {
                mClaim.purpose = purpose
                mClaim.expenseDate = expenseDate
            }
        }
    }

    /**
     * The list iterator lets lines be removed or replaced during the walk without shifting
     * indexes. A pending "RemoveById" operation removes the line. Any other pending change swaps
     * in the pending copy, and a null copy keeps the server line.
     */
    private fun updateLinesWithPendingChanges() {
        val mutableListIterator = mClaim.expenseLines.listIterator()
        while (mutableListIterator.hasNext()) {
            val expenseLine = mutableListIterator.next()

            if (PendingClaimChangesService.hasPendingExpenseLineChanges(expenseLine.expenseLineId)) {
                val operation = PendingClaimChangesService.getExpenseLinePatchOperation(expenseLine.expenseLineId)

                if (operation?.op == "RemoveById") {
                    mutableListIterator.remove()
                } else {
                    PendingClaimChangesService.getExpenseLine(expenseLine.expenseLineId)?.run {
                        mutableListIterator.set(this)
                    }
                }
            }
        }
    }

    /**
     * Uses the same last-line rule as deletion.
     */
    private fun checkLastItemToUnlink(position: Int) {
        if (canRemoveExpenseLine()) {
            unlinkExpenseLine(position)
        } else {
            showNotPossibleToDeleteLine()
        }
    }

    private fun unlinkExpenseLine(position: Int) {
        val dialog = showProcessingDialog()
        // The line to unlink is looked up by position at the moment the long-press menu is chosen.
        UnlinkExpenseLineManager(
            activity!!,
            mCallBackIError,
            mClaim.transactionNumber,
            mClaim.expenseLines[position]
        ).unlinkExpenseLine()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onUnlinkExpenseLineSuccess(dialog, mClaim.expenseLines[position]) },
                { dialog.cancel() }
            )
    }

    /**
     * The refresh delivers its result later on the main thread, so the unlinked line's pending
     * changes are already gone when onUpdateClaimSuccess merges them.
     */
    private fun onUnlinkExpenseLineSuccess(dialog: ProgressDialog, expenseLine: ExpenseLine) {
        dialog.cancel()
        updateClaimFromCache()
        PendingClaimChangesService.clearPendingExpenseLineChanges(expenseLine.expenseLineId)
    }

    private fun showProcessingDialog(): ProgressDialog {
        val dialog = UIFunctionality.createProgressDialog(
            context, ExpensesDynamicPreference.getTitle(context, 217), false)
        dialog.show()
        return dialog
    }

    companion object {
        /**
         * Argument keys that newInstance writes and onCreate reads.
         */
        private const val KEY_CLAIM = "Claim"
        private const val KEY_TRAVEL_TYPE = "TravelType"
        private const val MENU_EDIT_ID = 0
        /**
         * Shared by the options menu, where it deletes the claim, and the row popup, where it
         * deletes a line.
         */
        private const val MENU_DELETE_ID = 1
        private const val MENU_UNLINK_ID = 2

        /**
         * Helps to create a new instance of the fragment, creates a new object with all the required parameters
         */
        fun newInstance(claim: Claim, travelType: TravelType) = ClaimDetailsFragment().apply {
            // Both the claim and the travel type go into the arguments. onCreate reads them back
            // by these keys.
            arguments = Bundle().apply {
                putParcelable(KEY_CLAIM, claim)
                putParcelable(KEY_TRAVEL_TYPE, travelType)
            }
        }
    }

    /**
     * Assigned in performOnAttach. Any use before attach throws, since these are lateinit.
     */
    private lateinit var mCallBackITitle: ITitle
    private lateinit var mCallBackITransition: ITransition
    private lateinit var mCallBackIError: IError
    private lateinit var mCallBackIAppSetup: IAppSetup
}
