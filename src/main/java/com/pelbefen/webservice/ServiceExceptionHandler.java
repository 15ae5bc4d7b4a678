/*
 * Builds the message shown for a ServiceException. When the exception's numeric code has a
 * non-empty list of title indexes in the static map, text looked up from those indexes is
 * prepended; otherwise the exception's own message is returned unchanged.
 */
package com.pelbefen.webservice;

import android.content.Context;

import com.pelbefen.preference.DynamicPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceExceptionHandler {

	private final static Map<Integer, List<Integer>> codeMap;

	static
    {
		// Keyed by ErrorCode.code. SSL_PROTOCOL_EXCEPTION has no entry, and SOAP_FAULT_EXCEPTION
		// and CONNECTION_FORBIDDEN have empty lists, so all three keep the raw message.
		codeMap = new HashMap<>();
		codeMap.put(ErrorCode.INVALID_PARAMETER.code, Arrays.asList(138));
		codeMap.put(ErrorCode.SAVE_ERROR.code, Arrays.asList(139));
		codeMap.put(ErrorCode.GENERAL_ERROR.code, Arrays.asList(140));
		codeMap.put(ErrorCode.AUTHENTICATION_ERROR.code, Arrays.asList(39, 141));
		codeMap.put(ErrorCode.XML_PARSING_ERROR.code, Arrays.asList(38));
		codeMap.put(ErrorCode.TIME_OUT_ERROR.code, Arrays.asList(17));
		codeMap.put(ErrorCode.NO_INTERNET_CONNECTION.code, Arrays.asList(105));
		codeMap.put(ErrorCode.SOAP_FAULT_EXCEPTION.code, new ArrayList<Integer>());
		codeMap.put(ErrorCode.CONNECTION_FORBIDDEN.code, new ArrayList<Integer>());
    }

	public static String getMessage(Context context, ServiceException serviceException) {

		String message = serviceException.getMessage();
		int codeException = getCodeException(serviceException);

		if (codeMap.containsKey(codeException) && !codeMap.get(codeException).isEmpty()) {
			List<Integer> titleIndexes = codeMap.get(codeException);
			// For AUTHENTICATION_ERROR (103), indexes 39 and 141 are looked up, and the result
			// becomes "<looked-up text>. <exception message>".
			message = String.format("%s. %s", DynamicPreference.getTextTitleFromIndexTitles(context, titleIndexes), serviceException.getMessage());
		}

		return message;
	}

	private static int getCodeException(ServiceException serviceException) {
		// -1 is used when there is no error code; it is never a map key, so the raw message is
		// kept.
		return (serviceException != null && serviceException.getErrorCode() != null) ?
				serviceException.getErrorCode().code :
				-1;
	}

}
