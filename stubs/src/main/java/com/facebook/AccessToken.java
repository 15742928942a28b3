// Stand-in for the Facebook SDK's AccessToken (the SDK is not served here): holds the token of
// the last login that the LoginManager stand-in reported.
package com.facebook;

public class AccessToken
{
	private static AccessToken current;
	private final String token;

	public AccessToken( String token )
	{
		this.token = token;
	}

	public static AccessToken getCurrentAccessToken()
	{
		return current;
	}

	public static void setCurrentAccessToken( AccessToken token )
	{
		current = token;
	}

	public String getToken()
	{
		return token;
	}
}
