package com.melnofen.community.sharon;

/**
 * The calendar as a document or web page; only opened here.
 */
public class CalendarPDF extends TitledScreen
{
	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Calendar PDF";
	}
}
