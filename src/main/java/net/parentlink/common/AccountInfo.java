package net.parentlink.common;

/**
 * The account page of the "accountID" extra, from the district's site.
 */
public class AccountInfo extends CustomLink
{
	@Override
	protected String getAddress()
	{
		return PLUtil.getDistrictUrl() + "/m/accounts/" + getIntent().getIntExtra( "accountID", 0 ) + "/";
	}

	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Account Info";
	}
}
