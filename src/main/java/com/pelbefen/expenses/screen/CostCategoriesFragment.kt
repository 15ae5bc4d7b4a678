/*
 * Shows a serialized set of accounting elements as a two-line list and lets the user open a detail
 * screen for a row or push every filled element out through PendingClaimChangesService.applyToAll.
 * The host context must implement ITitle, ITransition and IAccountingUpdater, and these are cast
 * when the fragment attaches. onCreate reads the set from the arguments, so the lateinit set is
 * ready before onCreateView builds the rows and the apply-to-all button from it.
 * updateAccountingInfo edits elements in place, and applyCostCategories reads those edited values
 * when the user confirms the dialog.
 */
package com.pelbefen.expenses.screen

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.SimpleAdapter
import com.pelbefen.expenses.R
import com.pelbefen.expenses.entity.travel.AccountingElement
import com.pelbefen.expenses.entity.travel.AttributeValue
import com.pelbefen.expenses.interfaces.IAccountingUpdater
import com.pelbefen.expenses.preference.ExpensesDynamicPreference
import com.pelbefen.expenses.service.PendingClaimChangesService
import com.pelbefen.expenses.util.OpenClass
import com.pelbefen.interfaces.ITitle
import com.pelbefen.interfaces.ITransition
import com.pelbefen.preference.DynamicPreference
import com.pelbefen.screen.CommonListFragment
import com.pelbefen.screen.dialog.CommonUnit4Dialog
import com.pelbefen.util.UIFunctionality

@OpenClass
class CostCategoriesFragment : CommonListFragment() {

    private var mConfirmationDialog: CommonUnit4Dialog? = null

    private lateinit var mCallBackITitle: ITitle
    private lateinit var mCallBackITransition: ITransition
    private lateinit var mCallBackIAccountingUpdater: IAccountingUpdater

    /**
     * A LinkedHashSet keeps insertion order, so the row positions that populateListView builds
     * line up with elementAt(position) in onListItemClick.
     */
    private lateinit var mCostCategories: LinkedHashSet<AccountingElement>

    override fun performOnAttach(context: Context?) {
        initInterfaces(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retrieveInfoFromArguments()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_cost_categories, container, false)
        populateListView()
        updateApplyToAllButton(rootView)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        val title = ExpensesDynamicPreference.getTitle(context, 292)
        mCallBackITitle.setTitleFromFragment(title, mCallBackITitle.getTitlePathLevel(this))
    }

    private fun retrieveInfoFromArguments() {
        // If the argument is missing, the cast of null to a non-null type throws, so the fragment
        // must be created through newInstance.
        mCostCategories = arguments?.getSerializable(KEY_COST_CATEGORIES) as LinkedHashSet<AccountingElement>
    }

    private fun updateApplyToAllButton(view: View?) {
        val applyToAllButton = view?.findViewById<Button>(R.id.cost_categories_apply_to_all_button)
                ?: throw TypeCastException("null cannot be cast to non-null type android.widget.Button")
        applyToAllButton.text = ExpensesDynamicPreference.getTitle(applyToAllButton.context, 313)

        // Enable the button if at least one of the cost categories has a dim value
        val atLeastOneFilledCC = mCostCategories.any { it.dimValue != "" }

        // For example, elements with dimValue "" and "X" make any return true, which enables the
        // button in blue; all-empty values disable it and dim the text.
        if (atLeastOneFilledCC) {
            applyToAllButton.isEnabled = true
            applyToAllButton.setTextColor(UIFunctionality.getColor(applyToAllButton.context, R.color.blue))
        } else {
            applyToAllButton.isEnabled = false
            applyToAllButton.setTextColor(UIFunctionality.getColor(applyToAllButton.context, R.color.blue_opacity_40))
        }

        // The listener is attached in both cases, but a disabled button delivers no clicks, so the
        // dialog opens only while a value exists.
        applyToAllButton.setOnClickListener { showConfirmationDialog() }
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        // The position is the row index, which matches the set's iteration order used when the
        // rows were built.
        openAccountingInformationListScreen(mCostCategories.elementAt(position))
    }

