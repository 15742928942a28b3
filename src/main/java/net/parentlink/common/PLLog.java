/*
 * Thin static wrappers over android.util.Log. Calls without a tag use the fixed "ParentLink" tag,
 * and every message goes through String.valueOf, so a null message logs as the text "null".
 */
package net.parentlink.common;

import android.util.Log;

/**
 * Logging to Android's Log. A tag may be a String or any object (its class name is used).
 */
public final class PLLog
{
	private static final String TAG = "ParentLink";

	private PLLog()
	{
	}

	private static String tag( Object tag )
	{
		if ( tag == null )
			return TAG;
		// A null tag falls back to TAG; passing an activity instance, say, logs under its simple
		// class name such as "CustomLink".
		return tag instanceof String ? ( String )tag : tag.getClass().getSimpleName();
	}

	public static void debug( String message )
	{
		Log.d( TAG, String.valueOf( message ) );
	}

	public static void debug( Object tag, String message )
	{
		Log.d( tag( tag ), String.valueOf( message ) );
	}

	public static void warn( Object tag, String message )
	{
		Log.w( tag( tag ), String.valueOf( message ) );
	}

	public static void error( String message )
	{
		Log.e( TAG, String.valueOf( message ) );
	}

	public static void error( Object tag, String message )
	{
		Log.e( tag( tag ), String.valueOf( message ) );
	}

	public static void error( Object tag, String message, Throwable throwable )
	{
		Log.e( tag( tag ), String.valueOf( message ), throwable );
	}

	public static void printStackTrace( Throwable throwable )
	{
		// The message is the throwable's toString, and Log adds the stack trace after it.
		Log.e( TAG, String.valueOf( throwable ), throwable );
	}
}
