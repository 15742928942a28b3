/*
 * Exercises the news grid of NewsMash and SuperCorner and the ArticleViewPager from end to end.
 * Helpers find views by text or id, bind every grid tile through the adapter, and skip along the
 * started activities to the one of a wanted class. Another helper opens a pager page once its
 * fragment shows a date or an error. Tests reach the screens as a user would, from the home
 * screen's News button or a tapped tile, or by starting the activity with the same extras. Tests
 * that change Joda's default zone or fix its clock restore both in finally, so later tests see the
 * system values.
 */
package com.melnofen.community.sharon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.parentlink.common.CustomLink;
import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Article;
import net.parentlink.common.model.Data;
import net.parentlink.common.model.Feed;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestBase;

/** The news mash and the article pager. */
public class NewsTest extends AppTestBase
{
	/**
	 * A missing id gives null and the getText call then throws, failing the test at once.
	 */
	private static String text( View root, int id )
	{
		return ( ( TextView )root.findViewById( id ) ).getText().toString();
	}

	/**
	 * Depth-first search in child order for the first TextView whose text equals the string;
	 * returns null when nothing matches. The loop condition both guards the cast and stops after
	 * the last child.
	 */
	private static View withText( View view, String text )
	{
		if ( view instanceof TextView && text.equals( ( ( TextView )view ).getText().toString() ) )
			return view;
		for ( int i = 0; view instanceof ViewGroup && i < ( ( ViewGroup )view ).getChildCount(); i++ )
		{
			View found = withText( ( ( ViewGroup )view ).getChildAt( i ), text );
			if ( found != null )
				return found;
		}
		return null;
	}

	private static Intent started( Class<?> cls )
	{
		Intent intent;
		// Discards started activities of other classes until one of cls comes up. When the queue
		// runs dry, nextStartedActivity gives null and getComponent throws, so the test fails
		// instead of looping forever.
		while ( ! ( intent = nextStartedActivity() ).getComponent().getClassName().equals( cls.getName() ) )
			;
		return intent;
	}

	/** The home screen, loaded (its feeds stored), with its NEWS button tapped. */
	private static NewsMash openNews()
	{
		HomeScreen home = startActivity( HomeScreen.class, null );
		// A one-element array, because the lambda can only capture effectively final locals and
		// still has to hand back the view it found.
		View[] news = new View[ 1 ];
		waitFor( () -> ( news[ 0 ] = withText( home.getWindow().getDecorView(), "News" ) ) != null );
		( ( View )news[ 0 ].getParent() ).performClick();
		// Starts NewsMash from the very intent the tap produced, so the screen gets whatever
		// extras the home screen put on it.
		return startActivity( NewsMash.class, started( NewsMash.class ) );
	}

	private static RecyclerView loadedGrid( Activity mash )
	{
		RecyclerView grid = mash.findViewById( R.id.mash );
		// A set adapter is taken as the sign of a loaded grid; the tests read nothing from the
		// grid before this.
		waitFor( () -> grid.getAdapter() != null );
		return grid;
	}

	/** Each tile's "title|age", binding them all as scrolling to the end would. */
	private static List<String> tiles( RecyclerView grid )
	{
		List<String> tiles = new ArrayList<>();
		RecyclerView.Adapter adapter = grid.getAdapter();
		for ( int i = 0; i < adapter.getItemCount(); i++ )
		{
			// A fresh holder of view type 0 for each position, so every position is bound, not
			// only those the RecyclerView has laid out. Ads are bound into the same holder type
			// here.
			RecyclerView.ViewHolder holder = adapter.createViewHolder( grid, 0 );
			adapter.bindViewHolder( holder, i );
			// Ad tiles show "Sponsor" as their age, which the assertions on the "|Sponsor" suffix
			// rely on.
			tiles.add( text( holder.itemView, R.id.me_title ) + "|" + text( holder.itemView, R.id.me_age ) );
		}
		return tiles;
	}

	private static View tile( RecyclerView grid, int position )
	{
		// Waits until a laid-out holder exists at this adapter position before taking its root
		// view.
		waitFor( () -> grid.findViewHolderForAdapterPosition( position ) != null );
		return grid.findViewHolderForAdapterPosition( position ).itemView;
	}

