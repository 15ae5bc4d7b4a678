/*
 * Submits one travel through the web service and reports a boolean outcome to the fragment. A
 * parsed Boolean is passed through. Any other result, including null or a raw response that could
 * not be parsed, is reported as false. restartAsyncTask re-creates the task for the same travel.
 */
package com.pelbefen.expenses.asynctask;

import android.content.Context;

import com.pelbefen.expenses.parser.ExpensesWebserviceParser;
import com.pelbefen.expenses.screen.TravelDetailFragment;
import com.pelbefen.expenses.webservice.ExpensesWebservice;
import com.pelbefen.parser.CommonParser;

import org.ksoap2.serialization.SoapObject;

public class SubmitTravelAsyncTask extends ExpensesWebserviceAsyncTask
{
	private String mTravelId;
	private TravelDetailFragment mFragment;
	
	public SubmitTravelAsyncTask(Context context, String travelId, TravelDetailFragment fragment)
	{
		super(context, null);
		mTravelId = travelId;
		mFragment = fragment;
	}

	@Override
	protected void notifyUpdate(Object result)
	{
		if(result != null && result instanceof Boolean)
		{
			Boolean submitted = (Boolean) result;
			mFragment.travelSubmitted(submitted);	
		}
		else
		{
			mFragment.travelSubmitted(false);
		}
	}
	
	@Override
	protected Object getDataFromWebservice()
	{
		ExpensesWebservice webservice = (ExpensesWebservice) getWebservice();
		Object result = null;
		if(webservice != null)
		{
			result = webservice.submitTravel(mTravelId);
			// Only a parseable response becomes a Boolean; anything else stays raw and ends up as
			// false in notifyUpdate.
			if(CommonParser.isPossibleToParseResponse(result))
			{
				result = ExpensesWebserviceParser.parseSubmitTravelResult((SoapObject)result);
			}
		}
		return result;
	}
	
	@Override
	protected void restartAsyncTask()
	{
		new SubmitTravelAsyncTask(context, mTravelId, mFragment).execute();
	}
}
