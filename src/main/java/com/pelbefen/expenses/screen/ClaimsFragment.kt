/*
 * Shows the user's travel expense claims in an expandable list with at most two groups, drafts
 * first and then all other claims, and lets the user open, delete or create claims. retrieveClaims
 * loads the travel types and then the claims on an IO thread, and delivers the result on the main
 * thread to handleSuccess or handleError. updateClaims drops claims whose travel type was not
 * loaded, sorts the rest and splits them into drafts and others. populateListView then rebuilds
 * the header and child lists that the adapter reads in place. getClaim maps list positions back to
 * claims for rendering, clicks and long-press deletion, and the host activity receives
 * transitions, errors and floating button updates.
 */
package com.pelbefen.expenses.screen

import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.SimpleExpandableListAdapter

import com.pelbefen.expenses.R
import com.pelbefen.expenses.adapter.ClaimAdapterHelper
import com.pelbefen.expenses.entity.travel.Claim
import com.pelbefen.expenses.entity.travel.ClaimState
import com.pelbefen.expenses.entity.travel.TravelType
import com.pelbefen.expenses.interfaces.IFragmentFloatingButton
import com.pelbefen.expenses.preference.ExpensesDynamicPreference
import com.pelbefen.expenses.util.ExpensesGeneralFunctionality
import com.pelbefen.expenses.util.OpenClass
import com.pelbefen.expenses.webservice.ExpensesWebservice
import com.pelbefen.expenses.webservice.TravelExpensesService
import com.pelbefen.interfaces.IError
import com.pelbefen.interfaces.IFloatingActionButton
import com.pelbefen.interfaces.ITransition
import com.pelbefen.preference.DynamicPreference
import com.pelbefen.screen.dialog.CommonUnit4Dialog
import com.pelbefen.screen.dialog.ProgressDialog
import com.pelbefen.swiperefresh.SwipeRefreshExpandableListFragmentBase
import com.pelbefen.util.UIFunctionality
import com.pelbefen.view.fab.FloatingActionButton
import com.pelbefen.view.fab.FloatingActionsMenu

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import retrofit2.HttpException

/**
 * Fragment that lists the travel expense claims, grouped into draft and submitted claims.
 */
@OpenClass
class ClaimsFragment : SwipeRefreshExpandableListFragmentBase(), IFragmentFloatingButton {
    /**
     * Set in onAttach by casting the host context, so the hosting activity must implement
     * ITransition, IError and IFloatingActionButton, or onAttach throws a ClassCastException.
     */
    private lateinit var mCallBackITransition: ITransition
    private lateinit var mCallBackIError: IError
    private lateinit var mCallBackIFloatingActionButton: IFloatingActionButton
    /**
     * Becomes true after the first successful load (or a 404) and stays true, so onResume reloads
     * silently only after the list has been filled once.
     */
    private var mFirstConnectionDone = false
    private var mAdapter: SimpleExpandableListAdapter? = null
    /**
     * Only claims whose travelType matches a travelRuleId in this list are displayed.
     * getTravelType therefore finds a match for any claim shown.
     */
    private var mTravelTypes: List<TravelType> = emptyList()
    private var mDraftClaims: List<Claim> = emptyList()
    private var mReadyClaims: List<Claim> = emptyList()
    /**
     * The adapter keeps references to these two lists, so they are cleared and refilled in place
     * and never replaced. Header index i must line up with child list i.
     */
    private val mHeaderData = arrayListOf<Map<String, String>>()
    private val mChildData = arrayListOf<List<Map<String, String>?>>()
    private var mDeleteDialog: CommonUnit4Dialog? = null
    private val mClaimsDisposables = CompositeDisposable()

