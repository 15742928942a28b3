/*
 * Starts GoogleLoginWebView, takes its WebView as the first child of the content root, and calls
 * its WebViewClient callbacks by hand through Robolectric's ShadowWebView. The first load must
 * target the OAuth authorization endpoint with the app's client id and the out-of-band redirect.
 * The refresh item must carry an action view only while a page loads. The activity must finish
 * with RESULT_OK and an auth_code extra only after a finished page's title holds a code.
 */
package com.melnofen.community.sharon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import testsupport.AppTestBase;

/** The Google sign-in page. */
public class GoogleLoginWebViewTest extends AppTestBase
{
	@Test
	public void finishedPageWithCodeInTitleReturnsIt()
	{
		GoogleLoginWebView page = startActivity( GoogleLoginWebView.class, null );
		WebView browser = ( WebView )( ( ViewGroup )page.findViewById( android.R.id.content ) ).getChildAt( 0 );
		ShadowWebView shadow = shadowOf( browser );
		// Only the prefix is compared, so later query parameters don't matter; the loaded url is
		// the failure message.
		assertTrue( shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().startsWith(
			"https://accounts.google.com/o/oauth2/auth?response_type=code&client_id=" + Constants.GOOGLE_CLIENT_ID + "&redirect_uri=urn:ietf:wg:oauth:2.0:oob" ) );

		// The refresh item spins while a page loads; a page whose title has no code leaves the page open.
		MenuItem refresh = shadowOf( page ).getOptionsMenu().findItem( R.id.ab_refresh );
		shadow.getWebViewClient().onPageStarted( browser, shadow.getLastLoadedUrl(), null );
		assertNotNull( refresh.getActionView() );
		shadow.getWebViewClient().onPageFinished( browser, shadow.getLastLoadedUrl() );
		assertNull( refresh.getActionView() );
		assertFalse( page.isFinishing() );

		// The Robolectric WebView's title is the address it loaded.
		shadow.performSuccessfulPageLoadClientCallbacks();
		// The title is therefore this text, and the result is what follows "code=": "4/abc".
		browser.loadUrl( "Success state=x&code=4/abc" );
		shadowOf( Looper.getMainLooper() ).idle();
		assertTrue( page.isFinishing() );
		assertEquals( Activity.RESULT_OK, shadowOf( page ).getResultCode() );
		assertEquals( "4/abc", shadowOf( page ).getResultIntent().getStringExtra( "auth_code" ) );

		// A page that finishes without a title leaves the page open.
		GoogleLoginWebView untitled = Robolectric.buildActivity( GoogleLoginWebView.class ).create().get();
		WebView blank = ( WebView )( ( ViewGroup )untitled.findViewById( android.R.id.content ) ).getChildAt( 0 );
		shadowOf( blank ).getWebViewClient().onPageFinished( blank, "about:blank" );
		assertFalse( untitled.isFinishing() );
	}
}
