package net.parentlink.common.util;

import android.graphics.Typeface;

public final class FontUtil
{
	private FontUtil()
	{
	}

	/** The typeface of action bar titles (the system's medium sans-serif). */
	public static Typeface actionbarTitleFont()
	{
		return Typeface.create( "sans-serif-medium", Typeface.NORMAL );
	}
}
