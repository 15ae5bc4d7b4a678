package com.pelbefen.parser;

import com.pelbefen.entity.AppSetup;
import com.pelbefen.entity.HybridFlowSettings;
import com.pelbefen.entity.IdsParameters;
import com.pelbefen.entity.MobileDiagnostics;
import com.pelbefen.entity.Title;
import com.pelbefen.util.CommonLog;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Parses the responses of the web-service calls shared by the apps (About, GetAppSetup,
 * GetTitlesById, GetIDsParameters and GetHybridFlowSettings) and holds the helpers used by the
 * app specific parsers.
 */
public class CommonParser {

	// Log name for this class
	private static final String sLOG_TAG = "CommonParser";

	/**
	 * Text that ksoap2 gives for an element without content.
	 */
	private static final String sANY_TYPE = "anyType{}";

	private static final String sABOUT_RESULT = "AboutResult";
	private static final String sALLOW_ROOTED_DEVICES = "AllowRootedDevices";
	private static final String sALLOW_UNTRUSTED_SERVER_CERTIFICATES = "AllowUntrustedServerCertificates";

	private static final String sGET_APP_SETUP_RESULT = "GetAppSetupResult";
	private static final String sELEMENT_NAME = "ElementName";
	private static final String sLABEL = "Label";
	private static final String sVALUE_TYPE = "ValueType";
	private static final String sDEFAULT_VALUE = "DefaultValue";
	private static final String sFIXED_VALUE = "FixedValue";
	private static final String sCHILDREN = "Children";
	private static final String sHIDDEN = "Hidden";

	private static final String sGET_TITLES_BY_ID_RESULT = "GetTitlesByIdResult";
	private static final String sID = "Id";
	private static final String sVALUE = "Value";

	private static final String sGET_IDS_PARAMETERS_RESULT = "GetIDsParametersResult";
	private static final String sIS_IDS_ENABLED = "IsIDSEnabled";
	private static final String sBASE_URL = "BaseURL";
	private static final String sTENANT_ID = "TenantID";
	private static final String sSCOPE_NAME = "ScopeName";
	private static final String sCLIENT_ID = "ClientId";

	private static final String sGET_HYBRID_FLOW_SETTINGS_RESULT = "GetHybridFlowSettingsResult";
	private static final String sCLIENT_SECRET = "ClientSecret";

	/**
	 * Tells whether a web-service answer can be handed to a parser. Only a SoapObject can; null, an
	 * error String ("NOT OK: ...") or any other object cannot.
	 * 
	 * @param response
	 *            the object returned by the web service call
	 * @return true if the response is a SoapObject
	 */
	public static boolean isPossibleToParseResponse(Object response) {
		// instanceof is false for null, so no separate null check is needed.
		return response instanceof SoapObject;
	}

	/**
	 * Parsing result for About SOAP call.
	 * 
	 * @param pResponse
	 *            SOAP response
	 * @return MobileDiagnostics object, or null if the result is missing or cannot be parsed.
	 */
	public static MobileDiagnostics parseAboutResponse(SoapObject pResponse) {
		MobileDiagnostics mResult = null;
		try {
			// An empty result element still passes as an empty SoapObject. Both flags then read
			// false instead of giving null.
			SoapObject mResultRootObject = (SoapObject) checkNullSoapObject(readProperty(pResponse, sABOUT_RESULT));
			if (mResultRootObject != null) {
				// Missing flags read as false.
				boolean mAllowRootedDevices = Boolean.parseBoolean(readString(mResultRootObject, sALLOW_ROOTED_DEVICES));
				// parseBoolean accepts only "true", in any case; "1" or "yes" read as false.
				boolean mAllowUntrustedServerCertificates = Boolean.parseBoolean(readString(mResultRootObject, sALLOW_UNTRUSTED_SERVER_CERTIFICATES));

				mResult = new MobileDiagnostics(mAllowRootedDevices, mAllowUntrustedServerCertificates);
			}
		}
		catch (RuntimeException e) {
			CommonLog.error(sLOG_TAG, "Problem when parsing response!");
		}

		return mResult;
	}