    /**
     * Overrides the onCreateView method.
     *
     * @param inflater The LayoutInflater.
     * @param container The ViewGroup.
     * @param savedInstanceState The Bundle.
     * @return The View object.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        mAdapter = object : SimpleExpandableListAdapter(
                context, mHeaderData, R.layout.travel_expense_group,
                ClaimAdapterHelper.PARENT_FROM, ClaimAdapterHelper.PARENT_TO,
                mChildData, R.layout.travel_expense_item, ClaimAdapterHelper
                .CHILD_FROM, ClaimAdapterHelper.CHILD_TO) {

            // Rows are recycled through convertView, so every call sets the status icon again
            // instead of relying on the recycled row's state.
            override fun getChildView(groupPosition: Int, childPosition: Int,
                                      isLastChild: Boolean, convertView: View?,
                                      parent: ViewGroup?): View {
                val view: View = super.getChildView(groupPosition, childPosition,
                        isLastChild, convertView, parent)

                val claim = getClaim(groupPosition, childPosition)
                updateStatusClaimIcon(view, claim)
                return view
            }

            private fun updateStatusClaimIcon(view: View, claim: Claim) {
                val statusClaimIcon = view
                        .findViewById(R.id.travel_expense_item_status_icon)
                        as ImageView

                // Only IN_PROGRESS, REJECTED and APPROVED show an icon. Every other status,
                // including DRAFT, hides it with GONE, which also clears an icon left on a reused
                // row.
                when (claim.status) {
                    ClaimState.IN_PROGRESS -> {
                        statusClaimIcon.visibility = View.VISIBLE
                        statusClaimIcon.setImageResource(R.drawable.ic_inprogress)
                    }
                    ClaimState.REJECTED -> {
                        statusClaimIcon.visibility = View.VISIBLE
                        statusClaimIcon.setImageResource(R.drawable.ic_rejected)
                    }
                    ClaimState.APPROVED -> {
                        statusClaimIcon.visibility = View.VISIBLE
                        statusClaimIcon.setImageResource(R.drawable.ic_approved)
                    }
                    else -> statusClaimIcon.visibility = View.GONE
                }
            }
        }
        // The adapter is assigned before the base view is created, so the list already has an
        // adapter when onViewCreated and onResume configure it.
        listAdapter = mAdapter
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Overrides the onAttach method.
     *
     * @param context The Context to attach.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        initInterfaces(context)
    }

    /**
     * Overrides the onCreate method.
     *
     * @param savedInstanceState The Bundle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setPopupMenu()
    }

    override fun onDestroyView() {
        // Disposes pending claim loads so their main-thread callbacks do not update the list after
        // its view is destroyed.
        mClaimsDisposables.clear()
        super.onDestroyView()
    }

    /**
     * Overrides the onResume method.
     */
    override fun onResume() {
        super.onResume()
        // Called on every resume, because the listener must be set on the list view that currently
        // exists.
        disableCollapseFunction()
        if (mFirstConnectionDone) retrieveClaims(false)
    }

    /**
     * Init callbacks from activity
     */
    private fun initInterfaces(context: Context?) {
        mCallBackIError = context as IError
        mCallBackITransition = context as ITransition
        mCallBackIFloatingActionButton = context as IFloatingActionButton
    }

    /**
     * This method clears all the existing claims
     */
    fun clearClaims() {
        // Clears only the adapter-backed rows. mDraftClaims and mReadyClaims keep their contents
        // until the next load.
        mChildData.clear()
        mHeaderData.clear()
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Retrieves the travel types and then all the claims from the Web Service.
     */
    private fun retrieveClaims(showError: Boolean = true) {
        // Nothing is requested when the fragment is detached or the claims feature is not
        // supported, and the refresh indicator is then left as it is.
        if (context != null && ExpensesGeneralFunctionality
                        .supportsClaimsFunctionality(context)) {
            manager?.setRefreshing()
            // The claims request starts only after the travel types arrive, because updateClaims
            // filters claims against mTravelTypes. If the travel types call fails, the claims call
            // is never made.
            mClaimsDisposables.add(TravelExpensesService.travelType(context!!,
                    "travelRuleId, description, workflow(noAmendmentsWhenSentToWorkflow)", "displayFlag eq 3", mCallBackIError)
                    .flatMap { itTravelTypes ->
                        mTravelTypes = itTravelTypes
                        TravelExpensesService.travelExpensesForCompany(context!!, true, showError, mCallBackIError)
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ itClaims -> handleSuccess(itClaims) },
                            { handleError(it) }))
        }
    }

    private fun handleError(error: Throwable) {
        // A 404 is treated as having no claims: the list is emptied through the normal success
        // path and mFirstConnectionDone is set. Any other error only stops the refresh indicator
        // and keeps the current rows.
        if(error is HttpException && error.code() == 404){
            handleSuccess(emptyList<Claim>())
        }else{
            manager?.setRefreshComplete()
        }
    }

