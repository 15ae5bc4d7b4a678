/*
 * Polls the receipt service until a receipt is processed, stores the result and a derived
 * transaction in the local database, then either auto-confirms the receipt or raises a pending
 * notification. Finally it reports values or an error to the IReceipt callback on the UI thread. A
 * processed response goes through handleSuccessReceiptResponse. A null response, exhausted
 * attempts or a JSONException instead store an error receipt through handleGeneralErrorReceipt,
 * and the task returns null. Both paths store the response first and then the transaction, whose
 * expense type, currency and VAT suggestion lists are built by the helper methods below. The int
 * mReceipt keys the database rows and the callback, while mReceiptId is the id sent to the
 * service.
 */
package com.pelbefen.expenses.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.pelbefen.expenses.R;
import com.pelbefen.expenses.database.ExpensesDatabaseManager;
import com.pelbefen.expenses.entity.DocumentUpload;
import com.pelbefen.expenses.entity.Environment;
import com.pelbefen.expenses.entity.ExpenseType;
import com.pelbefen.expenses.entity.ExpenseTypeSuggestion;
import com.pelbefen.expenses.entity.ExternalTransactionBase;
import com.pelbefen.expenses.entity.PredictedPair;
import com.pelbefen.expenses.entity.ReceiptResponse;
import com.pelbefen.expenses.entity.URRSSuggestionData;
import com.pelbefen.expenses.entity.URRSTransactionUploadData;
import com.pelbefen.expenses.interfaces.IReceipt;
import com.pelbefen.expenses.manager.PendingNotificationManager;
import com.pelbefen.expenses.manager.URRSReceiptActionManager;
import com.pelbefen.expenses.parser.ExpensesWebserviceParser;
import com.pelbefen.expenses.preference.ExpensesDynamicPreference;
import com.pelbefen.expenses.util.ExpenseTypeMapFunctionality;
import com.pelbefen.expenses.util.ExpensesGeneralFunctionality;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.expenses.webservice.ReceiptWebservice;
import com.pelbefen.expenses.webservice.WebserviceHelper;
import com.pelbefen.parser.CommonParser;
import com.pelbefen.util.GeneralFunctionality;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.ksoap2.serialization.SoapObject;

public class ProcessReceiptAsyncTask extends AsyncTask<Void, Void, ReceiptResponse>
{

	/**
	 * Counts only unprocessed polls; with the 3000 ms wait this allows about 30 seconds of waiting
	 * before giving up.
	 */
	private static final int sMAX_NUMBER_ATTEMPTS = 10;
	private static final int sWAITING_TIME = 3000; // in ms
	/**
	 * Expense-type predictions below this confidence are skipped in mapExpenseTypeSuggestionList.
	 */
	private static final double sMIN_CONFIDENCE = 0.01;
	
	private ExpensesDatabaseManager mDbManager;
	private ExpensesWebservice mExpensesWebservice;
	private ReceiptWebservice mWebservice;

	private Context mContext;
	private IReceipt mCallBackIRefresh;
	private String mReceiptId;
	private int mReceipt;
	
	public ProcessReceiptAsyncTask(Context context, int receipt, ReceiptWebservice webservice, IReceipt callBackIRefresh, String receiptId)
	{
		mContext = context;
		mReceipt = receipt;
		mWebservice = webservice;
		mCallBackIRefresh = callBackIRefresh;
		mReceiptId = receiptId;

		mExpensesWebservice = WebserviceHelper.initializeWebservice(mContext);
		mDbManager = new ExpensesDatabaseManager(mContext);
	}

