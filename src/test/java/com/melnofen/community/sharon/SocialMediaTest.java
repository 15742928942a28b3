/*
 * Drives the SocialMedia screen and its WebViewSelector chooser under Robolectric. Each test
 * checks which page the embedded web view loads, what is started outside the app, and which feed
 * IDs are stored as the selected and recent ones. The feed helper stores a feed of a given type in
 * the shared Data singleton. The web helper reaches the WebView that the screen puts first under
 * its root view. Tests either reach the screen through a home-screen tap or start it directly with
 * a "type" extra, and a chooser's answer is handed back to the screen with receiveResult.
 */
package com.melnofen.community.sharon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import net.parentlink.common.PLUtil;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Data;
import net.parentlink.common.model.Feed;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppTestBase;

/** Facebook and Twitter pages in the web view, YouTube channels outside, the "change" page. */
public class SocialMediaTest extends AppTestBase
{
	/**
	 * Builds the feed through Feed.fromJSON, so id 40 with "FACEBOOK" becomes a FACEBOOK feed
	 * named "Page 40" whose url ends in /40.
	 */
	private static void feed( int id, String type ) throws Exception
	{
		Data.getInstance().getFeeds().create( Feed.fromJSON( new JSONObject().put( "feedID", id ).put( "name", "Page " + id )
			.put( "url", "https://example.com/" + id ).put( "type", type ), null ) );
	}

	/**
	 * Relies on the web view being the first child of R.id.root; the cast throws if anything else
	 * sits there.
	 */
	private static WebView web( SocialMedia social )
	{
		return (WebView)( (ViewGroup)social.findViewById( R.id.root ) ).getChildAt( 0 );
	}

	@Test
	public void facebookOpensTheSelectedPageAndChangeLoadsTheChosenOne()
	{
		// Entering through the home button gives the screen the intent the home screen builds, not
		// a hand-made one.
		SocialMedia social = startActivity( SocialMedia.class, SportsTest.tapHomeButton( "FACEBOOK" ) );
		assertEquals( "https://m.facebook.com/example.mvsd", shadowOf( web( social ) ).getLastLoadedUrl() );
		// The page opened first, 40, is recorded in the recent list as soon as it is shown.
		assertEquals( Arrays.asList( 40 ), SettingsManager.getIntegerList( Setting.FacebookRecent ) );

		SportsTest.menu( social, R.id.ab_settings );
		// The settings action starts the chooser for a result, so the test takes that intent and
		// starts WebViewSelector with it itself.
		IntentForResult started = shadowOf( social ).getNextStartedActivityForResult();
		assertEquals( "Facebook Pages", started.intent.getStringExtra( "title" ) );
		// The chooser lists the pages that the server has for the network.
		WebViewSelector selector = startActivity( WebViewSelector.class, started.intent );
		ListView list = selector.findViewById( android.R.id.list );
		// The list is filled asynchronously, so the test polls until both entries are present.
		waitFor( () -> list.getCount() == 2 );
		assertEquals( Arrays.asList( "District on Facebook", "High School on Facebook" ), Arrays.asList( list.getItemAtPosition( 0 ), list.getItemAtPosition( 1 ) ) );
		shadowOf( list ).performItemClick( 1 );
		// The selector returns the chosen feed's ID as its result code, 41 for the second row,
		// rather than RESULT_OK.
		assertEquals( 41, shadowOf( selector ).getResultCode() );
		assertTrue( selector.isFinishing() );

		// The chosen page is loaded and remembered, and the web view keeps its history.
		shadowOf( social ).receiveResult( started.intent, 41, null );
		WebView web = web( social );
		assertEquals( "https://m.facebook.com/example.mvhs", shadowOf( web ).getLastLoadedUrl() );
		assertEquals( 41, SettingsManager.getInteger( Setting.FacebookSelected, -1 ) );
		// The recent list is newest first: choosing 41 after 40 gives [41, 40].
		assertEquals( Arrays.asList( 41, 40 ), SettingsManager.getIntegerList( Setting.FacebookRecent ) );
		// With faked history, back calls goBack once and keeps the screen open; only with no
		// history left does back finish it.
		shadowOf( web ).setCanGoBack( true );
		social.onBackPressed();
		assertEquals( 1, shadowOf( web ).getGoBackInvocations() );
		assertFalse( social.isFinishing() );
		shadowOf( web ).setCanGoBack( false );
		social.onBackPressed();
		assertTrue( social.isFinishing() );
	}

