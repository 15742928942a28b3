package com.melnofen.community.sharon;

/**
 * The organization finder; only opened here.
 */
public class SchoolFinder extends TitledScreen
{
	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Org Finder";
	}
}
