package net.parentlink.common.util;

import com.android.volley.Response;

import net.parentlink.common.PLUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/** A server call whose answer is a JSON array. */
public class ApiJsonArrayRequest extends ApiRequest<JSONArray>
{
	public ApiJsonArrayRequest( PLUtil.HttpMethod method, String callName, JSONObject params, Response.Listener<JSONArray> listener )
	{
		super( method, callName, params, listener );
	}

	@Override
	protected JSONArray parse( String text ) throws Exception
	{
		return new JSONArray( text );
	}

	/** The answer, or null when the call failed. */
	public JSONArray getOrNull()
	{
		return future().getOrNull();
	}
}
