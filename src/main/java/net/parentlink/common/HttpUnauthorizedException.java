package net.parentlink.common;

/**
 * Thrown where the server answers 401: the stored login is unknown to it or no longer valid.
 */
public class HttpUnauthorizedException extends Exception
{
	public HttpUnauthorizedException()
	{
		super( "HTTP 401 Unauthorized" );
	}
}
