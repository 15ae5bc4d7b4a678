/*
 * Shows the expenses screen as a tabbed ViewPager. Its adapter is created with an ExpensesFragment
 * tab, and refreshAdapter adds or removes a ClaimsFragment tab depending on whether claims are
 * supported. The host activity, reached through IFloatingActionButton, receives the floating
 * button layout and visibility for the current tab, which mCurrentTabPosition tracks from tab
 * selection. The toolbar elevation is set to zero while the tab strip is shown and restored when
 * only one tab remains or the fragment stops.
 */
package com.pelbefen.expenses.screen

import android.content.Context
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.pelbefen.expenses.R
import com.pelbefen.expenses.interfaces.IFragmentFloatingButton
import com.pelbefen.expenses.preference.ExpensesDynamicPreference
import com.pelbefen.expenses.util.ExpensesGeneralFunctionality
import com.pelbefen.expenses.util.OpenClass
import com.pelbefen.interfaces.IFloatingActionButton
import com.pelbefen.screen.CommonFragment
import com.pelbefen.screen.ToolbarActivityBase
import com.pelbefen.view.fab.FloatingActionButton
import com.pelbefen.view.fab.FloatingActionsMenu

@OpenClass
class ExpensesViewPagerFragment : CommonFragment() {

    private var mCallBackFloatingButton: IFloatingActionButton? = null
    private var mViewPager: ViewPager? = null
    /**
     * Kept across onCreateView calls so the same view hierarchy, and with it the pager's adapter,
     * is reused instead of being inflated again.
     */
    private var mView: View? = null
    /**
     * Index of the selected tab, 0 until a tab is selected; read by getCurrentFragment.
     */
    private var mCurrentTabPosition: Int = 0

    companion object {
        /**
         * The adapter sets this key to true for the fragment at position 0 and to false for every
         * other position.
         */
        const val KEY_MUST_AUTO_INFLATE_MENU = "MUST_AUTO_INFLATE_MENU"
    }

    /**
     * The host must implement IFloatingActionButton; otherwise, or with a null context, the cast
     * throws during attach.
     */
    override fun performOnAttach(context: Context?) {
        mCallBackFloatingButton = context as IFloatingActionButton
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = mView ?: inflater.inflate(R.layout.expenses_view_pager_fragment, container, false)
        mViewPager = mView?.findViewById(R.id.viewpager)

        // A pager that already has an adapter gets it set again. Only a new pager gets a fresh
        // adapter holding the expenses tab, and refreshAdapter adds the claims tab later.
        mViewPager?.let { viewPager ->
            viewPager.adapter?.let { currentAdapter ->
                viewPager.adapter = currentAdapter
            } ?: run {
                val adapter = ExpensesViewPagerAdapter(childFragmentManager, arguments).apply {
                    addFragment(ExpensesFragment(), ExpensesDynamicPreference.getTitle(context, ExpensesDynamicPreference.INDEX_EXPENSES))
                }

                viewPager.adapter = adapter
            }
        }

        val tabLayout = mView?.findViewById<TabLayout>(R.id.tabs)

        tabLayout?.let { tabs ->
            tabs.setupWithViewPager(mViewPager)
        }

        tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) { }

            override fun onTabUnselected(tab: TabLayout.Tab?) { }

            // The position is stored before inflateFloatingButton runs because that method finds
            // the fragment through mCurrentTabPosition; the options menu is then invalidated so it
            // is rebuilt for the new tab.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    mCurrentTabPosition = it.position

