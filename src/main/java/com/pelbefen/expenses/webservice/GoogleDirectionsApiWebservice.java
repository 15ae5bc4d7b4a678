package com.pelbefen.expenses.webservice;

import com.google.api.client.util.Key;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.pelbefen.expenses.entity.GoogleRoute;
import com.pelbefen.expenses.entity.google.DirectionResponse;
import com.pelbefen.util.CommonLog;
import com.pelbefen.webservice.GoogleApiWebservice;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;

/**
 * Directions: the driving route from an origin to a destination through optional waypoints.
 * <p>
 * Request: GET {base}/directions/json?sensor=false&amp;origin=&lt;from&gt;&amp;destination=&lt;to&gt;
 * [&amp;waypoints=&lt;via1&gt;|&lt;via2&gt;...] (each place URL-encoded, the "|" too; empty vias left out).
 * <br>
 * Answer read (into the Key fields of entity/google/*): {"status": "OK", "routes": [{"bounds":
 * {"northeast": {"lat", "lng"}, "southwest": {...}}, "legs": [{"start_address", "end_address",
 * "start_location": {"lat", "lng"}, "end_location": {...}, "distance": {"text", "value"}, "steps":
 * [{"polyline": {"points": "&lt;encoded polyline&gt;"}, "distance": {"value": metres}, "maneuver"}]}]}]}.
 * Only the first route is used.
 */
public class GoogleDirectionsApiWebservice extends GoogleApiWebservice
{

	/**
	 * The "/directions" path is handed to the base class; the query is built per call in setUrl.
	 */
	public GoogleDirectionsApiWebservice()
	{
		super( DIRECTIONS );
	}

	private static final String
		SENSOR_LABEL = "?sensor=",
		ORIGIN_LABEL = "&origin=",
		DESTINATION_LABEL = "&destination=",
		WAYPOINTS_LABEL = "&waypoints=",
		WAYPOINTS_SEPARATOR = "|",
		DIRECTIONS = "/directions",
		SENSOR = "false",
		ENCODING = "utf8",
		OK_RESPONSE = "OK",
		KEY_DEFAULT_NAME = "##default";

	/** Maps JSON onto the fields annotated with Key, named by the annotation or else by the field. */
	private static final Gson sKEY_GSON = new GsonBuilder()
		.setExclusionStrategies( new ExclusionStrategy()
		{
			@Override
			public boolean shouldSkipField( FieldAttributes oField )
			{
				// Fields without Key are never filled, so they keep their Java defaults after
				// parsing.
				return oField.getAnnotation( Key.class ) == null;
			}

			@Override
			public boolean shouldSkipClass( Class<?> oClass )
			{
				return false;
			}
		} )
		.setFieldNamingStrategy( new FieldNamingStrategy()
		{
			@Override
			public String translateName( Field oField )
			{
				Key oKey = oField.getAnnotation( Key.class );
				// A Key left at its default value "##default" names no JSON key, so the field name
				// is used. For example, @Key("start_address") reads "start_address", and a bare
				// @Key on routes reads "routes".
				return ( oKey != null && !KEY_DEFAULT_NAME.equals( oKey.value() ) ) ? oKey.value() : oField.getName();
			}
		} )
		.create();

	/**
	 * @param oParameters from (String), to (String), vias (List of String, may be null)
	 */
	@SuppressWarnings( "unchecked" )
	@Override
	protected void setUrl( Object... oParameters ) throws UnsupportedEncodingException, MalformedURLException
	{
		// Exactly three parameters are expected, with from and to non-null. Otherwise only an
		// error is logged and super.setUrl is not called.
		if ( oParameters == null || oParameters.length != 3 || oParameters[ 0 ] == null || oParameters[ 1 ] == null )
		{
			CommonLog.error( getClass().getName(), "The parameters are not correct" );
			return;
		}

		StringBuilder oPlaces = new StringBuilder();
		oPlaces.append( ORIGIN_LABEL ).append( URLEncoder.encode( ( String )oParameters[ 0 ], ENCODING ) );
		oPlaces.append( DESTINATION_LABEL ).append( URLEncoder.encode( ( String )oParameters[ 1 ], ENCODING ) );

		List<String> oVias = ( List<String> )oParameters[ 2 ];
		StringBuilder oWaypoints = new StringBuilder();

		if ( oVias != null )
		{
			for ( String sVia : oVias )
			{
				// Null and empty vias are dropped, so no empty segment such as "a||b" is ever
				// sent.
				if ( sVia != null && !sVia.isEmpty() )
				{
					if ( oWaypoints.length() > 0 )
					{
						oWaypoints.append( WAYPOINTS_SEPARATOR );
					}
					oWaypoints.append( sVia );
				}
			}
		}

		if ( oWaypoints.length() > 0 )
		{
			// The joined list is encoded in one piece, so the separator goes out as %7C. For
			// example, vias ["Bern", null, "", "Zug"] give "&waypoints=Bern%7CZug".
			oPlaces.append( WAYPOINTS_LABEL ).append( URLEncoder.encode( oWaypoints.toString(), ENCODING ) );
		}

		// The sensor pair comes first because its label carries the "?" that opens the query.
		super.setUrl( SENSOR_LABEL + SENSOR + oPlaces.toString() );
	}

	/**
	 * @param sFrom  the origin address
	 * @param sTo    the destination address
	 * @param oVias  the waypoint addresses, in order
	 * @return the first route of the answer, or null when the status is not OK, there is no route
	 *         or the request fails
	 */
	public GoogleRoute getGoogleRouteFromDirection( String sFrom, String sTo, List<String> oVias )
	{
		GoogleRoute oGoogleRoute = null;

		try
		{
			setUrl( sFrom, sTo, oVias );
			setConnection();
			setJsonResults();

			if ( OK_RESPONSE.equals( getStatus() ) )
			{
				DirectionResponse oResponse = sKEY_GSON.fromJson( jsonResults, DirectionResponse.class );

				// Only the first route is kept; an OK answer with an empty routes list still
				// yields null.
				if ( oResponse != null && oResponse.routes != null && !oResponse.routes.isEmpty() )
				{
					oGoogleRoute = new GoogleRoute( oResponse.routes.get( 0 ) );
				}
			}
			else
			{
				CommonLog.error( getClass().getName(), "Directions API status: " + getStatus() );
			}
		}
		catch ( UnsupportedEncodingException e )
		{
			CommonLog.error( getClass().getName(), "Error encoding input" );
		}
		catch ( MalformedURLException e )
		{
			CommonLog.error( getClass().getName(), "Error processing Directions API URL" );
		}
		catch ( IOException e )
		{
			CommonLog.error( getClass().getName(), "Error connecting to Directions API" );
		}
		catch ( JSONException | JsonParseException e )
		{
			CommonLog.error( getClass().getName(), "Cannot process JSON results" );
		}
		finally
		{
			// Runs on every outcome; the null check covers a connection that was never set.
			if ( conn != null )
			{
				conn.disconnect();
			}
		}

		return oGoogleRoute;
	}

}
