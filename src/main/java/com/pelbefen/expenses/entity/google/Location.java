/*
 * Latitude and longitude pair read from @Key fields; both default to 0 when unset.
 */
package com.pelbefen.expenses.entity.google;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class Location implements Serializable {
	@Key
	public double lat;
	@Key
	public double lng;
}
