package com.melnofen.community.sharon;

/**
 * The tip line; only opened here.
 */
public class TipLine extends TitledScreen
{
	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Tip Line";
	}
}
