/*
 * Turns ksoap2 SoapObject responses from the expenses web service into entity objects, using only
 * static methods and constants. Each public parse method looks up its own result wrapper element,
 * passes it through checkNullSoapObject, and hands a non-null wrapper to a private read method.
 * That method maps named child elements to constructor arguments and for lists walks the child
 * properties. Readers catch RuntimeException (readUser, readSystem and the consent readers catch
 * Exception), log one fixed message and return null, so a bad element drops only the entity being
 * built. Some nested readers, such as readCurrency and readWSAccountingElement, have no catch and
 * let failures rise to their caller.
 */
package com.pelbefen.expenses.parser;

import com.pelbefen.expenses.entity.Currency;
import com.pelbefen.expenses.entity.CurrencyData;
import com.pelbefen.expenses.entity.Document;
import com.pelbefen.expenses.entity.DocumentInfo;
import com.pelbefen.expenses.entity.Environment;
import com.pelbefen.expenses.entity.ExpenseType;
import com.pelbefen.expenses.entity.ExpenseTypeSuggestion;
import com.pelbefen.expenses.entity.ExternalTransactionBase;
import com.pelbefen.expenses.entity.ExternalTransactionData;
import com.pelbefen.expenses.entity.ExternalTransactionDeleteResponse;
import com.pelbefen.expenses.entity.ExternalTransactionUploadResponse;
import com.pelbefen.expenses.entity.InfoDialog;
import com.pelbefen.expenses.entity.MileageData;
import com.pelbefen.expenses.entity.MoveExternalTransactionToTravelResponse;
import com.pelbefen.expenses.entity.ReceiptServiceUserConsentInfo;
import com.pelbefen.expenses.entity.TravelData;
import com.pelbefen.expenses.entity.TravelStatus;
import com.pelbefen.expenses.entity.User;
import com.pelbefen.expenses.entity.travel.AttributeValue;
import com.pelbefen.expenses.entity.travel.WSAccountingElement;
import com.pelbefen.parser.CommonParser;
import com.pelbefen.util.CommonLog;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * This class takes responses from web-services in SOAP form, parses them and wraps data to entity objects.
 * Every SOAP query has specific parse method in this class.
 */
public class ExpensesWebserviceParser extends CommonParser {

	// Log name for this class
	private static final String sLOG_TAG = "ExpensesWebserviceParser";
	
	/**
	 * Each name ending in Result is the wrapper element one public parse method fetches from the
	 * raw response before reading any field; the other constants name child elements inside those
	 * wrappers, and several are shared by more than one reader.
	 */
	private static final String sGET_TRAVEL_EXPENSE_TYPES_RESULT = "GetTravelExpenseTypesResult";
	
	private static final String sGET_EXTERNAL_TRANSACTIONS_RESULT = "GetExternalTransactionsResult";
	/**
	 * Elements of one external transaction entry; readExternalTransactionData treats an empty
	 * ExternalTransactionId as no transaction and reads none of the others.
	 */
	private static final String sEXTERNAL_TRANSACTION_ID = "ExternalTransactionId";
	private static final String sSOURCE_ID = "SourceId";
	private static final String sAMOUNT = "Amount";
	private static final String sQUANTITY = "Quantity";
	private static final String sDATE = "Date";
	private static final String sEXPENSE_TYPE_ID = "ExpenseTypeId";
	private static final String sCURRENCY_CODE = "CurrencyCode";
	private static final String sVAT = "VatInfo";
	private static final String sDESCRIPTION = "Description";
	private static final String sDOCUMENTS = "Documents";
	private static final String sCLIENT = "Client";
	private static final String sTAX_SYSTEM = "TaxSystem";
	private static final String sTAX_CODE = "TaxCode";
	/**
	 * These Dim names plus TaxCode and TaxSystem are nested objects on an expense type, each
	 * decoded by readWSAccountingElement; transactions carry flat value and description pairs
	 * instead, named further down.
	 */
	private static final String sDIM7 = "Dim7";
	private static final String sDIM6 = "Dim6";
	private static final String sDIM5 = "Dim5";
	private static final String sDIM4 = "Dim4";
	private static final String sDIM3 = "Dim3";
	private static final String sDIM2 = "Dim2";
	private static final String sDIM1 = "Dim1";
	private static final String sACCOUNT = "Account";
	/**
	 * The two travel objects a move response must contain; both are fetched with the throwing
	 * getter, so a response lacking either becomes null.
	 */
	private static final String sSOURCE = "Source";
	private static final String sDESTINATION = "Destination";
	
	/**
	 * Read by readUser, readExpenseType and readTravelData, so changing it changes all three
	 * mappings.
	 */
	private static final String sNAME = "Name";
	
	/**
	 * Child names of the environment result: User and System are the two nested objects it splits
	 * into.
	 */
	private static final String sUSER = "User";
	private static final String sUSER_ID = "UserId";
	private static final String sLANGUAGE = "Language";
	private static final String sHOME_COUNTRY_CODE = "HomeCountryCode";
	private static final String sSYSTEM = "System";
	private static final String sSUPPORTS_ACCOUNTING_INFORMATION = "SupportsAccountingInformation";

	/**
	 * The predicted id list and the confidence level are fetched with throwing getters, so both
	 * must be present for any suggestion to be produced.
	 */
	private static final String sPREDICTED_EXPENSE_TYPE_IDS = "PredictedExpenseTypeIds";
	private static final String sSUGGESTED_EXPENSE_TYPE_ID = "SuggestedExpenseTypeId";
	private static final String sSUGGESTION_CONFIDENCE_LEVEL = "SuggestionConfidenceLevel";

	/**
	 * A list of ids under one travel; each child is taken with toString rather than parseAnyType.
	 */
	private static final String sCONNECTED_EXTERNAL_TRANSACTION_IDS = "ConnectedExternalTransactionIds";

	private static final String sGET_OPEN_TRAVELS_RESULT = "GetOpenTravelsResult";
	private static final String sGET_DOCUMENT_RESULT = "GetDocumentResult";
	private static final String sFILE_CONTENT = "FileContent";
	private static final String sADD_EXTERNAL_TRANSACTION_RESULT = "AddExternalTransactionResult";
	private static final String sUPDATE_EXTERNAL_TRANSACTION_RESULT = "UpdateExternalTransactionResult";
	private static final String sDELETE_EXTERNAL_TRANSACTION_RESULT = "DeleteExternalTransactionResult";
	private static final String sGET_MILEAGE_EXPENSE_TYPE_RESULT = "GetMileageExpenseTypeResult";
	private static final String sGET_CURRENCY_DATA_RESULT = "GetCurrencyDataResult";
	private static final String sGET_MAX_FILE_SIZE_RESULT = "GetMaxFileSizeResult";
	private static final String sGET_ENVIRONMENT_RESULT = "GetEnvironmentResult";
	private static final String sGET_EXPENSE_TYPE_SUGGESTIONS_RESULT = "GetExpenseTypeSuggestionsResult";
	private static final String sMOVE_EXTERNAL_TRANSACTION_TO_TRAVEL_RESULT = "MoveExternalTransactionToTravelResult";
	private static final String sGET_TRAVEL_BROWSER_LINK = "GetTravelBrowserLinkResult";
	private static final String sSUBMIT_TRAVEL = "SubmitTravelResult";
	private static final String sUSE_RECEIPT_RECOGNITION = "UseReceiptRecognitionResult";