    private fun initInterfaces(context: Context?) {
        // A null context throws before any cast, and a context that lacks one of the three
        // interfaces fails at that interface's cast.
        context ?: throw TypeCastException("null cannot be cast to non-null type com.pelbefen.interfaces.ITitle")

        mCallBackITitle = context as ITitle
        mCallBackITransition = context as ITransition
        mCallBackIAccountingUpdater = context as IAccountingUpdater
    }

    private fun populateListView() {
        val list = ArrayList<HashMap<String, String>>()
        for (accountingInfo: AccountingElement in mCostCategories) {
            list.add(putDataChild(accountingInfo))
        }

        // The from and to arrays pair up by index: the label key fills list_two_lines_value and
        // the value key fills list_two_lines_description.
        val simpleAdapter = SimpleAdapter(
                context,
                list,
                R.layout.list_two_lines_child,
                arrayOf(KEY_CHILD_LABEL, KEY_CHILD_VALUE),
                intArrayOf(R.id.list_two_lines_value, R.id.list_two_lines_description))

        listAdapter = simpleAdapter
    }

    private fun putDataChild(accountingElement: AccountingElement): HashMap<String, String> {
        val hashMap = HashMap<String, String>()
        // A null attribute description becomes an empty string, so the row map never holds null.
        hashMap[KEY_CHILD_LABEL] = accountingElement.attributeIdDescription ?: ""
        hashMap[KEY_CHILD_VALUE] = accountingElement.dimValueDescription
        return hashMap
    }

    /**
     * Overwrites the first element whose attributeId equals key; an unknown key changes nothing,
     * and the element stays at the same position in the set.
     */
    fun updateAccountingInfo(key: String, element: AttributeValue) {
        val accountingElement = mCostCategories.firstOrNull { it.attributeId == key }
        accountingElement?.dimValue = element.attributeValue
        accountingElement?.dimValueDescription = element.description
    }

    private fun openAccountingInformationListScreen(accountingElement: AccountingElement) {
        mCallBackITransition.addFragment(AccountingInformationListFragment.newInstance(accountingElement),
                "AccountingInformationListFragment")
    }

    private fun showConfirmationDialog() {
        mConfirmationDialog = UIFunctionality.createDialog(
                context,
                "",
                ExpensesDynamicPreference.getTitle(context, 317),
                ExpensesDynamicPreference.getTitle(context, 81) ,
                DynamicPreference.getTitle(context, 47) ,
                View.OnClickListener {
                    // The dialog is cancelled before the apply step, so it is gone before the back
                    // navigation in applyCostCategories.
                    mConfirmationDialog?.cancel()
                    applyCostCategories()
                },
                View.OnClickListener { mConfirmationDialog?.cancel() }
        )
        mConfirmationDialog?.show()
    }

    private fun applyCostCategories() {
        // Both fields must be non-empty; for example, value "A" with an empty description is
        // skipped.
        val nonEmptyCostCategories = mCostCategories.filter { it.dimValue.isNotEmpty() && it.dimValueDescription.isNotEmpty() }
        nonEmptyCostCategories.forEach { it ->
            PendingClaimChangesService.applyToAll(
                    it.attributeId,
                    AttributeValue(it.dimValue, it.dimValueDescription))
        }

        // Leaves this screen once every qualifying element has been handed to applyToAll.
        activity?.onBackPressed()
    }

    companion object {
        private const val KEY_COST_CATEGORIES = "CostCategories"
        private const val KEY_CHILD_LABEL = "ChildValue"
        private const val KEY_CHILD_VALUE = "ChildDescription"

        /**
         * Puts the set into the argument bundle under the key that retrieveInfoFromArguments reads
         * in onCreate.
         */
        fun newInstance(costCategories: LinkedHashSet<AccountingElement>) = CostCategoriesFragment().apply {
            arguments = Bundle().apply {
                putSerializable(KEY_COST_CATEGORIES, costCategories)
            }
        }
    }
}
