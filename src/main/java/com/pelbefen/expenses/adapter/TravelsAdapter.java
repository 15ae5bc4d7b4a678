/*
 * Wraps a SimpleAdapter that shows travels as two-line rows, name over date, and leaves out the
 * current travel. setTravels filters and sorts the source into travelList, and setList turns each
 * travel into a key-to-text map in mList. updateAdapter runs both and then notifies the view. A
 * non-empty current travel id adds a final row whose text is a dynamic-preference title and whose
 * date is blank.
 */
package com.pelbefen.expenses.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.pelbefen.expenses.R;
import com.pelbefen.expenses.entity.TravelData;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TravelsAdapter {

  public SimpleAdapter simpleAdapter;

  public List<TravelData> travelList;

  private static final String sSTRING_NAME = "Name", sSTRING_DATE = "Date";
  /**
   * mFrom and mTo pair by index: the Name key fills the value view and the Date key fills the
   * description view.
   */
  private String mCurrentTravelId, mFrom[];
  private int[] mTo;
  /**
   * The SimpleAdapter is given this same list instance, so it must be cleared and refilled in
   * place rather than replaced.
   */
  private List<Map<String, String>> mList;
  private Context mContext;

  public TravelsAdapter(Context context, List<TravelData> travelsList,
      String currentTravel) {
    mContext = context;
    travelList = new ArrayList<>();
    setFrom();
    setTo();
    mList = new ArrayList<>();
    setTravels(travelsList, currentTravel);
    createAdapter();
  }

  public void updateAdapter(List<TravelData> travelsList, String currentTravel) {
    setTravels(travelsList, currentTravel);
    setList();
    simpleAdapter.notifyDataSetChanged();
  }

  private void createAdapter() {
    simpleAdapter = new SimpleAdapter(mContext, mList,
        R.layout.list_two_lines_child, mFrom, mTo) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        LayoutInflater vi = (LayoutInflater) mContext
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (v == null) {
          v = vi.inflate(R.layout.list_two_lines_child, parent, false);
        }
        // The background is set on every row, including recycled views.
        v.setBackgroundResource(R.color.white);

        return v;
      }
    };
  }

  private void setFrom() {
    mFrom = new String[] { sSTRING_NAME, sSTRING_DATE };
  }

  private void setTo() {
    mTo = new int[] { R.id.list_two_lines_value, R.id.list_two_lines_description };
  }

  private void setList() {
    mList.clear();
    for (TravelData travel : travelList) {
      mList.add(putData(travel.name, travel.getDateAsString()));
    }

    // if we have a current travel, then add "NEW" travel option to allow user
    // to create new travel
    if (!mCurrentTravelId.isEmpty()) {
      mList.add(putData(
          ExpensesDynamicPreference.getTitle(mContext, 243), ""));
    }
  }

  private HashMap<String, String> putData(String name, String date) {
    HashMap<String, String> item = new HashMap<>();
    item.put(sSTRING_NAME, name);
    item.put(sSTRING_DATE, date);

    return item;
  }

  private void setTravels(List<TravelData> travelsList, String currentTravel) {
    if (currentTravel != null) {
      mCurrentTravelId = currentTravel;
    } else {
      mCurrentTravelId = "";
    }
    travelList.clear();
    if (travelsList != null) {
      // This sorts the caller's list in place before filtering, so the caller sees the new order
      // too.
      Collections.sort(travelsList, new TravelData.TravelDataComparator());
      for (TravelData travel : travelsList) {
        // With no current travel the id is empty, so only a travel whose id is empty would be
        // dropped.
        if (!travel.travelId.equals(mCurrentTravelId)) {
          travelList.add(travel);
        }
      }
    }
  }

}
