/*
 * Loads the external transactions through the parent task, then the open travels, and hands both
 * lists to the fragment in one update. getDataFromWebservice runs the parent fetch first and asks
 * for travels only when that fetch returned a List. When both results are lists they are wrapped
 * in a TravelAndExpenses. Otherwise the first non-list result is returned unchanged, and
 * notifyUpdate passes it to showErrorFromResult. restartAsyncTask builds a new task with the same
 * id.
 */
package com.pelbefen.expenses.asynctask;

import android.content.Context;

import com.pelbefen.expenses.entity.TravelAndExpenses;
import com.pelbefen.expenses.entity.TravelData;
import com.pelbefen.expenses.parser.ExpensesWebserviceParser;
import com.pelbefen.expenses.screen.ExpensesFragment;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.interfaces.IRefresh;
import com.pelbefen.parser.CommonParser;

import java.util.Collections;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class GetTravelAndExpensesAsyncTask extends GetExternalTransactionsAsyncTask
{
	/**
	 * Kept so restartAsyncTask can give the new task the same id it was created with.
	 */
	private int mAsyncTaskId;
	
	public GetTravelAndExpensesAsyncTask(Context context, IRefresh callbackRefresh, ExpensesFragment fragment, int asyncTaskId)
	{
		super(context, callbackRefresh, fragment, asyncTaskId);
		mAsyncTaskId = asyncTaskId;
	}
	
	@Override
	protected Object getDataFromWebservice()
	{
		Object expenses = super.getDataFromWebservice();
		// A non-list result from the parent is an error or empty response, so it is returned as is
		// and travels are never requested.
		if(expenses instanceof List<?>)
		{
			Object travels = getOpenTravelsFromWebService();
			if(travels instanceof List<?>)
			{
				TravelAndExpenses travelAndExpenses = new TravelAndExpenses();
				travelAndExpenses.externalTransactions = (List) expenses;
				travelAndExpenses.travels = (List) travels;
				expenses = travelAndExpenses;
			}
			else
			{
				// Pass the travels error result on instead of the expenses
				expenses = travels;
			}
		}
		return expenses;
	}
	
	@Override
	protected void notifyUpdate(Object result)
	{
		// Results of a request that is no longer the latest are dropped without touching the
		// screen.
		if(isLatestRequest())
		{
			if(result != null && result instanceof TravelAndExpenses)
			{
				fragment.updateScreen(((TravelAndExpenses)result).externalTransactions, ((TravelAndExpenses)result).travels, true);
				fragment.updateEmptyMessage();
			}
			else
			{
				showErrorFromResult(result);
			}
		}
	}
	
	@Override
	protected void restartAsyncTask()
	{
		new GetTravelAndExpensesAsyncTask(context, getCallbackRefresh(), fragment, mAsyncTaskId).execute();
	}
	
	private Object getOpenTravelsFromWebService()
	{
		ExpensesWebservice webservice = (ExpensesWebservice) getWebservice();
		Object result = null;
		if(webservice != null)
		{
			result = webservice.getOpenTravels();
		}
		// An unparseable or null response is returned raw, which is not a List, so
		// getDataFromWebservice treats it as the error result.
		if (CommonParser.isPossibleToParseResponse(result))
		{
			result = ExpensesWebserviceParser.parseGetOpenTravelsResult((SoapObject)result);
			if(result != null)
			{
				// Sorted in place with TravelDataComparator so the fragment gets the travels in a
				// stable order.
				Collections.sort((List)result, new TravelData.TravelDataComparator());
			}
		}
		return result;
	}
}
