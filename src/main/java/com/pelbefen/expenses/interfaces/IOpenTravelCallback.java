/*
 * Callback invoked with the TravelData of a travel to open.
 */
package com.pelbefen.expenses.interfaces;

import com.pelbefen.expenses.entity.TravelData;

public interface IOpenTravelCallback {
    void openTravel(TravelData travelData);
}
