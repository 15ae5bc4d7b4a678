/*
 * Names the error kinds the web service layer reports, each with the name the server sends and a
 * numeric code. It finds an error kind from a server string or from a thrown cause, and it tells
 * whether a string or ServiceException is an authentication failure.
 */
package com.pelbefen.webservice;

import java.net.SocketTimeoutException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLProtocolException;

import org.xmlpull.v1.XmlPullParserException;

public enum ErrorCode {

	INVALID_PARAMETER("InvalidParameterError", 100),
	SAVE_ERROR("SaveError", 101),
	GENERAL_ERROR("GeneralError", 102),
	AUTHENTICATION_ERROR("AuthenticationError", 103),
	XML_PARSING_ERROR("XmlPullParserException", 104),
	TIME_OUT_ERROR("SocketTimeoutException", 105),
	NO_INTERNET_CONNECTION("NoInternetConnection", 106),
	SOAP_FAULT_EXCEPTION("SoapFaultException", 107),
	CONNECTION_FORBIDDEN("ConnectionForbidden", 108),
	SSL_PROTOCOL_EXCEPTION("SSLProtocolException", 109);

    public final String errorCode;
    public final int code;

	ErrorCode(String errorCode, int code) {
        this.errorCode = errorCode;
        this.code = code;
    }

	/**
	 * The match is exact and case-sensitive; it returns null for an unknown name or a null
	 * argument.
	 */
	public static ErrorCode  getErrorCodeFromServer(final String errorCode) {

		ErrorCode errCode = null;

		for (ErrorCode errorCodeItem : ErrorCode.values()) {
			if (errorCodeItem.errorCode.equals(errorCode)) {
				errCode = errorCodeItem;
				break;
			}
		}

		return errCode;
	}

	/**
	 * Any cause not listed below, including null, is reported as GENERAL_ERROR.
	 */
	public static ErrorCode getErrorCodeByCause(final Throwable cause) {
		ErrorCode errCode = ErrorCode.GENERAL_ERROR;

		if (cause instanceof XmlPullParserException)
			errCode = XML_PARSING_ERROR;
		else if (cause instanceof SocketTimeoutException)
			errCode = TIME_OUT_ERROR;
		else if (cause instanceof SSLProtocolException)
			errCode = SSL_PROTOCOL_EXCEPTION;
		else if (cause instanceof CertificateException) {
			errCode = CONNECTION_FORBIDDEN;
		}

		return errCode;
	}

	public static boolean isAuthenticationError(Object code) {
		// Because && binds tighter than ||, this is true for a String containing
		// "AuthenticationError" anywhere, or for a ServiceException whose code is 103.
		return (code instanceof String && ((String)code).contains(ErrorCode.AUTHENTICATION_ERROR.errorCode) ||
				code instanceof ServiceException &&
						((ServiceException)code).getErrorCode().code == AUTHENTICATION_ERROR.code);
	}

}
