/*
 * Tests the Sports screen, which builds action-bar tabs for news, scores and sites from what Data
 * and SettingsManager hold, and shows an error dialog when it has no tab. The helpers are also
 * used by other tests in the package. tapHomeButton searches the home screen's views for the
 * button whose ButtonInfo extras carry a given type and returns the intent a tap on it starts.
 * menu fires an options-menu item and fails if nothing handled it. web reaches the WebView of the
 * WebViewFragment under a given tag. In these tests the settings item's request code tells the
 * chooser apart: 1 for the score page selector, 0 for the news source selection.
 */
package com.melnofen.community.sharon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.WebViewFragment;
import net.parentlink.common.model.Data;
import net.parentlink.common.model.Feed;
import net.parentlink.common.model.Link;
import net.parentlink.widget.HomeScreenButton.ButtonInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppTestBase;

/** The sports screen's tabs, each tab's refresh and settings, and its error dialog. */
public class SportsTest extends AppTestBase
{
	/**
	 * Depth-first search that returns the first view, the root included, whose tag is a ButtonInfo
	 * with a matching "type" extra. Only ViewGroups are descended into, and null means no match
	 * anywhere below v.
	 */
	private static View find( View v, String type )
	{
		if ( v.getTag() instanceof ButtonInfo && type.equals( ( (ButtonInfo)v.getTag() ).mExtras.getString( "type" ) ) )
		{
			return v;
		}
		for ( int i = 0; v instanceof ViewGroup && i < ( (ViewGroup)v ).getChildCount(); i++ )
		{
			View found = find( ( (ViewGroup)v ).getChildAt( i ), type );
			if ( found != null )
			{
				return found;
			}
		}
		return null;
	}

	/** Opens the home screen, waits for its home info and taps the button of the type; the intent it started. */
	static Intent tapHomeButton( String type )
	{
		// The buttons appear only after the home info arrives, so the search is polled until the
		// button exists, then run once more to click it.
		HomeScreen home = startActivity( HomeScreen.class, null );
		waitFor( () -> find( home.getWindow().getDecorView(), type ) != null );
		find( home.getWindow().getDecorView(), type ).performClick();
		// Returns the intent the click started, or null if it started none.
		return shadowOf( home ).getNextStartedActivity();
	}

	static void menu( Activity a, int id )
	{
		// performIdentifierAction returns false when no item with that ID handled the call, so the
		// assert catches a missing or disabled item.
		assertTrue( shadowOf( a ).getOptionsMenu().performIdentifierAction( id, 0 ) );
	}

	static WebView web( Activity a, String tag )
	{
		// Assumes the activity is a Sports and the tagged fragment is a WebViewFragment; a tab's
		// fragment is added after the tab is selected, so callers wait for it.
		return (WebView)( (WebViewFragment)( (Sports)a ).getSupportFragmentManager().findFragmentByTag( tag ) ).getFragmentView();
	}

	@Test
	public void threeTabsAndAnotherScorePageIsLoadedAndRemembered()
	{
		Sports sports = startActivity( Sports.class, tapHomeButton( "SPORTS" ) );
		ActionBar bar = sports.getActionBar();
		// The home-button path yields three tabs, in the order News, Scores, Sites.
		assertEquals( 3, bar.getTabCount() );
		assertEquals( "News Scores Sites", bar.getTabAt( 0 ).getText() + " " + bar.getTabAt( 1 ).getText() + " " + bar.getTabAt( 2 ).getText() );

		bar.selectTab( bar.getTabAt( 1 ) );
		waitFor( () -> web( sports, "scores" ) != null );
		WebView scores = web( sports, "scores" );
		assertEquals( "https://example.com/mvhs/scores", shadowOf( scores ).getLastLoadedUrl() );
		menu( sports, R.id.ab_refresh );
		// Refresh reloads the current tab's page, counted by reload invocations, rather than
		// loading a URL again.
		assertEquals( 1, shadowOf( scores ).getReloadInvocations() );

		menu( sports, R.id.ab_settings );
		IntentForResult started = shadowOf( sports ).getNextStartedActivityForResult();
		// Request code 1 while the Scores tab is shown; the news test below sees 0.
		assertEquals( 1, started.requestCode );
		SportsPageSelector selector = startActivity( SportsPageSelector.class, started.intent );
		ListView list = selector.findViewById( android.R.id.list );
		assertEquals( 2, list.getCount() );
		shadowOf( list ).performItemClick( 1 );
		assertTrue( selector.isFinishing() );
		// As with the other selectors, the chosen link's ID, 51 for the second row, is the result
		// code.
		assertEquals( 51, shadowOf( selector ).getResultCode() );

		shadowOf( sports ).receiveResult( started.intent, 51, null );
		// The same WebView instance loads the new page, so the reference taken before the change
		// still sees it.
		assertEquals( "https://example.com/mvms/scores", shadowOf( scores ).getLastLoadedUrl() );
		assertEquals( 51, SettingsManager.getInteger( Setting.SportScoreSelected, -1 ) );
		// The chosen ID goes to the head of the recent list.
		assertEquals( 51, (int)SettingsManager.getIntegerList( Setting.SportScoreRecent ).get( 0 ) );
	}

