package com.melnofen.community.sharon;

/**
 * The business directory; only opened here.
 */
public class BusinessTypes extends TitledScreen
{
	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Businesses";
	}
}
