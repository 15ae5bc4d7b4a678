/*
 * Holds the two corner points of a route's area, read from @Key fields, and converts them into a
 * map bounds object.
 */
package com.pelbefen.expenses.entity.google;

import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.api.client.util.Key;

import java.io.Serializable;

public class Bounds implements Serializable {
	@Key
	public Location northeast;
	@Key
	public Location southwest;

	public LatLngBounds getBounds() {
		// Returns null unless both corners are present; LatLngBounds takes the southwest corner
		// first, then the northeast.
		return (southwest!=null && northeast !=null)? new LatLngBounds(
				new LatLng(southwest.lat, southwest.lng), new LatLng(northeast.lat, northeast.lng)) : null;
	}
}