	/**
	 * Fields of the System element; its boolean flags fall back to "false" when absent, except
	 * UseClaims, whose fallback is "true".
	 */
	private static final String sRECEIPT_SERVICE_USER_TOKEN = "ReceiptServiceUserToken";
	private static final String sSYSTEM_TYPE = "SystemType";
	/**
	 * Also read by readDocumentInfo as a document's label.
	 */
	private static final String sLABEL = "Label";
	private static final String sSUPPORTS_TRAVEL_FUNCTIONALITY = "SupportsTravelFunctionality";
	private static final String sSUPPORTS_RECEIPT_UPLOAD_FUNCTIONALITY = "SupportsReceiptUploadFunctionality";
	private static final String sRECEIPT_SERVICE_SOURCE_PRODUCT = "ReceiptServiceSourceProduct";
	private static final String sSUPPORTS_SUBMIT_TRAVEL_FUNCTIONALITY = "SupportsSubmitTravelFunctionality";
	private static final String sSUPPORTS_EXPENSE_TYPE_SUGGESTIONS = "SupportsExpenseTypeSuggestions";
	private static final String sSUPPORTS_EXTERNAL_TRAVEL_LINK = "SupportsExternalTravelLink";
	private static final String sUSE_DOCUMENTS_API = "UseDocumentsAPI";
	private static final String sUSE_CLAIMS = "UseClaims";
	private static final String sRECEIPT_ACCEPTED_SUGGESTIONS_CONFIDENCE_LEVEL = "ReceiptAcceptedSuggestionsConfidenceLevel";
	private static final String sRECEIPT_SERVICE_CUSTOMER_TOKEN = "ReceiptServiceCustomerToken";
	/**
	 * Nested object decoded by readReceiptServiceUserConsentInfo, whose own catch keeps a bad
	 * consent block from discarding the whole System.
	 */
	private static final String sRECEIPT_SERVICE_USER_CONSENT_INFO = "ReceiptServiceUserConsentInfo";
	private static final String sPUBLIC_API_BASE_URI = "PublicApiBaseUri";
	private static final String sPUBLIC_API_VERSION = "PublicApiVersion";

	private static final String sSUPPORTS_USER_CONSENT_ACTION = "SupportsUserConsentAction";
	/**
	 * Used with two shapes: an integer inside consent info, and a nested object under a travel
	 * decoded by readTravelStatus.
	 */
	private static final String sSTATUS = "Status";
	private static final String sINFO_DIALOG = "InfoDialog";
	private static final String sACCEPTANCE_LINK = "AcceptanceLink";
	private static final String sMESSAGE_TITLE = "MessageTitle";
	private static final String sMESSAGE_TEXT = "MessageText";
	private static final String sOPEN_LINK_ACTION_TITLE = "OpenLinkActionTitle";
	private static final String sOK_ACTION_TITLE = "OkActionTitle";
	private static final String sDENY_ACTION_TITLE = "DenyActionTitle";

	/**
	 * Also read by readCurrency, so currency and expense type entries share this element name.
	 */
	private static final String sCOMPANY = "Company";
	private static final String sICON_FILENAME = "IconFileName";
	private static final String sTRANSACTION_TEMPLATE_TEXT = "TransactionTemplateText";
	private static final String sUSES_AMOUNT = "UsesAmount";
	private static final String sUSES_QUANTITY = "UsesQuantity";
	private static final String sCAN_SET_CURRENCY = "CanSetCurrency";
	private static final String sRECEIPT_TYPE_ID = "ReceiptTypeId";
	private static final String sIS_ALWAYS_DOMESTIC = "IsAlwaysDomestic";
	private static final String sIS_ALWAYS_ABROAD = "IsAlwaysAbroad";

	/**
	 * Fields of one accounting element; AttributeId and its description use the throwing getter,
	 * so every present Dim object must carry both.
	 */
	private static final String sATTRIBUTE_ID = "AttributeId";
	private static final String sATTRIBUTE_ID_DESCRIPTION = "AttributeIdDescription";
	private static final String sIS_ACTIVE = "IsActive";
	private static final String sIS_READ_ONLY = "IsReadOnly";
	private static final String sIS_REQUIRED = "IsRequired";

	/**
	 * TravelId is also read from upload responses, where the safe getter makes it optional.
	 */
	private static final String sTRAVEL_ID = "TravelId";
	private static final String sCOUNTRY_CODE = "CountryCode";
	private static final String sSTART_DATE = "StartDate";
	private static final String sEND_DATE = "EndDate";
	private static final String sTOTAL_AMOUNT_FOR_TRANSACTIONS = "TotalAmountForTransactions";
	private static final String sCURRENCY = "Currency";
	private static final String sIS_VALID = "IsValid";
	private static final String sIS_READY_TO_SUBMIT = "IsReadyToSubmit";
	private static final String sAUTO_SUBMIT_DATE = "AutoSubmitDate";

	/**
	 * Flat value and description pairs on an external transaction, each pair wrapped into one
	 * AttributeValue.
	 */
	private static final String sDIM1_VALUE = "Dim1Value";
	private static final String sDIM1_DESCRIPTION = "Dim1Description";
	private static final String sDIM2_VALUE = "Dim2Value";
	private static final String sDIM2_DESCRIPTION = "Dim2Description";
	private static final String sDIM3_VALUE = "Dim3Value";
	private static final String sDIM3_DESCRIPTION = "Dim3Description";
	private static final String sDIM4_VALUE = "Dim4Value";
	private static final String sDIM4_DESCRIPTION = "Dim4Description";
	private static final String sDIM5_VALUE = "Dim5Value";
	private static final String sDIM5_DESCRIPTION = "Dim5Description";
	private static final String sDIM6_VALUE = "Dim6Value";
	private static final String sDIM6_DESCRIPTION = "Dim6Description";
	private static final String sDIM7_VALUE = "Dim7Value";
	private static final String sDIM7_DESCRIPTION = "Dim7ValueDescription";
	private static final String sTAX_CODE_VALUE = "TaxCodeValue";
	private static final String sTAX_CODE_DESCRIPTION = "TaxCodeDescription";
	private static final String sTAX_SYSTEM_VALUE = "TaxSystemValue";
	private static final String sTAX_SYSTEM_DESCRIPTION = "TaxSystemDescription";

	/**
	 * DocumentId decides whether readDocumentInfo builds anything: an empty id yields null.
	 */
	private static final String sDOCUMENT_ID = "DocumentId";
	private static final String sMIME_TYPE = "MimeType";
	private static final String sDATA_SIZE = "DataSize";
	private static final String sHAS_THUMBNAIL = "HasThumbnail";

	/**
	 * Success flag shared by the upload, delete, move, submit and receipt recognition responses.
	 */
	private static final String sIS_SUCESS = "IsSuccess";
	private static final String sERROR_MESSAGE = "ErrorMessage";
	private static final String sUPLOAD_ID = "UploadId";
	private static final String sEXTERNAL_TRANSACTION = "ExternalTransaction";

	private static final String sMILEAGE_UNIT_NAME = "MileageUnitName";
	private static final String sMILEAGE_UNIT_FROM_METERS_CONVERSION_FACTOR = "MileageUnitFromMetersConversionFactor";
	private static final String sDEFAULT_MILEAGE_EXPENSE_TYPE_ID = "DefaultMileageExpenseTypeId";
	private static final String sMILEAGE_EXPENSE_TYPE_IDS = "MileageExpenseTypeIds";

	/**
	 * DefaultCurrency is a single nested currency object, Currencies a list of them.
	 */
	private static final String sDEFAULT_CURRENCY = "DefaultCurrency";
	private static final String sCURRENCIES = "Currencies";

	/**
	 * The only element read from the travel browser link wrapper.
	 */
	private static final String sTRAVEL_URL = "TravelUrl";
	
	
	/**
	 * Parsing result for GetTravelExpenseTypes SOAP call.
	 * 
	 * @param pResponse
	 *            SOAP response
	 * @return <code>List<ExpenseType></code> Returns list of expense types. Returns empty list if no expense
	 *         types in response SOAP.
	 */
	public static List<ExpenseType> parseGetTravelExpenseTypesResult(SoapObject pResponse) {
		// The wrapper is looked up with a null fallback and passed through checkNullSoapObject;
		// only a non-null result is treated as the parent of expense type entries.
		SoapObject mResultRootObject = (SoapObject) checkNullSoapObject(pResponse
				.getPropertySafely(sGET_TRAVEL_EXPENSE_TYPES_RESULT, null));
		// Created before the null check, so a missing wrapper returns an empty list, unlike the
		// transaction and travel parsers below, which return null.
		List<ExpenseType> mResultList = new ArrayList<ExpenseType>();

		if (mResultRootObject != null) {
			for (int i = 0; i < mResultRootObject.getPropertyCount(); i++) {
				// The cast sits outside readExpenseType's try, so a child that is not a SoapObject
				// escapes this method as a ClassCastException instead of being skipped.
				ExpenseType mExpenseType = readExpenseType((SoapObject) mResultRootObject.getProperty(i));
				// readExpenseType returns null for an entry with an empty ExpenseTypeId or one
				// that failed to parse, and those are dropped; three children with one blank id
				// give a list of two.
				if (mExpenseType != null) {
					mResultList.add(mExpenseType);
				}
			}
		}
		return mResultList;
	}
	