    private fun handleSuccess(itClaims: List<Claim>) {
        manager?.setRefreshComplete()
        updateClaims(itClaims)
        populateListView()
        // Runs after mTravelTypes is set, because getFloatingButtonVisibility depends on whether
        // any travel types were loaded.
        mCallBackIFloatingActionButton.setFloatingActionMenuButtonsConfiguration()
        mFirstConnectionDone = true
    }

    /**
     * Assemble two lists of claims.
     * One of the claims are in the "DRAFT" state and the other list is
     * claims with other claim states.
     */
    private fun updateClaims(itClaims: List<Claim>) {

        // Example: claims with types A, B and C, when only A and C were loaded, leave two claims.
        // These are sorted by expenseDate with the latest first, and the sort is skipped for zero
        // or one claim.
        val claims = itClaims.filter { itClaim ->
            mTravelTypes.any { it.travelRuleId == itClaim.travelType }
        }.toMutableList()
        if (claims.size > 1) {
            claims.sortByDescending { it.expenseDate }
        }

        // The two filters split the sorted list, so each list keeps the newest-first order.
        mDraftClaims = claims.filter { it.status == ClaimState.DRAFT }
        mReadyClaims = claims.filter { it.status != ClaimState.DRAFT }
    }

    /**
     * This method notifies the main activity to perform a
     * transition to the new travel expense claim screen.
     */
    private fun openNewClaimScreen() {
        // The new-claim screen is built from the loaded travel types. The floating button that
        // triggers this is hidden while that list is empty.
        mCallBackITransition.addFragment(
                TravelTypesFragment.newInstance(mTravelTypes),
                "TravelTypesFragment")
    }

    /**
     * Populates the list view.
     */
    private fun populateListView() {
        populateHeaders((mDraftClaims.isNotEmpty()), (mReadyClaims.isNotEmpty()))
        populateChildren(mDraftClaims, mReadyClaims)
        mAdapter?.notifyDataSetChanged()
        // Groups are expanded after the data change, and disableCollapseFunction keeps them
        // expanded afterwards.
        UIFunctionality.expandAllItems(mAdapter, expandableListView)
    }

    /**
     * This method clears all the existing headers and populates the list view with headers.
     */
    private fun populateHeaders(hasDraftClaims: Boolean, hasClaims: Boolean) {

        // The groups are added under the same conditions and in the same order as in
        // populateChildren, so group 0 is drafts only when drafts exist.
        mHeaderData.clear()
        //If has draft item put as first parent
        if (hasDraftClaims) {
            val draftPref = ExpensesDynamicPreference.getTitle(context, 273)
            mHeaderData.add(ClaimAdapterHelper.putDataParent(draftPref))
        }

        //If has submitted item put as second parent
        if (hasClaims) {
            val submittedPref = ExpensesDynamicPreference.getTitle(context, 274)
            mHeaderData.add(ClaimAdapterHelper.putDataParent(submittedPref))
        }
    }

    /**
     * This method populates the list view with children.
     */
    private fun populateChildren(draftClaims: List<Claim>, readyClaims: List<Claim>) {
        // Each group's child list holds one map per claim, in the same order as mDraftClaims or
        // mReadyClaims, so childPosition indexes both.
        mChildData.clear()
        //If has draft item put as first parent
        if (draftClaims.isNotEmpty()) {
            val itemDraftList = draftClaims.map {
                ClaimAdapterHelper.putDataChild(context!!, it)
            }
            mChildData.add(itemDraftList)
        }
        //If has submitted put as second parent
        if (readyClaims.isNotEmpty()) {
            val itemRegularList = readyClaims.map {
                ClaimAdapterHelper.putDataChild(context!!, it)
            }
            mChildData.add(itemRegularList)
        }
    }

    /**
     * Overrides the refresh method.
     */
    override fun refresh() {
        // A refresh loads claims with errors shown, but only when the environment-updated
        // preference is set. Otherwise the current rows stay as they are.
        if (ExpensesDynamicPreference.getIsEnvironmentUpdated(activity)) {
            retrieveClaims()
        }
    }