	@Test
	public void newsButtonShowsPagedMashWithAdsAndTapsOpenArticleOrAd()
	{
		NewsMash news = openNews();
		assertEquals( "News", news.getTitle() );
		RecyclerView grid = loadedGrid( news );
		// 20 of the 46 entries, with an ad after every 6 articles.
		List<String> tiles = tiles( grid );
		// 20 articles with an ad after the 6th, 12th and 18th make 20 + 3 = 23 items.
		assertEquals( 23, tiles.size() );
		assertTrue( tiles.get( 0 ).startsWith( "Board approves new school calendar|MVSD - " ) );
		// Articles and ads repeat in blocks of 7, six articles then one ad, so ads sit where i % 7
		// == 6: at 6, 13 and 20.
		for ( int i = 0; i < 23; i++ )
			assertEquals( i % 7 == 6, tiles.get( i ).endsWith( "|Sponsor" ) );
		// Binding the last tile loads the next page, until all 46 are there.
		waitFor( () -> grid.getAdapter().getItemCount() == 46 );
		// An item count of 46 is two pages: 40 articles with 6 ads. Each call of tiles() binds the
		// last item again, which brings the third page. 46 articles with an ad after every 6th up
		// to the 42nd then make 46 + 7 = 53.
		waitFor( () -> tiles( grid ).size() == 53 );
		// Index 52 is the 46th article: no ad follows it, as 46 is not a multiple of 6.
		assertTrue( tiles( grid ).get( 52 ).startsWith( "Year in review video released|" ) );
		// Tile 0 is an article tile, and its background picture arrives asynchronously.
		ImageView image = tile( grid, 0 ).findViewById( R.id.background );
		waitFor( () -> image.getDrawable() != null );

		// Tile 1 is an article, so the tap starts the pager rather than a link.
		tile( grid, 1 ).performClick();
		Intent article = started( ArticleViewPager.class );
		assertEquals( 1002, article.getIntExtra( "entryID", 0 ) );
		assertEquals( 1, article.getIntExtra( "mashID", 0 ) );
		assertEquals( "News", article.getStringExtra( "title" ) );
		// Tile 6 is the first ad slot, and its tap opens the ad's link in CustomLink.
		tile( grid, 6 ).performClick();
		assertTrue( started( CustomLink.class ).getStringExtra( "url" ).startsWith( "https://example.com/" ) );
	}

	private static String message( Class<? extends SuperCorner> cls )
	{
		// Started without extras, so each screen falls back to its own defaults; the text1 view
		// holds its explanation for an empty grid.
		SuperCorner mash = startActivity( cls, null );
		TextView text = mash.findViewById( android.R.id.text1 );
		waitFor( () -> text.getText().length() > 0 );
		return text.getText().toString();
	}

	@Test
	public void messagesForNoSourcesNoEntriesAndNoNetwork()
	{
		Context app = RuntimeEnvironment.getApplication();
		// Most messages end with a blank line and the hint to try again later.
		String later = "\n\n" + app.getString( R.string.please_try_again_later );
		// No news source is selected yet, so NewsMash asks for one, while SuperCorner in the same
		// state reports that there are no articles.
		assertEquals( app.getString( R.string.no_sources ) + "\n\n" + app.getString( R.string.select_at_least_one_source ), message( NewsMash.class ) );
		assertEquals( app.getString( R.string.no_articles_at_this_time ) + later, message( SuperCorner.class ) );
		// With only source 99 selected and no entry fetched for it, the message names the 30-day
		// window.
		SettingsManager.setIntegerSet( Setting.NewsSelected, new HashSet<>( Arrays.asList( 99 ) ) );
		assertEquals( app.getString( R.string.no_articles_from_selected_sources, "30 days" ), message( NewsMash.class ) );
		// Besides dropping the network, the stored time of the news entry ids is cleared, so the
		// screen needs a fetch and reports the missing network.
		shadowOf( ( ConnectivityManager )app.getSystemService( Context.CONNECTIVITY_SERVICE ) ).setActiveNetworkInfo( null );
		PLUtil.clearUpdatedTime( PLUtil.Resource.FEED_ENTRY_IDS, "news" );
		assertEquals( app.getString( R.string.no_network ) + later, message( NewsMash.class ) );
	}

	@Test
	public void superCornerShowsMashThreeTitledFromItsExtra()
	{
		// Selects source 30, whose first entry is the superintendent's message.
		SettingsManager.setIntegerSet( Setting.SuperSelected, new HashSet<>( Arrays.asList( 30 ) ) );
		SuperCorner corner = startActivity( SuperCorner.class, new Intent().putExtra( "title", "Superintendent" ) );
		assertEquals( "Superintendent", corner.getTitle() );
		assertEquals( "A message from the superintendent", text( tile( loadedGrid( corner ), 0 ), R.id.me_title ) );
	}

