/*
 * Shows the claims an external transaction can be linked to, and links the transaction to the
 * claim the user taps. onResume starts a fetch of travel types and then claims. The claims are
 * filtered and sorted into mClaims, and rows are built from them into mChildData, which backs the
 * adapter. mClaims and mChildData must stay the same length and order, because a row position
 * indexes both. Tapping a row checks the network and the claim state before calling the link
 * service. On success the fragment broadcasts the linked id and navigates back.
 */
package com.pelbefen.expenses.screen

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.SimpleAdapter

import com.pelbefen.expenses.R
import com.pelbefen.expenses.adapter.ClaimAdapterHelper
import com.pelbefen.expenses.entity.ExternalTransactionData
import com.pelbefen.expenses.entity.travel.Claim
import com.pelbefen.expenses.entity.travel.ClaimState
import com.pelbefen.expenses.entity.travel.TravelType
import com.pelbefen.expenses.preference.ExpensesDynamicPreference
import com.pelbefen.expenses.util.ExpensesGeneralFunctionality
import com.pelbefen.expenses.webservice.ExpensesWebservice
import com.pelbefen.expenses.webservice.TravelExpensesService
import com.pelbefen.interfaces.IError
import com.pelbefen.interfaces.ITitle
import com.pelbefen.screen.dialog.ProgressDialog
import com.pelbefen.swiperefresh.SwipeRefreshListFragmentBase
import com.pelbefen.util.GeneralFunctionality
import com.pelbefen.util.UIFunctionality

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import retrofit2.HttpException

class LinkClaimsFragment : SwipeRefreshListFragmentBase() {

    companion object {

        /**
         * Key of the broadcast extra sent after linking; its value is a string list holding the
         * one linked transaction id.
         */
        const val EXTRA_EXTERNAL_TRANSACTION_ID = "ExternalTransactionId"
        private const val KEY_EXTERNAL_TRANSACTION = "ExternalTransaction"

        /**
         * Only this factory stores the transaction in the arguments; onCreate reads it back and
         * throws when it is absent.
         */
        fun newInstance(externalTransaction: ExternalTransactionData) : LinkClaimsFragment {
            val frgmt = LinkClaimsFragment()
            val args = Bundle()
            args.putParcelable(KEY_EXTERNAL_TRANSACTION, externalTransaction)
            frgmt.arguments = args
            return frgmt
        }
    }

    /**
     * Built in onCreate over mChildData; getView reads mClaims at the same position to choose the
     * status icon.
     */
    private var mAdapter: SimpleAdapter? = null
    lateinit private var mCallBackITitle: ITitle
    lateinit private var mCallBackIError: IError
    /**
     * Claims after filtering and sorting; index i is list row i and the claim linked on a tap at
     * position i.
     */
    private var mClaims: MutableList<Claim> = mutableListOf()
    /**
     * Set by the first request of the fetch chain, before updateClaims uses it to filter claims.
     */
    private var mTravelTypes: List<TravelType> = listOf()
    lateinit private var mExternalTransaction: ExternalTransactionData
    private var mProgressDialog: ProgressDialog? = null
    /**
     * Row maps from ClaimAdapterHelper; the adapter holds this same list object, so it is cleared
     * and refilled rather than replaced.
     */
    private val mChildData: MutableList<MutableMap<String, String>> = ArrayList()
    /**
     * Fetch in flight; disposed on pause and before each new fetch so at most one chain delivers
     * results.
     */
    private var mClaimsDisposable: Disposable? = null

