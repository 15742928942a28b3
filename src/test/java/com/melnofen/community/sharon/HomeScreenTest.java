/*
 * Exercises HomeScreen. open starts it and waits for the loaded view, and pages summarises the
 * ViewPager's grids. button searches the view tree depth-first for a visible HomeScreenButton by
 * label, tap clicks that button and returns the started intent, and started reduces an intent to
 * its class name or, without a component, its data string. Cases cover the fresh load and the
 * settings it writes, paging of cached buttons, error dialogs, the top-stories marquee and its
 * news broadcasts, each module button, logging in and out, changing district, and the no-internet
 * banner. Settings set in a case persist across its open calls, which several cases rely on.
 */
package com.melnofen.community.sharon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import net.parentlink.common.CustomLink;
import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLInfo;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.InboxMessage;
import net.parentlink.common.model.Link;
import net.parentlink.common.model.Organization;
import net.parentlink.common.widget.Marquee;
import net.parentlink.common.widget.MarqueeItemViewHolder;
import net.parentlink.widget.HomeScreenButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import testsupport.AppTestBase;

/** The home screen loads, its top-stories marquee, its buttons, the broadcasts it hears. */
public class HomeScreenTest extends AppTestBase
{
	/**
	 * The Robolectric application, used for files, strings, system services and broadcasts.
	 */
	private static Context app()
	{
		return RuntimeEnvironment.getApplication();
	}

	private static HomeScreen open()
	{
		HomeScreen home = startActivity( HomeScreen.class, null );
		ViewSwitcher switcher = home.findViewById( R.id.switcher );
		// Child 1 of the switcher is the loaded content; also waiting for homeScreenLoading to end
		// keeps pages and button from reading grids still being filled.
		waitFor( () -> switcher.getDisplayedChild() == 1 && ! home.homeScreenLoading() );
		return home;
	}

	/** Per page in order: its columns "x" its visible buttons, e.g. "3x3 3x9". */
	private static String pages( HomeScreen home )
	{
		ViewPager pager = home.findViewById( R.id.pager );
		// E.g. two pages of 3 columns with 3 and then 9 visible buttons give "3x3 3x9"; hidden
		// grid cells are not counted.
		String pages = "";
		for ( int p = 0; p < pager.getChildCount(); p++ )
		{
			GridLayout grid = pager.getChildAt( p ).findViewById( R.id.buttons );
			int shown = 0;
			for ( int b = 0; b < grid.getChildCount(); b++ )
			{
				shown += grid.getChildAt( b ).getVisibility() == View.VISIBLE ? 1 : 0;
			}
			pages += ( p == 0 ? "" : " " ) + grid.getColumnCount() + "x" + shown;
		}
		return pages;
	}

	private static HomeScreenButton button( View view, String label )
	{
		// Only visible buttons match, so a hidden one with the same label is skipped; the label is
		// read from text1, which setButtonInfo fills.
		if ( view instanceof HomeScreenButton && view.getVisibility() == View.VISIBLE
			&& label.equals( ( ( TextView )view.findViewById( android.R.id.text1 ) ).getText().toString() ) )
		{
			return ( HomeScreenButton )view;
		}
		HomeScreenButton found = null;
		// The search stops at the first match, so of two visible buttons with one label the
		// earlier in child order wins; null means no match, and tap then throws.
		for ( int i = 0; found == null && view instanceof ViewGroup && i < ( ( ViewGroup )view ).getChildCount(); i++ )
		{
			found = button( ( ( ViewGroup )view ).getChildAt( i ), label );
		}
		return found;
	}

	private static Intent tap( HomeScreen home, String label )
	{
		button( home.findViewById( R.id.pager ), label ).performClick();
		return nextStartedActivity();
	}

	private static String started( Intent intent )
	{
		// Intents without a component, such as a store link, are told apart by their data string.
		return intent.getComponent() == null ? intent.getDataString() : intent.getComponent().getClassName();
	}

	private static String dialogMessage()
	{
		// Waits for any dialog and reads the latest, so a caller expecting a second dialog resets
		// ShadowAlertDialog first.
		waitFor( () -> ShadowAlertDialog.getLatestAlertDialog() != null );
		return shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getMessage().toString();
	}

