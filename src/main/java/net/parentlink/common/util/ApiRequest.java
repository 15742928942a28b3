package net.parentlink.common.util;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.parentlink.common.PLLog;
import net.parentlink.common.PLUtil;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A call to the district's server: {@code <districtUrl>/api/<callName>}. GET sends the parameters
 * in the query string (an array as comma-separated values), POST and PUT as a JSON body. When
 * logged in the header "Authorization: Token <authToken>" is sent. The constructor sends the
 * request at once through NetworkUtil's queue; the answer goes to the listener, which is a
 * VolleyFuture for calls whose answer is awaited.
 */
public abstract class ApiRequest<T> extends Request<T>
{
	private static final int TIMEOUT_MS = 15000;

	private final Response.Listener<T> listener;
	private final JSONObject params;

	protected ApiRequest( PLUtil.HttpMethod method, String callName, JSONObject params, final Response.Listener<T> listener )
	{
		super( method.volleyMethod, url( method, callName, params ), errorListener( listener ) );
		this.listener = listener;
		this.params = params;
		setShouldCache( false );
		// No retry: a call with side effects must not be sent twice.
		setRetryPolicy( new DefaultRetryPolicy( TIMEOUT_MS, 0, 1f ) );
		if ( listener instanceof VolleyFuture )
			( ( VolleyFuture<T> )listener ).setRequest( this );
		NetworkUtil.getRequestQueue().add( this );
	}

	private static Response.ErrorListener errorListener( final Response.Listener<?> listener )
	{
		if ( listener instanceof Response.ErrorListener )
			return ( Response.ErrorListener )listener;
		return new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse( VolleyError error )
			{
				PLLog.warn( "ApiRequest", "Request failed: " + error );
			}
		};
	}

	private static String url( PLUtil.HttpMethod method, String callName, JSONObject params )
	{
		Uri.Builder builder = Uri.parse( PLUtil.getDistrictUrl() + "/api/" + callName ).buildUpon();
		if ( method == PLUtil.HttpMethod.GET && params != null )
		{
			for ( Iterator<String> keys = params.keys(); keys.hasNext(); )
			{
				String key = keys.next();
				Object value = params.opt( key );
				if ( value instanceof JSONArray )
				{
					JSONArray array = ( JSONArray )value;
					StringBuilder joined = new StringBuilder();
					for ( int i = 0; i < array.length(); i++ )
						joined.append( i == 0 ? "" : "," ).append( array.opt( i ) );
					value = joined;
				}
				builder.appendQueryParameter( key, String.valueOf( value ) );
			}
		}
		return builder.build().toString();
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		Map<String, String> headers = new HashMap<String, String>();
		String token = SettingsManager.getString( Setting.AuthToken, null );
		if ( PLUtil.validateString( token ) )
			headers.put( "Authorization", "Token " + token );
		return headers;
	}

	@Override
	public String getBodyContentType()
	{
		return "application/json; charset=utf-8";
	}

	@Override
	public byte[] getBody() throws AuthFailureError
	{
		if ( getMethod() == Method.GET || params == null )
			return null;
		return params.toString().getBytes( StandardCharsets.UTF_8 );
	}

	/** The answer's text, decoded with the charset its headers name (UTF-8 by default). */
	protected static String text( NetworkResponse response )
	{
		return new String( response.data, java.nio.charset.Charset.forName(
			HttpHeaderParser.parseCharset( response.headers, "UTF-8" ) ) );
	}

	/** Parses the answer's text; a parse failure becomes a ParseError. */
	protected abstract T parse( String text ) throws Exception;

	@Override
	protected Response<T> parseNetworkResponse( NetworkResponse response )
	{
		try
		{
			return Response.success( parse( text( response ) ), null );
		}
		catch ( Exception e )
		{
			return Response.error( new ParseError( e ) );
		}
	}

	@Override
	protected void deliverResponse( T response )
	{
		listener.onResponse( response );
	}

	/** Waits for the answer (only for requests made with a VolleyFuture). */
	public T get() throws InterruptedException, ExecutionException
	{
		return future().get();
	}

	@SuppressWarnings( "unchecked" )
	protected VolleyFuture<T> future()
	{
		return ( VolleyFuture<T> )listener;
	}
}
