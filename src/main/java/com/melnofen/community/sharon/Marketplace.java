package com.melnofen.community.sharon;

/**
 * The marketplace; only opened here.
 */
public class Marketplace extends TitledScreen
{
	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Marketplace";
	}
}