	@Test
	public void refreshRefetchesIdsAndNewerEntriesAndTellsNewsChanged()
	{
		// Saves the default zone so the finally block can restore it.
		DateTimeZone zone = DateTimeZone.getDefault();
		// Ahead of UTC, where a local modified date would look newer than the server's.
		DateTimeZone.setDefault( DateTimeZone.forOffsetHours( 5 ) );
		try
		{
			// Starts with only source 10, so adding source 11 later changes the id list that the
			// refresh must fetch.
			SettingsManager.setIntegerSet( Setting.NewsSelected, new HashSet<>( Arrays.asList( 10 ) ) );
			NewsMash news = startActivity( NewsMash.class, null );
			loadedGrid( news );
			// Renames entry 1001 and moves its modified date back one hour, 3,600,000 ms. The
			// server copy then counts as newer and the refresh has to fetch it again.
			DatabaseUtil.executeRawQuery( "UPDATE FeedEntry SET title = 'Old', modifiedDate = modifiedDate - 3600000 WHERE _id = 1001" );
			AtomicBoolean changed = new AtomicBoolean();
			LocalBroadcastManager.getInstance( RuntimeEnvironment.getApplication() ).registerReceiver( new BroadcastReceiver()
			{
				@Override
				public void onReceive( Context context, Intent intent )
				{
					changed.set( true );
				}
			}, new IntentFilter( "BROADCAST_NEWS_CHANGED" ) );

			// Source 11 is added after the first load, so only the refresh can bring its ids in:
			// 51 in all.
			SettingsManager.setIntegerSet( Setting.NewsSelected, new HashSet<>( Arrays.asList( 10, 11 ) ) );
			assertTrue( shadowOf( news ).clickMenuItem( R.id.ab_refresh ) );
			waitFor( changed::get );
			// The refreshed id list is stored under the news_entries key.
			assertEquals( 51, SettingsManager.getIntegerList( Setting.fromKey( "news_entries" ) ).size() );
			RecyclerView grid = loadedGrid( news );
			// The title comes back once the newer server copy has replaced the local "Old".
			waitFor( () -> text( tile( grid, 0 ), R.id.me_title ).equals( "Board approves new school calendar" ) );
			assertEquals( "High school honor roll released", text( tile( grid, 1 ), R.id.me_title ) );
		}
		finally
		{
			// Restored even when an assertion fails, so later tests keep the original zone.
			DateTimeZone.setDefault( zone );
		}
	}

	private static View page( ArticleViewPager pager, int position )
	{
		// Selects the position and takes that page's fragment from the adapter's getItem. Loading
		// has ended once the fragment has a view and shows either a date or a visible error.
		ViewPager viewPager = pager.findViewById( R.id.article_pager );
		viewPager.setCurrentItem( position );
		ArticleFragment article = ( ArticleFragment )( ( FragmentStatePagerAdapter )viewPager.getAdapter() ).getItem( position );
		waitFor( () -> article.getView() != null && ( text( article.getView(), R.id.date ).length() > 0 || article.getView().findViewById( R.id.error ).getVisibility() == View.VISIBLE ) );
		return article.getView();
	}