	@Override
	protected ReceiptResponse doInBackground(Void... params)
	{
		// A task cancelled before it starts returns null without polling or writing to the
		// database.
		if (!isCancelled())
		{
			int attempts = 0;
			ReceiptResponse receiptResponse = null;
			try
			{
				boolean finished = false;

				do
				{
					receiptResponse = mWebservice.getReceipt(mReceiptId);
					// A null response ends the loop at once and falls through to the general error
					// path below.
					if (receiptResponse != null)
					{
						finished = receiptResponse.isProcessed();
						// Each unprocessed poll increments attempts and then sleeps. The 10th
						// unprocessed poll also sleeps before the loop condition stops it, so
						// there are 10 calls and 10 waits.
						if (!finished)
						{
							attempts++;
							waitForNextResult();
						}
					}
					else
					{
						finished = true;
					}
				}
				while (!finished && attempts < sMAX_NUMBER_ATTEMPTS && !isCancelled());
			}
			catch (JSONException je)
			{
				// Nothing to do here
			}

			// On cancellation the last response is returned without storing anything; Android
			// calls onCancelled instead of onPostExecute in this case.
			if (isCancelled())
			{
				return receiptResponse;
			}
			// Only a processed response counts as success. If getReceipt throws JSONException,
			// receiptResponse keeps the previous poll's value, which is unprocessed or null, so
			// the error path runs.
			if (receiptResponse != null && receiptResponse.isProcessed())
			{
				handleSuccessReceiptResponse(receiptResponse);
				return receiptResponse;
			}
			handleGeneralErrorReceipt();
		}
		return null;
	}

	protected void handleSuccessReceiptResponse(ReceiptResponse receiptResponse)
	{
		Environment environment = ExpensesDynamicPreference.getEnvironment(mContext);
		String userId = environment.user.userId;
		// A timeout error response gets the polled id, so the stored rows and the document lookup
		// in storeTransactionOnDB can find this receipt.
		if (receiptResponse.hasTimeoutError())
		{
			receiptResponse.ReceiptId = mReceiptId;
		}
		storeReceiptResponseOnDB(receiptResponse, userId);
		URRSTransactionUploadData uploadData = storeTransactionOnDB(receiptResponse, userId);
		// This check must run after storeTransactionOnDB, because calculateExpenseType may set
		// ExpenseType. With a threshold of 0.8, a confidence of 0.85 and a set type, the receipt
		// is confirmed. With a confidence of 0.7, or a threshold of 0, the notification path is
		// taken.
		if (environment.system.receiptAcceptedSuggestionsConfidenceLevel != 0 && receiptResponse.SuggestionsConfidenceLevel >= environment.system.receiptAcceptedSuggestionsConfidenceLevel && receiptResponse.ExpenseType != null)
		{
			URRSReceiptActionManager actionManager = new URRSReceiptActionManager(mContext);
			actionManager.confirmPendingReceipt(uploadData);
		}
		else
		{
			// No notification is raised when the transaction was not stored, which is when
			// storeTransactionOnDB returned null.
			if (ExpensesGeneralFunctionality.shouldNotifyPendingConfirmation(mContext) && uploadData != null)
			{
				PendingNotificationManager.launchNotification(mContext, uploadData, receiptResponse);
			}
		}
	}

	@Override
	protected void onPostExecute(ReceiptResponse result)
	{
		super.onPostExecute(result);
		if (mCallBackIRefresh != null)
		{
			if (result == null)
			{
				if (mContext != null)
				{
					// A null result means the error path or a null context; the generic error text
					// needs a context, so nothing is reported without one.
					mCallBackIRefresh.setReceiptError(mReceipt, mContext.getText(R.string.error).toString());
				}
			}
			else if (result.ErrorReason != null)
			{
				// A processed response that carries an ErrorReason is reported as an error rather
				// than as values.
				mCallBackIRefresh.setReceiptError(mReceipt, result.ErrorReason);
			}
			else
			{
				mCallBackIRefresh.setReceiptValues(mReceipt, result);
			}
		}
	}

	private void waitForNextResult()
	{
		try
		{
			// An interrupted sleep just ends early and polling continues.
			Thread.sleep(sWAITING_TIME);
		}
		catch (InterruptedException e)
		{
			// Nothing to do here
		}
	}

	private void handleGeneralErrorReceipt()
	{
		ReceiptResponse receiptResponse = createErrorReceipt();
		// The error receipt is stored through the same two steps as a success, under the user id
		// of the current environment.
		storeReceiptResponseOnDB(receiptResponse, ExpensesDynamicPreference.getEnvironment(mContext).user.userId);
		storeTransactionOnDB(receiptResponse, ExpensesDynamicPreference.getEnvironment(mContext).user.userId);
	}

