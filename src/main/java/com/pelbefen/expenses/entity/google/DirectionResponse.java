/*
 * Top-level directions reply: a status string and the list of parsed routes.
 */
package com.pelbefen.expenses.entity.google;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class DirectionResponse implements Serializable {
	@Key
	public String status;
	@Key
	public List<Route> routes;
}
