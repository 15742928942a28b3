package com.melnofen.community.sharon;

/**
 * The media sources; only opened here.
 */
public class Media extends TitledScreen
{
	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Media";
	}
}
