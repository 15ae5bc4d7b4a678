/*
 * Records an expense's travel link by id, number and title, or applies full TravelData.
 */
package com.pelbefen.expenses.interfaces;

import com.pelbefen.expenses.entity.TravelData;

public interface ILinkExpenseToTravel {
    void updateLinkedExpenseInTravel(String travelRecordId, String travelNumber, String travelTitle);

    void updateTravelInfo(TravelData travelData);
}
