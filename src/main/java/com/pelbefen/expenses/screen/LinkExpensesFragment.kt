/*
 * Lists the external transactions (expenses) passed in the arguments, lets the user check several
 * of them, and links the checked ones to one claim through TravelExpensesService. newInstance
 * packs the claim number, claim status and transactions into a Bundle, and onCreate unpacks them.
 * Each row click updates mSelectedExternalTransactionId, the title and the Done menu item. Done
 * checks the network, validates the selection when the claim is not DRAFT, then sends the request
 * while a blocking progress dialog is shown. On success the selected IDs are broadcast and the
 * screen goes back. The host context must implement both ITitle and IError.
 */
package com.pelbefen.expenses.screen

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.SimpleAdapter

import com.pelbefen.expenses.R
import com.pelbefen.expenses.adapter.ExpenseAdapterHelper
import com.pelbefen.expenses.entity.ExternalTransactionData
import com.pelbefen.expenses.entity.travel.ClaimState
import com.pelbefen.expenses.preference.ExpensesDynamicPreference
import com.pelbefen.expenses.webservice.TravelExpensesService
import com.pelbefen.interfaces.IError
import com.pelbefen.interfaces.ITitle
import com.pelbefen.screen.CommonListFragment
import com.pelbefen.screen.dialog.ProgressDialog
import com.pelbefen.util.GeneralFunctionality
import com.pelbefen.util.UIFunctionality

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import retrofit2.HttpException

/**
 * Screen for linking expense to an existing Claim
 */
class LinkExpensesFragment : CommonListFragment() {
    /**
     * Host callbacks, cast in initInterfaces at attach time; lateinit, so using them before attach
     * throws.
     */
    private lateinit var mCallBackITitle: ITitle
    private lateinit var mCallBackIError: IError
    /**
     * Contains ID of selected external transactions (expenses) data.
     **/
    private val mSelectedExternalTransactionId = mutableListOf<String>()
    /**
     * Loaded external transactions (expenses).
     **/
    private var mExternalTransactions: List<ExternalTransactionData> = emptyList()
    /**
     * Created by showAddingDialog and cancelled on every success, validation-failure and error
     * path.
     */
    private var mProgressDialog: ProgressDialog? = null
    /**
     * Stays 0 when not supplied; Done only sends the request when it is greater than 0.
     */
    private var mClaimTransactionNumber = 0L
    /**
     * Decides whether the selection is validated before sending and how an HTTP 422 response is
     * treated.
     */
    private var mClaimStatus = ClaimState.DRAFT

    /**
     * Casting the context fails here if the host does not implement ITitle and IError.
     */
    override fun performOnAttach(context: Context?) {
        initInterfaces(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)

        mClaimTransactionNumber = arguments?.getLong(CLAIM_TRANSACTION_NUMBER) ?: mClaimTransactionNumber
        // The non-null cast throws if arguments or the status entry are missing; newInstance
        // always sets it.
        mClaimStatus = arguments?.getSerializable(CLAIM_STATUS) as ClaimState

        mExternalTransactions = arguments?.getParcelableArrayList<ExternalTransactionData>(EXTERNAL_TRANSACTIONS) ?: emptyList()
    }