	@Test
	public void freshHomeScreenLoadsAndStoresTheHomeInfo()
	{
		// 999 is an id the load drops as no longer listed, as the asserts after open show; 44 and
		// 71 survive.
		SettingsManager.setIntegerList( Setting.YouTubeRecent, Arrays.asList( 44, 999 ) );
		SettingsManager.setInteger( Setting.YouTubeSelected, 44 );
		SettingsManager.setIntegerListV( Setting.WebRecentV, "", Arrays.asList( 999, 71 ) );
		SettingsManager.setIntegerV( Setting.CalendarsWebSelectedV, "", 999 );

		HomeScreen home = open();
		// 18 buttons for an anonymous user; the marquee page holds one row of 3.
		assertEquals( "3x3 3x9 3x6", pages( home ) );
		// Lunch Menu has a downloaded icon, so its ButtonInfo holds a file and not only a drawable
		// id.
		assertNotNull( ( ( HomeScreenButton.ButtonInfo )button( home.findViewById( R.id.pager ), "Lunch Menu" ).getTag() ).mCustomIcon );
		// With no selection stored beforehand, the load stores defaults: news feed 10 and Facebook
		// 40.
		assertEquals( "[10]", SettingsManager.getIntegerSet( Setting.NewsSelected ).toString() );
		assertEquals( 40, SettingsManager.getInteger( Setting.fromKey( "facebook_selected" ), 0 ) );
		// Recents the server no longer lists are pruned; an invalid selection gives way to the default.
		assertEquals( "[44]", SettingsManager.getIntegerList( Setting.YouTubeRecent ).toString() );
		assertEquals( 44, SettingsManager.getInteger( Setting.YouTubeSelected, 0 ) );
		assertEquals( 70, SettingsManager.getIntegerV( Setting.CalendarsWebSelectedV, "", 0 ) );
		// The new default web calendar 70 joins the recents and 999 leaves them, giving [70, 71].
		assertEquals( "[70, 71]", SettingsManager.getIntegerListV( Setting.WebRecentV, "" ).toString() );
		assertTrue( SettingsManager.getBoolean( Setting.SportScoreMultiple, false ) );
		assertEquals( 50, SettingsManager.getInteger( Setting.SportScoreSelected, 0 ) );
		// Link 53 from the home info is saved in the local database.
		assertNotNull( DatabaseUtil.queryForId( Link.class, 53 ) );
		assertEquals( "America/Chicago", SettingsManager.getString( Setting.Timezone, "" ) );

		// Several organizations: the setup wizard opens once, at the next layout pass (on a device
		// the marquee's next flip; here the marquee's window does not show).
		waitFor( () ->
		{
			// Each poll requests a fresh layout of the pager, since the wizard opens at a layout
			// pass; the flag is set once it has opened.
			home.findViewById( R.id.pager ).requestLayout();
			return SettingsManager.getBoolean( Setting.SetupWizardShown, false );
		} );
		assertEquals( SetupWizard.class.getName(), started( nextStartedActivity() ) );
		// Reopening with SetupWizardShown already set starts nothing, so the wizard opens once.
		open();
		assertNull( nextStartedActivity() );
	}

	private static void cacheButtons( int count ) throws Exception
	{
		// Each cached button is a NEWS button titled B1, B2 and so on; setUpdatedTime then records
		// a time for HOME_SCREEN, and open is expected to show these buttons.
		JSONArray buttons = new JSONArray();
		for ( int i = 1; i <= count; i++ )
		{
			buttons.put( new JSONObject().put( "type", "NEWS" ).put( "title", "B" + i ) );
		}
		// Mode 0 is MODE_PRIVATE, so each call overwrites the file.
		try ( FileOutputStream out = app().openFileOutput( "home_screen.json", 0 ) )
		{
			out.write( new JSONObject().put( "buttons", buttons ).toString().getBytes() );
		}
		PLUtil.setUpdatedTime( PLUtil.Resource.HOME_SCREEN );
	}

