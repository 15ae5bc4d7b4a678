package com.pelbefen.expenses.webservice;

import com.pelbefen.util.CommonLog;
import com.pelbefen.webservice.GoogleApiWebservice;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Places autocomplete: turns the typed text into the list of suggested place descriptions.
 * <p>
 * Request: GET {base}/place/autocomplete/json?sensor=false&amp;input=&lt;URL-encoded text&gt;
 * <br>
 * Answer read: {"status": "OK" | "ZERO_RESULTS" | ..., "predictions": [{"description": "..."}, ...]}
 */
public class GooglePlaceApiWebservice extends GoogleApiWebservice
{

	public GooglePlaceApiWebservice()
	{
		super( PLACE_AUTOCOMPLETE );
	}

	private static final String
		SENSOR_LABEL = "?sensor=",
		INPUT_LABEL = "&input=",
		PLACE_AUTOCOMPLETE = "/place/autocomplete",
		SENSOR = "false",
		ENCODING = "utf8",
		OK_RESPONSE = "OK",
		ZERO_RESULTS_RESPONSE = "ZERO_RESULTS",
		PREDICTIONS = "predictions",
		DESCRIPTION = "description";

	@Override
	protected void setUrl( Object... oParameters ) throws UnsupportedEncodingException, MalformedURLException
	{
		// Exactly one non-null text is expected; otherwise the URL is left unset and an error is
		// logged.
		if ( oParameters == null || oParameters.length != 1 || oParameters[ 0 ] == null )
		{
			CommonLog.error( getClass().getName(), "The parameters are not correct" );
			return;
		}

		// URLEncoder writes a space as "+"; for example, "Cafe Bern" gives "&input=Cafe+Bern".
		String sInput = INPUT_LABEL + URLEncoder.encode( ( String )oParameters[ 0 ], ENCODING );

		super.setUrl( SENSOR_LABEL + SENSOR + sInput );
	}

	/**
	 * @param sQuery the text typed by the user
	 * @return the descriptions of the predictions in the order given, an empty list when the
	 *         service finds none, or null when the request fails
	 */
	public List<String> getPlacesAutocompleteStringList( String sQuery )
	{
		// Null marks a failure or an unexpected status, as distinct from the empty list returned
		// for ZERO_RESULTS.
		List<String> oResultList = null;

		try
		{
			setUrl( sQuery );
			setConnection();
			setJsonResults();

			String sStatus = getStatus();

			if ( OK_RESPONSE.equals( sStatus ) )
			{
				JSONArray jsonPredsArray = getJsonArray( PREDICTIONS );
				oResultList = new ArrayList<>();

				// An OK answer without a predictions array yields an empty list, not null.
				if ( jsonPredsArray != null )
				{
					for ( int i = 0; i < jsonPredsArray.length(); i++ )
					{
						oResultList.add( jsonPredsArray.getJSONObject( i ).getString( DESCRIPTION ) );
					}
				}
			}
			else if ( ZERO_RESULTS_RESPONSE.equals( sStatus ) )
			{
				// No match is not an error: the caller gets an empty list.
				oResultList = new ArrayList<>();
			}
			else
			{
				CommonLog.error( getClass().getName(), "Places API status: " + sStatus );
			}
		}
		catch ( UnsupportedEncodingException e )
		{
			CommonLog.error( getClass().getName(), "Error encoding input" );
		}
		catch ( MalformedURLException e )
		{
			CommonLog.error( getClass().getName(), "Error processing Places API URL" );
		}
		catch ( IOException e )
		{
			CommonLog.error( getClass().getName(), "Error connecting to Places API" );
		}
		catch ( JSONException e )
		{
			CommonLog.error( getClass().getName(), "Cannot process JSON results" );
		}
		finally
		{
			// Disconnects on every outcome; the null check covers a connection that was never set.
			if ( conn != null )
			{
				conn.disconnect();
			}
		}

		return oResultList;
	}

}
