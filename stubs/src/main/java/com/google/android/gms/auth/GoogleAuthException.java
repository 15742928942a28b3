// Stand-in for Google Play services' GoogleAuthException (the auth library is not served here).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception
{
	public GoogleAuthException( String message )
	{
		super( message );
	}
}
