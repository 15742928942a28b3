package com.melnofen.community.sharon;

/**
 * App constants.
 */
public final class Constants
{
	/**
	 * The Google OAuth client id that GoogleLoginWebView signs in with. This is a placeholder:
	 * a build for real users must put the app's own client id here.
	 */
	public static final String GOOGLE_CLIENT_ID = "000000000000-placeholder.apps.googleusercontent.com";

	private Constants()
	{
	}
}
