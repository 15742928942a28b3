package net.parentlink.common.util;

import com.android.volley.Response;

import net.parentlink.common.PLUtil;

import org.json.JSONObject;

/** A server call whose answer is kept as text (see PLUtil.parseJson). */
public class ApiStringRequest extends ApiRequest<String>
{
	public ApiStringRequest( PLUtil.HttpMethod method, String callName, JSONObject params, Response.Listener<String> listener )
	{
		super( method, callName, params, listener );
	}

	@Override
	protected String parse( String text )
	{
		return text;
	}

	/** The answer, or null when the call failed. */
	public String getOrNull()
	{
		return future().getOrNull();
	}
}