	private ReceiptResponse createErrorReceipt()
	{
		ReceiptResponse receipt = new ReceiptResponse();
		receipt.ReceiptId = mReceiptId;
		// The same marker goes into both Status and ErrorReason.
		receipt.Status = "error_general";
		receipt.ErrorReason = "error_general";
		return receipt;
	}

	private void storeReceiptResponseOnDB(ReceiptResponse receiptResponse, String userId)
	{
		mDbManager.storeReceiptResponse(mReceipt, receiptResponse, 2, userId);
	}

	private URRSTransactionUploadData storeTransactionOnDB(ReceiptResponse receiptResponse, String userId)
	{
		ArrayList<URRSSuggestionData> expenseTypeSuggestions = calculateExpenseType(receiptResponse);
		// Suggestion type codes: 1 for currency and 2 for VAT, while expense-type suggestions use
		// 0.
		ArrayList<URRSSuggestionData> currencySuggestions = createSuggestionList(receiptResponse.PredictedCurrency, 1);
		ArrayList<URRSSuggestionData> vatSuggestions = createSuggestionList(receiptResponse.PredictedVatNumber, 2);

		ExternalTransactionBase externalTransactionBase = createExternalTransactionBaseFromResponse(receiptResponse);
		DocumentUpload documentUpload = mDbManager.getURRSDocumentByReceiptId(receiptResponse.ReceiptId);
		URRSTransactionUploadData uploadData = new URRSTransactionUploadData(externalTransactionBase, "", documentUpload, receiptResponse.ReceiptId, expenseTypeSuggestions,
				currencySuggestions, vatSuggestions);
		// The returned id is set on the object even when it is empty. The method returns null if
		// the database gives no id.
		String uploadDataId = mDbManager.storeURRSTransactionUploadData(uploadData, userId);
		uploadData.uploadId = uploadDataId;
		return uploadDataId != null && !uploadDataId.isEmpty() ? uploadData : null;
	}

	private ArrayList<URRSSuggestionData> calculateExpenseType(ReceiptResponse receiptResponse)
	{
		ArrayList<URRSSuggestionData> expenseTypeSuggestions = new ArrayList<>();
		if (receiptResponse != null)
		{
			Environment environment = ExpensesDynamicPreference.getEnvironment(mContext);
			// The server-side suggestion service is used only when the system supports it and a
			// web service exists; otherwise the response's own SuggestedType is mapped locally. If
			// the server reply cannot be parsed, the list stays empty and ExpenseType is left
			// unchanged.
			if (environment.system.supportsExpenseTypeSuggestions && mExpensesWebservice != null)
			{
				Object result = mExpensesWebservice.getExpenseTypeSuggestions(receiptResponse.ReceiptId);
				if (CommonParser.isPossibleToParseResponse(result))
				{
					ExpenseTypeSuggestion suggestion = ExpensesWebserviceParser.parseGetExpenseTypeSuggestionsResult((SoapObject) result);
					if (suggestion != null)
					{
						receiptResponse.ExpenseType = suggestion.suggestedExpenseTypeId;
						expenseTypeSuggestions = createExpenseTypeSuggestionList(suggestion.predictedExpenseTypeIds, suggestion.suggestionConfidenceLevel);
					}
				}
			}
			else if (receiptResponse.SuggestedType != null && !receiptResponse.SuggestedType.isEmpty())
			{
				List<ExpenseType> expenseTypes = ExpenseTypeMapFunctionality.mapExpenseTypes(mContext, receiptResponse.SuggestedType, receiptResponse.SuggestedCountry);
				// Only a single unambiguous match sets ExpenseType; with two mapped types it is
				// left as is. Suggestions are still built, from PredictedType rather than
				// SuggestedType.
				if (!expenseTypes.isEmpty() && expenseTypes.size() == 1)
				{
					receiptResponse.ExpenseType = expenseTypes.get(0).expenseTypeId;
				}
				expenseTypeSuggestions = mapExpenseTypeSuggestionList(receiptResponse.PredictedType, receiptResponse.SuggestedCountry);
			}
		}
		return expenseTypeSuggestions;

	}