	public static List<ExternalTransactionData> parseGetExternalTransactionsResult(SoapObject pResponse) {
		SoapObject mResultRootObject = (SoapObject) checkNullSoapObject(pResponse
				.getPropertySafely(sGET_EXTERNAL_TRANSACTIONS_RESULT, null));
		// Stays null when the wrapper is missing, so callers can tell an absent result element
		// from a present one with zero entries, which gives an empty list.
		List<ExternalTransactionData> mResultList = null;
		if (mResultRootObject != null) {
			mResultList = new ArrayList<ExternalTransactionData>();
			for (int i = 0; i < mResultRootObject.getPropertyCount(); i++) {
				// Entries with an empty ExternalTransactionId or a parse failure come back null
				// and are left out.
				ExternalTransactionData mExTrData = readExternalTransactionData((SoapObject) mResultRootObject.getProperty(i));
				if (mExTrData != null) {
					mResultList.add(mExTrData);
				}
			}
		}
		
		return mResultList;
	}
	
	public static List<TravelData> parseGetOpenTravelsResult(SoapObject pResponse) {
		SoapObject mResultRootObject = (SoapObject) checkNullSoapObject(pResponse
				.getPropertySafely(sGET_OPEN_TRAVELS_RESULT, null));
		// Same contract as the external transaction list: null for no wrapper, an empty list for a
		// wrapper without children.
		List<TravelData> mResultList = null;
		if (mResultRootObject != null) {
			mResultList = new ArrayList<TravelData>();
			for (int i = 0; i < mResultRootObject.getPropertyCount(); i++) {
				// readTravelData catches its own failures, so one malformed travel is dropped
				// while the rest are kept.
				TravelData mTravelData = readTravelData((SoapObject) mResultRootObject.getProperty(i));
				if (mTravelData != null) {
					mResultList.add(mTravelData);
				}
			}
		}
		return mResultList;
	}
	
	/**
	 * Parsing result for GetDocument SOAP call.
	 * 
	 * @param pResponse
	 *            SOAP response
	 * @param pIsThumbnail
	 *            True if this request was for thumbnail.
	 * @return Returns Document object or null if problem with mapping data.
	 */
	public static Document parseGetDocumentResult(SoapObject pResponse, boolean pIsThumbnail) {
		SoapObject mResultRootObject = (SoapObject) checkNullSoapObject(pResponse
				.getPropertySafely(sGET_DOCUMENT_RESULT, null));
		
		if (mResultRootObject != null) {
			// The document metadata sits directly on the wrapper, so the wrapper itself goes to
			// readDocumentInfo; an empty DocumentId gives null and the method then returns null.
			DocumentInfo mDocuInfo = readDocumentInfo(mResultRootObject);
			if (mDocuInfo != null) {
				// Overwrites the HasThumbnail value from the response with the request flag, so
				// the returned info describes what was asked for.
				mDocuInfo.hasThumbnail = pIsThumbnail;
				
				try {
					// A RuntimeException from the content conversion or the Document constructor
					// is logged and the method falls through to return null.
					String mTempContent = parseAnyType(mResultRootObject.getPropertySafelyAsString(sFILE_CONTENT));
					return new Document(mDocuInfo, mTempContent);
				}
				catch (RuntimeException e) {
					CommonLog.error(sLOG_TAG, "Problem when parsing response!");
				}
			}
		}
		return null;
	}
	
	public static ExternalTransactionUploadResponse parseAddExternalTransactionResult(SoapObject pResponse) {
		// Add and update share one response shape and both go through
		// readExternalTransactionUploadResponse.
		SoapObject mResultRootObject = (SoapObject) checkNullSoapObject(pResponse
				.getPropertySafely(sADD_EXTERNAL_TRANSACTION_RESULT, null));

		if (mResultRootObject != null) {
			return readExternalTransactionUploadResponse(mResultRootObject);
		}
		else {
			return null;
		}
	}
	
	public static ExternalTransactionUploadResponse parseUpdateExternalTransactionResult(SoapObject pResponse) {
		SoapObject mResultRootObject = (SoapObject) checkNullSoapObject(pResponse
				.getPropertySafely(sUPDATE_EXTERNAL_TRANSACTION_RESULT, null));

		if (mResultRootObject != null) {
			return readExternalTransactionUploadResponse(mResultRootObject);
		}
		else {
			return null;
		}
	}
	
