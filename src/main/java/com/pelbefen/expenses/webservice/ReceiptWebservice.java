package com.pelbefen.expenses.webservice;

import com.google.api.client.util.Key;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.pelbefen.expenses.entity.Environment;
import com.pelbefen.expenses.entity.ReceiptId;
import com.pelbefen.expenses.entity.ReceiptResponse;
import com.pelbefen.expenses.entity.google.Location;
import com.pelbefen.util.CommonLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST/JSON client of the receipt-recognition service (URRS), over HttpURLConnection.
 * <p>
 * The environment names no address of its own for this service, so the public API base is used:
 * {base} = System.PublicApiBaseUri + System.PublicApiVersion + "/" (the same concatenation as
 * TravelExpensesPublicAPI). Without a base every call logs an error and returns null.
 * <p>
 * Every request carries the headers {@code Accept: application/json}, {@code X-App-Version: <app
 * version name>} and, when non-empty, {@code X-Source-Product: <System.ReceiptServiceSourceProduct>},
 * {@code X-Customer-Token: <System.ReceiptServiceCustomerToken>}, {@code X-User-Token:
 * <User.ReceiptServiceUserToken>}.
 * <ul>
 * <li>Upload: {@code POST {base}receipts?fileName=<name>[&latitude=<lat>&longitude=<lng>]}, body = the
 * raw file bytes, Content-Type guessed from the file name (e.g. image/jpeg, application/pdf), else
 * application/octet-stream. 2xx answer {@code {"receiptId": "<id>"}}. An answer (any status) with
 * {@code {"error": "<reason>"}}, an HTTP 504 or a read timeout gives a ReceiptId carrying that error
 * ("error_timeout" for the last two); any other failure gives null so the caller tries again.</li>
 * <li>Get: {@code GET {base}receipts/<id>}; 2xx answer = a JSON object with the ReceiptResponse keys
 * (PredictedType, PredictedCurrency, PredictedAmount, PredictedDate, PredictedVatNumber,
 * PredictedCountry as [{"Value", "Key"}], Status, OcrText, SuggestedAmount, SuggestedCurrency,
 * SuggestedType, SuggestedDate, ErrorReason, SuggestionsConfidenceLevel, VatNumber, SuggestedVatNumber,
 * Country, SuggestedCountry, FileUri, ReceiptId, ExpenseType, Date, DescriptionFromUser, Amount,
 * ReceiptType). A Status other than "Completed" without ErrorReason means "still processing".</li>
 * <li>Update: {@code PATCH {base}receipts/<id>}, {@code Content-Type: application/json}, body = the
 * given bytes (a JSON object of the values to replace). Where the platform's HttpURLConnection refuses
 * PATCH (plain JVM) it is sent as {@code POST} with {@code X-HTTP-Method-Override: PATCH}.</li>
 * <li>Delete: {@code DELETE {base}receipts/<id>}.</li>
 * </ul>
 * Update and delete return the JSON object of a 2xx answer (an empty object for an empty body), or
 * null on any other status or failure.
 */
public class ReceiptWebservice
{
	private static final String sRECEIPTS_PATH = "receipts";
	private static final String sFILE_NAME_PARAMETER = "fileName";
	private static final String sLATITUDE_PARAMETER = "latitude";
	private static final String sLONGITUDE_PARAMETER = "longitude";

	private static final String sHEADER_ACCEPT = "Accept";
	private static final String sHEADER_CONTENT_TYPE = "Content-Type";
	private static final String sHEADER_APP_VERSION = "X-App-Version";
	private static final String sHEADER_SOURCE_PRODUCT = "X-Source-Product";
	private static final String sHEADER_CUSTOMER_TOKEN = "X-Customer-Token";
	private static final String sHEADER_USER_TOKEN = "X-User-Token";
	private static final String sHEADER_METHOD_OVERRIDE = "X-HTTP-Method-Override";

	private static final String sCONTENT_TYPE_JSON = "application/json";
	private static final String sCONTENT_TYPE_BINARY = "application/octet-stream";

	private static final String sMETHOD_GET = "GET";
	private static final String sMETHOD_POST = "POST";
	private static final String sMETHOD_PATCH = "PATCH";
	private static final String sMETHOD_DELETE = "DELETE";

	private static final String sERROR_KEY = "error";
	private static final String sRECEIPT_ID_KEY = "receiptId";
	/**
	 * Taken from ReceiptResponse, so a timed-out upload carries the same error text the rest of
	 * the code compares against.
	 */
	private static final String sERROR_TIMEOUT = ReceiptResponse.ERROR_TIMEOUT;
	/**
	 * Used both to encode URL parts and to decode every answer body.
	 */
	private static final String sENCODING = "UTF-8";
	private static final String sKEY_DEFAULT_NAME = "##default";

