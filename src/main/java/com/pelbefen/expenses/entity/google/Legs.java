/*
 * One leg of a route, parsed from @Key fields: its steps, total distance, and start and end
 * addresses with coordinates.
 */
package com.pelbefen.expenses.entity.google;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class Legs implements Serializable {
	@Key
	public List<Steps> steps;

	@Key
	public Distance distance;

	@Key
	public Location end_location;
	@Key
	public Location start_location;
	@Key
	public String end_address;
	@Key
	public String start_address;
}
