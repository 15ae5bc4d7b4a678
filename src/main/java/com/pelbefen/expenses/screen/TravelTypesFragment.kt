/*
 * Lists the travel types passed in at creation as single-line rows. Tapping a row asks the host to
 * push an EditClaimFragment for a new Claim of that type. The list goes through the argument
 * Bundle into mTravelTypes in onCreate, and onCreateView flattens it into the mChildData maps. On
 * click, row positions index back into mTravelTypes. The host context must implement ITitle,
 * ITransition and IMenu; these are cast and stored on attach and used from onResume onward.
 */
package com.pelbefen.expenses.screen

import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SimpleAdapter

import com.pelbefen.expenses.R
import com.pelbefen.expenses.entity.travel.Claim
import com.pelbefen.expenses.entity.travel.TravelType
import com.pelbefen.expenses.preference.ExpensesDynamicPreference
import com.pelbefen.interfaces.IMenu
import com.pelbefen.interfaces.ITitle
import com.pelbefen.interfaces.ITransition
import com.pelbefen.screen.CommonListFragment

class TravelTypesFragment: CommonListFragment() {
    companion object {
        private const val KEY_TRAVEL_TYPES = "TravelTypes"
        private const val sSTRING_DESCRIPTION = "description"

        /**
         * A Bundle holds parcelable lists only as an ArrayList, so the list is copied into one;
         * onCreate reads it back from the arguments.
         */
        fun newInstance(travelTypes: List<TravelType>): TravelTypesFragment {
            val fragment = TravelTypesFragment()

            val args = Bundle()
            args.putParcelableArrayList(KEY_TRAVEL_TYPES, ArrayList(travelTypes))
            fragment.arguments = args

            return fragment
        }
    }

    private var mTravelTypes: List<TravelType> = emptyList()
    private val mChildData = mutableListOf<Map<String, String>>()
    private lateinit var mCallBackITitle: ITitle
    private lateinit var mCallBackITransition: ITransition
    private lateinit var mCallBackIMenu: IMenu

    override fun performOnAttach(context: Context?) {
        initInterfaces(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retrieveInfoFromArguments()
    }

    override fun onResume() {
        super.onResume()

        mCallBackIMenu.updateMenu()
        val title = ExpensesDynamicPreference.getTitle(context, 306)
        mCallBackITitle.setTitleFromFragment(title,
            mCallBackITitle.getTitlePathLevel(this))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Clearing first keeps rows from doubling when the view is created again on the same
        // fragment instance, so three travel types stay three rows.
        mChildData.clear()
        mTravelTypes.forEach {
            mChildData.add(
                hashMapOf(sSTRING_DESCRIPTION to it.description)

            )
        }

        listAdapter = object : SimpleAdapter(
            context,
            mChildData,
            R.layout.list_single_line_child,
            arrayOf(sSTRING_DESCRIPTION),
            intArrayOf(R.id.listSingleLineText)
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view = super.getView(position, convertView, parent)

                // Every row, recycled or new, gets the ripple background, because it is set after
                // the adapter binds the text.
                view.background = ContextCompat.getDrawable(view.context, R.drawable.ripple_selector)
                return view
            }
        }

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun initInterfaces(context: Context?) {
        // If the host doesn't implement one of the three interfaces, the cast throws here at
        // attach time, not later when the callback is first used.
        mCallBackITitle = context as ITitle
        mCallBackITransition = context as ITransition
        mCallBackIMenu = context as IMenu
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        // The position matches mTravelTypes because mChildData was built from that list in the
        // same order. The new Claim carries only the tapped type's travelRuleId.
        mCallBackITransition.addFragment(
            EditClaimFragment.newInstance(
                Claim(travelType = mTravelTypes[position].travelRuleId)
            ),
            "EditClaimFragment"
        )
        super.onListItemClick(l, v, position, id)
    }

    private fun retrieveInfoFromArguments() {
        // Missing arguments leave an empty list, so the fragment shows no rows instead of failing.
        mTravelTypes = arguments?.getParcelableArrayList<TravelType>(KEY_TRAVEL_TYPES) ?: emptyList()
    }
}
