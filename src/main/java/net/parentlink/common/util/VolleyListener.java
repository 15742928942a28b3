package net.parentlink.common.util;

import com.android.volley.Response;

/** Shared listeners for calls whose answer is not needed. */
public final class VolleyListener
{
	private VolleyListener()
	{
	}

	/** Ignores the answer (fire-and-forget calls). */
	public static final Response.Listener<String> stringNoop = new Response.Listener<String>()
	{
		@Override
		public void onResponse( String response )
		{
		}
	};
}