	@Test
	public void withoutASelectionTheFirstPageOfTheTypeOpens() throws Exception
	{
		// Two feeds of the type exist and facebook_multiple is on, but no FacebookSelected is
		// stored, so the screen falls back to the first one, feed 40.
		feed( 40, "FACEBOOK" );
		feed( 41, "FACEBOOK" );
		SettingsManager.setBoolean( Setting.fromKey( "facebook_multiple" ), true );
		SocialMedia social = startActivity( SocialMedia.class, new Intent().putExtra( "type", "FACEBOOK" ) );
		assertEquals( "https://example.com/40", shadowOf( web( social ) ).getLastLoadedUrl() );
	}

	@Test
	public void youTubeWithOneChannelOpensItOutsideAndWithSeveralTheSelector() throws Exception
	{
		// With a single YouTube feed and no multiple setting, the screen hands the channel to an
		// ACTION_VIEW intent and finishes itself instead of showing a web view.
		feed( 43, "YOUTUBE" );
		Intent intent = new Intent().putExtra( "type", "YOUTUBE" );
		SocialMedia social = startActivity( SocialMedia.class, intent );
		assertEquals( Intent.ACTION_VIEW, nextStartedActivity().getAction() );
		assertTrue( social.isFinishing() );

		// With youtube_multiple on, the selector is started with a plain startActivity, not for a
		// result, and it opens the chosen channel itself, storing 44 as selected and [44, 43] as
		// recent.
		SettingsManager.setBoolean( Setting.fromKey( "youtube_multiple" ), true );
		startActivity( SocialMedia.class, intent );
		Intent selectorIntent = nextStartedActivity();
		assertEquals( "YouTube Channels", selectorIntent.getStringExtra( "title" ) );
		WebViewSelector selector = startActivity( WebViewSelector.class, selectorIntent );
		ListView list = selector.findViewById( android.R.id.list );
		waitFor( () -> list.getCount() == 2 );
		shadowOf( list ).performItemClick( 1 );
		assertEquals( "https://www.youtube.com/user/examplemvhs", nextStartedActivity().getDataString() );
		assertEquals( 44, SettingsManager.getInteger( Setting.YouTubeSelected, -1 ) );
		assertEquals( Arrays.asList( 44, 43 ), SettingsManager.getIntegerList( Setting.YouTubeRecent ) );

		// When the call fails the stored pages alone are listed, and none here: the empty view says so.
		PLUtil.setVirtualHost( "http://127.0.0.1:1" );
		// No TWITTER feeds are stored here, so once the request fails the list stays empty and the
		// empty view shows the loading error text.
		WebViewSelector offline = startActivity( WebViewSelector.class, new Intent().putExtra( "type", "TWITTER" ) );
		TextView empty = offline.findViewById( android.R.id.empty );
		waitFor( () -> empty.getText().toString().equals( offline.getString( R.string.loading_error ) ) );
		assertEquals( 0, ( (ListView)offline.findViewById( android.R.id.list ) ).getCount() );
	}

	@Test
	public void withoutANetworkTheDialogClosesTheScreen()
	{
		ConnectivityManager cm = (ConnectivityManager)org.robolectric.RuntimeEnvironment.getApplication().getSystemService( Context.CONNECTIVITY_SERVICE );
		// With no active network the screen shows a no-connection dialog whose message is built
		// from the "title" extra.
		shadowOf( cm ).setActiveNetworkInfo( null );
		SocialMedia social = startActivity( SocialMedia.class, new Intent().putExtra( "type", "TWITTER" ).putExtra( "title", "Twitter" ) );
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( "Twitter needs an internet connection. Please try again later.", shadowOf( dialog ).getMessage().toString() );
		// Finishing may happen after the click returns, so the test waits for it rather than
		// asserting at once.
		dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		waitFor( social::isFinishing );
	}
}