                    inflateFloatingButton()
                    activity?.invalidateOptionsMenu()
                }
            }
        })

        return mView
    }

    override fun onResume() {
        super.onResume()

        // refreshAdapter runs first so the count below already includes or excludes the claims
        // tab; with two tabs the count is 2 and the elevation is removed.
        refreshAdapter()

        // This is necessary to ensure the elevation of the ToolbarLayout is removed after coming back into the app.
        if ((getAdapter()?.count ?: 0) > 1) {
            removeToolbarElevation()
        }
    }

    override fun onStop() {
        super.onStop()

        // Restores the elevation dimension that refreshAdapter or onResume may have set to zero.
        addToolbarElevation()
    }

    /**
     * The claims tab configures a single button and the expenses tab configures a menu; any other
     * IFragmentFloatingButton only gets its visibility applied.
     */
    fun updateFloatingButtonConfig(fabMenu: FloatingActionsMenu?, fabButton: FloatingActionButton?) {
        val fragment = getCurrentFragment() as? IFragmentFloatingButton

        fragment?.let {
            if (fragment is ClaimsFragment) {
                fragment.updateFloatingButtonConfiguration(fabButton)
            } else if (fragment is ExpensesFragment) {
                fragment.updateFloatingButtonConfiguration(fabMenu)
            }

            mCallBackFloatingButton?.setFloatingActionLayoutVisibility(fragment.getFloatingButtonVisibility())
        }
    }

    /**
     * Asks the host to inflate the current tab's layout, with add_claim for claims and fab_menu
     * for expenses, then applies visibility and the menu button configuration.
     */
    private fun inflateFloatingButton() {
        val fragment = getCurrentFragment() as? IFragmentFloatingButton

        fragment?.let {
            if (fragment is ClaimsFragment) {
                mCallBackFloatingButton?.inflateFloatingActionButton(fragment.getFloatingButtonLayout(), R.id.add_claim)
            } else if (fragment is ExpensesFragment) {
                mCallBackFloatingButton?.inflateFloatingActionMenu(fragment.getFloatingButtonLayout(), R.id.fab_menu)
            }

            mCallBackFloatingButton?.setFloatingActionLayoutVisibility(fragment.getFloatingButtonVisibility())
            mCallBackFloatingButton?.setFloatingActionMenuButtonsConfiguration()
        }
    }

    private fun removeToolbarElevation() {
        setToolbarElevation(0f)
    }

    private fun addToolbarElevation() {
        setToolbarElevation(resources.getDimension(R.dimen.elevation_topbar))
    }

    private fun setToolbarElevation(elevation: Float) {
        (activity as? ToolbarActivityBase)?.toolbarLayout?.setElevation(elevation)
    }

    /**
     * Acts only once the tabs view exists. Repeated calls add nothing more: with claims supported,
     * [Expenses] becomes [Expenses, Claims] on the first call and stays that way afterwards.
     */
    fun refreshAdapter() {
        val shouldHaveClaimsFragment = ExpensesGeneralFunctionality.supportsClaimsFunctionality(context)

        mView?.findViewById<TabLayout>(R.id.tabs)?.let {
            if (shouldHaveClaimsFragment) {
                getAdapter()?.apply {
                    addFragment(ClaimsFragment(), ExpensesDynamicPreference.getTitle(context, ExpensesDynamicPreference.INDEX_CLAIMS))
                }

                // This ensures that there is no elevation in the ToolbarLayout.
                removeToolbarElevation()

                it.visibility = View.VISIBLE
            } else {
                getAdapter()?.removeClaimsFragment()

                // This adds elevation back to the ToolbarLayout.
                addToolbarElevation()

                // Hide the TabLayout when the ExpensesFragment is the only tab.
                it.visibility = View.GONE
            }
        }
    }

    private fun getAdapter(): ExpensesViewPagerAdapter? {
        return mViewPager?.adapter as? ExpensesViewPagerAdapter
    }

    fun getExpensesFragment(): ExpensesFragment? {
        // Position 0 holds the expenses tab and position 1 the claims tab; with one tab, the
        // claims lookup gets null from getOrNull.
        return getFragmentForPosition(0) as? ExpensesFragment
    }

    fun getClaimsFragment(): ClaimsFragment? {
        return getFragmentForPosition(1) as? ClaimsFragment
    }

    private fun getCurrentFragment(): CommonFragment? {
        return getFragmentForPosition(mCurrentTabPosition)
    }

    /**
     * Passes false so that lookups never overwrite a fragment's arguments.
     */
    private fun getFragmentForPosition(position: Int): CommonFragment? {
        return getAdapter()?.getItem(position, false)
    }

    @OpenClass
    class ExpensesViewPagerAdapter(manager: FragmentManager, val arguments: Bundle? = null) : FragmentPagerAdapter(manager) {
        private val fragmentList = ArrayList<CommonFragment>()
        private val fragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): CommonFragment? {
            return getItem(position, true)
        }

        /**
         * Returns null for an out-of-range position. When mustAddArguments is set, a fragment not
         * yet added gets the pager's arguments, or a new Bundle, with KEY_MUST_AUTO_INFLATE_MENU
         * set: true at position 0 and false at position 1.
         */
        fun getItem(position: Int, mustAddArguments: Boolean): CommonFragment? {
            val fragmentAtPosition = fragmentList.getOrNull(position)

            // Here we check if we must send the argument to NOT autoInflate the FAB MENU
            if (mustAddArguments && fragmentAtPosition != null && !fragmentAtPosition.isAdded) {
                val bundle = arguments ?: Bundle()

                bundle.putBoolean(KEY_MUST_AUTO_INFLATE_MENU, position == 0)

                fragmentAtPosition.arguments = bundle
            }

            return fragmentAtPosition
        }

        override fun getCount(): Int {
            return fragmentList.size
        }

        override fun getPageTitle(position: Int): String {
            return fragmentTitleList[position]
        }

        /**
         * Appends only while no ClaimsFragment is in the list, so nothing can follow the claims
         * tab and no second claims tab is added.
         */
        fun addFragment(fragment: CommonFragment, title: String) {
            val index = fragmentList.indexOfFirst { it is ClaimsFragment }

            if (index < 0) {
                fragmentList.add(fragment)
                fragmentTitleList.add(title)

                notifyDataSetChanged()
            }
        }

        fun removeClaimsFragment() {
            val index = fragmentList.indexOfFirst { it is ClaimsFragment }

            if (index >= 0) {
                // Removes the entry at the same index from both lists so titles stay matched to
                // fragments.
                fragmentList.removeAt(index)
                fragmentTitleList.removeAt(index)

                notifyDataSetChanged()
            }
        }
    }
}
