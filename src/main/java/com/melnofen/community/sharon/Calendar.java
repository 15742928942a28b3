package com.melnofen.community.sharon;

/**
 * The native calendar view; only opened here.
 */
public class Calendar extends TitledScreen
{
	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Calendar";
	}
}
