/*
 * Builds SOAP requests for the expense and travel service operations and sends them through the
 * inherited transport. Each public operation sets the method name, adds its parameters to the
 * shared request, appends the credentials object when one exists, then sends and returns the
 * result of the send routine. Transaction uploads come from private builders. The update builder
 * writes the transaction id and removal list into its own element and hands that element to the
 * upload builder, which appends the shared fields. Absent strings are mostly sent as empty values,
 * while optional child elements and cost category values are left out.
 */
package com.pelbefen.expenses.webservice;

import android.content.Context;

import com.pelbefen.account.AccountSelector;
import com.pelbefen.expenses.entity.DocumentUpload;
import com.pelbefen.expenses.entity.ExternalTransactionUpdateUploadData;
import com.pelbefen.expenses.entity.ExternalTransactionUploadData;
import com.pelbefen.expenses.entity.RecordedData;
import com.pelbefen.expenses.entity.travel.AttributeValue;
import com.pelbefen.util.GeneralFunctionality;
import com.pelbefen.webservice.WebserviceTransport;

import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class ExpensesWebservice extends WebserviceTransport
{
	/**
	 * Two namespaces for the same service version; getNamespace maps a version code to one of
	 * them.
	 */
	public static final String NAMESPACE_V201212_OLD
		= "http://services.travelvendor.example/TravelService/TravelV201212";

	public static final String NAMESPACE_V201212_NEW
		= "http://services.travelvendor.example/MobileAppTravelService/TravelV201212";
	
	public static final int V201212_OLD = 1;
	public static final int V201212_NEW = 0;
	
	/**
	 * Codes other than V201212_OLD fall back to the new namespace, so getNamespace(1) gives the
	 * old one and getNamespace(0) or getNamespace(7) the new one.
	 */
	public static String getNamespace( int nWebserviceVersionCode )
	{
		switch( nWebserviceVersionCode )
		{
			case V201212_OLD:
				return NAMESPACE_V201212_OLD;
			case V201212_NEW:
				return NAMESPACE_V201212_NEW;
			default:
				return NAMESPACE_V201212_NEW;
		}
	}
	
	/**
	 * Public, static and mutable, so one value is shared by all instances and any code can change
	 * it.
	 */
	public static int			BACK_END_SELECTED	= 0;
	public static boolean		USES_EXTRA_STEP		= false;
	
	/**
	 * SOAP operation names passed to setMethod by the public methods below.
	 */
	private static final String	sMETHOD_ADD_EXTERNAL_TRANSACTION			= "AddExternalTransaction";
	private static final String	sMETHOD_DELETE_EXTERNAL_TRANSACTION			= "DeleteExternalTransaction";
	private static final String	sMETHOD_GET_CURRENCY_DATA					= "GetCurrencyData";
	private static final String	sMETHOD_GET_DOCUMENT						= "GetDocument";
	private static final String	sMETHOD_GET_ENVIRONMENT						= "GetEnvironment";
	private static final String	sMETHOD_GET_EXPENSE_TYPE_SUGGESTIONS		= "GetExpenseTypeSuggestions";
	private static final String	sMETHOD_GET_EXTERNAL_TRANSACTIONS			= "GetExternalTransactions";
	private static final String	sMETHOD_GET_MAX_FILE_SIZE					= "GetMaxFileSize";
	private static final String	sMETHOD_GET_MILEAGE_EXPENSE_TYPE			= "GetMileageExpenseType";
	private static final String	sMETHOD_GET_OPEN_TRAVELS					= "GetOpenTravels";
	private static final String	sMETHOD_GET_TRAVEL_BROWSER_LINK				= "GetTravelBrowserLink";
	private static final String	sMETHOD_GET_TRAVEL_EXPENSE_TYPES			= "GetTravelExpenseTypes";
	private static final String	sMETHOD_MOVE_EXTERNAL_TRANSACTION_TO_TRAVEL	= "MoveExternalTransactionToTravel";
	private static final String	sMETHOD_SUBMIT_TRAVEL						= "SubmitTravel";
	private static final String	sMETHOD_UPDATE_EXTERNAL_TRANSACTION			= "UpdateExternalTransaction";
	private static final String	sMETHOD_USE_RECEIPT_RECOGNITION				= "UseReceiptRecognition";
	/**
	 * Element names written verbatim into requests, so their case matters.
	 */
	private static final String	sPROPERTY_AMOUNT								= "Amount";
	private static final String	sPROPERTY_CURRENCY_CODE							= "CurrencyCode";
	private static final String	sPROPERTY_DATE									= "Date";
	private static final String	sPROPERTY_DESCRIPTION							= "Description";
	private static final String	sPROPERTY_DIM1_VALUE							= "Dim1Value";
	private static final String	sPROPERTY_DIM2_VALUE							= "Dim2Value";
	private static final String	sPROPERTY_DIM3_VALUE							= "Dim3Value";
	private static final String	sPROPERTY_DIM4_VALUE							= "Dim4Value";
	private static final String	sPROPERTY_DIM5_VALUE							= "Dim5Value";
	private static final String	sPROPERTY_DIM6_VALUE							= "Dim6Value";
	private static final String	sPROPERTY_DIM7_VALUE							= "Dim7Value";
	private static final String	sPROPERTY_DOCUMENT_ID							= "DocumentId";
	private static final String	sPROPERTY_DOCUMENT_IDS_TO_REMOVE					= "DocumentIdsToRemove";
	private static final String	sPROPERTY_DOCUMENT_TO_ADD						= "DocumentToAdd";
	private static final String	sPROPERTY_EXPENSE_TYPE_ID						= "ExpenseTypeId";
	private static final String	sPROPERTY_EXTERNAL_TRANSACTION_ID				= "ExternalTransactionId";
	/**
	 * The lowercase form is sent by moveExternalTransactionToTravel, while
	 * deleteExternalTransaction and the update builder send ExternalTransactionId.
	 */
	private static final String	sPROPERTY_EXTERNAL_TRANSACTION_ID_LOWERCASE		= "externalTransactionId";
	/**
	 * Element name for updates, lowercase, whereas additions use ExternalTransactionUploadData.
	 */
	private static final String	sPROPERTY_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA	= "externalTransactionUpdateUploadData";
	private static final String	sPROPERTY_EXTERNAL_TRANSACTION_UPLOAD_DATA		= "ExternalTransactionUploadData";
	private static final String	sPROPERTY_FILE_CONTENT							= "FileContent";
	private static final String	sPROPERTY_FILE_NAME								= "FileName";
	private static final String	sPROPERTY_QUANTITY								= "Quantity";
	private static final String	sPROPERTY_RECEIPT_ID							= "receiptId";
	private static final String	sPROPERTY_RECORDED_DATA							= "RecordedData";
	private static final String	sPROPERTY_REQUESTING_THUMBNAIL					= "RequestingThumbnail";
	private static final String	sPROPERTY_SOURCE_ID								= "SourceId";
	private static final String	sPROPERTY_START_STAMP							= "StartStamp";
	private static final String	sPROPERTY_STOP_STAMP							= "StopStamp";
	private static final String	sPROPERTY_TAX_CODE_VALUE							= "TaxCodeValue";
	private static final String	sPROPERTY_TAX_SYSTEM_VALUE						= "TaxSystemValue";
	private static final String	sPROPERTY_TRAVEL_ID								= "travelId";
	private static final String	sPROPERTY_UPLOAD_ID								= "UploadId";
	private static final String	sPROPERTY_USER_CONSENT							= "userConsent";
	private static final String	sPROPERTY_VALUE									= "Value";
	private static final String	sPROPERTY_VAT_INFO								= "VatInfo";

	public ExpensesWebservice( Context context, String url, String userName, String password )
	{
		super( context, url, userName, password );
	}
	
	/**
	 * Returns a new selector on every call; nothing is kept.
	 */
	public static AccountSelector getAccountSelector()
	{
		return new AccountSelector();
	}

	/**
	 * Value is written with String.valueOf and a null stamp becomes an empty string; the only
	 * caller here invokes this when both stamps are set, so both are formatted with
	 * DATE_TIME_FORMATTER.
	 */
	private SoapObject createRecordedDataSoapObject( RecordedData oRecordedData )
	{
		SoapObject
			oRecordedDataSoapObject = new SoapObject( namespace, sPROPERTY_RECORDED_DATA );

			oRecordedDataSoapObject.addProperty( sPROPERTY_VALUE, String.valueOf( oRecordedData.value ) );
		
			oRecordedDataSoapObject.addProperty( sPROPERTY_START_STAMP, oRecordedData.startStamp != null ? GeneralFunctionality.DATE_TIME_FORMATTER.format( oRecordedData.startStamp ) : "" );
			
			oRecordedDataSoapObject.addProperty( sPROPERTY_STOP_STAMP, oRecordedData.stopStamp != null ? GeneralFunctionality.DATE_TIME_FORMATTER.format( oRecordedData.stopStamp ) : "" );

		return oRecordedDataSoapObject;
	}

	/**
	 * A null name or content becomes an empty string, though the upload builder calls this only
	 * when both are non-empty.
	 */
	private SoapObject createDocumentToAddSoapObject( DocumentUpload oDocumentUpload )
	{
		SoapObject
			oDocumentToAddSoapObject = new SoapObject( namespace, sPROPERTY_DOCUMENT_TO_ADD );
		
			oDocumentToAddSoapObject.addProperty( sPROPERTY_FILE_NAME, oDocumentUpload.fileName != null ? oDocumentUpload.fileName : "" );
		
			oDocumentToAddSoapObject.addProperty( sPROPERTY_FILE_CONTENT, oDocumentUpload.fileContent  != null ? oDocumentUpload.fileContent : "" );
		
		return oDocumentToAddSoapObject;
	}

	/**
	 * Writes one element named string per non-null id, in list order; for example a, null, b
	 * yields two children, and a list of only nulls yields an empty element.
	 */
	private SoapObject createDocumentIdsToRemoveSoapObject( List < String > oDocumentIdsToRemove )
	{
		SoapObject
			oDocumentIdsToRemoveSoapObject = new SoapObject( namespace, sPROPERTY_DOCUMENT_IDS_TO_REMOVE );
		
			for ( String sDocumentId : oDocumentIdsToRemove )
				if ( sDocumentId != null )
					oDocumentIdsToRemoveSoapObject.addProperty( "string", sDocumentId );
		
		return oDocumentIdsToRemoveSoapObject;
	}

	/**
	 * When oSoapObject is null a fresh ExternalTransactionUploadData element is created; otherwise
	 * the fields are appended after whatever it already holds. With null data the element comes
	 * back with nothing added.
	 */
	private SoapObject createExternalTransactionUploadDataSoapObject
	(
			SoapObject						oSoapObject,
			ExternalTransactionUploadData	oExternalTransactionUploadData
	)
	{
		if ( oSoapObject == null )
			oSoapObject = new SoapObject( namespace, sPROPERTY_EXTERNAL_TRANSACTION_UPLOAD_DATA );
		
		if ( oExternalTransactionUploadData != null )
		{
			oSoapObject.addProperty( sPROPERTY_UPLOAD_ID, oExternalTransactionUploadData.uploadId != null ? oExternalTransactionUploadData.uploadId : "" );

			// The document is attached only when both its name and content are non-empty;
			// otherwise no DocumentToAdd element is sent at all.
			if (
					oExternalTransactionUploadData.documentToAdd != null
					&&
					oExternalTransactionUploadData.documentToAdd.fileName != null
					&&
					!oExternalTransactionUploadData.documentToAdd.fileName.isEmpty()
					&&
					oExternalTransactionUploadData.documentToAdd.fileContent != null
					&&
					!oExternalTransactionUploadData.documentToAdd.fileContent.isEmpty()
			)
				oSoapObject.addSoapObject( createDocumentToAddSoapObject( oExternalTransactionUploadData.documentToAdd ) );

			oSoapObject.addProperty( sPROPERTY_SOURCE_ID, oExternalTransactionUploadData.sourceId != null ? oExternalTransactionUploadData.sourceId : "" );

			// Amount and Quantity are written as text via String.valueOf.
			oSoapObject.addProperty( sPROPERTY_AMOUNT, String.valueOf( oExternalTransactionUploadData.amount ) );

			oSoapObject.addProperty( sPROPERTY_QUANTITY, String.valueOf( oExternalTransactionUploadData.quantity ) );

			oSoapObject.addProperty( sPROPERTY_DATE, oExternalTransactionUploadData.date != null ? GeneralFunctionality.DATE_TIME_FORMATTER.format( oExternalTransactionUploadData.date ) : "" );

			oSoapObject.addProperty( sPROPERTY_EXPENSE_TYPE_ID, oExternalTransactionUploadData.expenseTypeId != null ? oExternalTransactionUploadData.expenseTypeId : "" );

			oSoapObject.addProperty( sPROPERTY_CURRENCY_CODE, oExternalTransactionUploadData.currencyCode != null ? oExternalTransactionUploadData.currencyCode : "" );

			oSoapObject.addProperty( sPROPERTY_DESCRIPTION, oExternalTransactionUploadData.description != null ? oExternalTransactionUploadData.description : "" );

			// RecordedData is sent only when both stamps exist; a missing start or stop drops the
			// whole element.
			if (
					oExternalTransactionUploadData.recordedData != null
					&&
					oExternalTransactionUploadData.recordedData.startStamp != null
					&&
					oExternalTransactionUploadData.recordedData.stopStamp != null
			)
				oSoapObject.addSoapObject( createRecordedDataSoapObject( oExternalTransactionUploadData.recordedData ) );

			oSoapObject.addProperty( sPROPERTY_VAT_INFO, oExternalTransactionUploadData.vat != null ? oExternalTransactionUploadData.vat : "" );

			// These values go through addCostCategoryValueToSoapObject, which omits a null value
			// instead of sending an empty string like the fields above.
			addCostCategoryValueToSoapObject( oSoapObject, sPROPERTY_DIM1_VALUE, oExternalTransactionUploadData.dim1 );

			addCostCategoryValueToSoapObject( oSoapObject, sPROPERTY_DIM2_VALUE, oExternalTransactionUploadData.dim2 );

			addCostCategoryValueToSoapObject( oSoapObject, sPROPERTY_DIM3_VALUE, oExternalTransactionUploadData.dim3 );

			addCostCategoryValueToSoapObject( oSoapObject, sPROPERTY_DIM4_VALUE, oExternalTransactionUploadData.dim4 );

			addCostCategoryValueToSoapObject( oSoapObject, sPROPERTY_DIM5_VALUE, oExternalTransactionUploadData.dim5 );

			addCostCategoryValueToSoapObject( oSoapObject, sPROPERTY_DIM6_VALUE, oExternalTransactionUploadData.dim6 );

			addCostCategoryValueToSoapObject( oSoapObject, sPROPERTY_DIM7_VALUE, oExternalTransactionUploadData.dim7 );

			addCostCategoryValueToSoapObject( oSoapObject, sPROPERTY_TAX_CODE_VALUE, oExternalTransactionUploadData.taxCode );

			addCostCategoryValueToSoapObject( oSoapObject, sPROPERTY_TAX_SYSTEM_VALUE, oExternalTransactionUploadData.taxSystem );
		}
		
		return oSoapObject;
	}

	/**
	 * Only non-null values are written, as the string that getAttributeValue returns.
	 */
	private void addCostCategoryValueToSoapObject
	(
		SoapObject					oSoapObject,
		String						sPropertyName,
		AttributeValue				oCostCategoryValue
	)
	{
		if ( oCostCategoryValue != null )
			oSoapObject.addProperty( sPropertyName, oCostCategoryValue.getAttributeValue() );
	}
	
	/**
	 * The update data is passed on to the upload builder as its base type. That builder appends
	 * the shared fields after the id and removal list, all in one
	 * externalTransactionUpdateUploadData element.
	 */
	private SoapObject createExternalTransactionUpdateUploadDataSoapObject
	(
			ExternalTransactionUpdateUploadData		oExternalTransactionUpdateUploadData
	)
	{
		SoapObject
			oExternalTransactionUpdateUploadDataSoapObject = new SoapObject( namespace, sPROPERTY_EXTERNAL_TRANSACTION_UPDATE_UPLOAD_DATA );

		if ( oExternalTransactionUpdateUploadData != null )
		{
			oExternalTransactionUpdateUploadDataSoapObject.addProperty( sPROPERTY_EXTERNAL_TRANSACTION_ID, oExternalTransactionUpdateUploadData.externalTransactionId != null ? oExternalTransactionUpdateUploadData.externalTransactionId : "" );

			// A null or empty removal list leaves out DocumentIdsToRemove entirely.
			if (
					oExternalTransactionUpdateUploadData.documentIdsToRemove != null
					&&
					!oExternalTransactionUpdateUploadData.documentIdsToRemove.isEmpty()
			)
				oExternalTransactionUpdateUploadDataSoapObject.addSoapObject( createDocumentIdsToRemoveSoapObject( oExternalTransactionUpdateUploadData.documentIdsToRemove ) );
		}
		
		return createExternalTransactionUploadDataSoapObject( oExternalTransactionUpdateUploadDataSoapObject, oExternalTransactionUpdateUploadData );
	}

	/**
	 * The only operation where the caller chooses between sendQueryAndCatchResponse and sendQuery;
	 * every other method here always uses the former.
	 */
	public Object getEnvironment( boolean bCatchResponse )
	{
		setMethod( sMETHOD_GET_ENVIRONMENT );

		// In each operation the credentials go after any parameters, and are skipped when null.
		if ( credentials != null )
			request.addSoapObject( credentials );
		
		return bCatchResponse ? sendQueryAndCatchResponse() : sendQuery();
	}
	
	public Object getExpenseTypeSuggestions( String sReceiptId )
	{
		setMethod( sMETHOD_GET_EXPENSE_TYPE_SUGGESTIONS );

		// Only null is filtered, so an empty id is still sent, unlike the travel and transaction
		// id checks below.
		if ( sReceiptId != null )
			request.addProperty( sPROPERTY_RECEIPT_ID, sReceiptId );

		if ( credentials != null )
			request.addSoapObject( credentials );

		return sendQueryAndCatchResponse();
	}

	public Object getTravelExpenseTypes()
	{
		setMethod( sMETHOD_GET_TRAVEL_EXPENSE_TYPES );

		if ( credentials != null )
			request.addSoapObject( credentials );

		return sendQueryAndCatchResponse();
	}

	public Object getExternalTransactions()
	{
		setMethod( sMETHOD_GET_EXTERNAL_TRANSACTIONS );

		if ( credentials != null )
			request.addSoapObject( credentials );

		return sendQueryAndCatchResponse();
	}

	public Object getOpenTravels()
	{
		setMethod( sMETHOD_GET_OPEN_TRAVELS );

		if ( credentials != null )
			request.addSoapObject( credentials );
		
		return sendQueryAndCatchResponse();
	}
	
	public Object moveExternalTransactionToTravel
	(
		String sExternalTransactionId,
		String sTravelId
	)
	{
		setMethod( sMETHOD_MOVE_EXTERNAL_TRANSACTION_TO_TRAVEL );
		
		// Each id is checked on its own, so one can be sent without the other; null or empty ids
		// are left out rather than sent empty.
		if ( sExternalTransactionId != null && !sExternalTransactionId.isEmpty() )
			request.addProperty( sPROPERTY_EXTERNAL_TRANSACTION_ID_LOWERCASE, sExternalTransactionId );
		
		if ( sTravelId != null && !sTravelId.isEmpty() )
			request.addProperty( sPROPERTY_TRAVEL_ID, sTravelId );

		if ( credentials != null )
			request.addSoapObject( credentials );
		
		return sendQueryAndCatchResponse();
	}

	public Object getDocument
	(
		String sDocumentId,
		boolean bRequestingThumbnail
	)
	{
		setMethod( sMETHOD_GET_DOCUMENT );
		
		if ( sDocumentId != null )
			request.addProperty( sPROPERTY_DOCUMENT_ID, sDocumentId );

		// The thumbnail flag is always added as a boolean property, even when the id is null.
		request.addProperty( sPROPERTY_REQUESTING_THUMBNAIL, bRequestingThumbnail );

		if ( credentials != null )
			request.addSoapObject( credentials );
		
		return sendQueryAndCatchResponse();
	}

	public Object updateExternalTransaction( ExternalTransactionUpdateUploadData oExternalTransactionUpdateUploadData )
	{
		setMethod( sMETHOD_UPDATE_EXTERNAL_TRANSACTION );

		// With null data the request carries only the credentials.
		if ( oExternalTransactionUpdateUploadData != null )
			request.addSoapObject( createExternalTransactionUpdateUploadDataSoapObject( oExternalTransactionUpdateUploadData ) );

		if ( credentials != null )
			request.addSoapObject( credentials );
		
		return sendQueryAndCatchResponse();
	}

	public Object addExternalTransaction( ExternalTransactionUploadData oExternalTransactionUploadData )
	{
		setMethod( sMETHOD_ADD_EXTERNAL_TRANSACTION );
		
		// Passing null as the base makes the builder create a fresh ExternalTransactionUploadData
		// element.
		if ( oExternalTransactionUploadData != null )
			request.addSoapObject( createExternalTransactionUploadDataSoapObject( null, oExternalTransactionUploadData ) );

		if ( credentials != null )
			request.addSoapObject( credentials );

		return sendQueryAndCatchResponse();
	}

	public Object deleteExternalTransaction( String sExternalTransactionId )
	{
		setMethod( sMETHOD_DELETE_EXTERNAL_TRANSACTION );
		
		if ( sExternalTransactionId != null && !sExternalTransactionId.isEmpty() )
			request.addProperty( sPROPERTY_EXTERNAL_TRANSACTION_ID, sExternalTransactionId );

		if ( credentials != null )
			request.addSoapObject( credentials );
		
		return sendQueryAndCatchResponse();
	}

	public Object getMileageExpenseType()
	{
		setMethod( sMETHOD_GET_MILEAGE_EXPENSE_TYPE );

		if ( credentials != null )
			request.addSoapObject( credentials );

		return sendQueryAndCatchResponse();
	}

	public Object getCurrencyData()
	{
		setMethod( sMETHOD_GET_CURRENCY_DATA );

		if ( credentials != null )
			request.addSoapObject( credentials );
		
		return sendQueryAndCatchResponse();
	}

	public Object getMaxFileSize()
	{
		setMethod( sMETHOD_GET_MAX_FILE_SIZE );

		if ( credentials != null )
			request.addSoapObject( credentials );

		return sendQueryAndCatchResponse();
	}

	public Object getTravelBrowserLink( String sTravelId )
	{
		setMethod( sMETHOD_GET_TRAVEL_BROWSER_LINK );

		// A null or empty travel id is omitted, so the request then has no travelId element.
		if ( sTravelId != null && !sTravelId.isEmpty() )
			request.addProperty( sPROPERTY_TRAVEL_ID, sTravelId );

		if ( credentials != null )
			request.addSoapObject( credentials );

		return sendQueryAndCatchResponse();
	}

	public Object submitTravel( String sTravelId )
	{
		setMethod( sMETHOD_SUBMIT_TRAVEL );

		if ( sTravelId != null && !sTravelId.isEmpty() )
			request.addProperty( sPROPERTY_TRAVEL_ID, sTravelId );

		if ( credentials != null )
			request.addSoapObject( credentials );

		return sendQueryAndCatchResponse();
	}

	public Object useReceiptRecognition( boolean bUserConsent )
	{
		setMethod( sMETHOD_USE_RECEIPT_RECOGNITION );

		// Consent is always sent as a boolean property, true or false.
		request.addProperty( sPROPERTY_USER_CONSENT, bUserConsent );

		if ( credentials != null )
			request.addSoapObject( credentials );

		return sendQueryAndCatchResponse();
	}

}