    override fun onResume() {
        super.onResume()

        val title = ExpensesDynamicPreference.getTitle(context, 286)
        mCallBackITitle.setTitleFromFragment(title, mCallBackITitle.getTitlePathLevel(this))

        // Multiple choice lets clicks toggle each row's checked state, which selection, title,
        // menu and row styling all read.
        listView.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        listAdapter = createAdapter()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun createAdapter(): SimpleAdapter {
        // Each transaction is mapped to a row map once, so adapter positions match indices in
        // mExternalTransactions, which getView and updateMultiSelectRowView rely on.
        return object: SimpleAdapter(context, mExternalTransactions.map { ExpenseAdapterHelper.putDataChild(context!!, it) },
                R.layout.expenses_child, ExpenseAdapterHelper.CHILD_FROM, ExpenseAdapterHelper.CHILD_TO) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = super.getView(position, convertView, parent)
                // Restyles the row from its checked state; this is why each click calls
                // notifyDataSetChanged.
                ExpenseAdapterHelper.updateExpenseRowView(context!!, view, mExternalTransactions[position], listView.isItemChecked(position))

                return view
            }
        }
    }

    private fun initInterfaces(context: Context?) {
        mCallBackITitle = context as ITitle
        mCallBackIError = context as IError
    }

    companion object {
        /**
         * Bundle keys shared by newInstance and onCreate.
         */
        private val EXTERNAL_TRANSACTIONS = "ExternalTransactions"
        private val CLAIM_TRANSACTION_NUMBER = "TransactionNumber"
        private val CLAIM_STATUS = "Status"

        fun newInstance(claimTransactionNumber: Long, claimStatus: ClaimState,
                        externalTransactions: List<ExternalTransactionData>): LinkExpensesFragment {
            val fragment = LinkExpensesFragment()
            val args = Bundle()
            args.putLong(CLAIM_TRANSACTION_NUMBER, claimTransactionNumber)
            args.putSerializable(CLAIM_STATUS, claimStatus)
            // The list is copied into an ArrayList because putParcelableArrayList takes an
            // ArrayList.
            args.putParcelableArrayList(EXTERNAL_TRANSACTIONS, ArrayList(externalTransactions))
            fragment.arguments = args
            return fragment
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        // The menu is cleared and re-inflated on each call; onListItemClick triggers this through
        // invalidateOptionsMenu so the enabled state follows the checked count.
        menu?.clear()
        if (activity != null) {
            val menuInflater = activity?.menuInflater
            menuInflater?.inflate(R.menu.done, menu)

            menu?.getItem(0)?.let {
                if (listView.checkedItemCount > 0) {
                    it.isEnabled = true
                    it.icon?.alpha = 255 // Full visibility
                } else {
                    it.isEnabled = false
                    it.icon?.alpha = 102 // 40% visibility
                }
            }
        }
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.menuDone -> {
                // With no network only the error message is shown; with no claim number or empty
                // selection the click is consumed silently; Done always returns true.
                if (!GeneralFunctionality.isNetworkAvailable(activity)) {
                    mCallBackIError.showErrorMessage(ExpensesDynamicPreference.getTitle(context, 284))
                } else if (mClaimTransactionNumber > 0 && mSelectedExternalTransactionId.isNotEmpty()) {
                    linkExpenseClaim()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Show progress dialog.
    */
    private fun showAddingDialog() {
        // Not cancelable and with both buttons hidden, so only the code paths below can close it.
        mProgressDialog = UIFunctionality.createProgressDialog(context, ExpensesDynamicPreference.getTitle(context, 285), false)
        mProgressDialog?.dialog?.setCancelable(false)
        mProgressDialog?.negativeButton?.visibility = View.GONE
        mProgressDialog?.possitiveButton?.visibility = View.GONE

        mProgressDialog?.show()
    }

    private fun linkExpenseClaim() {
        showAddingDialog()

        // Both flags stay false for DRAFT claims, so those skip validation and go straight to the
        // request.
        var selectedTransactionsWithoutCostCategories = false
        var selectExternalTransactionWithoutDescription = false

        // Transactions without cost categories or description can not be added to a Claim if the claim status is not DRAFT
        if (mClaimStatus != ClaimState.DRAFT) {
            // Check cost categories
            selectedTransactionsWithoutCostCategories = mExternalTransactions
                    .any { mSelectedExternalTransactionId.contains(it.externalTransactionId) && !it.hasCostCategoriesValue(context) }

            // Check External tx has Description
            selectExternalTransactionWithoutDescription = mExternalTransactions
                    .any { mSelectedExternalTransactionId.contains(it.externalTransactionId) && !it.hasValidDescription() }

            if (selectedTransactionsWithoutCostCategories) {
                mProgressDialog?.cancel()
                mCallBackIError.showErrorMessage(ExpensesDynamicPreference.getTitle(context, 315))
            } else if (selectExternalTransactionWithoutDescription) {
                mProgressDialog?.cancel()
                mCallBackIError.showErrorMessage(ExpensesDynamicPreference.getTitle(context, 305))
            }
        }

        // If all validations passed add the expenses to the claim
        if (!selectedTransactionsWithoutCostCategories && !selectExternalTransactionWithoutDescription) {
            // IDs are sent comma-separated, e.g. ["a", "b"] becomes "a,b"; work runs on the io
            // scheduler and results arrive on the main thread so the dialog and navigation are
            // touched there.
            TravelExpensesService.linkExpensesToClaim(context!!, mClaimTransactionNumber, mSelectedExternalTransactionId.joinToString(","),
                    mCallBackIError, true)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { onAddingToClaimSuccess() },
                            { onAddingToClaimError(it) }
                    )
        }
    }

    /**
     * Notify about the linked transactions, dismiss progress dialog and go back to the main screen.
     **/
    private fun onAddingToClaimSuccess() {
        // Broadcast before going back, while the context is still available.
        notifyLinkedTransaction()
        mProgressDialog?.cancel()
        backToMainScreen()
    }

    /**
     * Handle a failed link request: a 422 on a DRAFT claim counts as success,
     * otherwise the progress dialog is dismissed.
     *
     * @param error The cause it failed to perform Http request.
     */
    private fun onAddingToClaimError(error: Throwable) {
        // Null for non-HTTP failures, which fall to the last branch and only close the dialog
        // without a message.
        val errorCode = (error as? HttpException)?.response()?.code()

        // For a DRAFT claim the full success path runs, including the broadcast and navigation
        // back.
        if (errorCode == 422 && mClaimStatus == ClaimState.DRAFT) {
            onAddingToClaimSuccess()
        } else if (errorCode == 422) {
            // Validation failed, show the error message
            mProgressDialog?.cancel()
            mCallBackIError.showErrorMessage(ExpensesDynamicPreference.getTitle(context, 295))
        } else {
            mProgressDialog?.cancel()
        }
    }

    private fun notifyLinkedTransaction() {
        // Receivers must listen for this exact action and read the IDs under the
        // "ExternalTransactionId" key.
        val linkedTransaction = Intent("com.pelbefen.expenses.ACTION_ADDED_TRANSACTION_TO_CLAIM")

        linkedTransaction.putStringArrayListExtra("ExternalTransactionId",
            ArrayList(mSelectedExternalTransactionId.toList()))

        context?.sendBroadcast(linkedTransaction)
    }

    private fun backToMainScreen() {
        // Leaves the screen through normal back navigation instead of a fragment transaction.
        activity?.onBackPressed()
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)

        // Runs after the list has toggled the row's checked state, which the next three steps
        // read.
        updateMultiSelectRowView(position)
        updateFragmentTitle()
        activity?.invalidateOptionsMenu() // Trigger for onPrepareOptionsMenu
    }

    private fun updateMultiSelectRowView(position: Int) {
        // Add / Remove (selected) external transactions from list
        if (listView.isItemChecked(position)) {
            // A click toggles the row, so an ID is added on check and removed on uncheck, keeping
            // the list in step with checked rows.
            mSelectedExternalTransactionId.add(mExternalTransactions[position].externalTransactionId)
        } else {
            mSelectedExternalTransactionId.remove(mExternalTransactions[position].externalTransactionId)
        }

        (listView.adapter as BaseAdapter).notifyDataSetChanged()
    }

    private fun updateFragmentTitle() {
        // With rows checked the title shows their count, e.g. 3 checked rows give "3"; with none
        // it falls back to the screen's default title.
        val title = if (listView.checkedItemCount > 0) {
            listView.checkedItemCount.toString()
        } else {
            ExpensesDynamicPreference.getTitle(context, 286)
        }
        mCallBackITitle.setTitleFromFragment(title, mCallBackITitle.getTitlePathLevel(this))
    }
}