    /**
     * Overrides the getLayoutResource method.
     *
     * @return The layout resource.
     */
    override fun getLayoutResource(): Int {
        return R.layout.expenses_list
    }

    override fun isUsingExtraStep(): Boolean {
        return ExpensesWebservice.USES_EXTRA_STEP
    }

    /**
     * This method disable the function to close the ExpandableListView.
     */
    private fun disableCollapseFunction() {
        // Returning true consumes every group-header click, so the list never handles it and the
        // groups cannot collapse.
        expandableListView.setOnGroupClickListener { _, _, _, _ -> true }
    }

    /**
     * This method handles the click event of the list view children.
     *
     * @param parent The ExpandableListView.
     * @param v The clicked view.
     * @param groupPosition The parent index of the clicked item.
     * @param childPosition The index of the clicked item.
     * @param id The id.
     * @return The super click event.
     */
    override fun onChildClick(parent: ExpandableListView?, v: View?, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        // Get the clicked claim
        val claim = getClaim(groupPosition, childPosition)
        // The claim and its travel type are passed to the details screen. getTravelType needs
        // exactly one loaded travel type with that id.
        mCallBackITransition
                .addFragment(ClaimDetailsFragment.newInstance(claim,
                        getTravelType(claim.travelType)), "ClaimDetailsFragment")
        return super.onChildClick(parent, v, groupPosition, childPosition, id)
    }

    /**
     * single() throws if no travel type, or more than one, has this travelRuleId.
     */
    private fun getTravelType(travelRuleId: String): TravelType {
        return mTravelTypes
                .filter { it.travelRuleId == travelRuleId }
                .single()
    }

    /**
     * Group 0 means drafts only if drafts exist; otherwise the only group is the non-draft claims.
     * Example: 2 drafts and 3 others give (0,1) as the second draft and (1,2) as the third other
     * claim. With no drafts, (0,2) is the third other claim.
     */
    private fun getClaim(parentIndex: Int, childIndex: Int) = when { (parentIndex == 0 && mDraftClaims.isNotEmpty()) -> mDraftClaims[childIndex]; else -> mReadyClaims[childIndex]}

    /**
     * This method associates the pop up menus to the listview.
     */
    private fun setPopupMenu() {

        // The item id is decoded as a packed position. A child of -1 marks a group header, which
        // returns false so the long press is not consumed and no popup appears.
        expandableListView.setOnItemLongClickListener { parent, view, position, id ->
            val parentPosition = ExpandableListView.getPackedPositionGroup(id)
            val childPosition = ExpandableListView.getPackedPositionChild(id)
            if (childPosition == -1) return@setOnItemLongClickListener false

            val dateTextView = view.findViewById<View>(R.id.travel_expense_item_date)
            val selectedClaim = getClaim(parentPosition, childPosition)
            val popup = createPopupMenu(dateTextView, selectedClaim)

            // Only the delete item is handled. Any other item returns false and is left to the
            // menu's default handling.
            popup.setOnMenuItemClickListener {
                when (it.itemId) {
                    MENU_DELETE_ID -> {
                        showDeleteDialog(selectedClaim)
                        return@setOnMenuItemClickListener true
                    }
                }
                return@setOnMenuItemClickListener false
            }
            popup.show()
            // Returning true consumes the long press once the popup is shown.
            true
        }
    }

    /**
     * This method creates the popup menu.
     *
     * @param dateTextView View to be the anchor of the pop up menu.
     * @return The pop up menu.
     */
    private fun createPopupMenu(dateTextView: View, travelExpense: Claim): PopupMenu {
        // The popup is anchored to the row's date view and aligned to its end.
        val popup = PopupMenu(context, dateTextView, Gravity.END)
        val deleteMenuItem = popup.menu.add(0, MENU_DELETE_ID, 0, DynamicPreference.getTitle(context, 78))
        // The delete item is always added but disabled for read-only claims, so the user sees the
        // option greyed out.
        deleteMenuItem.isEnabled = !isReadOnly(travelExpense)
        return popup
    }

