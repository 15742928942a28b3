/*
 * Hosts one MashFragment in a FrameLayout with id root and forwards the options menu to it.
 * Subclasses pick the mash by overriding mashID.
 */
package com.melnofen.community.sharon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import net.parentlink.common.PLActivity;

/**
 * The superintendent's (mayor's, principal's) corner: mash 3 in a MashFragment with its refresh
 * item.
 */
public class SuperCorner extends PLActivity
{
	protected MashFragment mMash;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		FrameLayout layout = new FrameLayout( this );
		layout.setId( R.id.root );
		setContentView( layout );
		// After a recreation the fragment manager restores the tagged fragment, so looking it up
		// first avoids adding a second copy.
		mMash = (MashFragment) getSupportFragmentManager().findFragmentByTag( "mash" );
		if ( mMash == null )
		{
			Bundle args = new Bundle();
			args.putInt( "mash", mashID() );
			args.putBoolean( "refresh", true );
			mMash = (MashFragment) Fragment.instantiate( this, MashFragment.class.getName(), args );
			getSupportFragmentManager().beginTransaction().add( R.id.root, mMash, "mash" ).commit();
		}
	}

	/**
	 * NewsMash overrides this to 1; it is read only when the fragment is first created.
	 */
	protected int mashID()
	{
		return 3;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		super.onCreateOptionsMenu( menu );
		action_menu = menu;
		mMash.onCreateOptionsMenu( menu, getMenuInflater() );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// The fragment handles its items first; only the ones it does not handle fall through to
		// the activity.
		return mMash.onOptionsItemSelected( item ) || super.onOptionsItemSelected( item );
	}

	@Override
	protected String getAnalyticsViewTitle()
	{
		// MashFragment sends the view itself.
		return "";
	}
}