	@Test
	public void cachedButtonsArePagedSixOrNineAPage() throws Exception
	{
		Organization.fetchAllFromServer();
		cacheButtons( 5 );
		// 5 buttons with no news selection fit one 2-column page. 12 with a selection give 3
		// columns: one row of 3 on the marquee page, then 9. 3 give 2 columns, 2 then 1.
		assertEquals( "2x5", pages( open() ) );

		cacheButtons( 12 );
		SettingsManager.setIntegerSet( Setting.NewsSelected, PLUtil.newHashSet( 10 ) );
		assertEquals( "3x3 3x9", pages( open() ) );
		cacheButtons( 3 );
		assertEquals( "2x2 2x1", pages( open() ) );
	}

	@Test
	public void unreachableServerAndRevokedTokenShowDialogs() throws Exception
	{
		// Nothing answers at this address, so the home info cannot load; accepting the error
		// dialog finishes the screen.
		PLUtil.setVirtualHost( "http://127.0.0.1:1" );
		HomeScreen home = startActivity( HomeScreen.class, null );
		assertEquals( app().getString( R.string.unable_to_retrieve, app().getString( R.string.home_screen_info ) ), dialogMessage() );
		ShadowAlertDialog.getLatestAlertDialog().getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		shadowOf( Looper.getMainLooper() ).idle();
		assertTrue( home.isFinishing() );

		// Reset, so dialogMessage waits for the new dialog instead of returning the old one.
		ShadowAlertDialog.reset();
		PLUtil.setVirtualHost( serverAddress() );
		// The server address is back, but the server rejects this token, so the credentials dialog
		// shows instead.
		PLUtil.setAuthToken( "revoked" );
		startActivity( HomeScreen.class, null );
		assertEquals( app().getString( R.string.Login_credentials_no_longer_valid ), dialogMessage() );
	}

	@Test
	public void marqueeShowsTopStoriesWithAdsAndOpensThem() throws Exception
	{
		HomeScreen home = open();
		Marquee marquee = home.findViewById( R.id.marquee );
		// The selected news feed's four top stories, an ad after every third (frequency 3).
		assertEquals( 4, marquee.getItemCount() );
		// 4 stories and one ad after the third give 5 child views but an item count of 4, so child
		// 3 is the ad and child 1 the second story, 1002.
		assertEquals( 5, marquee.getChildCount() );
		marquee.setDisplayedChild( 3 );
		assertEquals( "Maple Valley Credit Union", ( ( MarqueeItemViewHolder )marquee.getCurrentView().getTag() ).title.getText().toString() );
		marquee.performClick();
		Intent ad = nextStartedActivity();
		assertEquals( CustomLink.class.getName(), started( ad ) );
		assertEquals( "https://example.com/credit-union", ad.getStringExtra( "url" ) );

		marquee.setDisplayedChild( 1 );
		marquee.performClick();
		Intent story = nextStartedActivity();
		assertEquals( ArticleViewPager.class.getName(), started( story ) );
		// The story intent carries all four top-story ids in order, and the tapped one as entryID.
		assertEquals( Arrays.asList( 1001, 1002, 1003, 1004 ), story.getIntegerArrayListExtra( "topStories" ) );
		assertEquals( 1002, story.getIntExtra( "entryID", 0 ) );

		// News changed: the marquee reloads the top stories of the new selection.
		SettingsManager.setIntegerSet( Setting.NewsSelected, PLUtil.newHashSet( 10, 11 ) );
		LocalBroadcastManager.getInstance( app() ).sendBroadcast( new Intent( "BROADCAST_NEWS_CHANGED" ) );
		// Feeds 10 and 11 together give 6 stories; the marquee is looked up afresh on each poll.
		waitFor( () -> ( ( Marquee )home.findViewById( R.id.marquee ) ).getItemCount() == 6 );

		// While a reload that hides the marquee runs off the main thread, a tap opens the stories shown.
		SettingsManager.setBoolean( Setting.CustomTopStoryFeeds, false );
		SettingsManager.setIntegerSet( Setting.NewsSelected, PLUtil.newHashSet() );
		ShadowLog.clear();
		// The sync broadcast is handled on this thread. The loop then polls the log for up to 10 s
		// for the no-feeds message, so the tap lands while that reload still runs and opens the 6
		// stories shown.
		LocalBroadcastManager.getInstance( app() ).sendBroadcastSync( new Intent( "BROADCAST_NEWS_CHANGED" ) );
		for ( long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
			&& ShadowLog.getLogs().stream().noneMatch( l -> l.msg.startsWith( "No news feeds selected." ) ); )
			Thread.sleep( 10 );
		( ( Marquee )home.findViewById( R.id.marquee ) ).performClick();
		assertEquals( 6, nextStartedActivity().getIntegerArrayListExtra( "topStories" ).size() );
	}

