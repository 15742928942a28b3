package com.melnofen.community.sharon;

/**
 * The flyers; only opened here.
 */
public class Flyers extends TitledScreen
{
	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Flyers";
	}
}
