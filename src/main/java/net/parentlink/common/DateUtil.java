package net.parentlink.common;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public final class DateUtil
{
	private DateUtil()
	{
	}

	/** Formats the time with a Joda-Time pattern, in the time's own zone. */
	public static String formatDateTime( DateTime dateTime, String pattern )
	{
		return DateTimeFormat.forPattern( pattern ).print( dateTime );
	}
}
