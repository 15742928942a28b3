/*
 * Shows Google's OAuth 2.0 sign-in page in a full-screen WebView and hands the authorization code
 * back to the calling activity. onResume builds and loads the authorization URL. The WebViewClient
 * checks the title of each finished page, and once it holds "code=" it sets RESULT_OK with an
 * "auth_code" extra and finishes. The refresh menu item is created in onCreateOptionsMenu and
 * shared with the client to show page loading.
 */
package com.melnofen.community.sharon;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.parentlink.common.PLActivity;

public class GoogleLoginWebView extends PLActivity
{
	/**
	 * Format placeholders: 1 is the client id, 2 the redirect URI, 3 the space-separated scopes;
	 * onResume appends the formatted string to the accounts.google.com oauth2 base.
	 */
	private final String QUERY_STRING = "auth?response_type=code&client_id=%1$s&redirect_uri=%2$s&scope=%3$s";
	private WebView browser;
	private MenuItem refresh;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		browser = new WebView( this );
		browser.getSettings().setJavaScriptEnabled( true );
		browser.setWebViewClient( new WebViewClient()
		{
			@Override
			public void onPageStarted( WebView view, String url, Bitmap favicon )
			{
				// The options menu may not exist yet when the first page starts loading, so
				// refresh can still be null here.
				if ( refresh != null )
				{
					// Swaps in the abs_refresh action view while a page loads; onPageFinished sets
					// it back to null to restore the plain icon.
					refresh.setActionView( R.layout.abs_refresh );
				}
			}

			@Override
			public void onPageFinished( WebView view, String url )
			{
				if ( refresh != null )
				{
					refresh.setActionView( null );
				}

				final String title = browser.getTitle();

				// With the out-of-band redirect the code arrives in the page title, so a title
				// containing "code=" marks the end of sign-in; a page may have no title.
				if ( title != null && title.contains( "code=" ) )
				{
					Intent result = new Intent();
					result.putExtra( "auth_code", PLUtil.substringAfterLast( browser.getTitle(), "=" ) );
					GoogleLoginWebView.this.setResult( RESULT_OK, result );
					finish();
				}
			}
		} );

		setContentView( browser );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		refresh = menu.add( Menu.NONE, R.id.ab_refresh, Menu.NONE, R.string.Refresh ).setIcon( R.drawable.ic_menu_refresh );
		refresh.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

		return super.onCreateOptionsMenu( menu );
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if ( browser != null )
		{
			browser.onPause();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		browser.onResume();

		// Redirect uri of "urn:ietf:wg:oauth:2.0:oob" will make Google sign-in page redirect to title page
		String url = "https://accounts.google.com/o/oauth2/" + String.format( QUERY_STRING,
			Constants.GOOGLE_CLIENT_ID,
			"urn:ietf:wg:oauth:2.0:oob",
			"https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email" );

		// The cache is cleared and the page reloaded on every resume, so returning to this screen
		// restarts sign-in from the first page.
		browser.clearCache( true );
		browser.loadUrl( url );
	}

	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Login - Google";
	}
}