    /**
     * Host must implement ITitle and IError, or the casts in initInterfaces throw.
     */
    override fun performOnAttach(context: Context?) {
        initInterfaces(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        mExternalTransaction = arguments?.getParcelable(KEY_EXTERNAL_TRANSACTION)
                ?: throw TypeCastException("null cannot be cast to non-null type com.pelbefen.expenses.entity.ExternalTransactionData")

        mAdapter = object: SimpleAdapter(context, mChildData, R.layout.travel_expense_item, ClaimAdapterHelper.CHILD_FROM, ClaimAdapterHelper.CHILD_TO) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val claim = mClaims[position]
                val view = super.getView(position, convertView, parent)
                val image = view.findViewById(R.id.travel_expense_item_status_icon) as ImageView
                // Any status other than these three, DRAFT included, hides the icon so a recycled
                // view does not keep an old one.
                when(claim.status) {
                    ClaimState.IN_PROGRESS -> {
                        image.visibility = View.VISIBLE
                        image.setImageResource(R.drawable.ic_inprogress)
                    }
                    ClaimState.REJECTED -> {
                        image.visibility = View.VISIBLE
                        image.setImageResource(R.drawable.ic_rejected)
                    }
                    ClaimState.APPROVED -> {
                        image.visibility = View.VISIBLE
                        image.setImageResource(R.drawable.ic_approved)
                    }
                    else -> {
                        image.visibility = View.GONE
                    }
                }
                return view
            }
        }
        listAdapter = mAdapter
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, passing false for the refresh indicator.
        retrieveClaims(false)
        mCallBackITitle.setTitleFromFragment(ExpensesDynamicPreference.getTitle(context, 283), mCallBackITitle.getTitlePathLevel(this))
    }

    override fun onPause() {
        // Disposing here keeps results from reaching the list while paused; the spinner is stopped
        // too, since the chain may not finish.
        mClaimsDisposable?.dispose()
        manager?.setRefreshComplete()
        super.onPause()
    }

    private fun retrieveClaims(showRefreshIndicator: Boolean) {
        // Without claims support nothing is fetched and the list stays empty.
        if (ExpensesGeneralFunctionality.supportsClaimsFunctionality(context))
        {
            manager?.setRefreshing()
            mClaimsDisposable?.dispose()
            // The calls run in sequence because updateClaims needs mTravelTypes filled before the
            // claims arrive.
            mClaimsDisposable = TravelExpensesService.travelType(context!!, "travelRuleId", "displayFlag eq 3", mCallBackIError)
                    .flatMap { response ->
                        mTravelTypes = response
                        TravelExpensesService.travelExpensesForCompany(context!!, true, showRefreshIndicator, mCallBackIError)
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { response ->
                                handleSuccess(response)
                            },
                            { _ ->
                                manager?.setRefreshComplete()
                            }
                    )
        }
    }

    private fun handleSuccess(result: List<Claim>)
    {
        manager?.setRefreshComplete()
        updateClaims(result)
        populateListView()
    }

    private fun updateClaims(result: List<Claim>) {
        val environment = ExpensesDynamicPreference.getEnvironment(context)

        // Example: claims with travel types A, B and C and travel types with rule ids A and C
        // leave claims A and C. These are then ordered by the enum order of their status.
        mClaims = result
                .filter { mTravelTypes.any { element -> element.travelRuleId == it.travelType } }
                .sortedWith(compareBy { it.status })
                .toMutableList()

        // With accounting information support, every claim that passed the filter is kept,
        // whatever its status.
        if (environment?.system != null && environment.system.supportsAccountingInformation)
            return

        // Without accounting information support only draft claims are listed
        mClaims.removeAll { it.status != ClaimState.DRAFT }
    }

    private fun populateListView() {
        populateChildren()
        mAdapter?.notifyDataSetChanged()
    }

    private fun populateChildren() {
        // Rebuilt from scratch on each success so rows match mClaims one to one.
        mChildData.clear()
        for (claim in mClaims) {
            mChildData.add(ClaimAdapterHelper.putDataChild(context!!, claim) )
        }
    }

    override fun refresh() {
        // A pull to refresh only fetches again when the environment updated flag is set, and it
        // passes true for the indicator.
        if (ExpensesDynamicPreference.getIsEnvironmentUpdated(activity))
        {
            retrieveClaims(true)
        }
    }

    override fun getLayoutResource(): Int
    {
        return R.layout.simple_claim_list
    }

    override fun isUsingExtraStep(): Boolean {
        return ExpensesWebservice.USES_EXTRA_STEP
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        // Cleared first so repeated prepares do not add the refresh item again.
        menu?.clear()

        if (activity != null)
        {
            val inflater = activity?.menuInflater
            inflater?.inflate(R.menu.refresh_white, menu)
            // Alpha 255 makes the refresh icon fully opaque.
            menu?.getItem(0)?.icon?.alpha = 255
        }
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        var superresult = super.onOptionsItemSelected(item)
        when(item?.itemId)
        {
            R.id.refreshWhiteMenuItem ->
            {
                // Refresh goes through the manager instead of calling retrieveClaims directly, and
                // the item is reported as handled.
                manager?.refreshIfAppIsReady()
                superresult = true
            }
        }
        return superresult
    }

    private fun initInterfaces(context: Context?) {
        mCallBackITitle = context as ITitle
        mCallBackIError = context as IError
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {

        // When offline a message is shown and nothing is linked; super is called in either case.
        if (!GeneralFunctionality.isNetworkAvailable(activity)) {
            mCallBackIError.showErrorMessage(ExpensesDynamicPreference.getTitle(context, 284))
        } else {
            // A transaction with an empty id ignores the tap.
            val hasExternalTransactionId = !mExternalTransaction.externalTransactionId.isEmpty()
            if (hasExternalTransactionId) {
                linkExpenseToClaim(position)
            }
        }
        super.onListItemClick(l, v, position, id)
    }

    private fun linkExpenseToClaim(position: Int) {
        // The dialog is shown before validation, so each failing branch below cancels it itself.
        showAddingDialog()

        var hasCostCategories = true
        var hasDescription = true
        // Only non-draft claims require cost categories and a valid description
        if (mClaims[position].status != ClaimState.DRAFT) {

            hasCostCategories = mExternalTransaction.hasCostCategoriesValue(context)
            if (!hasCostCategories) {
                mProgressDialog?.cancel()
                mCallBackIError.showErrorMessage(ExpensesDynamicPreference.getTitle(context, 315))
            } else {
                // The description is checked only when cost categories exist, so at most one error
                // message is shown.
                hasDescription = mExternalTransaction.hasValidDescription()
                if (!hasDescription) {
                    mProgressDialog?.cancel()
                    mCallBackIError.showErrorMessage(ExpensesDynamicPreference.getTitle(context, 305))
                }
            }
        }

        if (hasCostCategories && hasDescription) {
            // The claim is named by its transactionNumber; the dialog stays open until a success
            // or error callback closes it.
            TravelExpensesService.linkExpensesToClaim(context!!, mClaims[position].transactionNumber, mExternalTransaction.externalTransactionId, mCallBackIError, true)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ _ -> onAddingToClaimSuccess() }, { error -> onAddingToClaimError(error, position) })
        }
    }

    private fun showAddingDialog() {
        // Not cancelable and with both buttons hidden, so only the callbacks close it.
        mProgressDialog = UIFunctionality.createProgressDialog(context, ExpensesDynamicPreference.getTitle(context, 285), false)
        mProgressDialog?.getDialog()?.setCancelable(false)
        mProgressDialog?.getNegativeButton()?.visibility = View.GONE
        mProgressDialog?.getPossitiveButton()?.visibility = View.GONE
        mProgressDialog?.show()
    }

    private fun onAddingToClaimSuccess() {
        // The broadcast goes out before navigation, while the context is still attached.
        notifyLinkedTransaction()

        mProgressDialog?.cancel()
        backToMainScreen()
    }

    private fun onAddingToClaimError(error: Throwable, position: Int) {
        val statusCode = (error as? HttpException)?.response()?.code()
        // HTTP 422 on a draft claim is handled as a success, for example broadcast and back. 422
        // on any other claim shows a message, and every other error only closes the dialog.
        if (statusCode == 422 && mClaims[position].status == ClaimState.DRAFT) {
            onAddingToClaimSuccess()
        } else if (statusCode == 422) {

            mProgressDialog?.cancel()
            mCallBackIError.showErrorMessage(ExpensesDynamicPreference.getTitle(context, 295))
        }
        else
        {
            mProgressDialog?.cancel()
        }
    }

    private fun notifyLinkedTransaction() {
        val intent = Intent("com.pelbefen.expenses.ACTION_ADDED_TRANSACTION_TO_CLAIM")
        intent.putStringArrayListExtra(EXTRA_EXTERNAL_TRANSACTION_ID, ArrayList(listOf(mExternalTransaction.externalTransactionId)))

        context?.sendBroadcast(intent)
    }

    private fun backToMainScreen() {
        if (activity != null) {
            // Example: with three back stack entries, one entry is popped, MainActivity steps a
            // level back, and onBackPressed leaves one more. With two or fewer, only the back
            // press happens.
            if (activity!!.supportFragmentManager.backStackEntryCount > 2) {
                activity!!.supportFragmentManager.popBackStack()

                val newLevel = (activity as? MainActivity)
                newLevel?.goLevelBack()
            }

            activity!!.onBackPressed()
        }
    }
}