    private fun isReadOnly(travelExpense: Claim): Boolean {
        val travelType = getTravelType(travelExpense.travelType)
        // Example: with the travel type's noAmendmentsWhenSentToWorkflow set, an APPROVED or
        // IN_PROGRESS claim is read-only. DRAFT and REJECTED claims, or any claim whose type has
        // the flag unset, stay deletable.
        return travelType.workflow.noAmendmentsWhenSentToWorkflow && (travelExpense.status == ClaimState.APPROVED || travelExpense.status == ClaimState.IN_PROGRESS)
    }

    /**
     * This method shows the delete claim dialog
     */
    private fun showDeleteDialog(travelExpense: Claim) {
        val title = ExpensesDynamicPreference.getTitle(activity, 301)
        // The message is built with the claim's purpose, so the dialog names the claim being
        // deleted.
        val message = ExpensesDynamicPreference.getTitle(context, 302, travelExpense.purpose)
        val positiveButtonText = DynamicPreference.getTitle(activity, 78)
        val negativeButtonText = DynamicPreference.getTitle(activity, 47)
        val positiveButtonColor = ContextCompat.getColor(context!!, R.color.black)
        val negativeButtonColor = ContextCompat.getColor(context!!, R.color.red)
        val dialogIconColor = ContextCompat.getColor(context!!, R.color.blue)

        // mDeleteDialog is assigned before either button can be clicked, so the click listeners
        // can cancel the dialog through this field.
        mDeleteDialog = UIFunctionality.createDialogWithIcon(
                context, title, message, positiveButtonText, negativeButtonText,
                null, positiveButtonColor, negativeButtonColor, dialogIconColor,
                View.OnClickListener {
                    mDeleteDialog?.cancel()
                    deleteClaim(travelExpense)
                },
                View.OnClickListener { mDeleteDialog?.cancel() })

        mDeleteDialog?.show()
    }

    /**
     * This method deletes the TravelExpenseClaim from the Web Service.
     */
    private fun deleteClaim(claim: Claim) {
        // The progress dialog stays up until the delete call succeeds or fails. Both outcomes
        // cancel it.
        var deletingDialog = showDeletingDialog()

        TravelExpensesService.deleteClaim(context!!, claim.transactionNumber, mCallBackIError)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // After a successful delete the list reloads without showing errors, which
                    // removes the deleted row.
                    retrieveClaims(false)
                    expandableListView.requestFocusFromTouch()
                    deletingDialog.cancel()
                },{
                    deletingDialog.cancel()
                })
    }

    /**
     * This method shows the deleting progress dialog.
     */
    private fun showDeletingDialog(): ProgressDialog {
        val progressDialog = UIFunctionality.createProgressDialog(context,
                ExpensesDynamicPreference.getTitle(context, 300), false)
        progressDialog.show()
        return progressDialog
    }

    /**
     * The claims screen uses a single floating button, so the multiple-action menu variant is left
     * empty.
     */
    override fun updateFloatingButtonConfiguration(menuMultipleActions: FloatingActionsMenu?) {}

    override fun updateFloatingButtonConfiguration(buttonSingleAction: FloatingActionButton?) {
        // Nothing is set when the button is null.
        buttonSingleAction?.setOnClickListener {
            openNewClaimScreen()
        }
    }

    override fun getFloatingButtonVisibility() = mTravelTypes.isNotEmpty()

    override fun getFloatingButtonLayout() = R.layout.claims_fragment_fab_menu

    override fun onPrepareOptionsMenu(menu: Menu?) {
        // The menu is cleared and rebuilt each time it is prepared, so items from other screens do
        // not remain and only the refresh item shows.
        menu?.clear()

        activity!!.menuInflater?.inflate(R.menu.refresh_white, menu)
        // An alpha of 255 makes the refresh icon fully opaque.
        menu?.getItem(0)?.icon?.alpha = 255 // full alpha for the refresh icon
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The base handling always runs first. Its result is returned only for items other than
        // the refresh item.
        val intrcp = super.onOptionsItemSelected(item)

        return when{
            item?.itemId == R.id.refreshWhiteMenuItem -> {
                // The refresh item is always consumed, even if manager is null and nothing is
                // refreshed.
                manager?.refreshIfAppIsReady(); true
            }
            else -> intrcp
        }
    }

    companion object {
        /**
         * Used both as the item id when the delete entry is added and as the id matched in the
         * popup click listener, so both places must use the same value.
         */
        private const val MENU_DELETE_ID = 0
    }
}
