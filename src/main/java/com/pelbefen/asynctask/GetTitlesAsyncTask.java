/*
 * Requests title records for a list of IDs, passes any parsed titles to an IUpdateTitles callback
 * for storage, and then broadcasts an UPDATE_TITLES intent. Subclasses supply getWebservice and
 * restartAsyncTask.
 */
package com.pelbefen.asynctask;

import android.content.Context;
import android.content.Intent;

import com.pelbefen.entity.Title;
import com.pelbefen.interfaces.IUpdateTitles;
import com.pelbefen.parser.CommonParser;
import com.pelbefen.webservice.WebserviceTransport;

import java.util.List;

import org.ksoap2.serialization.SoapObject;

public abstract class GetTitlesAsyncTask extends WebserviceAsyncTaskBase
{
	private List<String> mNeededTitlesIDs = null;
	private IUpdateTitles mCallback;

	public GetTitlesAsyncTask(Context context, List<String> neededTitlesIDs, IUpdateTitles updateTitles)
	{
		super(context, null);
		mNeededTitlesIDs = neededTitlesIDs;
		mCallback = updateTitles;
	}

	@Override
	public Object getDataFromWebservice() 
	{
		List<Title> newTitles = null;
		
		// With no ID list the task returns this placeholder object, not null; with an ID list but
		// no web service, result becomes null.
		Object result = new Object();
		if (mNeededTitlesIDs != null) 
		{
			WebserviceTransport webservice = getWebservice();
			if (webservice != null)
			{
				result = webservice.getTitlesById(mNeededTitlesIDs);
			}
			else
			{
				result = null;
			}
			
			if (CommonParser.isPossibleToParseResponse(result))
			{
				newTitles = CommonParser.parseGetTitlesByIdResponse((SoapObject)result);
				
				//Store the received titles
				if (context != null && mCallback != null &&
					newTitles != null && !newTitles.isEmpty()) 
				{
					mCallback.setTitles(context, newTitles);
				}
			}
		}
		return result;
	}

	@Override
	public void notifyUpdate(Object result) 
	{
		//Notify that the titles have been updated
		Intent intent = new Intent("com.pelbefen.UPDATE_TITLES");
		// The broadcast is sent even when no titles were stored.
		context.sendBroadcast(intent);
	}
}
