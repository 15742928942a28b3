package net.parentlink.common.util;

import com.android.volley.Response;

import net.parentlink.common.PLUtil;

import org.json.JSONObject;

/** A server call whose answer is a JSON object. */
public class ApiJsonObjectRequest extends ApiRequest<JSONObject>
{
	public ApiJsonObjectRequest( PLUtil.HttpMethod method, String callName, JSONObject params, Response.Listener<JSONObject> listener )
	{
		super( method, callName, params, listener );
	}

	@Override
	protected JSONObject parse( String text ) throws Exception
	{
		return new JSONObject( text );
	}

	/** The answer, or null when the call failed. */
	public JSONObject getOrNull()
	{
		return future().getOrNull();
	}
}
