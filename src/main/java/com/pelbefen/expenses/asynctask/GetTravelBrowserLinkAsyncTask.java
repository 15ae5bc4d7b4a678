/*
 * Fetches the browser link for one travel and, on the UI side, either opens it through the
 * fragment or shows it as an error code. A parsed string that contains "http" is opened. An empty
 * string, or one without "http", goes to showErrorURL. A result that is not a string, including
 * null, produces no callback at all.
 */
package com.pelbefen.expenses.asynctask;

import android.content.Context;

import com.pelbefen.expenses.parser.ExpensesWebserviceParser;
import com.pelbefen.expenses.screen.TravelDetailFragment;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.parser.CommonParser;

import org.ksoap2.serialization.SoapObject;

public class GetTravelBrowserLinkAsyncTask extends ExpensesWebserviceAsyncTask
{
	private String mTravelId;
	private TravelDetailFragment mFragment;
	
	public GetTravelBrowserLinkAsyncTask(Context context, String travelId, TravelDetailFragment fragment)
	{
		super(context, null);
		mTravelId = travelId;
		mFragment = fragment;
	}
	
	@Override
	protected void notifyUpdate(Object result)
	{
		if(result != null && result instanceof String)
		{
			String link = (String)result;
			// For example, "" or a bare code such as "ERR" is shown as an error, while any text
			// containing "http" is opened.
			if(link.isEmpty() || !link.contains("http"))
			{
				showErrorMessage(link);
			}
			else
			{
				mFragment.openBrowserLink(link);
			}
		}
	}
	
	@Override
	protected Object getDataFromWebservice()
	{
		ExpensesWebservice webservice = (ExpensesWebservice) getWebservice();
		Object result = null;
		if(webservice != null)
		{
			result = webservice.getTravelBrowserLink(mTravelId);
			// Only a parseable SOAP response is turned into the link string; anything else stays
			// raw and is ignored by notifyUpdate.
			if(CommonParser.isPossibleToParseResponse(result))
			{
				result = ExpensesWebserviceParser.parseGetTravelBrowserLinkResult((SoapObject)result);
			}
		}
		return result;
	}
	
	@Override
	protected void restartAsyncTask()
	{
		new GetTravelBrowserLinkAsyncTask(context, mTravelId, mFragment).execute();
	}
	
	private void showErrorMessage(String errorCode)
	{
		mFragment.showErrorURL(errorCode);
	}
}
