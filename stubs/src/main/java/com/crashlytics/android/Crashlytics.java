// Stand-in for Crashlytics crash reporting (not served here): there is no crash service, so the
// user identifier only goes to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics
{
	public static void setUserIdentifier( String identifier )
	{
		Log.d( "Crashlytics", "User identifier: " + identifier );
	}
}
