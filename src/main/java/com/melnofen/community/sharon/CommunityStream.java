package com.melnofen.community.sharon;

/**
 * The community stream; only opened here.
 */
public class CommunityStream extends TitledScreen
{
	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Stream";
	}
}
