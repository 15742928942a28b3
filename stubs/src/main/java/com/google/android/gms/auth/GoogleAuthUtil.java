// Stand-in for Google Play services' GoogleAuthUtil. No Google service is asked: getToken gives
// the token it was told to give for the account (setToken; that token is what the district
// server checks) or throws the exception that a test put in its results.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GoogleAuthUtil
{
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	private static final Map<String, Object> results = new HashMap<>();

	public static synchronized void setToken( String accountName, String token )
	{
		results.put( accountName, token );
	}

	public static synchronized String getToken( Context context, String accountName, String scope )
		throws IOException, UserRecoverableAuthException, GoogleAuthException
	{
		Object result = results.get( accountName );

		if ( result instanceof IOException )
		{
			throw ( IOException )result;
		}
		else if ( result instanceof GoogleAuthException )
		{
			throw ( GoogleAuthException )result;
		}
		else if ( ! ( result instanceof String ) )
		{
			throw new GoogleAuthException( "No token for " + accountName );
		}

		return ( String )result;
	}
}
