/*
 * Shows one organization, read from the database by the "orgID" extra, through
 * AccountClass.showDetail. show runs at creation and again on each ORGS_UPDATED broadcast for as
 * long as the activity exists, since the receiver is registered in onCreate and removed in
 * onDestroy. isOnScreen is true only between onResume and onPause.
 */
package net.parentlink.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.parentlink.common.model.Organization;

/**
 * An organization (the "orgID" extra) from the database; shown again when "ORGS_UPDATED" says
 * the organizations were refreshed.
 */
public class OrganizationInfo extends PLActivity
{
	/**
	 * Static, so one flag is shared by every instance of this screen.
	 */
	public static boolean isOnScreen = false;

	private final BroadcastReceiver orgsUpdatedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			show();
		}
	};

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		show();
		PLUtil.registerReceiver( orgsUpdatedReceiver, "ORGS_UPDATED" );
	}

	@Override
	protected void onDestroy()
	{
		PLUtil.unregisterReceiver( orgsUpdatedReceiver );
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isOnScreen = true;
	}

	@Override
	protected void onPause()
	{
		isOnScreen = false;
		super.onPause();
	}

	private void show()
	{
		// A missing extra gives id 0; no matching row, or a failed query, gives null.
		Organization org = DatabaseUtil.queryForId( Organization.class, getIntent().getIntExtra( "orgID", 0 ) );
		if ( org == null )
		{
			// Falls back to an empty name when the organization is unknown.
			AccountClass.showDetail( this, "" );
		}
		else
		{
			AccountClass.showDetail( this, org.getName(), org.getShortName(), org.getType() );
		}
	}

	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Organization Info";
	}
}
