package com.melnofen.community.sharon;

/**
 * The setup wizard; only opened here.
 */
public class SetupWizard extends TitledScreen
{
	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Setup Wizard";
	}
}
