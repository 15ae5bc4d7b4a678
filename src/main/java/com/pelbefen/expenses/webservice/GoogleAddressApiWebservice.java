/*
 * Looks up a street address for a latitude and longitude through the geocode endpoint of the
 * inherited Google API client. getFromLocation builds the query with setUrl, opens the connection
 * and reads the JSON. When the status is OK it takes the formatted address of the first result. On
 * any other status or a caught error it returns null, logging the error.
 */
package com.pelbefen.expenses.webservice;

import com.google.android.m4b.maps.model.LatLng;
import com.pelbefen.util.CommonLog;
import com.pelbefen.webservice.GoogleApiWebservice;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAddressApiWebservice extends GoogleApiWebservice
{

	public GoogleAddressApiWebservice()
	{
		// GEOCODE is the path segment handed to the base client.
		super( GEOCODE );
	}
	
	private static final String
		SENSOR_LABEL = "?sensor=",
		OK_RESPONSE = "OK",
		LATLNG_LABEL = "&latlng=",
		GEOCODE = "/geocode",
		SENSOR = "false",
		PREDICTIONS = "results",
		FORMATTED_ADDRESS = "formatted_address";
		
	
	@Override
	protected void setUrl( Object... oParameters ) throws UnsupportedEncodingException, MalformedURLException
	{
		String sPlace = null;

		// Exactly one non-null argument is accepted; otherwise the error is logged and the base
		// URL is never set. The argument must be a LatLng or the cast below throws.
		if ( oParameters == null || oParameters.length != 1 || oParameters[ 0 ] == null )
		{
			CommonLog.error( getClass().getName(), "The parameters are not correct" );
			return;
		}
	
		LatLng oLocation = ( LatLng )oParameters[ 0 ];

		// For example, a location of 48.1, 11.5 gives the query ?sensor=false&latlng=48.1,11.5.
		sPlace = LATLNG_LABEL + oLocation.latitude + "," + oLocation.longitude;

		super.setUrl( SENSOR_LABEL + SENSOR + sPlace );
	}
	
	public String getFromLocation( LatLng oLatLng )
	{

		// if nothing returned, this null value returns			
		String sFormattedAddress = null;
			
		try
		{
	         // The URL, the connection and the JSON results are set up in this order before the
	         // status is read.
	         setUrl( oLatLng );
	         setConnection();
	         setJsonResults();
	         
	         // get the status first
	         if ( getStatus().compareTo( OK_RESPONSE ) == 0 )
	         {
	        	   // package the JSON into objects
	        	   JSONArray jsonPredsArray = getJsonArray( PREDICTIONS );

	        	   JSONObject fa = jsonPredsArray.getJSONObject( 0 );
	     
	        	   // the first result's formatted address
	        	   sFormattedAddress = fa.getString( FORMATTED_ADDRESS );
	        	   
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
			// Runs whether the lookup succeeded or not, so the connection is disconnected on every
			// path through the try.
			conn.disconnect();
		}
		return sFormattedAddress;
	}

}
