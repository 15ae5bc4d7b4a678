/*
 * Asks the web service to move one external transaction into a travel and reports the outcome to
 * an ILinkTravel callback. The background step calls moveExternalTransactionToTravel. notifyUpdate
 * passes on the destination travel, the source travel and the success flag. Any other result is
 * reported as a failure. restartAsyncTask re-creates the task with the same transaction and travel
 * ids.
 */
package com.pelbefen.expenses.asynctask;

import android.content.Context;

import com.pelbefen.expenses.entity.MoveExternalTransactionToTravelResponse;
import com.pelbefen.expenses.interfaces.ILinkTravel;
import com.pelbefen.expenses.parser.ExpensesWebserviceParser;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.parser.CommonParser;

import org.ksoap2.serialization.SoapObject;

public class MoveExternalTransactionToTravelAsyncTask extends ExpensesWebserviceAsyncTask
{
	private ILinkTravel mCallbackLinkTravel;
	private String mExternalTransactionId;
	private String mTravelId;
	
	public MoveExternalTransactionToTravelAsyncTask(Context context, ILinkTravel callbackLinkTravel, String externalTransactionId, String travelId)
	{
		super(context, null);
		mCallbackLinkTravel = callbackLinkTravel;
		mExternalTransactionId = externalTransactionId;
		mTravelId = travelId;
	}
	
	@Override
	protected Object getDataFromWebservice()
	{
		return moveExternalTransactionToTravel();
	}
	
	@Override
	protected void notifyUpdate(Object result)
	{
		if(result != null && result instanceof MoveExternalTransactionToTravelResponse)
		{
			MoveExternalTransactionToTravelResponse response = (MoveExternalTransactionToTravelResponse) result;
			mCallbackLinkTravel.updateScreen(mExternalTransactionId, response.destinationTravel, response.sourceTravel, response.isSuccess);
		}
		else
		{
			// On failure the callback gets an empty id and null travels, so it cannot tell which
			// transaction the move was for.
			mCallbackLinkTravel.updateScreen("", null, null, false);
		}
	}
	
	@Override
	protected void restartAsyncTask()
	{
		new MoveExternalTransactionToTravelAsyncTask(context, mCallbackLinkTravel, mExternalTransactionId, mTravelId).execute();
	}
	
	private Object moveExternalTransactionToTravel()
	{
		ExpensesWebservice webservice = (ExpensesWebservice) getWebservice();
		Object result = null;
		if(webservice != null)
		{
			result = webservice.moveExternalTransactionToTravel(mExternalTransactionId, mTravelId);
			// If the response cannot be parsed, the raw object is returned and notifyUpdate takes
			// the failure branch.
			if(CommonParser.isPossibleToParseResponse(result))
			{
				result = ExpensesWebserviceParser.parseMoveExternalTransactionToTravelResult((SoapObject)result);
			}
		}
		return result;
	}
}
