/*
 * Carries a SOAP reply's status text and return code, which the annotations map to the Status and
 * ReturnCode elements.
 */
package com.pelbefen.entity;

import com.pelbefen.parser.mapper.SoapDeserialize;
import com.pelbefen.parser.mapper.SoapEntity;
import com.pelbefen.parser.mapper.SoapField;

@SoapEntity("Response")
public class Response {
	@SoapField("Status")
	@SoapDeserialize
	public String status;

	@SoapField("ReturnCode")
	@SoapDeserialize
	public int returnCode;

	public Response(){
		status = "";
		returnCode = 0;
	}

	private Response(Builder builder) {
		status = builder.status;
		returnCode = builder.returnCode;
	}

	/**
	 * Fields not set on the builder keep Java defaults, so build() without withStatus gives a null
	 * status, unlike the no-argument constructor's empty string.
	 */
	public static class Builder {
		private String status;
		private int returnCode;

		public Builder withStatus(String status) {
			this.status = status;
			return this;
		}

		public Builder withReturnCode(int returnCode) {
			this.returnCode = returnCode;
			return this;
		}

		public Response build() {
			return new Response(this);
		}
	}


}
