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

import java.util.Arrays;

import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Data;
import net.parentlink.common.model.Feed;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppTestBase;

/** Job 13: Facebook and Twitter pages in the web view, YouTube channels outside, the "change" page. */
public class SocialMediaTest extends AppTestBase
{
	private static void feed( int id, String type ) throws Exception
	{
		Data.getInstance().getFeeds().create( Feed.fromJSON( new JSONObject().put( "feedID", id ).put( "name", "Page " + id )
			.put( "url", "https://example.com/" + id ).put( "type", type ), null ) );
	}

	private static WebView web( SocialMedia social )
	{
		return (WebView)( (ViewGroup)social.findViewById( R.id.root ) ).getChildAt( 0 );
	}

	@Test
	public void facebookOpensTheSelectedPageAndChangeLoadsTheChosenOne()
	{
		SocialMedia social = startActivity( SocialMedia.class, SportsTest.tapHomeButton( "FACEBOOK" ) );
		assertEquals( "https://m.facebook.com/example.mvsd", shadowOf( web( social ) ).getLastLoadedUrl() );
		assertEquals( Arrays.asList( 40 ), SettingsManager.getIntegerList( Setting.FacebookRecent ) );

		SportsTest.menu( social, R.id.ab_settings );
		IntentForResult started = shadowOf( social ).getNextStartedActivityForResult();
		assertEquals( "Facebook Pages", started.intent.getStringExtra( "title" ) );
		WebViewSelector selector = startActivity( WebViewSelector.class, started.intent );
		ListView list = selector.findViewById( android.R.id.list );
		assertEquals( "District on Facebook", list.getItemAtPosition( 0 ) );
		shadowOf( list ).performItemClick( 0 );
		assertEquals( 40, shadowOf( selector ).getResultCode() );
		assertTrue( selector.isFinishing() );
	}

	@Test
	public void theChosenPageIsLoadedAndRememberedAndTheWebViewKeepsItsHistory() throws Exception
	{
		feed( 40, "FACEBOOK" );
		feed( 41, "FACEBOOK" );
		SettingsManager.setBoolean( Setting.fromKey( "facebook_multiple" ), true );
		// Without a selection the first page of the type opens.
		SocialMedia social = startActivity( SocialMedia.class, new Intent().putExtra( "type", "FACEBOOK" ) );
		WebView web = web( social );
		assertEquals( "https://example.com/40", shadowOf( web ).getLastLoadedUrl() );

		shadowOf( social ).callOnActivityResult( 0, 41, null );
		assertEquals( "https://example.com/41", shadowOf( web ).getLastLoadedUrl() );
		assertEquals( 41, SettingsManager.getInteger( Setting.FacebookSelected, -1 ) );
		assertEquals( Arrays.asList( 41, 40 ), SettingsManager.getIntegerList( Setting.FacebookRecent ) );

		shadowOf( web ).setCanGoBack( true );
		social.onBackPressed();
		assertEquals( 1, shadowOf( web ).getGoBackInvocations() );
		assertFalse( social.isFinishing() );
		shadowOf( web ).setCanGoBack( false );
		social.onBackPressed();
		assertTrue( social.isFinishing() );
	}

	@Test
	public void youTubeWithOneChannelOpensItOutsideAndWithSeveralTheSelector() throws Exception
	{
		feed( 43, "YOUTUBE" );
		feed( 44, "YOUTUBE" );
		Intent intent = new Intent().putExtra( "type", "YOUTUBE" );
		SocialMedia social = startActivity( SocialMedia.class, intent );
		assertEquals( Intent.ACTION_VIEW, nextStartedActivity().getAction() );
		assertTrue( social.isFinishing() );

		SettingsManager.setBoolean( Setting.fromKey( "youtube_multiple" ), true );
		startActivity( SocialMedia.class, intent );
		Intent selectorIntent = nextStartedActivity();
		assertEquals( "YouTube Channels", selectorIntent.getStringExtra( "title" ) );
		WebViewSelector selector = startActivity( WebViewSelector.class, selectorIntent );
		shadowOf( (ListView)selector.findViewById( android.R.id.list ) ).performItemClick( 1 );
		assertEquals( "https://example.com/44", nextStartedActivity().getDataString() );
		assertEquals( 44, SettingsManager.getInteger( Setting.YouTubeSelected, -1 ) );
		assertEquals( Arrays.asList( 44, 43 ), SettingsManager.getIntegerList( Setting.YouTubeRecent ) );
	}

	@Test
	public void withoutANetworkTheDialogClosesTheScreen()
	{
		ConnectivityManager cm = (ConnectivityManager)org.robolectric.RuntimeEnvironment.getApplication().getSystemService( Context.CONNECTIVITY_SERVICE );
		shadowOf( cm ).setActiveNetworkInfo( null );
		SocialMedia social = startActivity( SocialMedia.class, new Intent().putExtra( "type", "TWITTER" ).putExtra( "title", "Twitter" ) );
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( "Twitter needs an internet connection. Please try again later.", shadowOf( dialog ).getMessage().toString() );
		dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		waitFor( social::isFinishing );
	}
}
