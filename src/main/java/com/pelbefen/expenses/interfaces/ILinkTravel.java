/*
 * Refreshes a screen from a new travel id, linked and current TravelData, and an edit flag.
 */
package com.pelbefen.expenses.interfaces;

import com.pelbefen.expenses.entity.TravelData;

public interface ILinkTravel {

    void updateScreen(String newTravelId, TravelData linkedTravelData, TravelData currentTravelData, boolean isEditionAllowed);
}