	@Test
	public void newsSettingsChangeTheSportsSourcesAndReloadTheNews() throws Exception
	{
		// Sports on and one selected source, RSS feed 20 with mashID 2, give a screen with only
		// the news tab, whose mash list fills asynchronously.
		SettingsManager.setBoolean( Setting.Sports, true );
		SettingsManager.setIntegerSet( Setting.SportsSelected, new HashSet<>( Arrays.asList( 20 ) ) );
		Data.getInstance().getFeeds().create( Feed.fromJSON( new JSONObject().put( "feedID", 20 ).put( "name", "Varsity Sports" ).put( "type", "RSS" ).put( "mashID", 2 ), null ) );
		Intent intent = new Intent().putExtra( "title", "Sports" );
		ActivityController<Sports> controller = Robolectric.buildActivity( Sports.class, intent ).setup();
		Sports sports = controller.get();
		assertEquals( 1, sports.getActionBar().getTabCount() );
		RecyclerView mash = sports.findViewById( R.id.mash );
		waitFor( () -> mash.getAdapter() != null && mash.getAdapter().getItemCount() > 0 );

		menu( sports, R.id.ab_settings );
		IntentForResult started = shadowOf( sports ).getNextStartedActivityForResult();
		// With only the news tab, the settings item opens SourceSelection for types ["SPORTS"]
		// under request code 0.
		assertEquals( 0, started.requestCode );
		assertEquals( Arrays.asList( "SPORTS" ), started.intent.getStringArrayListExtra( "types" ) );
		assertEquals( "Sports Setup", started.intent.getStringExtra( "title" ) );
		SourceSelection selection = startActivity( SourceSelection.class, started.intent );
		// Tapping the only row unchecks source 20, which leaves the selected set empty, and the
		// selection reports RESULT_OK.
		shadowOf( (ListView)selection.findViewById( android.R.id.list ) ).performItemClick( 0 );
		assertTrue( SettingsManager.getIntegerSet( Setting.SportsSelected ).isEmpty() );
		assertEquals( Activity.RESULT_OK, shadowOf( selection ).getResultCode() );

		shadowOf( sports ).receiveResult( started.intent, Activity.RESULT_OK, null );
		// After the result and a pause/resume cycle, the screen shows text that starts with the
		// no-sources message.
		controller.pause().resume();
		TextView message = sports.findViewById( android.R.id.text1 );
		assertTrue( message.getText().toString().startsWith( sports.getString( R.string.no_sources ) ) );
		// Recreated (e.g. rotated), the screen keeps its one news fragment.
		controller.recreate();
		assertEquals( 1, controller.get().getSupportFragmentManager().getFragments().size() );
	}

	@Test
	public void aLinkThatIsGoneFallsBackToTheFirstOfItsType() throws Exception
	{
		// Two SPORTSCORE links, 50 and 51, are stored, while the stored selection 7 matches
		// neither.
		for ( int id : new int[] { 50, 51 } )
		{
			Data.getInstance().getLinks().create( Link.fromJson( new JSONObject().put( "linkID", id ).put( "url", "https://example.com/" + id ).put( "type", "SPORTSCORE" ), null ) );
		}
		SettingsManager.setInteger( Setting.SportScoreSelected, 7 );
		ActivityController<Sports> controller = Robolectric.buildActivity( Sports.class ).setup();
		Sports sports = controller.get();
		assertEquals( 1, sports.getActionBar().getTabCount() );
		waitFor( () -> web( sports, "scores" ) != null );
		// With 7 missing, the screen falls back to the first link of the type, 50.
		assertEquals( "https://example.com/50", shadowOf( web( sports, "scores" ) ).getLastLoadedUrl() );

		// Recreated, it keeps its one scores page; without the news tab a sources change reloads nothing.
		controller.recreate();
		assertEquals( 1, controller.get().getSupportFragmentManager().getFragments().size() );
		// This broadcast and pause/resume have no assertion; the test only requires that they run
		// without throwing when there is no news tab.
		PLUtil.sendBroadcast( new Intent( "BROADCAST_SPORTS_CHANGED" ) );
		shadowOf( Looper.getMainLooper() ).idle();
		controller.pause().resume();
	}

	@Test
	public void withNothingToShowTheErrorDialogClosesTheScreen()
	{
		// A stored score link that is gone, with no other score link, gives no tab either.
		SettingsManager.setInteger( Setting.SportScoreSelected, 7 );
		ActivityController<Sports> controller = Robolectric.buildActivity( Sports.class ).setup();
		Sports sports = controller.get();
		// Zero tabs is what brings up the error dialog read below.
		assertEquals( 0, sports.getActionBar().getTabCount() );
		// With no tab, the state (e.g. on rotation) is saved without one.
		controller.saveInstanceState( new Bundle() );
		// The dialog carries the generic error text, and its neutral button closes the screen,
		// which the test waits for.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( "An error has occurred. Please try again later.", shadowOf( dialog ).getMessage().toString() );
		dialog.getButton( AlertDialog.BUTTON_NEUTRAL ).performClick();
		waitFor( sports::isFinishing );
	}
}