	/**
	 * Applies separately to connecting and to each wait for data, so one call can last longer than
	 * 30 s.
	 */
	private static final int sTIMEOUT = 30000; // in ms
	private static final int sHTTP_GATEWAY_TIMEOUT = 504;

	/** Maps JSON onto the fields annotated with Key, named by the annotation or else by the field. */
	private static final Gson sKEY_GSON = new GsonBuilder()
			.setExclusionStrategies(new ExclusionStrategy()
			{
				@Override
				public boolean shouldSkipField(FieldAttributes field)
				{
					return field.getAnnotation(Key.class) == null;
				}

				@Override
				public boolean shouldSkipClass(Class<?> clazz)
				{
					return false;
				}
			})
			.setFieldNamingStrategy(new FieldNamingStrategy()
			{
				@Override
				public String translateName(Field field)
				{
					Key key = field.getAnnotation(Key.class);
					return (key != null && !sKEY_DEFAULT_NAME.equals(key.value())) ? key.value() : field.getName();
				}
			})
			.create();

	private String mAppVersion;
	private String mBaseUrl;
	private String mSourceProduct;
	private String mCustomerToken;
	private String mUserToken;

	/**
	 * @param appVersion  version name of the app, sent with every request
	 * @param environment environment from GetEnvironment; gives the base address and the tokens (may
	 *                    be null, then no call is made)
	 */
	public ReceiptWebservice(String appVersion, Environment environment)
	{
		mAppVersion = appVersion;

		if (environment != null && environment.system != null)
		{
			// Both parts must be non-empty or mBaseUrl stays null and every call stops at its
			// guard. No separator is added between them: "U/" and "v2" give "U/v2/".
			if (isNotNullOrEmpty(environment.system.publicApiBaseUri) && isNotNullOrEmpty(environment.system.publicApiVersion))
			{
				mBaseUrl = environment.system.publicApiBaseUri + environment.system.publicApiVersion + "/";
			}
			mSourceProduct = environment.system.receiptServiceSourceProduct;
			mCustomerToken = environment.system.receiptServiceCustomerToken;
		}
		if (environment != null && environment.user != null)
		{
			mUserToken = environment.user.receiptServiceUserToken;
		}
	}

