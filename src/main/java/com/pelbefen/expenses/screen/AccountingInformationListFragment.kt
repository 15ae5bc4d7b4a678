/*
 * Shows a searchable expandable list of values for one accounting attribute and passes the value
 * the user taps back to the host activity. Search text is stored in mFilter; at exactly the
 * minimum search length the server is queried and its result kept in mValues, and every change
 * rebuilds the groups locally from mValues. populateList refills the same header and child lists
 * the adapter was built on, then expands every group. The host context must implement ITitle,
 * IError and IAccountingUpdater, because they are cast in performOnAttach and used from onResume
 * onward.
 */
package com.pelbefen.expenses.screen

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.SimpleExpandableListAdapter
import android.widget.TextView
import android.support.v7.widget.SearchView

import com.pelbefen.expenses.R
import com.pelbefen.expenses.entity.travel.AccountingElement
import com.pelbefen.expenses.entity.travel.AttributeValue
import com.pelbefen.expenses.entity.travel.WSAccountingElement
import com.pelbefen.expenses.interfaces.IAccountingUpdater
import com.pelbefen.expenses.preference.ExpensesDynamicPreference
import com.pelbefen.expenses.preference.ExpensesPreferenceManager
import com.pelbefen.expenses.util.ExpensesGeneralFunctionality
import com.pelbefen.expenses.webservice.ExpensesWebservice
import com.pelbefen.expenses.webservice.TravelExpensesService
import com.pelbefen.interfaces.IError
import com.pelbefen.interfaces.ITitle
import com.pelbefen.swiperefresh.SwipeRefreshExpandableListFragmentBase
import com.pelbefen.util.GeneralFunctionality
import com.pelbefen.util.UIFunctionality

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AccountingInformationListFragment : SwipeRefreshExpandableListFragmentBase() {

    private var mAdapter: SimpleExpandableListAdapter? = null

    private lateinit var mCallBackITitle: ITitle
    private lateinit var mCallBackIError: IError
    private lateinit var mCallBackIAccountingUpdater: IAccountingUpdater
    private lateinit var mCurrentAccountingElement: AccountingElement
    /**
     * mHeaderData and mChildData are the adapter's backing lists; populateHeaders and
     * populateChildren clear and refill these same instances, so assigning new lists would leave
     * the adapter showing the old ones.
     */
    private val mHeaderData = ArrayList<Map<String, String>>()
    private var mChildData: ArrayList<List<Map<String, String>>> = ArrayList()
    /**
     * Last server result; it is filtered against mFilter locally on every rebuild and on every
     * child click.
     */
    private var mValues: List<AttributeValue> = listOf()
    /**
     * An empty filter matches every value, since contains("") is true, and is also the condition
     * for showing the current-value group.
     */
    private var mFilter: String = ""

    companion object {
        private const val KEY_PARENT_VALUE = "HeaderValue"
        private const val KEY_CHILD_VALUE = "ChildValue"
        private const val KEY_CURRENT_VALUE = "CurrentValue"
        private const val KEY_CHILD_DESCRIPTION = "ChildDescription"

        fun newInstance(pAccountingElement: AccountingElement): AccountingInformationListFragment {
            val fragment = AccountingInformationListFragment()
            val args = Bundle()
            args.putParcelable(KEY_CURRENT_VALUE, pAccountingElement)
            fragment.arguments = args
            return fragment
        }

        fun newInstance(pAccountingElement: WSAccountingElement, pAccountingValue: AttributeValue?): AccountingInformationListFragment {
            // A null value becomes an AttributeValue of empty strings.
            return newInstance(AccountingElement(pAccountingElement, pAccountingValue ?: AttributeValue("", "")))
        }
    }

    override fun performOnAttach(context: Context?) {
        initInterfaces(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the element holds empty strings, so its empty dimValue keeps the
        // current-value group hidden.
        mCurrentAccountingElement = arguments?.getParcelable<AccountingElement>(KEY_CURRENT_VALUE)
                ?: AccountingElement("", "", "", "", false, false, false, null)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Header maps feed KEY_PARENT_VALUE into the group title, and child maps feed value and
        // description into the two text lines.
        mAdapter = object : SimpleExpandableListAdapter(
                context,
                mHeaderData,
                R.layout.travel_expense_group,
                arrayOf(KEY_PARENT_VALUE),
                intArrayOf(R.id.travel_expense_header_title),
                mChildData,
                R.layout.list_two_lines_child,
                arrayOf(KEY_CHILD_VALUE, KEY_CHILD_DESCRIPTION),
                intArrayOf(R.id.list_two_lines_value, R.id.list_two_lines_description)) {
            override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
                // The base adapter sets the text afresh on each bind, so the background and
                // highlight are reapplied here every time, recycled views included.
                val view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent)
                view.setBackgroundColor(UIFunctionality.getColor(context, R.color.white))
                setTextViewBackground(view.findViewById(R.id.list_two_lines_value))
                setTextViewBackground(view.findViewById(R.id.list_two_lines_description))
                return view
            }
        }
        listAdapter = mAdapter

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // If the minimum search length is 0, the empty filter makes refresh query the server on
        // every resume.
        mCallBackITitle.setTitleFromFragment(mCurrentAccountingElement.attributeIdDescription, mCallBackITitle.getTitlePathLevel(this))
        refresh()
        disableCollapseFunction()
    }

    /**
     * Highlights only the first case-insensitive match, e.g. filter "ab" in "xABy" gives index 1
     * and a span over 1 to 3; an empty filter matches at 0 and gives a zero-length span.
     */
    private fun setTextViewBackground(textView: TextView) {
        val spannableString = SpannableString(textView.text)
        if (spannableString.contains(mFilter, true)) {
            val index = spannableString.indexOf(mFilter,0,true)
            spannableString.setSpan(BackgroundColorSpan(Color.YELLOW), index, index + mFilter.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.setText(spannableString, TextView.BufferType.SPANNABLE)
    }

    // The server is queried only when the filter reaches the minimum search length; longer filters are applied locally
    override fun refresh() {
        if (ExpensesGeneralFunctionality.supportsClaimsFunctionality(context) &&
                mFilter.length == ExpensesPreferenceManager(activity).minimumSearchLength) {
            manager?.setRefreshing()
            retrieveAccountingInformation()
        }
    }

    override fun isUsingExtraStep(): Boolean {
        return ExpensesWebservice.USES_EXTRA_STEP
    }

    private fun disableCollapseFunction() {
        // Returning true consumes group clicks, so the groups expanded by populateList cannot be
        // collapsed.
        expandableListView.setOnGroupClickListener({ _, _, _, _ -> true })
    }

    /**
     * Because this runs only when the filter length equals the minimum, the server sees just that
     * prefix; single quotes are doubled for the query syntax, e.g. O'Neil becomes O''Neil.
     */
    private fun retrieveAccountingInformation() {
        TravelExpensesService
                .getAccountingInformation(
                        context!!,
                        mCurrentAccountingElement.attributeId,
                        "attributeValue, description",
                        "attributeId eq '${mCurrentAccountingElement.attributeId}' and status eq 'N' and contains(description, '${mFilter.replace("'", "''")}')",
                        mCallBackIError)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response -> onRetrieveAccountingInfoSuccess(response) },
                        { manager?.setRefreshComplete() })
    }

    private fun onRetrieveAccountingInfoSuccess(result: List<AttributeValue>) {
        manager?.setRefreshComplete()
        mValues = result
        populateList()
    }

    private fun populateList() {
        // Both lists are rebuilt before expanding, so expandAllItems and the notification see the
        // new group set.
        populateHeaders()
        populateChildren()
        UIFunctionality.expandAllItems(mAdapter, expandableListView)
        mAdapter?.notifyDataSetChanged()
    }

    private fun populateHeaders() {
        mHeaderData.clear()

        if (shouldShowCurrentValue()) {
            val groupMap = HashMap<String, String>()
            groupMap.put(KEY_PARENT_VALUE, ExpensesDynamicPreference.getTitle(context, ExpensesDynamicPreference.INDEX_CURRENT_VALUE))
            mHeaderData.add(groupMap)
        }

        // The more-options header is added only when at least one value matches, though
        // populateChildren always adds the filtered child group, even when it is empty.
        if (mValues.any { t -> t.attributeValue.contains(mFilter, true) || t.description.contains(mFilter, true) }) {
            val groupMap = HashMap<String, String>()
            groupMap.put(KEY_PARENT_VALUE, ExpensesDynamicPreference.getTitle(context, ExpensesDynamicPreference.INDEX_MORE_OPTIONS))
            mHeaderData.add(groupMap)
        }
    }

    private fun populateChildren() {
        mChildData.clear()

        if (shouldShowCurrentValue()) {
            mChildData.add(listOf(putDataChild(AttributeValue(mCurrentAccountingElement.dimValue, mCurrentAccountingElement.dimValueDescription))))
        }

        mChildData.add(mValues
        .filter { t -> t.attributeValue.contains(mFilter, true) || t.description.contains(mFilter, true) }
        .map { t -> putDataChild(t) })
    }

    /**
     * When true, the current value takes group 0, child 0, and the search results move to group 1.
     */
    private fun shouldShowCurrentValue(): Boolean {
        return mCurrentAccountingElement.dimValue.isNotEmpty() && mFilter.isEmpty()
    }

    private fun putDataChild(pAttributeValue: AttributeValue): HashMap<String, String> {
        val groupMap = HashMap<String, String>()
        groupMap.put(KEY_CHILD_VALUE, pAttributeValue.attributeValue)
        groupMap.put(KEY_CHILD_DESCRIPTION, pAttributeValue.description)
        return groupMap
    }

    override fun onChildClick(parent: ExpandableListView?, v: View?, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        // The current-value row is ignored. Any other row's childPosition indexes the same
        // filtered list that populateChildren built, because the result group lists those values
        // in the same order.
        if (!shouldShowCurrentValue() || groupPosition != 0 || childPosition != 0) {
            val attributeId = mCurrentAccountingElement.attributeId
            val filteredList = mValues
                    .filter { t -> t.attributeValue.contains(mFilter, true) || t.description.contains(mFilter, true) }
            val element = filteredList[childPosition]
            mCallBackIAccountingUpdater.updateAccountingElement(attributeId, element)
            // Leaves the fragment once the host has been given the chosen value.
            activity?.onBackPressed()
        }
        // Always returns true, marking every child click as handled, including a click on the
        // ignored current-value row.
        return true
    }

    private fun initInterfaces(context: Context?) {
        // Each cast throws ClassCastException if the host does not implement that interface.
        mCallBackITitle = context as ITitle
        mCallBackIError = context as IError
        mCallBackIAccountingUpdater = context as IAccountingUpdater
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        // Clearing first keeps each prepare pass from adding the search item again.
        menu?.clear()
        val searchMenuItem: MenuItem?

        activity!!.menuInflater.inflate(R.menu.search, menu)
        searchMenuItem = menu?.findItem(R.id.search)

        searchMenuItem?.let {
            GeneralFunctionality.customizeSearch(activity, searchMenuItem, object: SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    return true
                }

                // For example, with a minimum of 3, typing "abc" queries the server, "abcd"
                // filters the stored result locally, and deleting back to "abc" queries again.
                // Shorter text only filters whatever mValues already holds.
                override fun onQueryTextChange(newText: String): Boolean {
                    context?.let {
                        mFilter = newText
                        if (newText.length == ExpensesPreferenceManager(activity).minimumSearchLength) {
                            refresh()
                        }
                        // Runs on every change, before any query returns, so the list narrows at
                        // once; onRetrieveAccountingInfoSuccess rebuilds it again with the new
                        // values.
                        populateList()
                        return true
                    }
                    return true
                }
            }, null)
            enableSearchAndShowKeyboard(searchMenuItem)
        }

        super.onPrepareOptionsMenu(menu)
    }

    private fun enableSearchAndShowKeyboard(searchItem: MenuItem) {
        // Expanding the action view and focusing it opens the search field as soon as the menu is
        // prepared.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        searchItem.expandActionView()
        searchItem.actionView.requestFocus()
    }
}