	/**
	 * Parsing result for GetAppSetup SOAP call.
	 * 
	 * @param pResponse
	 *            SOAP response
	 * @return List of the top-level app setup entries with their nested children, or null if the
	 *         result is missing. Entries that cannot be parsed are left out.
	 */
	public static List<AppSetup> parseGetAppSetupResult(SoapObject pResponse) {
		List<AppSetup> mResultList = null;
		try {
			SoapObject mResultRootObject = (SoapObject) checkNullSoapObject(readProperty(pResponse, sGET_APP_SETUP_RESULT));
			if (mResultRootObject != null) {
				// readAppSetup catches its own errors, so one bad entry drops only itself and its
				// children.
				mResultList = readAppSetupList(mResultRootObject);
			}
		}
		catch (RuntimeException e) {
			CommonLog.error(sLOG_TAG, "Problem when parsing response!");
		}

		return mResultList;
	}

	/**
	 * Parsing result for GetTitlesById SOAP call.
	 * 
	 * @param pResponse
	 *            SOAP response
	 * @return List of titles, or null if the result is missing. Entries that cannot be parsed are
	 *         left out.
	 */
	public static List<Title> parseGetTitlesByIdResponse(SoapObject pResponse) {
		List<Title> mResultList = null;
		try {
			SoapObject mResultRootObject = (SoapObject) checkNullSoapObject(readProperty(pResponse, sGET_TITLES_BY_ID_RESULT));
			if (mResultRootObject != null) {
				// The list is set before the loop. An exception in the loop is caught below, and
				// the titles read until then are returned.
				mResultList = new ArrayList<Title>();
				for (int i = 0; i < mResultRootObject.getPropertyCount(); i++) {
					// Primitive or null entries are skipped rather than added as empty titles.
					SoapObject mTitleObject = (SoapObject) checkNullSoapObject(mResultRootObject.getProperty(i));
					if (mTitleObject != null) {
						mResultList.add(new Title(readString(mTitleObject, sID), readString(mTitleObject, sVALUE)));
					}
				}
			}
		}
		catch (RuntimeException e) {
			CommonLog.error(sLOG_TAG, "Problem when parsing response!");
		}

		return mResultList;
	}

	/**
	 * Parsing result for GetIDsParameters SOAP call.
	 * 
	 * @param pResponse
	 *            SOAP response
	 * @return IdsParameters object, or null if the result is missing. Missing values are empty
	 *         strings.
	 */
	public static IdsParameters parseGetIDsParameters(SoapObject pResponse) {
		IdsParameters mResult = null;
		try {
			SoapObject mResultRootObject = (SoapObject) checkNullSoapObject(readProperty(pResponse, sGET_IDS_PARAMETERS_RESULT));
			if (mResultRootObject != null) {
				// IsIDSEnabled is passed on as raw text, not converted to a boolean.
				mResult = new IdsParameters(readString(mResultRootObject, sIS_IDS_ENABLED),
						readString(mResultRootObject, sBASE_URL),
						readString(mResultRootObject, sTENANT_ID),
						readString(mResultRootObject, sSCOPE_NAME),
						readString(mResultRootObject, sCLIENT_ID));
			}
		}
		catch (RuntimeException e) {
			CommonLog.error(sLOG_TAG, "Problem when parsing response!");
		}

		return mResult;
	}

	/**
	 * Parsing result for GetHybridFlowSettings SOAP call.
	 * 
	 * @param pResponse
	 *            SOAP response
	 * @return HybridFlowSettings object, or null if the result is missing. A missing secret is an
	 *         empty string.
	 */
	public static HybridFlowSettings parseGetHybridFlowSettings(SoapObject pResponse) {
		HybridFlowSettings mResult = null;
		try {
			SoapObject mResultRootObject = (SoapObject) checkNullSoapObject(readProperty(pResponse, sGET_HYBRID_FLOW_SETTINGS_RESULT));
			if (mResultRootObject != null) {
				mResult = new HybridFlowSettings(readString(mResultRootObject, sCLIENT_SECRET));
			}
		}
		catch (RuntimeException e) {
			CommonLog.error(sLOG_TAG, "Problem when parsing response!");
		}

		return mResult;
	}

