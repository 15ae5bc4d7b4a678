/*
 * One step of a leg: its encoded path, its distance and a maneuver name that marks ferry steps.
 */
package com.pelbefen.expenses.entity.google;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class Steps implements Serializable {

	@Key
	public Polyline polyline;

	@Key
	public Distance distance;

	@Key
	public String maneuver;
}