	/**
	 * Uploads a receipt file for recognition.
	 *
	 * @param location where the receipt was taken, or null
	 * @param filename name of the file
	 * @param data     raw content of the file (null is sent as an empty body)
	 * @return the id given by the service; a ReceiptId with only error set when the service reports
	 *         an error or times out; null on any other failure
	 * @throws JSONException when the answer is not a JSON object
	 */
	public ReceiptId uploadReceipt(Location location, String filename, byte[] data) throws JSONException
	{
		if (mBaseUrl == null)
		{
			CommonLog.error(getClass().getName(), "No receipt service address in the environment");
			return null;
		}

		try
		{
			StringBuilder url = new StringBuilder(mBaseUrl + sRECEIPTS_PATH);
			// fileName is always present; a null name is sent as an empty value.
			url.append('?').append(sFILE_NAME_PARAMETER).append('=').append(encode(filename != null ? filename : ""));
			if (location != null)
			{
				// The coordinates are appended in their string form, without encoding.
				url.append('&').append(sLATITUDE_PARAMETER).append('=').append(location.lat);
				url.append('&').append(sLONGITUDE_PARAMETER).append('=').append(location.lng);
			}

			// Unknown extensions give null here, which falls back to application/octet-stream
			// below.
			String contentType = filename != null ? URLConnection.guessContentTypeFromName(filename) : null;

			// An empty array rather than null, so send still writes a zero-length body with its
			// Content-Type.
			HttpResult result = send(sMETHOD_POST, url.toString(), contentType != null ? contentType : sCONTENT_TYPE_BINARY,
					data != null ? data : new byte[0]);

			JSONObject answer = null;
			// An empty body leaves answer null, which counts as a failure below.
			if (isNotNullOrEmpty(result.body))
			{
				try
				{
					answer = new JSONObject(result.body);
				}
				catch (JSONException e)
				{
					// Only a successful answer must be JSON; error pages may be anything.
					if (result.isSuccessful())
					{
						throw e;
					}
				}
			}

			// An error key wins over the status code, even on 2xx or 504. isNull is also true for
			// an absent receiptId, which then stays null.
			if (answer != null && answer.has(sERROR_KEY) && !answer.isNull(sERROR_KEY))
			{
				ReceiptId receiptId = new ReceiptId();
				receiptId.receiptId = answer.isNull(sRECEIPT_ID_KEY) ? null : answer.getString(sRECEIPT_ID_KEY);
				receiptId.error = answer.getString(sERROR_KEY);
				return receiptId;
			}
			// A 504 without an error key is treated like a read timeout.
			if (result.code == sHTTP_GATEWAY_TIMEOUT)
			{
				return timeoutReceiptId();
			}
			// A non-2xx answer, or a 2xx answer with an empty body, gives null so the caller
			// retries.
			if (!result.isSuccessful() || answer == null)
			{
				CommonLog.error(getClass().getName(), "Receipt upload failed: HTTP " + result.code);
				return null;
			}

			// Parsed a second time through Gson so the Key fields of ReceiptId are filled.
			ReceiptId receiptId = fromJson(result.body, ReceiptId.class);
			if (receiptId == null || !isNotNullOrEmpty(receiptId.receiptId))
			{
				CommonLog.error(getClass().getName(), "Receipt upload answer without receiptId");
				return null;
			}
			return receiptId;
		}
		catch (SocketTimeoutException e)
		{
			CommonLog.error(getClass().getName(), "Receipt upload timed out");
			return timeoutReceiptId();
		}
		catch (IOException e)
		{
			CommonLog.error(getClass().getName(), "Error connecting to the receipt service: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Reads the current state of a receipt.
	 *
	 * @param receiptId id given by uploadReceipt
	 * @return the receipt, or null when the request fails or is not answered with 2xx
	 * @throws JSONException when the answer is not a JSON object of the expected shape
	 */
	public ReceiptResponse getReceipt(String receiptId) throws JSONException
	{
		if (mBaseUrl == null)
		{
			CommonLog.error(getClass().getName(), "No receipt service address in the environment");
			return null;
		}

		try
		{
			HttpResult result = send(sMETHOD_GET, getReceiptUrl(receiptId), null, null);

			if (!result.isSuccessful())
			{
				CommonLog.error(getClass().getName(), "Getting the receipt failed: HTTP " + result.code);
				return null;
			}
			// Rejects anything that is not a JSON object before mapping it.
			new JSONObject(result.body);
			// An empty 2xx body has already thrown above, so Gson only sees a JSON object here.
			return fromJson(result.body, ReceiptResponse.class);
		}
		catch (IOException e)
		{
			CommonLog.error(getClass().getName(), "Error connecting to the receipt service: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Sends the values the user confirmed for a receipt.
	 *
	 * @param receiptId id given by uploadReceipt
	 * @param patchData UTF-8 JSON object of the values to replace
	 * @return the JSON answer, or null when the request fails
	 * @throws JSONException when the answer is not a JSON object
	 */
	public JSONObject updateReceipt(String receiptId, byte[] patchData) throws JSONException
	{
		if (mBaseUrl == null)
		{
			CommonLog.error(getClass().getName(), "No receipt service address in the environment");
			return null;
		}

		try
		{
			// The body goes out as POST with the override header wherever the connection refuses
			// PATCH.
			HttpResult result = send(sMETHOD_PATCH, getReceiptUrl(receiptId), sCONTENT_TYPE_JSON,
					patchData != null ? patchData : new byte[0]);

			return toJsonObject(result);
		}
		catch (IOException e)
		{
			CommonLog.error(getClass().getName(), "Error connecting to the receipt service: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Deletes a receipt on the service.
	 *
	 * @param receiptId id given by uploadReceipt
	 * @return the JSON answer, or null when the request fails or the answer is not JSON
	 */
	public JSONObject deleteReceipt(String receiptId)
	{
		if (mBaseUrl == null)
		{
			CommonLog.error(getClass().getName(), "No receipt service address in the environment");
			return null;
		}

		try
		{
			HttpResult result = send(sMETHOD_DELETE, getReceiptUrl(receiptId), null, null);

			return toJsonObject(result);
		}
		catch (IOException e)
		{
			CommonLog.error(getClass().getName(), "Error connecting to the receipt service: " + e.getMessage());
		}
		catch (JSONException e)
		{
			CommonLog.error(getClass().getName(), "Cannot process JSON results");
		}
		return null;
	}

	private String getReceiptUrl(String receiptId) throws UnsupportedEncodingException
	{
		// The id is encoded as a single path segment, so a "/" in it becomes %2F. A null id gives
		// ".../receipts/".
		return mBaseUrl + sRECEIPTS_PATH + "/" + encode(receiptId != null ? receiptId : "");
	}

	private JSONObject toJsonObject(HttpResult result) throws JSONException
	{
		if (!result.isSuccessful())
		{
			CommonLog.error(getClass().getName(), "Receipt service answered HTTP " + result.code);
			return null;
		}
		// An empty 2xx body, such as a 204, becomes an empty object rather than null.
		return isNotNullOrEmpty(result.body) ? new JSONObject(result.body) : new JSONObject();
	}

	/**
	 * receiptId is left null; only error is set.
	 */
	private static ReceiptId timeoutReceiptId()
	{
		ReceiptId receiptId = new ReceiptId();
		receiptId.error = sERROR_TIMEOUT;
		return receiptId;
	}

	/**
	 * Gson failures are rethrown as JSONException so callers handle one exception type.
	 */
	private static <T> T fromJson(String json, Class<T> type) throws JSONException
	{
		try
		{
			return sKEY_GSON.fromJson(json, type);
		}
		catch (JsonParseException e)
		{
			throw new JSONException(e.getMessage());
		}
	}

	/** Percent-encodes one URL component (spaces as %20). */
	private static String encode(String value) throws UnsupportedEncodingException
	{
		// A "+" in the input is already %2B at this point, so only spaces are touched: "a b+c"
		// gives "a+b%2Bc", then "a%20b%2Bc".
		return URLEncoder.encode(value, sENCODING).replace("+", "%20");
	}

	/**
	 * Sends one request and reads the whole answer, whatever its status.
	 *
	 * @param body sent when not null, with the given content type
	 */
	private HttpResult send(String method, String url, String contentType, byte[] body) throws IOException
	{
		// A new connection per request, disconnected in the finally below.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			conn.setConnectTimeout(sTIMEOUT);
			conn.setReadTimeout(sTIMEOUT);
			try
			{
				// Throws ProtocolException when this connection does not support the method.
				conn.setRequestMethod(method);
			}
			catch (ProtocolException e)
			{
				// e.g. PATCH on the plain JVM connection
				conn.setRequestMethod(sMETHOD_POST);
				conn.setRequestProperty(sHEADER_METHOD_OVERRIDE, method);
			}
			// Headers must be set before getOutputStream or getResponseCode, which open the
			// connection.
			conn.setRequestProperty(sHEADER_ACCEPT, sCONTENT_TYPE_JSON);
			setHeaderIfPresent(conn, sHEADER_APP_VERSION, mAppVersion);
			setHeaderIfPresent(conn, sHEADER_SOURCE_PRODUCT, mSourceProduct);
			setHeaderIfPresent(conn, sHEADER_CUSTOMER_TOKEN, mCustomerToken);
			setHeaderIfPresent(conn, sHEADER_USER_TOKEN, mUserToken);

			if (body != null)
			{
				conn.setDoOutput(true);
				conn.setRequestProperty(sHEADER_CONTENT_TYPE, contentType);
				// Sends a Content-Length header and avoids buffering the body; 0 for an empty
				// array.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream output = conn.getOutputStream();
				try
				{
					output.write(body);
				}
				finally
				{
					// The body is closed before the response code is read.
					output.close();
				}
			}

			HttpResult result = new HttpResult();
			result.code = conn.getResponseCode();
			// For non-2xx codes getInputStream throws, so the error stream is read instead. It may
			// be null, which readAll turns into "".
			InputStream input = result.isSuccessful() ? conn.getInputStream() : conn.getErrorStream();
			result.body = readAll(input);
			return result;
		}
		finally
		{
			conn.disconnect();
		}
	}

	private static void setHeaderIfPresent(HttpURLConnection conn, String name, String value)
	{
		if (isNotNullOrEmpty(value))
		{
			conn.setRequestProperty(name, value);
		}
	}

	/**
	 * Reads to the end in 8 KiB chunks and always decodes the bytes as UTF-8.
	 */
	private static String readAll(InputStream input) throws IOException
	{
		if (input == null)
		{
			return "";
		}
		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int read;
			while ((read = input.read(chunk)) != -1)
			{
				buffer.write(chunk, 0, read);
			}
			return new String(buffer.toByteArray(), sENCODING);
		}
		finally
		{
			input.close();
		}
	}

	private static boolean isNotNullOrEmpty(String value)
	{
		return value != null && !value.isEmpty();
	}

	/** Status code and text body of one answer. */
	private static class HttpResult
	{
		int code;
		String body;

		boolean isSuccessful()
		{
			return code >= 200 && code < 300;
		}
	}
}