	@Test
	public void buttonsOpenTheirModules()
	{
		// The Resources button passes LastResourcesOrgID as orgID; SetupWizardShown keeps the
		// wizard from becoming the next started activity.
		SettingsManager.setInteger( Setting.LastResourcesOrgID, 2 );
		SettingsManager.setBoolean( Setting.SetupWizardShown, true );
		HomeScreen home = open();

		Intent news = tap( home, "News" );
		assertEquals( NewsMash.class.getName(), started( news ) );
		// News and Sports open the same NewsMash screen, told apart by mashID 1 and 2.
		assertEquals( 1, news.getIntExtra( "mashID", 0 ) );
		assertEquals( "News", news.getStringExtra( "title" ) );
		assertEquals( 2, tap( home, "Sports" ).getIntExtra( "mashID", 0 ) );
		Intent facebook = tap( home, "Facebook" );
		assertEquals( SocialMedia.class.getName(), started( facebook ) );
		assertEquals( "FACEBOOK", facebook.getStringExtra( "type" ) );
		Intent resources = tap( home, "Resources" );
		assertEquals( Resources.class.getName(), started( resources ) );
		assertEquals( 2, resources.getIntExtra( "orgID", 0 ) );
		assertEquals( 0, resources.getIntExtra( "parentID", -1 ) );
		Intent custom = tap( home, "Lunch Menu" );
		assertEquals( CustomLink.class.getName(), started( custom ) );
		assertEquals( "https://example.com/mvsd/lunch", custom.getStringExtra( "url" ) );
		// A store link has no component, so started gives its data string.
		assertEquals( "market://details?id=com.example.bustracker", started( tap( home, "Bus Tracker" ) ) );
		// Calendar opens the PDF view until CalendarDefaultViewNativeV is set, and the native
		// Calendar after that.
		assertEquals( CalendarPDF.class.getName(), started( tap( home, "Calendar" ) ) );
		assertEquals( "_CAFETERIA", tap( home, "Lunch Calendar" ).getStringExtra( "calendarCategory" ) );
		SettingsManager.setBooleanV( Setting.CalendarDefaultViewNativeV, "", true );
		assertEquals( Calendar.class.getName(), started( tap( home, "Calendar" ) ) );

		assertTrue( shadowOf( home ).getOptionsMenu().findItem( R.id.menu_share ).getActionProvider() instanceof ShareActionProvider );
		assertTrue( shadowOf( home ).clickMenuItem( R.id.menu_settings ) );
		assertEquals( Settings.class.getName(), started( nextStartedActivity() ) );
		home.findViewById( R.id.pl_info ).performClick();
		assertEquals( PLInfo.class.getName(), started( nextStartedActivity() ) );

		// Back from the inbox after 3 launches, the share popup shows once.
		SettingsManager.setInteger( Setting.SharePopupLaunchCount, 3 );
		// The inbox's RESULT_OK is delivered back, and the popup is checked after the main looper
		// idles for 500 ms.
		shadowOf( home ).receiveResult( tap( home, "Inbox" ), Activity.RESULT_OK, null );
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 500 ) );
		assertEquals( app().getString( R.string.share_popup_text ), dialogMessage() );
		assertTrue( SettingsManager.getBoolean( Setting.SharePopupShown, false ) );

		// launchActivity opens Resources at once with the intent's orgID 4 instead of the stored
		// 2.
		startActivity( HomeScreen.class, new Intent().putExtra( "launchActivity", "Resources" ).putExtra( "orgID", 4 ) );
		assertEquals( 4, nextStartedActivity().getIntExtra( "orgID", 0 ) );
	}

	@Test
	public void logInAndOutFromTheHomeScreen()
	{
		SettingsManager.setBoolean( Setting.SetupWizardShown, true );
		// Built by hand with setup so the controller is kept, and pause and resume can force the
		// reload below.
		ActivityController<HomeScreen> controller = Robolectric.buildActivity( HomeScreen.class, new Intent() ).setup();
		HomeScreen home = controller.get();
		ViewPager pager = home.findViewById( R.id.pager );
		waitFor( () -> button( pager, "Log In" ) != null );
		Login login = startActivity( Login.class, tap( home, "Log In" ) );
		( ( TextView )login.findViewById( R.id.username ) ).setText( "parent" );
		( ( TextView )login.findViewById( R.id.password ) ).setText( "parent1" );
		login.findViewById( R.id.loginButton ).performClick();
		waitFor( login::isFinishing );
		// The home screen hears the log-in: cleared, and Settings asks a parent to set up alerts.
		Intent settings = nextStartedActivity();
		assertEquals( app().getString( R.string.post_login_setup_alerts ), settings.getStringExtra( "alertMessage" ) );
		// The pager's adapter is emptied at log-in; pausing and resuming reloads it, now with the
		// account's student button.
		assertEquals( 0, pager.getAdapter().getCount() );
		controller.pause().resume();
		waitFor( () -> button( pager, "Kim Student" ) != null );
		// The account's organizations are followed after the reload.
		assertEquals( Set.of( 1, 2, 4 ), SettingsManager.getIntegerSet( Setting.InboxFollowing ) );
		assertEquals( Set.of( 1, 2, 4 ), SettingsManager.getIntegerSet( Setting.FlyerOrgIDs ) );

		// Message 1 is anonymous and message 2 is not; after log-out only the anonymous one is
		// left.
		DatabaseUtil.create( InboxMessage.fromJSON( new JSONObject( Map.of( "messageID", 1, "anonymous", true ) ) ) );
		DatabaseUtil.create( InboxMessage.fromJSON( new JSONObject( Map.of( "messageID", 2, "anonymous", false ) ) ) );
		startActivity( Settings.class, settings ).findViewById( R.id.log_out ).performClick();
		shadowOf( Looper.getMainLooper() ).idle();
		assertFalse( PLUtil.isLoggedIn() );
		// Log-out also deletes the cached home_screen.json.
		assertFalse( Arrays.asList( app().fileList() ).contains( "home_screen.json" ) );
		assertNotNull( DatabaseUtil.queryForId( InboxMessage.class, 1 ) );
		assertNull( DatabaseUtil.queryForId( InboxMessage.class, 2 ) );
		// Public info: the home screen is cleared and stays; with login forced, Login opens.
		assertEquals( 0, pager.getAdapter().getCount() );
		assertFalse( home.isFinishing() );
		SettingsManager.setBoolean( Setting.LoginForced, true );
		LocalBroadcastManager.getInstance( app() ).sendBroadcast( new Intent( "BROADCAST_LOG_OUT" ) );
		shadowOf( Looper.getMainLooper() ).idle();
		Intent next = nextStartedActivity();
		assertEquals( Login.class.getName(), started( next ) );
		assertTrue( next.getBooleanExtra( "hideBack", false ) );
		assertTrue( home.isFinishing() );
	}

	@Test
	public void changeDistrictFromSettingsRestartsAtTheDistrictChoice()
	{
		SettingsManager.setBoolean( Setting.SetupWizardShown, true );
		HomeScreen home = open();
		startActivity( Settings.class, null ).findViewById( R.id.change_district ).performClick();
		shadowOf( Looper.getMainLooper() ).idle();
		assertTrue( home.isFinishing() );
		// validateString gives false for the cleared virtual host, and SplashScreen then starts
		// for the district choice.
		assertFalse( PLUtil.validateString( PLUtil.getVirtualHost() ) );
		assertEquals( SplashScreen.class.getName(), started( nextStartedActivity() ) );
	}

	@Test
	public void connectivityShowsTheNoInternetBanner()
	{
		View banner = open().findViewById( R.id.no_internet );
		assertEquals( View.GONE, banner.getVisibility() );
		// A null active network reads as offline; the banner turns visible once the connectivity
		// broadcast has been handled on the main looper.
		shadowOf( ( ConnectivityManager )app().getSystemService( Context.CONNECTIVITY_SERVICE ) ).setActiveNetworkInfo( null );
		app().sendBroadcast( new Intent( ConnectivityManager.CONNECTIVITY_ACTION ) );
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( View.VISIBLE, banner.getVisibility() );
	}
}
