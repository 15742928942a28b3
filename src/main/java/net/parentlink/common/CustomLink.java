/*
 * Hosts one WebViewFragment in a frame built in code and passes the screen's pause, resume, menu
 * and back events to it. The fragment reads its address from getAddress only when it is first
 * created, so subclasses such as AccountInfo change just that method and the analytics title.
 */
package net.parentlink.common;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

/**
 * Shows the web page of the "url" extra, titled by the "title" extra.
 */
public class CustomLink extends PLActivity
{
	private WebViewFragment browser;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		FrameLayout layout = new FrameLayout( this );
		layout.setId( R.id.root );
		setContentView( layout );

		// After a recreation the fragment manager has already restored the fragment into
		// R.id.root, so it is looked up first and a new one is added only on first creation.
		browser = ( WebViewFragment )getSupportFragmentManager().findFragmentById( R.id.root );
		if ( browser == null )
		{
			Bundle args = new Bundle();
			args.putString( "address", getAddress() );
			args.putBoolean( "refresh", true );
			browser = new WebViewFragment();
			browser.setArguments( args );
			getSupportFragmentManager().beginTransaction().add( R.id.root, browser ).commit();
		}
	}

	/**
	 * The address shown: the "url" extra.
	 */
	protected String getAddress()
	{
		return getIntent().getStringExtra( "url" );
	}

	@Override
	protected void onPause()
	{
		browser.pause();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		browser.unpause();
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		super.onCreateOptionsMenu( menu );
		browser.onCreateOptionsMenu( menu, getMenuInflater() );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// The fragment gets the first chance at an item; only items it leaves unhandled reach
		// PLActivity, which closes the screen on the up button.
		return browser.onOptionsItemSelected( item ) || super.onOptionsItemSelected( item );
	}

	@Override
	public void onBackPressed()
	{
		// The screen closes as usual only when the fragment reports it did not use the back press.
		if ( ! browser.onBackPressed() )
		{
			super.onBackPressed();
		}
	}

	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Custom Link";
	}
}