	/**
	 * Keeps only complex elements. A SoapObject (also an empty one) is returned as it is; null, a
	 * SoapPrimitive or any other value gives null.
	 * 
	 * @param pObject
	 *            property read from a SOAP response
	 * @return the same object if it is a SoapObject, otherwise null
	 */
	protected static Object checkNullSoapObject(Object pObject) {
		// An empty element passes, so callers read default values from it rather than getting
		// null.
		return pObject instanceof SoapObject ? pObject : null;
	}

	/**
	 * Turns a value read from a SOAP response into a usable string. ksoap2 reads an element
	 * without content as an empty SoapObject, whose text is "anyType{}"; that and null become an
	 * empty string. Any other text is returned unchanged.
	 * 
	 * @param pValue
	 *            text of a SOAP property
	 * @return the text, or an empty string for null and "anyType{}"
	 */
	protected static String parseAnyType(String pValue) {
		// The comparison is exact, so text with surrounding whitespace is returned unchanged.
		if (pValue == null || sANY_TYPE.equals(pValue)) {
			return "";
		}
		return pValue;
	}

	/**
	 * Reads the children of a list element as app setup entries, recursively.
	 */
	private static List<AppSetup> readAppSetupList(SoapObject pRootObject) {
		// Non-complex entries are skipped; the others keep the order of the response.
		List<AppSetup> mResultList = new ArrayList<AppSetup>();
		for (int i = 0; i < pRootObject.getPropertyCount(); i++) {
			SoapObject mAppSetupObject = (SoapObject) checkNullSoapObject(pRootObject.getProperty(i));
			if (mAppSetupObject != null) {
				AppSetup mAppSetup = readAppSetup(mAppSetupObject);
				if (mAppSetup != null) {
					mResultList.add(mAppSetup);
				}
			}
		}
		return mResultList;
	}

	/**
	 * Reads one app setup entry and its children. Returns null if the entry cannot be parsed.
	 */
	private static AppSetup readAppSetup(SoapObject pRootObject) {
		AppSetup mResult = null;
		try {
			String mElementName = readString(pRootObject, sELEMENT_NAME);
			String mLabel = readString(pRootObject, sLABEL);
			String mValueType = readString(pRootObject, sVALUE_TYPE);
			String mDefaultValue = readString(pRootObject, sDEFAULT_VALUE);
			boolean mFixedValue = Boolean.parseBoolean(readString(pRootObject, sFIXED_VALUE));
			boolean mHidden = Boolean.parseBoolean(readString(pRootObject, sHIDDEN));

			// An entry without children gets an empty list.
			SoapObject mChildrenObject = (SoapObject) checkNullSoapObject(readProperty(pRootObject, sCHILDREN));
			// The recursion is as deep as the nesting of Children elements.
			List<AppSetup> mChildren = mChildrenObject != null ? readAppSetupList(mChildrenObject) : new ArrayList<AppSetup>();

			mResult = new AppSetup(mElementName, mLabel, mValueType, mDefaultValue, mFixedValue, mChildren, mHidden);
		}
		catch (RuntimeException e) {
			CommonLog.error(sLOG_TAG, "Problem when parsing response!");
		}

		return mResult;
	}

	/**
	 * Returns the named property, or null if the object does not have it.
	 */
	private static Object readProperty(SoapObject pRootObject, String pName) {
		// ksoap2's getProperty(String) throws for an unknown name, so presence is checked first.
		return pRootObject.hasProperty(pName) ? pRootObject.getProperty(pName) : null;
	}

	/**
	 * Returns the text of the named property through parseAnyType, so a missing or empty
	 * property gives an empty string.
	 */
	private static String readString(SoapObject pRootObject, String pName) {
		Object mValue = readProperty(pRootObject, pName);
		// An element without content prints as "anyType{}", which parseAnyType turns into "".
		return parseAnyType(mValue != null ? mValue.toString() : null);
	}
}
