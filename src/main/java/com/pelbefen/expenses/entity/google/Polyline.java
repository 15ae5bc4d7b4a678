/*
 * Holds a path in the standard encoded polyline format and decodes it into coordinates on each
 * getPoints call; nothing is cached.
 */
package com.pelbefen.expenses.entity.google;

import com.google.android.m4b.maps.model.LatLng;
import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Polyline implements Serializable {
	@Key
	public String points;

	public List<LatLng> getPoints() {
		return decodePoly(points);
	}

	// Decodes an encoded polyline string into a list of coordinates
	private List<LatLng> decodePoly(final String encoded) {
		final List<LatLng> path = new ArrayList<>();
		final int len = encoded.length();
		int index = 0;
		int lat = 0;
		int lng = 0;

		while (index < len) {
			int result = 0;
			int shift = 0;

			while (true) {
				// Each character minus 63 gives a 6-bit chunk whose low 5 bits are data, placed
				// least significant chunk first.
				int b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
				// A chunk below 0x20 has no continuation bit, so it ends the current value.
				if (b < 0x20) {
					break;
				}
			}

			// The lowest bit marks a negative value, and each value is a delta added to the
			// running total; for example, result 3 gives ~1, which is -2.
			lat += (result & 1) != 0 ? ~(result >> 1) : result >> 1;

			result = 0;
			shift = 0;

			while (true) {
				int b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
				if (b < 0x20) {
					break;
				}
			}
			lng += (result & 1) != 0 ? ~(result >> 1) : result >> 1;

			// The running totals are integers scaled by 100000, so 3850000 becomes 38.5.
			path.add(new LatLng(lat / 100000.0, lng / 100000.0));
		}
		return path;
	}
}
