package com.melnofen.community.sharon;

/**
 * The cafeteria menus; only opened here.
 */
public class CafeteriaMenus extends TitledScreen
{
	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Cafeteria Menus";
	}
}
