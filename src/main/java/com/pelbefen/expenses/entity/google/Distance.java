/*
 * Distance of a step or leg, as readable text plus a numeric value.
 */
package com.pelbefen.expenses.entity.google;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class Distance implements Serializable {
	@Key
	public String text;
	@Key
	public Double value;
}
