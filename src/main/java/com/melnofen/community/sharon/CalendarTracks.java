package com.melnofen.community.sharon;

/**
 * The calendar tracks; only opened here.
 */
public class CalendarTracks extends TitledScreen
{
	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Calendar Tracks";
	}
}