	@Test
	public void tappedArticleShowsInPagerWithCounterSwipeAndShare()
	{
		RecyclerView grid = loadedGrid( openNews() );
		tile( grid, 0 ).performClick();
		ArticleViewPager pager = startActivity( ArticleViewPager.class, started( ArticleViewPager.class ) );
		View page = page( pager, 0 );
		assertEquals( "Board approves new school calendar", text( page, R.id.title ) );
		assertEquals( "Maple Valley School District", text( page, R.id.orgName ) );
		assertEquals( "District News", text( page, R.id.feedName ) );
		// The label here is a month and day.
		assertEquals( "May 20", text( page, R.id.date ) );
		assertEquals( View.VISIBLE, page.findViewById( R.id.feed_type ).getVisibility() );
		// Picasso delivers its batch after a delay of the looper clock.
		waitFor( () ->
		{
			// Each pass moves the main looper clock on 100 ms, then checks the image again.
			shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 100 ) );
			return page.findViewById( R.id.image ).getVisibility() == View.VISIBLE;
		} );
		// The first menu item shows the position, counting from 1, out of all entries in the mash.
		assertEquals( "1 of 46", shadowOf( pager ).getOptionsMenu().getItem( 0 ).getTitle().toString() );

		View next = page( pager, 1 );
		assertEquals( "Bond election results announced", text( next, R.id.title ) );
		// The e-mail address in the second article's body reaches the WebView as a mailto link.
		assertTrue( shadowOf( ( WebView )next.findViewById( R.id.entry_content ) ).getLastLoadDataWithBaseURL().data
			.contains( "<a href=\"mailto:board@example.com\">board@example.com</a>" ) );
		assertEquals( "2 of 46", shadowOf( pager ).getOptionsMenu().getItem( 0 ).getTitle().toString() );
		assertTrue( shadowOf( pager ).clickMenuItem( R.id.menu_share ) );
		// Sharing starts a chooser, and the real send intent travels inside it as EXTRA_INTENT.
		Intent share = nextStartedActivity().getParcelableExtra( Intent.EXTRA_INTENT );
		// The shared text is the title, a newline, then the district url with /news/ and the entry
		// id, here 1002.
		assertEquals( "Bond election results announced\n" + PLUtil.getDistrictUrl() + "/news/1002", share.getStringExtra( Intent.EXTRA_TEXT ) );
	}

	/** The pager over these entries, opened as the home screen's top stories open it, after the home info loaded. */
	private static ArticleViewPager topStories( Integer... ids )
	{
		HomeScreen home = startActivity( HomeScreen.class, null );
		// The home screen's News label is taken as the sign its info has loaded before the pager
		// starts.
		waitFor( () -> withText( home.getWindow().getDecorView(), "News" ) != null );
		// The first id is the entry shown first; the whole list goes along as topStories.
		return startActivity( ArticleViewPager.class, new Intent().putExtra( "entryID", ids[ 0 ] ).putIntegerArrayListExtra( "topStories", new ArrayList<>( Arrays.asList( ids ) ) ) );
	}

	@Test
	public void articleDateIsTimeTodayThenYesterdayWeekdayOrDay()
	{
		DateTimeZone zone = DateTimeZone.getDefault();
		// A UTC device zone makes the fixed times below give the same labels on every machine.
		DateTimeZone.setDefault( DateTimeZone.UTC );
		try
		{
			ArticleViewPager pager = topStories( 1001 );
			View page = page( pager, 0 );
			ArticleFragment article = ( ArticleFragment )pager.getSupportFragmentManager().getFragments().get( 0 );
			// Posted Monday 2024-05-20 08:00 UTC; the district's zone (Chicago) differs from the device's.
			String[][] cases = { { "2024-05-20T10:00Z", "08:00 AM UTC" }, { "2024-05-21T10:00Z", "Yesterday" },
				{ "2024-05-23T10:00Z", "Monday" }, { "2024-05-28T10:00Z", "May 20" }, { "2026-05-20T10:00Z", "May 20" } };
			// Each case fixes Joda's clock, redraws the page and checks the label, with the fixed
			// time as the failure message. The same day at 10:00 gives the time with its zone. The
			// next day gives "Yesterday", three days on gives the weekday, and a week or even two
			// years later gives "May 20".
			for ( String[] c : cases )
			{
				DateTimeUtils.setCurrentMillisFixed( DateTime.parse( c[ 0 ] ).getMillis() );
				article.populateDisplay();
				assertEquals( c[ 0 ], c[ 1 ], text( page, R.id.date ) );
			}
		}
		finally
		{
			// Returns Joda to the system clock and the saved zone whatever the outcome.
			DateTimeUtils.setCurrentMillisSystem();
			DateTimeZone.setDefault( zone );
		}
	}

	@Test
	public void articleMissingFromDatabaseIsFetchedAndYouTubeVideoPlays()
	{
		// 1068 is fetched when shown, as the query after it proves, and 9999 is the id the server
		// does not know.
		ArticleViewPager pager = topStories( 1068, 9999 );
		View page = page( pager, 0 );
		assertEquals( "Graduation ceremony live stream", text( page, R.id.title ) );
		assertNotNull( DatabaseUtil.queryForId( Article.class, 1068 ) );
		page.findViewById( R.id.play_video ).performClick();
		// The play button starts the YouTube scheme with the video id.
		assertEquals( "vnd.youtube:gR4d2024Vid", nextStartedActivity().getDataString() );
		// An id the server does not know shows the error.
		assertEquals( View.VISIBLE, page( pager, 1 ).findViewById( R.id.error ).getVisibility() );
	}

	@Test
	public void storedArticleWithoutSummaryShowsItsTitleAndTheErrorAndNoIdShowsNothing() throws Exception
	{
		// Feed 12 and article 9998 are created directly in the database, with no server involved.
		Feed feed = Feed.fromJSON( new JSONObject().put( "feedID", 12 ).put( "name", "Notes" ).put( "type", "RSS" ), null );
		Data.getInstance().getFeeds().create( feed );
		Data.getInstance().getArticles().create( Article.fromJSON( new JSONObject().put( "feedEntryID", 9998 ).put( "title", "Draft note" )
			.put( "postedDate", "2024-05-20 08:00:00" ), feed ) );
		// Nulls the summary after creation, leaving a stored article with only a title and a date.
		DatabaseUtil.executeRawQuery( "UPDATE FeedEntry SET summary = NULL WHERE _id = 9998" );
		View page = page( startActivity( ArticleViewPager.class, new Intent().putExtra( "entryID", 9998 )
			.putIntegerArrayListExtra( "topStories", new ArrayList<>( Arrays.asList( 9998 ) ) ) ), 0 );
		assertEquals( "Draft note", text( page, R.id.title ) );
		assertEquals( View.VISIBLE, page.findViewById( R.id.error ).getVisibility() );

		// Without extras the pager has no entry, and no menu item is visible.
		assertFalse( shadowOf( startActivity( ArticleViewPager.class, null ) ).getOptionsMenu().hasVisibleItems() );
	}
}
