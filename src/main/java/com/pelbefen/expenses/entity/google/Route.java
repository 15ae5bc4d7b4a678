/*
 * Turns a parsed route into map drawing data. extractDataForGoogleRoute walks every leg and step,
 * adding road distances to carDistance and ferry distances to ferryDistance. It joins all step
 * points into one polyline and also keeps each ferry step as its own polyline. Markers are ordered
 * origin, intermediate stops, destination. Call it after the @Key fields are filled and before
 * reading the public fields it sets.
 */
package com.pelbefen.expenses.entity.google;

import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.android.m4b.maps.model.PolylineOptions;
import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Route implements Serializable {

	@Key
	public List<Legs> legs;

	@Key
	public Bounds bounds;
	/**
	 * Maneuver value that marks a step as a ferry crossing.
	 */
	private static final String sFERRY_KEY = "ferry";

	public double carDistance;
	public double ferryDistance;
	public PolylineOptions polylineOptions;
	public List<PolylineOptions> polylineOptionsFerryList;
	public List<MarkerOptions> markerOptions;

	public void extractDataForGoogleRoute() {
		polylineOptions = new PolylineOptions();
		polylineOptionsFerryList = new ArrayList<>();
		markerOptions = new ArrayList<>();
		carDistance = 0;

		List<MarkerOptions> markerOptionsWayPointsList = new ArrayList<>();
		MarkerOptions markerOptionsDestination = null;
		MarkerOptions markerOptionsOrigin = null;
		PolylineOptions temporalPolylineOptions;

		for (Legs legs : this.legs) {
			carDistance += getCalculatedDistance(legs);

			// The origin comes from the first leg whose start location is present.
			if(markerOptionsOrigin == null) {
				markerOptionsOrigin = createMarker(legs.start_address, legs.start_location);
			}
			// Each leg's end is held as the destination, and when another leg follows it becomes a
			// stop; legs A→B, B→C, C→D give origin A, stops B and C, destination D.
			if(markerOptionsDestination != null) {
				markerOptionsWayPointsList.add(markerOptionsDestination);
			}
			markerOptionsDestination = createMarker(legs.end_address, legs.end_location);

			for (Steps steps : legs.steps) {
				if(isFerryStep(steps)) {
					temporalPolylineOptions = new PolylineOptions();
					temporalPolylineOptions.addAll(steps.polyline.getPoints());
					polylineOptionsFerryList.add(temporalPolylineOptions);
					ferryDistance += steps.distance.value;
				}

				// Ferry steps are added here as well, so the main line also includes the ferry
				// sections.
				polylineOptions.addAll(steps.polyline.getPoints());
			}
		}

		markerOptions.add(markerOptionsOrigin);
		for (MarkerOptions markerOptionsList : markerOptionsWayPointsList) {
			markerOptions.add(markerOptionsList);
		}
		markerOptions.add(markerOptionsDestination);
	}

	private double getCalculatedDistance(Legs legs) {
		double calculatedDistance = 0;
		for (Steps steps : legs.steps) {
			// A ferry step counts as 0, so carDistance covers road steps only.
			calculatedDistance += isFerryStep(steps) ? 0 : steps.distance.value;
		}
		return calculatedDistance;
	}

	private boolean isFerryStep(Steps steps) {
		return steps.maneuver != null && steps.maneuver.equals(sFERRY_KEY);
	}

	private MarkerOptions createMarker(String title, Location location) {
		// A missing location gives a null marker, and that null is still added to the marker list.
		return location != null ? new MarkerOptions().position(
				new LatLng(location.lat, location.lng)).title(title) : null;
	}
}
