/*
 * Hosts a WebView that is built anew in each onCreateView and destroyed in onDestroyView, so every
 * public method that touches it first checks it for null. Page callbacks from the WebViewClient
 * set the loading and done flags, and each change goes through updateRefreshMenuItem so the
 * refresh item's spinner follows the page. loadWebsite and reload clear done, which lets
 * reloadIfNotDone tell a page that never finished from one that did. pause, unpause and
 * onBackPressed act only when the host calls them.
 */
package net.parentlink.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page of the "address" argument; links open in the same view. With the "refresh"
 * argument its host's menu gets a refresh item. The refresh item shows a spinner while a page
 * loads.
 */
public class WebViewFragment extends Fragment
{
	private WebView webView;
	private String address;
	private boolean loading;
	private boolean done;
	private MenuItem refresh;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// An address set through loadWebsite before the view exists wins over the argument, and a
		// recreated view keeps the last loaded address, because the argument is read only while
		// address is still null.
		if ( address == null && getArguments() != null )
		{
			address = getArguments().getString( "address" );
		}

		webView = new WebView( getActivity() );
		webView.getSettings().setJavaScriptEnabled( true );
		webView.setWebViewClient( new WebViewClient()
		{
			@Override
			public void onPageStarted( WebView view, String url, Bitmap favicon )
			{
				loading = true;
				updateRefreshMenuItem();
			}

			@Override
			public void onPageFinished( WebView view, String url )
			{
				loading = false;
				// done stays true until loadWebsite or reload clears it, so reloadIfNotDone leaves
				// alone a page that finished once.
				done = true;
				updateRefreshMenuItem();
			}
		} );

		if ( address != null )
		{
			webView.loadUrl( address );
		}

		return webView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// After this, pause, unpause, onBackPressed, loadWebsite and reload skip the view until
		// the next onCreateView.
		webView.destroy();
		webView = null;
	}

	public View getFragmentView()
	{
		return webView;
	}

	public void pause()
	{
		if ( webView != null )
		{
			webView.onPause();
		}
	}

	public void unpause()
	{
		if ( webView != null )
		{
			webView.onResume();
		}
	}

	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		// Without arguments or the "refresh" flag, no item is added and refresh stays null, so
		// spinner updates do nothing.
		if ( getArguments() != null && getArguments().getBoolean( "refresh", false ) )
		{
			MenuItem item = menu.add( Menu.NONE, R.id.ab_refresh, Menu.NONE, R.string.Refresh )
				.setIcon( R.drawable.ic_menu_refresh );
			item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
			// Going through setRefreshMenuItem shows the spinner at once if a page is already
			// loading.
			setRefreshMenuItem( item );
		}
	}

	public boolean onOptionsItemSelected( MenuItem item )
	{
		if ( item.getItemId() == R.id.ab_refresh )
		{
			reload();
			return true;
		}

		return false;
	}

	/**
	 * Goes back in the page history; false when there is nothing to go back to.
	 */
	public boolean onBackPressed()
	{
		if ( webView != null && webView.canGoBack() )
		{
			webView.goBack();
			return true;
		}

		return false;
	}

	public void loadWebsite( String url )
	{
		address = url;
		done = false;
		if ( webView != null )
		{
			webView.loadUrl( url );
		}
	}

	public void reload()
	{
		done = false;
		if ( webView != null )
		{
			// getUrl is null before anything has loaded, so there is nothing to reload and the
			// stored address is loaded instead. With neither, done is still cleared and nothing
			// loads.
			if ( webView.getUrl() != null )
			{
				webView.reload();
			}
			else if ( address != null )
			{
				webView.loadUrl( address );
			}
		}
	}

	/**
	 * Reloads only when the page neither finished loading nor is loading now.
	 */
	public void reloadIfNotDone()
	{
		if ( ! done && ! loading )
		{
			reload();
		}
	}

	public void setRefreshMenuItem( MenuItem refresh )
	{
		this.refresh = refresh;
		updateRefreshMenuItem();
	}

	private void updateRefreshMenuItem()
	{
		if ( refresh != null )
		{
			if ( loading )
			{
				// The layout as action view replaces the icon while loading, and null brings the
				// icon back.
				refresh.setActionView( R.layout.abs_refresh );
			}
			else
			{
				refresh.setActionView( null );
			}
		}
	}
}