	public static ExternalTransactionDeleteResponse parseDeleteExternalTransactionResult(SoapObject pResponse) {
		SoapObject mResultRootObject = (SoapObject) checkNullSoapObject(pResponse
				.getPropertySafely(sDELETE_EXTERNAL_TRANSACTION_RESULT, null));

		if (mResultRootObject != null) {
			// Null from here means the reader itself failed; null from the else branch means the
			// wrapper was absent.
			return readExternalTransactionDeleteResponse(mResultRootObject);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Parsing result for GetMileageExpenseType SOAP call.
	 * 
	 * @param pResponse
	 *            SOAP response
	 * @return Returns MileageData object or null if problem with mapping data.
	 */
	public static MileageData parseGetMileageExpenseTypeResult(SoapObject pResponse) {
		SoapObject mResultRootObject = (SoapObject) checkNullSoapObject(pResponse
				.getPropertySafely(sGET_MILEAGE_EXPENSE_TYPE_RESULT, null));

		if (mResultRootObject != null) {
			// readMileageData returns null on a parse failure, so a null result covers both a
			// missing wrapper and bad content.
			return readMileageData(mResultRootObject);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Parsing result for GetCurrencyDataResult SOAP call.
	 * 
	 * @param pResponse
	 *            SOAP response
	 * @return Returns CurrencyData object or null if problem with mapping data.
	 */
	public static CurrencyData parseGetCurrencyDataResult(SoapObject pResponse) {
		SoapObject mResultRootObject = (SoapObject) checkNullSoapObject(pResponse
				.getPropertySafely(sGET_CURRENCY_DATA_RESULT, null));

		if (mResultRootObject != null) {
			// Same two causes of null as mileage: an absent wrapper or a failure inside
			// readCurrencyData.
			return readCurrencyData(mResultRootObject);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Parsing result for GetMaxFileSize SOAP call.
	 * 
	 * @param pResponse
	 *            SOAP response
	 * @return Returns integer value of max file size, or 0 if problem with parsing.
	 */
	public static int parseGetMaxFileSizeResult(SoapObject pResponse) {
		// These initial values are the fallback: any RuntimeException below leaves the result at
		// 0.
		String mTempString = "0";
		int mResultInt = 0;
		
		try {
			// The wrapper is read as a plain string with "0" as fallback, so an absent element
			// gives 0 with no log; text such as "12.5" makes parseInt throw, which also yields 0
			// but logs an error.
			mTempString = parseAnyType(pResponse.getPropertySafelyAsString(sGET_MAX_FILE_SIZE_RESULT, "0"));
			mResultInt = Integer.parseInt(mTempString);
		}
		catch (RuntimeException e) {
			CommonLog.error(sLOG_TAG, "Problem when parsing response!");
		}
		
		return mResultInt;
	}
	
	/**
	 * Parsing result for GetEnvironment SOAP call.
	 * 
	 * @param pResponse
	 *            SOAP response
	 * @return Returns Environment object or null if problem with mapping data.
	 */
	public static Environment parseGetEnvironmentResult(SoapObject pResponse) {
		// Catches Exception rather than only RuntimeException, so any failure in the lookups or
		// casts returns null.
		try {
			SoapObject mResultRootObject = (SoapObject) checkNullSoapObject(pResponse
					.getPropertySafely(sGET_ENVIRONMENT_RESULT, null));
			
			if (mResultRootObject != null) {
				// readSystem and readUser return null for a missing or malformed element, so an
				// Environment can hold a null System or User; the whole result is null only when
				// the wrapper is missing or something throws.
				com.pelbefen.expenses.entity.System mSystem = readSystem(
						(SoapObject) checkNullSoapObject(mResultRootObject.getPropertySafely(sSYSTEM, null)));
				User mUser = readUser(
						(SoapObject) checkNullSoapObject(mResultRootObject.getPropertySafely(sUSER, null)));
				
				return new Environment(mSystem, mUser);
			}
		}
		catch (Exception e) {
			CommonLog.error(sLOG_TAG, "Problem when parsing response!");
		}
		
		return null;
	}
	
	public static ExpenseTypeSuggestion parseGetExpenseTypeSuggestionsResult(SoapObject pResponse) {
		SoapObject mResultRootObject = (SoapObject) checkNullSoapObject(pResponse
				.getPropertySafely(sGET_EXPENSE_TYPE_SUGGESTIONS_RESULT, null));

		if (mResultRootObject != null) {
			return readExpenseTypeSuggestions(mResultRootObject);
		}
		else {
			return null;
		}
	}

	public static MoveExternalTransactionToTravelResponse parseMoveExternalTransactionToTravelResult(
			SoapObject pResponse) {
		SoapObject mResultRootObject = (SoapObject) checkNullSoapObject(pResponse
				.getPropertySafely(sMOVE_EXTERNAL_TRANSACTION_TO_TRAVEL_RESULT, null));
		if (mResultRootObject != null) {
			return readMoveExternalTransactionToTravelResponse(mResultRootObject);
		}

		return null;
	}
	
	public static String parseGetTravelBrowserLinkResult(SoapObject pResponse) {
		SoapObject mResultRootObject = (SoapObject) checkNullSoapObject(pResponse
				.getPropertySafely(sGET_TRAVEL_BROWSER_LINK, null));
		if (mResultRootObject != null) {
			// A missing TravelUrl inside the wrapper is handled by readTravelBrowserResult's
			// fallback; null here means the wrapper was absent or that read failed.
			return readTravelBrowserResult(mResultRootObject);
		}

		return null;
	}
	
	public static Boolean parseSubmitTravelResult(SoapObject pResponse) {
		// Returns a boxed Boolean so null can stand for an absent wrapper, distinct from a false
		// success flag.
		SoapObject mResultRootObject = (SoapObject) checkNullSoapObject(pResponse
				.getPropertySafely(sSUBMIT_TRAVEL, null));

		if (mResultRootObject != null) {
			return readSubmitTravelResult(mResultRootObject);
		}
		else {
			return null;
		}
	}
	
	public static Boolean parseUseReceiptRecognition(SoapObject pResponse) {
		SoapObject mResultRootObject = (SoapObject) checkNullSoapObject(pResponse
				.getPropertySafely(sUSE_RECEIPT_RECOGNITION, null));

		// Same three-way result as submit travel: TRUE or FALSE from IsSuccess, or null when there
		// is no wrapper or the read fails.
		if (mResultRootObject != null) {
			return readUseReceiptRecognition(mResultRootObject);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Reading data from SoapObject to User object.
	 * 
	 * @param pRootObject
	 *            SOAP object representing User element
	 * @return Data mapped to User object.
	 */
	private static User readUser(SoapObject pRootObject) {
		User mResult = null;
		
		// A null element, which parseGetEnvironmentResult passes when User is missing, gives null
		// without logging.
		if (pRootObject != null) {
			try {
				String mUserID = parseAnyType(pRootObject.getPropertySafelyAsString(sUSER_ID));
				
				String mFullName = parseAnyType(pRootObject.getPropertySafelyAsString(sNAME));
				String mClient = parseAnyType(pRootObject.getPropertySafelyAsString(sCLIENT));
				String mLanguage = parseAnyType(pRootObject.getPropertySafelyAsString(sLANGUAGE));
				String mHomeCountryCode = parseAnyType(pRootObject.getPropertySafelyAsString(sHOME_COUNTRY_CODE));
				String mReceiptServiceUserToken = parseAnyType(pRootObject.getPropertySafelyAsString(sRECEIPT_SERVICE_USER_TOKEN));

				// Every user field stays a plain string; the catch only covers failures in the
				// lookups and parseAnyType.
				mResult = new User(mUserID, mFullName, mClient, mLanguage, mHomeCountryCode, mReceiptServiceUserToken);
			}
			catch (Exception e) {
				CommonLog.error(sLOG_TAG, "Problem when parsing response!");
			}
		}
		
		return mResult;
	}
	
	/**
	 * Reading data from SoapObject to System object.
	 * 
	 * @param pRootObject
	 *            SOAP object representing System element
	 * @return Data mapped to System object.
	 */
	private static com.pelbefen.expenses.entity.System readSystem(SoapObject pRootObject) {
		com.pelbefen.expenses.entity.System mResult = null;
		
		if (pRootObject != null) {
			try {
				String mSystemType = parseAnyType(pRootObject.getPropertySafelyAsString(sSYSTEM_TYPE));
				String mLabel = parseAnyType(pRootObject.getPropertySafelyAsString(sLABEL));
				// Boolean.parseBoolean gives true only for "true" in any letter case; any other
				// text, including an empty value, gives false.
				boolean mSupportsTravelFunctionality = Boolean.parseBoolean(parseAnyType(pRootObject.getPropertySafelyAsString(sSUPPORTS_TRAVEL_FUNCTIONALITY, "false")));
				boolean mSupportsReceiptUploadFunctionality = Boolean.parseBoolean(parseAnyType(pRootObject.getPropertySafelyAsString(sSUPPORTS_RECEIPT_UPLOAD_FUNCTIONALITY, "false")));
				String mReceiptServiceSourceProduct = parseAnyType(pRootObject.getPropertySafelyAsString(sRECEIPT_SERVICE_SOURCE_PRODUCT));
				boolean mSupportsSubmitTravelFunctionality = Boolean.parseBoolean(parseAnyType(pRootObject.getPropertySafelyAsString(sSUPPORTS_SUBMIT_TRAVEL_FUNCTIONALITY, "false")));
				boolean mSupportsExpenseTypeSuggestions = Boolean.parseBoolean(parseAnyType(pRootObject.getPropertySafelyAsString(sSUPPORTS_EXPENSE_TYPE_SUGGESTIONS, "false")));
				boolean mSupportsExternalTravelLink = Boolean.parseBoolean(parseAnyType(pRootObject.getPropertySafelyAsString(sSUPPORTS_EXTERNAL_TRAVEL_LINK, "false")));
				boolean mSupportsAccountingInformation = Boolean.parseBoolean(parseAnyType(pRootObject.getPropertySafelyAsString(sSUPPORTS_ACCOUNTING_INFORMATION, "false")));
				boolean mUseDocumentsApi = Boolean.parseBoolean(parseAnyType(pRootObject.getPropertySafelyAsString(sUSE_DOCUMENTS_API, "false")));
				// An empty value means claims are used
				String mUseClaimsString = parseAnyType(pRootObject.getPropertySafelyAsString(sUSE_CLAIMS, "true"));
				// Together with the "true" fallback on the lookup, an absent or blank UseClaims
				// gives true, while any text other than "true" in any case, for example "no",
				// gives false.
				boolean mUseClaims = Boolean.parseBoolean(mUseClaimsString.isEmpty() ? "true" : mUseClaimsString);
				// An absent level gives 0.0; non-numeric text makes parseDouble throw, and the
				// catch then discards the whole System, not just this field.
				double mReceiptAcceptedSuggestionsConfidenceLevel = Double.parseDouble(parseAnyType(pRootObject.getPropertySafelyAsString(sRECEIPT_ACCEPTED_SUGGESTIONS_CONFIDENCE_LEVEL, "0")));
				String mReceiptServiceCustomerToken = parseAnyType(pRootObject.getPropertySafelyAsString(sRECEIPT_SERVICE_CUSTOMER_TOKEN));
				
				// The nested reader catches its own errors, so a malformed consent block yields a
				// null info while the System is still built.
				ReceiptServiceUserConsentInfo mInfo = readReceiptServiceUserConsentInfo(
						(SoapObject) checkNullSoapObject(pRootObject.getPropertySafely(sRECEIPT_SERVICE_USER_CONSENT_INFO, null)));
				
				String mPublicApiBaseUri = parseAnyType(pRootObject.getPropertySafelyAsString(sPUBLIC_API_BASE_URI));
				String mPublicApiVersion = parseAnyType(pRootObject.getPropertySafelyAsString(sPUBLIC_API_VERSION));
				
				// Sixteen constructor arguments in fixed order, eight of them booleans placed
				// between strings; two booleans swapped here would still compile, so keep this
				// order in step with the constructor.
				mResult = new com.pelbefen.expenses.entity.System(mSystemType, mLabel, mSupportsTravelFunctionality, mSupportsReceiptUploadFunctionality,
						mReceiptServiceSourceProduct, mSupportsSubmitTravelFunctionality, mSupportsExpenseTypeSuggestions,
						mSupportsExternalTravelLink, mSupportsAccountingInformation, mUseDocumentsApi, mUseClaims, mReceiptAcceptedSuggestionsConfidenceLevel,
						mReceiptServiceCustomerToken, mInfo, mPublicApiBaseUri, mPublicApiVersion);
			}
			catch (Exception e) {
				CommonLog.error(sLOG_TAG, "Problem when parsing response!");
			}
		}
		
		return mResult;
	}
	
	private static ReceiptServiceUserConsentInfo readReceiptServiceUserConsentInfo(SoapObject pRootObject) {
		ReceiptServiceUserConsentInfo mResult = null;

		// Null input, from an absent consent element, returns null without logging.
		if (pRootObject != null) {
			try {
				boolean mCanSupportUserConsentAction = Boolean.parseBoolean(parseAnyType(pRootObject.getPropertySafelyAsString(sSUPPORTS_USER_CONSENT_ACTION, "false")));
				// Status falls back to 0 when absent; a non-integer value throws and the catch
				// returns null for the whole consent info.
				int mStatus = Integer.parseInt(parseAnyType(pRootObject.getPropertySafelyAsString(sSTATUS, "0")));
				
				// An absent InfoDialog gives a null dialog inside an otherwise complete consent
				// info.
				InfoDialog mInfoDialog = readInfoDialog(
						(SoapObject) checkNullSoapObject(pRootObject.getPropertySafely(sINFO_DIALOG, null)));

				mResult = new ReceiptServiceUserConsentInfo(mCanSupportUserConsentAction, mStatus, mInfoDialog);
			}
			catch (Exception e) {
				CommonLog.error(sLOG_TAG, "Problem when parsing response!");
			}
		}

		return mResult;
	}
	
	private static InfoDialog readInfoDialog(SoapObject pRootObject) {
		InfoDialog mResult = null;

		if (pRootObject != null) {
			try {
				// No dialog field is converted to a number or boolean, so only the lookups and
				// parseAnyType can reach the catch; a dialog is built whenever the element exists.
				String mLink = parseAnyType(pRootObject.getPropertySafelyAsString(sACCEPTANCE_LINK, null));
				String mTitle = parseAnyType(pRootObject.getPropertySafelyAsString(sMESSAGE_TITLE, null));
				String mMessage = parseAnyType(pRootObject.getPropertySafelyAsString(sMESSAGE_TEXT, null));
				String mOpenLinkActionTitle = parseAnyType(pRootObject.getPropertySafelyAsString(sOPEN_LINK_ACTION_TITLE, null));
				String mOkActionTitle = parseAnyType(pRootObject.getPropertySafelyAsString(sOK_ACTION_TITLE, null));
				String mDenyActionTitle = parseAnyType(pRootObject.getPropertySafelyAsString(sDENY_ACTION_TITLE, null));
				
				mResult = new InfoDialog(mLink, mTitle, mMessage, mOpenLinkActionTitle, mOkActionTitle, mDenyActionTitle);
			}
			catch (Exception e) {
				CommonLog.error(sLOG_TAG, "Problem when parsing response!");
			}
		}

		return mResult;
	}
	
	/**
	 * Reading data from SoapObject to ExpenseType object.
	 * 
	 * @param pRootObject
	 *            SOAP object representing ExpenseType element
	 * @return Data mapped to ExpenseType object.
	 */
	private static ExpenseType readExpenseType(SoapObject pRootObject) {
		// There is no null check on the input; a null element throws NullPointerException inside
		// the try and the catch turns it into a null result.
		ExpenseType mResult = null;
		try {
			String mTempString;
			
			// Setting expense type id.
			mTempString = parseAnyType(pRootObject.getPropertySafelyAsString(sEXPENSE_TYPE_ID));
			String mExpenseTypeID = mTempString;

			String mCompany = parseAnyType(pRootObject.getPropertySafelyAsString(sCOMPANY));
			String mDescription = parseAnyType(pRootObject.getPropertySafelyAsString(sDESCRIPTION));
			String mName = parseAnyType(pRootObject.getPropertySafelyAsString(sNAME));
			String mIcon = parseAnyType(pRootObject.getPropertySafelyAsString(sICON_FILENAME));
			String mTransactionTemplateText = parseAnyType(pRootObject.getPropertySafelyAsString(sTRANSACTION_TEMPLATE_TEXT));
			// Absent flags fall back to "false"; text other than "true" in any case also reads as
			// false.
			boolean mUsesAmount = Boolean.parseBoolean(parseAnyType(pRootObject.getPropertySafelyAsString(sUSES_AMOUNT, "false")));
			boolean mUsesQuantity = Boolean.parseBoolean(parseAnyType(pRootObject.getPropertySafelyAsString(sUSES_QUANTITY, "false")));
			boolean mCanSetCurrency = Boolean.parseBoolean(parseAnyType(pRootObject.getPropertySafelyAsString(sCAN_SET_CURRENCY, "false")));
			String mReceiptTypeId = parseAnyType(pRootObject.getPropertySafelyAsString(sRECEIPT_TYPE_ID));
			boolean mIsAlwaysDomestic = Boolean.parseBoolean(parseAnyType(pRootObject.getPropertySafelyAsString(sIS_ALWAYS_DOMESTIC, "false")));
			boolean mIsAlwaysAbroad = Boolean.parseBoolean(parseAnyType(pRootObject.getPropertySafelyAsString(sIS_ALWAYS_ABROAD, "false")));
			
			String mAccount = parseAnyType(pRootObject.getPropertySafelyAsString(sACCOUNT));
			// getPropertySafely is called without a fallback; readWSAccountingElement gives null
			// for anything that is not a SoapObject, so an absent or primitive Dim becomes null
			// while the others are still read.
			WSAccountingElement mDim1 = readWSAccountingElement(pRootObject.getPropertySafely(sDIM1));
			WSAccountingElement mDim2 = readWSAccountingElement(pRootObject.getPropertySafely(sDIM2));
			WSAccountingElement mDim3 = readWSAccountingElement(pRootObject.getPropertySafely(sDIM3));
			WSAccountingElement mDim4 = readWSAccountingElement(pRootObject.getPropertySafely(sDIM4));
			WSAccountingElement mDim5 = readWSAccountingElement(pRootObject.getPropertySafely(sDIM5));
			WSAccountingElement mDim6 = readWSAccountingElement(pRootObject.getPropertySafely(sDIM6));
			WSAccountingElement mDim7 = readWSAccountingElement(pRootObject.getPropertySafely(sDIM7));
			WSAccountingElement mTaxCode = readWSAccountingElement(pRootObject.getPropertySafely(sTAX_CODE));
			WSAccountingElement mTaxSystem = readWSAccountingElement(pRootObject.getPropertySafely(sTAX_SYSTEM));
			
			// The id is checked only after every other field has been read, so a blank id gives
			// null with no log, while a blank id plus a bad Dim gives null with a log.
			mResult = mExpenseTypeID.isEmpty() ? null : new ExpenseType(mExpenseTypeID, mCompany, mDescription,
					mName, mIcon, mTransactionTemplateText, mUsesAmount, mUsesQuantity, mCanSetCurrency, mReceiptTypeId,
					mIsAlwaysDomestic, mIsAlwaysAbroad,
					mAccount, mDim1, mDim2, mDim3, mDim4, mDim5, mDim6, mDim7, mTaxCode, mTaxSystem);
		}
		catch (RuntimeException e) {
			CommonLog.error(sLOG_TAG, "Problem when parsing response!");
		}

		return mResult;
	}
	
	private static WSAccountingElement readWSAccountingElement(Object pRootObject) {		
		// instanceof is false for null as well, so no separate null check is needed.
		if (pRootObject instanceof SoapObject) {
			// No catch here: a missing AttributeId or description throws from the non-safe getter
			// up to readExpenseType's catch, discarding the whole expense type rather than just
			// this element.
			String mCode = parseAnyType(((SoapObject) pRootObject).getPropertyAsString(sATTRIBUTE_ID));
			String mDescription = parseAnyType(((SoapObject) pRootObject).getPropertyAsString(sATTRIBUTE_ID_DESCRIPTION));
			boolean mIsActive = Boolean.parseBoolean(parseAnyType(((SoapObject) pRootObject).getPropertySafelyAsString(sIS_ACTIVE, "false")));
			boolean mIsReadOnly = Boolean.parseBoolean(parseAnyType(((SoapObject) pRootObject).getPropertySafelyAsString(sIS_READ_ONLY, "false")));
			boolean mIsRequired = Boolean.parseBoolean(parseAnyType(((SoapObject) pRootObject).getPropertySafelyAsString(sIS_REQUIRED, "false")));
			
			return new WSAccountingElement(mCode, mDescription, mIsActive, mIsReadOnly, mIsRequired);
		}
		return null;
	}

	/**
	 * Reading data from SoapObject to TravelData object.
	 * 
	 * @param pRootObject
	 *            SOAP object representing TravelData element
	 * @return Data mapped to TravelData object.
	 */
	private static TravelData readTravelData(SoapObject pRootObject) {
		TravelData mResult = null;
		// TravelId is fetched with the throwing getter, so a travel without it ends in the catch
		// and returns null; an empty id, unlike in the other readers, is not rejected.
		try {
			String mTempString;
			
			// Setting travel id.
			mTempString = parseAnyType(pRootObject.getPropertyAsString(sTRAVEL_ID));
			String mTravelID = mTempString;

			String mCountryCode = parseAnyType(pRootObject.getPropertySafelyAsString(sCOUNTRY_CODE));
			String mName = parseAnyType(pRootObject.getPropertySafelyAsString(sNAME));
			String mStartDate = parseAnyType(pRootObject.getPropertySafelyAsString(sSTART_DATE));
			String mEndDate = parseAnyType(pRootObject.getPropertySafelyAsString(sEND_DATE));
			
			// An absent total gives 0.0; non-numeric text throws and drops the whole travel.
			double mTransactionsAmount = Double.parseDouble(parseAnyType(pRootObject.getPropertySafelyAsString(sTOTAL_AMOUNT_FOR_TRANSACTIONS, "0")));
			
			List<String> mConnectedIds = new ArrayList<String>();
			// A missing element, or one sent as a primitive, leaves the list empty.
			SoapObject mConnectedIdsObject = (SoapObject) checkNullSoapObject(pRootObject.getPropertySafely(sCONNECTED_EXTERNAL_TRANSACTION_IDS, null));
			if (mConnectedIdsObject != null) {
				for (int i = 0; i < mConnectedIdsObject.getPropertyCount(); ++i) {
					// Ids are taken with toString, without parseAnyType, so each is kept as the
					// SOAP library renders that child.
					mConnectedIds.add(mConnectedIdsObject.getProperty(i).toString());
				}
			}
			
			// When Status is absent, readTravelStatus gets null, throws inside its own try and
			// returns null after logging, so the travel is still built with a null status.
			TravelStatus mStatus = readTravelStatus((SoapObject) checkNullSoapObject(pRootObject.getPropertySafely(sSTATUS, null)));
			
			// The Currency lookup does not go through checkNullSoapObject: only a null lookup is
			// skipped, and a value that is not a SoapObject throws ClassCastException here,
			// dropping the whole travel through the catch below.
			SoapObject mCurrencyRootObject = (SoapObject) pRootObject.getPropertySafely(sCURRENCY, null);
			Currency mCurrency = null;
			if (mCurrencyRootObject != null) {
				mCurrency = readCurrency(mCurrencyRootObject);
			}
			
			mResult = new TravelData(mTravelID, mCountryCode, mName, mStartDate, mEndDate, mStatus, mConnectedIds, mTransactionsAmount, mCurrency);
		}
		catch (RuntimeException e) {
			CommonLog.error(sLOG_TAG, "Problem when parsing response!");
		}

		return mResult;
	}
	
	private static TravelStatus readTravelStatus(SoapObject pRootObject) {
		// A null element throws NullPointerException inside this try, which logs and returns null
		// instead of failing the caller.
		TravelStatus mResult = null;
		try {
			boolean mIsValid = Boolean.parseBoolean(parseAnyType(pRootObject.getPropertySafelyAsString(sIS_VALID, "false")));
			boolean mIsReadyToSubmit = Boolean.parseBoolean(parseAnyType(pRootObject.getPropertySafelyAsString(sIS_READY_TO_SUBMIT, "false")));
			String mAutoSubmitDate = parseAnyType(pRootObject.getPropertySafelyAsString(sAUTO_SUBMIT_DATE));
			
			mResult = new TravelStatus(mIsValid, mIsReadyToSubmit, mAutoSubmitDate);
		}
		catch (RuntimeException e) {
			CommonLog.error(sLOG_TAG, "Problem when parsing response!");
		}

		return mResult;
	}
	
	private static ExternalTransactionData readExternalTransactionData(SoapObject pRootObject) {
		ExternalTransactionData mResult = null;
		try {
			String mTempString;
			
			// Setting external transaction id.
			mTempString = parseAnyType(pRootObject.getPropertySafelyAsString(sEXTERNAL_TRANSACTION_ID));
			String mExternalTransactionID = mTempString;

			// If external transaction is OK continue parsing.
			if (!mExternalTransactionID.isEmpty()) {
				String mSourceID = parseAnyType(pRootObject.getPropertySafelyAsString(sSOURCE_ID));
				// Amount and quantity fall back to 0 when absent; non-numeric text throws and
				// discards the transaction.
				double mAmount = Double.parseDouble(parseAnyType(pRootObject.getPropertySafelyAsString(sAMOUNT, "0")));
				double mQuantity = Double.parseDouble(parseAnyType(pRootObject.getPropertySafelyAsString(sQUANTITY, "0")));
				String mDate = parseAnyType(pRootObject.getPropertySafelyAsString(sDATE));
				String mExpenseTypeID = parseAnyType(pRootObject.getPropertySafelyAsString(sEXPENSE_TYPE_ID));
				String mCurrencyCode = parseAnyType(pRootObject.getPropertySafelyAsString(sCURRENCY_CODE));
				String mVAT = parseAnyType(pRootObject.getPropertySafelyAsString(sVAT));
				String mDescription = parseAnyType(pRootObject.getPropertySafelyAsString(sDESCRIPTION));
				
				// Each dimension pairs a value with its description; absent elements still produce
				// an AttributeValue, never null.
				AttributeValue mDim1 = new AttributeValue(parseAnyType(pRootObject.getPropertySafelyAsString(sDIM1_VALUE)),
						parseAnyType(pRootObject.getPropertySafelyAsString(sDIM1_DESCRIPTION)));
				AttributeValue mDim2 = new AttributeValue(parseAnyType(pRootObject.getPropertySafelyAsString(sDIM2_VALUE)),
						parseAnyType(pRootObject.getPropertySafelyAsString(sDIM2_DESCRIPTION)));
				AttributeValue mDim3 = new AttributeValue(parseAnyType(pRootObject.getPropertySafelyAsString(sDIM3_VALUE)),
						parseAnyType(pRootObject.getPropertySafelyAsString(sDIM3_DESCRIPTION)));
				AttributeValue mDim4 = new AttributeValue(parseAnyType(pRootObject.getPropertySafelyAsString(sDIM4_VALUE)),
						parseAnyType(pRootObject.getPropertySafelyAsString(sDIM4_DESCRIPTION)));
				AttributeValue mDim5 = new AttributeValue(parseAnyType(pRootObject.getPropertySafelyAsString(sDIM5_VALUE)),
						parseAnyType(pRootObject.getPropertySafelyAsString(sDIM5_DESCRIPTION)));
				AttributeValue mDim6 = new AttributeValue(parseAnyType(pRootObject.getPropertySafelyAsString(sDIM6_VALUE)),
						parseAnyType(pRootObject.getPropertySafelyAsString(sDIM6_DESCRIPTION)));
				AttributeValue mDim7 = new AttributeValue(parseAnyType(pRootObject.getPropertySafelyAsString(sDIM7_VALUE)),
						parseAnyType(pRootObject.getPropertySafelyAsString(sDIM7_DESCRIPTION)));
				AttributeValue mTaxCode = new AttributeValue(parseAnyType(pRootObject.getPropertySafelyAsString(sTAX_CODE_VALUE)),
						parseAnyType(pRootObject.getPropertySafelyAsString(sTAX_CODE_DESCRIPTION)));
				AttributeValue mTaxSystem = new AttributeValue(parseAnyType(pRootObject.getPropertySafelyAsString(sTAX_SYSTEM_VALUE)),
						parseAnyType(pRootObject.getPropertySafelyAsString(sTAX_SYSTEM_DESCRIPTION)));
				
				List<DocumentInfo> mDocuments = new ArrayList<DocumentInfo>();
				SoapObject mDocuRootObject;
				// hasProperty guards the throwing getProperty; the loop then skips a null list and
				// leaves out any document whose id is empty.
				if (pRootObject.hasProperty(sDOCUMENTS)) {
					mDocuRootObject = (SoapObject) pRootObject.getProperty(sDOCUMENTS);
					for (int i = 0; mDocuRootObject != null && i < mDocuRootObject.getPropertyCount(); i++) {
						// A child that is not a SoapObject throws ClassCastException, which
						// reaches the outer catch and discards the whole transaction.
						DocumentInfo mDocument = readDocumentInfo((SoapObject) mDocuRootObject.getProperty(i));
						if (mDocument != null) {
							mDocuments.add(mDocument);
						}
					}
				}
				
				// The date string is parsed with a fresh ParsePosition at index 0 on each call,
				// and the ninth base argument is passed as null; the base, the id and the document
				// list are wrapped together.
				mResult = new ExternalTransactionData(new ExternalTransactionBase(
						mSourceID, mAmount, mQuantity, com.pelbefen.util.GeneralFunctionality.DATE_TIME_FORMATTER.parse(mDate, new java.text.ParsePosition(0)), mExpenseTypeID, mCurrencyCode, mVAT,
						mDescription, null, mDim1, mDim2, mDim3, mDim4, mDim5, mDim6, mDim7, mTaxCode, mTaxSystem),
						mExternalTransactionID, mDocuments);
			}
		}
		catch (RuntimeException e) {
			CommonLog.error(sLOG_TAG, "Problem when parsing response!");
		}

		return mResult;
	}
	
	private static DocumentInfo readDocumentInfo(SoapObject pRootObject) {
		DocumentInfo mResult = null;
		try {
			String mTempString;
			
			// Setting documentID.
			mTempString = parseAnyType(pRootObject.getPropertySafelyAsString(sDOCUMENT_ID));
			String mUploadID = mTempString;

			// An empty DocumentId returns null without reading the rest or logging.
			if (!mUploadID.isEmpty()) {
				String mContentMimeType = parseAnyType(pRootObject.getPropertySafelyAsString(sMIME_TYPE));
				// DataSize falls back to 0; "1.5" or a value past the int range such as
				// "3000000000" makes parseInt throw, and the document is dropped.
				int mContentDataSize = Integer.parseInt(parseAnyType(pRootObject.getPropertySafelyAsString(sDATA_SIZE, "0")));
				String mLabel = parseAnyType(pRootObject.getPropertySafelyAsString(sLABEL));
				boolean mHasThumbnail = Boolean.parseBoolean(parseAnyType(pRootObject.getPropertySafelyAsString(sHAS_THUMBNAIL, "false")));
				
				mResult = new DocumentInfo(mUploadID, mContentMimeType, mContentDataSize,
						mLabel, mHasThumbnail);
			}
		}
		catch (RuntimeException e) {
			CommonLog.error(sLOG_TAG, "Problem when parsing response!");
		}

		return mResult;
	}
	
	private static ExternalTransactionUploadResponse readExternalTransactionUploadResponse(SoapObject pRootObject) {
		ExternalTransactionUploadResponse mResult = null;
		try {
			String mTempString;
			
			// The response is built whatever IsSuccess says, so callers need to check the flag
			// before relying on the id or the transaction.
			boolean mIsSuccess = Boolean.parseBoolean(parseAnyType(pRootObject.getPropertySafelyAsString(sIS_SUCESS, "false")));
			String mResultMessage = parseAnyType(pRootObject.getPropertySafelyAsString(sERROR_MESSAGE));
			
			// Setting upload id.
			mTempString = parseAnyType(pRootObject.getPropertySafelyAsString(sUPLOAD_ID));
			String mUploadID = mTempString;
			
			// The embedded transaction is optional: absent gives null, and because
			// readExternalTransactionData catches its own errors, a malformed one also gives null
			// while the response is still returned.
			SoapObject mDocuRootObject = (SoapObject) checkNullSoapObject(pRootObject.getPropertySafely(sEXTERNAL_TRANSACTION, null));
			ExternalTransactionData mExTrDataObject = mDocuRootObject != null ? readExternalTransactionData(mDocuRootObject) : null;
			
			String mTravelID = parseAnyType(pRootObject.getPropertySafelyAsString(sTRAVEL_ID));
			
			mResult = new ExternalTransactionUploadResponse(mIsSuccess, mResultMessage, mUploadID, mExTrDataObject, mTravelID);
		}
		catch (RuntimeException e) {
			CommonLog.error(sLOG_TAG, "Problem when parsing response!");
		}

		return mResult;
	}
	
	private static ExternalTransactionDeleteResponse readExternalTransactionDeleteResponse(SoapObject pRootObject) {
		ExternalTransactionDeleteResponse mResult = null;
		try {
			// An absent IsSuccess counts as false; the message is taken as text with no further
			// parsing.
			boolean mIsSuccess = Boolean.parseBoolean(parseAnyType(pRootObject.getPropertySafelyAsString(sIS_SUCESS, "false")));
			String mResultMessage = parseAnyType(pRootObject.getPropertySafelyAsString(sERROR_MESSAGE));
			
			mResult = new ExternalTransactionDeleteResponse(mIsSuccess, mResultMessage);
		}
		catch (RuntimeException e) {
			CommonLog.error(sLOG_TAG, "Problem when parsing response!");
		}

		return mResult;
	}
	
	private static MileageData readMileageData(SoapObject pRootObject) {
		MileageData mResult = null;
		try {
			String mTempString;
			
			String mUnitName = parseAnyType(pRootObject.getPropertySafelyAsString(sMILEAGE_UNIT_NAME));
			// An absent factor gives 0.0; non-numeric text throws and discards all mileage data,
			// not only this field.
			double mUnitFromMetersConversionFactor = Double.parseDouble(parseAnyType(pRootObject.getPropertySafelyAsString(sMILEAGE_UNIT_FROM_METERS_CONVERSION_FACTOR, "0")));
			String mDefaultExpenseTypeId = parseAnyType(pRootObject.getPropertySafelyAsString(sDEFAULT_MILEAGE_EXPENSE_TYPE_ID));
			
			List<String> mExpenseTypeIds = new ArrayList<String>();
			SoapObject mExTrRootObject;
			// hasProperty guards getProperty, which throws on an absent name; each id is then
			// fetched by index and passed through parseAnyType, unlike the toString used for
			// travel ids.
			if (pRootObject.hasProperty(sMILEAGE_EXPENSE_TYPE_IDS)) {
				mExTrRootObject = (SoapObject) pRootObject.getProperty(sMILEAGE_EXPENSE_TYPE_IDS);
				for (int i = 0; mExTrRootObject != null && i < mExTrRootObject.getPropertyCount(); i++) {
					mTempString = parseAnyType(mExTrRootObject.getPropertyAsString(i));
					mExpenseTypeIds.add(mTempString);
				}
			}
			
			mResult = new MileageData(mUnitName, mUnitFromMetersConversionFactor, mDefaultExpenseTypeId, mExpenseTypeIds);
		}
		catch (RuntimeException e) {
			CommonLog.error(sLOG_TAG, "Problem when parsing response!");
		}

		return mResult;
	}
	
	private static CurrencyData readCurrencyData(SoapObject pRootObject) {
		CurrencyData mResult = null;

		try {
			Currency mDefaultCurrencyObject = null;
			SoapObject mCurrencyRootObject;
			// The default currency is optional; when present it goes to readCurrency, which has no
			// catch of its own.
			if (pRootObject.hasProperty(sDEFAULT_CURRENCY)) {
				mCurrencyRootObject = (SoapObject) pRootObject.getProperty(sDEFAULT_CURRENCY);
				if (mCurrencyRootObject != null) {
					mDefaultCurrencyObject = readCurrency(mCurrencyRootObject);
				}
			}

			List<Currency> mCurrencies = new ArrayList<Currency>();
			SoapObject mCurrencyListRootObject;
			if (pRootObject.hasProperty(sCURRENCIES)) {
				mCurrencyListRootObject = (SoapObject) pRootObject.getProperty(sCURRENCIES);
				for (int i = 0; mCurrencyListRootObject != null && i < mCurrencyListRootObject.getPropertyCount(); i++) {
					// Every child is added without a null check, and a failure in any readCurrency
					// call reaches the outer catch, so one bad currency discards the whole
					// CurrencyData rather than one entry.
					mCurrencies.add(readCurrency((SoapObject) mCurrencyListRootObject.getProperty(i)));
				}
			}

			mResult = new CurrencyData(mDefaultCurrencyObject, mCurrencies);
		}
		catch (RuntimeException e) {
			CommonLog.error(sLOG_TAG, "Problem when parsing response!");
		}

		return mResult;
	}
	
	private static Currency readCurrency(SoapObject pRootObject) {
		// No try here: exceptions from these lookups rise to the calling reader, readCurrencyData
		// or readTravelData.
		String mCompany = parseAnyType(pRootObject.getPropertySafelyAsString(sCOMPANY));
		String mCurrencyCode = parseAnyType(pRootObject.getPropertySafelyAsString(sCURRENCY_CODE));
		String mDescription = parseAnyType(pRootObject.getPropertySafelyAsString(sDESCRIPTION));

		return new Currency(mCompany, mCurrencyCode, mDescription);
	}
	
	private static ExpenseTypeSuggestion readExpenseTypeSuggestions(SoapObject pRootObject) {
		ExpenseTypeSuggestion mResult = null;
		try {
			List<String> mPredictedExpenseTypeIds = new ArrayList<String>();
			
			SoapObject mExTrRootObject;
			// getProperty by name throws when PredictedExpenseTypeIds is absent, and a null value
			// fails on getPropertyCount; both reach the catch and the whole suggestion becomes
			// null.
			mExTrRootObject = (SoapObject) pRootObject.getProperty(sPREDICTED_EXPENSE_TYPE_IDS);
			for (int i = 0; i < mExTrRootObject.getPropertyCount(); i++) {
				mPredictedExpenseTypeIds.add(mExTrRootObject.getProperty(i).toString());
			}
			
			// if no respones had prediced ExpenseTypeIds list,
			// we at least add suggested ExpenseType manually
			String mSuggestedExpenseTypeId = parseAnyType(pRootObject.getPropertySafelyAsString(sSUGGESTED_EXPENSE_TYPE_ID));
			// With no predicted ids and suggested id "T1" the list becomes ["T1"]; with predicted
			// ["A","B"] it stays ["A","B"].
			if (!mSuggestedExpenseTypeId.isEmpty() && mPredictedExpenseTypeIds.isEmpty()) {
				mPredictedExpenseTypeIds.add(mSuggestedExpenseTypeId);
			}
			
			// Read with the throwing getter and toString, without parseAnyType, so an absent or
			// non-numeric confidence level also discards the suggestion.
			double mSuggestionConfidenceLevel = Double.parseDouble(pRootObject.getProperty(sSUGGESTION_CONFIDENCE_LEVEL).toString());
			
			mResult = new ExpenseTypeSuggestion(mSuggestedExpenseTypeId, mPredictedExpenseTypeIds, mSuggestionConfidenceLevel);
		}
		catch (RuntimeException e) {
			CommonLog.error(sLOG_TAG, "Problem when parsing response!");
		}

		
		return mResult;
	}
	
	private static MoveExternalTransactionToTravelResponse readMoveExternalTransactionToTravelResponse(
			SoapObject pRootObject) {
		MoveExternalTransactionToTravelResponse mResult = null;
		try {
			String mSuccessString = parseAnyType(pRootObject.getPropertySafelyAsString(sIS_SUCESS, "false"));
			
			SoapObject mTravelTargetRootObject = (SoapObject) pRootObject.getProperty(sDESTINATION);
			SoapObject mTravelSourceRootObject = (SoapObject) pRootObject.getProperty(sSOURCE);

			// readTravelData catches its own failures, so a malformed travel object becomes a null
			// target or source while the response is still built.
			TravelData mTarget = readTravelData(mTravelTargetRootObject);
			TravelData mSource = readTravelData(mTravelSourceRootObject);
			
			// Empty success text maps to false explicitly; any text other than "true" in any case
			// also gives false.
			mResult = new MoveExternalTransactionToTravelResponse(Boolean.parseBoolean(mSuccessString.isEmpty() ? "false" : mSuccessString), mTarget, mSource);
		}
		catch (RuntimeException e) {
			CommonLog.error(sLOG_TAG, "Problem when parsing response!");
		}

		return mResult;
	}
	
	private static String readTravelBrowserResult(SoapObject pRootObject) {
		String mResult = null;
		try {
			// An absent TravelUrl passes the fallback text "false" through parseAnyType instead of
			// yielding null; null is returned only if this line throws.
			mResult = parseAnyType(pRootObject.getPropertySafelyAsString(sTRAVEL_URL, "false"));
		}
		catch (RuntimeException e) {
			CommonLog.error(sLOG_TAG, "Problem when parsing response!");
		}

		return mResult;
	}
	
	private static Boolean readSubmitTravelResult(SoapObject pRootObject) {
		Boolean mResult = null;
		try {
			String mSuccessString = parseAnyType(pRootObject.getPropertySafelyAsString(sIS_SUCESS, "false"));
			// The boxed result stays null only if the lookup or parseAnyType throws; otherwise
			// "True" gives TRUE and "" gives FALSE.
			mResult = Boolean.parseBoolean(mSuccessString.isEmpty() ? "false" : mSuccessString);
		}
		catch (RuntimeException e) {
			CommonLog.error(sLOG_TAG, "Problem when parsing response!");
		}

		return mResult;
	}
	
	private static Boolean readUseReceiptRecognition(SoapObject pRootObject) {
		Boolean mResult = null;
		try {
			String mSuccessString = parseAnyType(pRootObject.getPropertySafelyAsString(sIS_SUCESS, "false"));
			// Same mapping as submit travel, reading the same IsSuccess element name.
			mResult = Boolean.parseBoolean(mSuccessString.isEmpty() ? "false" : mSuccessString);
		}
		catch (RuntimeException e) {
			CommonLog.error(sLOG_TAG, "Problem when parsing response!");
		}

		return mResult;
	}
	
}
