/*
 * Result holder for moving an external transaction between travels: a success flag plus the
 * destination and source TravelData, stored as given.
 */
package com.pelbefen.expenses.entity;

public class MoveExternalTransactionToTravelResponse {
    public MoveExternalTransactionToTravelResponse(boolean aIsSuccess, TravelData aDestinationTravel, TravelData aSourceTravel) {
        isSuccess = aIsSuccess;
        destinationTravel = aDestinationTravel;
        sourceTravel = aSourceTravel;
    }
    
    public boolean isSuccess;
    public TravelData destinationTravel;
    public TravelData sourceTravel;
}
