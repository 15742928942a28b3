package net.parentlink.common.util;

import com.android.volley.Response;

import java.util.concurrent.ExecutionException;

import net.parentlink.common.HttpUnauthorizedException;
import net.parentlink.common.PLUtil;

import org.json.JSONObject;

/**
 * A server call whose answer is a JSON object and whose 401 answer the caller must handle:
 * getOrNull throws HttpUnauthorizedException then, and gives null on other failures.
 */
public class ApiAuthJsonObjectRequest extends ApiRequest<JSONObject>
{
	public ApiAuthJsonObjectRequest( PLUtil.HttpMethod method, String callName, JSONObject params, Response.Listener<JSONObject> listener )
	{
		super( method, callName, params, listener );
	}

	@Override
	protected JSONObject parse( String text ) throws Exception
	{
		return new JSONObject( text );
	}

	public JSONObject getOrNull() throws HttpUnauthorizedException
	{
		try
		{
			return get();
		}
		catch ( ExecutionException e )
		{
			if ( e.getCause() instanceof HttpUnauthorizedException )
				throw ( HttpUnauthorizedException )e.getCause();
			return null;
		}
		catch ( Exception e )
		{
			return null;
		}
	}
}