	private ArrayList<URRSSuggestionData> createExpenseTypeSuggestionList(List<String> predictedExpenseTypeIds, double suggestionConfidenceLevel)
	{
		ArrayList<URRSSuggestionData> expenseTypeSuggestions = new ArrayList<>();
		if (predictedExpenseTypeIds != null)
		{
			for (String predicteExpenseTypeId : predictedExpenseTypeIds)
			{
				// Every predicted id gets the same overall confidence level and type code 0.
				expenseTypeSuggestions.add(new URRSSuggestionData(predicteExpenseTypeId, 0, suggestionConfidenceLevel));
			}
		}
		return expenseTypeSuggestions;
	}

	private ArrayList<URRSSuggestionData> mapExpenseTypeSuggestionList(List<PredictedPair<String>> predictedList, String country)
	{
		ArrayList<URRSSuggestionData> expenseTypeSuggestions = new ArrayList<>();
		if (predictedList != null)
		{
			for (PredictedPair<String> predictedPair : predictedList)
			{
				// Key is the prediction's confidence: 0.005 is dropped and 0.01 is kept. One kept
				// prediction can map to several expense types, and each gets that prediction's
				// confidence.
				if (predictedPair.Key >= sMIN_CONFIDENCE)
				{
					List<ExpenseType> expenseTypes = ExpenseTypeMapFunctionality.mapExpenseTypes(mContext, predictedPair.Value, country);
					for (ExpenseType expenseType : expenseTypes)
					{
						expenseTypeSuggestions.add(new URRSSuggestionData(expenseType.expenseTypeId, 0, predictedPair.Key));
					}
				}
			}
		}
		return expenseTypeSuggestions;
	}

	private ArrayList<URRSSuggestionData> createSuggestionList(List<PredictedPair<String>> listPPredicts, int suggestionDataType)
	{
		ArrayList<URRSSuggestionData> suggestions = new ArrayList<>();
		if (listPPredicts != null)
		{
			for (PredictedPair<String> predictedPair : listPPredicts)
			{
				// Value and confidence are copied as they are, with no threshold, unlike the
				// expense-type mapping.
				suggestions.add(new URRSSuggestionData(predictedPair.Value, suggestionDataType, predictedPair.Key));
			}
		}
		return suggestions;
	}

	private ExternalTransactionBase createExternalTransactionBaseFromResponse(ReceiptResponse response)
	{
		// An empty string is used when no type is set, so the template text falls back to "" when
		// the lookup finds nothing.
		String expenseType = "";
		if (response.ExpenseType != null && !response.ExpenseType.isEmpty())
			expenseType = response.ExpenseType;
		ExpenseType expenseTypeObj = ExpensesDynamicPreference.getExpenseType(mContext, expenseType);
		// Currency falls back to the default currency code; the amount comes from SuggestedAmount
		// and the second amount is fixed at 0.0.
		ExternalTransactionBase externalTransaction = new ExternalTransactionBase("", response.SuggestedAmount, 0.0, parseDate(response), expenseType,
				response.SuggestedCurrency == null ? ExpensesDynamicPreference.getDefaultCurrencyCode(mContext) : response.SuggestedCurrency, response.SuggestedVatNumber, expenseTypeObj != null ? expenseTypeObj.transactionTemplateText : "", null, null, null, null, null,
				null, null, null, null, null);
		return externalTransaction;
	}

	private Date parseDate(ReceiptResponse response)
	{
		// Defaults to the current time when the date is missing; an unparseable date also keeps
		// the current time.
		Date suggestedDate = new Date();
		if (response.SuggestedDate != null)
		{
			try
			{
				suggestedDate = GeneralFunctionality.DATE_TIME_FORMATTER.parse(response.SuggestedDate);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		return suggestedDate;
	}
}
