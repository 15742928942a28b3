/*
 * Exercises the Resources screen. This covers its grid of folder, file and link tiles, deeper
 * folders, opening files in another app or CustomLink, and PDF downloads. It also covers the
 * messages for empty or missing content, refresh, and the organization chooser. Helpers read tile
 * titles and icon resource ids from the grid's children, tap a tile by its title, and wait for a
 * started activity. Screens are opened from the intent the previous screen started, so extras pass
 * as in the app. open waits for the expected tile count before anything reads the grid.
 */
package com.melnofen.community.sharon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.List;

import net.parentlink.common.CustomLink;
import net.parentlink.common.PLUtil;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Data;
import net.parentlink.common.model.DistrictResource;
import net.parentlink.common.model.Organization;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppTestBase;

/** Resources of an organization, folders, files, PDFs, organization choice. */
public class ResourcesTest extends AppTestBase
{
	private static View find( View view, String text )
	{
		// contentEquals compares the CharSequence itself, so the text matches without converting
		// it to a String.
		if ( view instanceof TextView && text.contentEquals( ( ( TextView )view ).getText() ) )
			return view;
		for ( int i = 0; view instanceof ViewGroup && i < ( ( ViewGroup )view ).getChildCount(); i++ )
		{
			View found = find( ( ( ViewGroup )view ).getChildAt( i ), text );
			if ( found != null )
				return found;
		}
		return null;
	}

	private static List<String> tiles( Resources screen )
	{
		// Reads only the grid's child views, so it counts laid-out tiles, not adapter items.
		List<String> names = new ArrayList<>();
		ViewGroup grid = screen.findViewById( R.id.mash );
		for ( int i = 0; i < grid.getChildCount(); i++ )
			names.add( ( ( TextView )grid.getChildAt( i ).findViewById( R.id.me_title ) ).getText().toString() );
		return names;
	}

	private static Resources open( Intent intent, int count )
	{
		Resources screen = startActivity( Resources.class, intent );
		// Until the count matches, the grid may still be empty or partly filled.
		waitFor( () -> tiles( screen ).size() == count );
		return screen;
	}

	@Test
	public void homeButtonOpensRootFolderInOrder()
	{
		HomeScreen home = startActivity( HomeScreen.class, null );
		waitFor( () -> find( home.getWindow().getDecorView(), "Resources" ) != null );
		find( home.getWindow().getDecorView(), "Resources" ).performClick();
		Intent intent = nextStartedActivity();
		// The district's root folder has three entries.
		Resources screen = open( intent, 3 );
		assertEquals( List.of( "Board Policies", "Student Handbook", "Bell Schedule" ), tiles( screen ) );
		assertEquals( "Maple Valley School District", screen.getTitle().toString() );
		// Opening the district's root stores its id, 1, as the last organization whose resources
		// were shown.
		assertEquals( 1, SettingsManager.getInteger( Setting.LastResourcesOrgID, 0 ) );
		// Tiles without a cover image show an icon by kind.
		assertEquals( List.of( R.drawable.resourceicon_folder, R.drawable.p_d_f, R.drawable.link ), List.of( icon( screen, 0 ), icon( screen, 1 ), icon( screen, 2 ) ) );
	}

	private static int icon( Resources screen, int tile )
	{
		ViewGroup grid = screen.findViewById( R.id.mash );
		// getCreatedFromResId gives the drawable resource the icon was made from.
		return shadowOf( ( ( ImageView )grid.getChildAt( tile ).findViewById( R.id.background ) ).getDrawable() ).getCreatedFromResId();
	}

	private static Intent waitForStarted()
	{
		Intent[] next = new Intent[ 1 ];
		// The array lets the lambda hand back the intent it took from the queue.
		waitFor( () -> ( next[ 0 ] = nextStartedActivity() ) != null );
		return next[ 0 ];
	}

	private static void tap( Resources screen, String name )
	{
		ViewGroup grid = screen.findViewById( R.id.mash );
		// A missing name gives index -1, so getChildAt returns null and the click throws, failing
		// the test.
		grid.getChildAt( tiles( screen ).indexOf( name ) ).performClick();
	}

	private static Intent org( int id )
	{
		// Carries the id under the key the Resources screen reads for its organization.
		return new Intent().putExtra( Resources.ORGANIZATION_ID_KEY, id );
	}

	@Test
	public void foldersOpenDeeperScreensAndFilesOpenInAnAppOrCustomLink() throws Exception
	{
		// Tapping a folder starts a new Resources screen for it. Two levels down, Archive holds
		// six files.
		tap( open( null, 3 ), "Board Policies" );
		Resources folder = open( nextStartedActivity(), 2 );
		assertEquals( "Board Policies", folder.getTitle().toString() );
		assertEquals( List.of( "Policy 5000", "Archive" ), tiles( folder ) );
		tap( folder, "Archive" );
		Resources archive = open( nextStartedActivity(), 6 );
		// File icons by the type that AttachType gives the file's MIME type.
		assertEquals( List.of( R.drawable.document_text, R.drawable.presentation, R.drawable.zip, R.drawable.audio, R.drawable.video, R.drawable.document_text ),
			List.of( icon( archive, 0 ), icon( archive, 1 ), icon( archive, 2 ), icon( archive, 3 ), icon( archive, 4 ), icon( archive, 5 ) ) );
		// The download url is built from the test server's address and the file path.
		String url = serverAddress() + "/files/dresscode.doc";

		// No app takes a .doc here, so the link opens in CustomLink.
		tap( archive, "Old Dress Code" );
		Intent link = waitForStarted();
		assertEquals( CustomLink.class.getName(), link.getComponent().getClassName() );
		assertEquals( url, link.getStringExtra( "url" ) );

		// Registers an activity with a VIEW filter for application/msword, so the second tap finds
		// an app for the file.
		ComponentName viewer = new ComponentName( "org.example.viewer", "org.example.viewer.View" );
		IntentFilter filter = new IntentFilter( Intent.ACTION_VIEW );
		filter.addDataType( "application/msword" );
		shadowOf( archive.getPackageManager() ).addActivityIfNotPresent( viewer );
		shadowOf( archive.getPackageManager() ).addIntentFilterForActivity( viewer, filter );
		tap( archive, "Old Dress Code" );
		Intent view = waitForStarted();
		assertEquals( Intent.ACTION_VIEW, view.getAction() );
		assertEquals( "application/msword", view.getType() );
		// The file goes to the viewer as a content URI rather than the server url.
		assertEquals( "content", view.getData().getScheme() );

		// A link without a file type, too, opens in CustomLink.
		tap( open( null, 3 ), "Bell Schedule" );
		assertEquals( "https://example.com/mvsd/bells", waitForStarted().getStringExtra( "url" ) );
	}

	@Test
	public void pdfDownloadOpensTheFileOrTellsOfTheFailure() throws Exception
	{
		Resources screen = open( null, 3 );
		JSONObject json = new JSONObject().put( "linkID", 61 ).put( "name", "Student Handbook" )
			.put( "url", serverAddress() + "/files/handbook.pdf" );
		// Calls the download directly with a resource built from JSON and no organization.
		screen.downloadPdfResource( DistrictResource.fromJSON( json, null ) );
		Intent pdf = waitForStarted();
		assertEquals( "application/pdf", pdf.getType() );
		assertEquals( "Student Handbook", pdf.getStringExtra( Intent.EXTRA_TITLE ) );
		// The downloaded PDF is cached under its url.
		assertTrue( PLUtil.getCachedFile( json.getString( "url" ) ).length() > 0 );

		// Reuses the JSON with a url for which the server has no file.
		screen.downloadPdfResource( DistrictResource.fromJSON( json.put( "url", serverAddress() + "/files/none.pdf" ), null ) );
		// A ProgressDialog is itself an AlertDialog, so the wait skips it until the error dialog
		// appears.
		waitFor( () -> ShadowAlertDialog.getLatestAlertDialog() != null && ! ( ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog ) );
		assertEquals( screen.getString( R.string.error_downloading_resource ), shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getMessage() );
	}

	private static void message( Resources screen, int id )
	{
		TextView text = screen.findViewById( android.R.id.text1 );
		// Waits until the message view shows exactly the given string resource.
		waitFor( () -> screen.getString( id ).contentEquals( text.getText() ) );
	}

	@Test
	public void loginOrgThenEmptyFolderAndNoOrganizationMessages()
	{
		// Without an organization id the login organization is shown.
		SettingsManager.setInteger( Setting.LoginOrganization, 2 );
		Resources root = open( null, 2 );
		assertEquals( List.of( "Forms", "Course Catalog" ), tiles( root ) );
		// The catalog's cover image is loaded in place of an icon.
		ImageView cover = ( ( ViewGroup )root.findViewById( R.id.mash ) ).getChildAt( 1 ).findViewById( R.id.background );
		// A BitmapDrawable shows the cover picture has replaced the kind icon.
		waitFor( () -> cover.getDrawable() instanceof BitmapDrawable );
		tap( root, "Forms" );
		// The Forms folder has no entries, so the screen shows the empty-collection message.
		message( startActivity( Resources.class, nextStartedActivity() ), R.string.collection_empty );

		// The cached list of organizations with resources is empty and not stale.
		SettingsManager.setIntegerList( Setting.OrgsWithResources, new ArrayList<>() );
		// Marks the links resource as just updated, so the empty list counts as current and is not
		// refetched.
		PLUtil.setUpdatedTime( PLUtil.Resource.LINKS, "RESOURCES" );
		Resources none = startActivity( Resources.class, null );
		message( none, R.string.no_sources );
		// An organization chosen from the settings opens although none is shown.
		choose( none, Activity.RESULT_OK, org( 2 ) );
		// The choice leads through the home screen, with launchActivity naming Resources.
		assertEquals( "Resources", nextStartedActivity().getStringExtra( "launchActivity" ) );
	}

	@Test
	public void refreshDeletesResourcesTheServerNoLongerLists() throws Exception
	{
		open( null, 3 );
		Dao<DistrictResource, Integer> dao = Data.getInstance().getResources();
		Organization district = Data.getInstance().getOrganizations().queryForId( 1 );
		// Adds resource 99 to the district's cached entries directly.
		dao.create( DistrictResource.fromJSON( new JSONObject().put( "linkID", 99 ).put( "name", "Gone" ), district ) );
		// Cached folders are read as they are until refreshed.
		Resources cached = open( null, 4 );
		assertTrue( tiles( cached ).contains( "Gone" ) );
		shadowOf( cached ).clickMenuItem( R.id.ab_refresh );
		// After the refresh only the server's three entries remain, and entry 99 is gone from the
		// database.
		waitFor( () -> tiles( cached ).size() == 3 );
		assertNull( dao.queryForId( 99 ) );
	}

	/** Opens the organization chooser from the menu and hands its result back to the screen. */
	private static Intent choose( Resources screen, int result, Intent data )
	{
		// The settings item starts the chooser; its result is then handed back as if the chooser
		// had finished.
		shadowOf( screen ).clickMenuItem( R.id.menu_settings );
		Intent choose = nextStartedActivity();
		shadowOf( screen ).receiveResult( choose, result, data );
		return choose;
	}

	@Test
	public void choosingAnotherOrganizationRestartsAtItsRoot()
	{
		Resources screen = open( null, 3 );
		// Neither a cancel nor choosing the organization already shown starts any screen.
		choose( screen, Activity.RESULT_CANCELED, null );
		choose( screen, Activity.RESULT_OK, org( 1 ) );
		assertNull( nextStartedActivity() );

		// The intent the menu started is used to run the real chooser list.
		OrgChooser chooser = startActivity( OrgChooser.class, choose( screen, Activity.RESULT_CANCELED, null ) );
		ListView list = chooser.findViewById( android.R.id.list );
		assertEquals( 2, list.getCount() );
		assertEquals( "Maple Valley High School", list.getItemAtPosition( 1 ) );
		// Picks row 1, the high school.
		list.performItemClick( null, 1, 1 );
		choose( screen, Activity.RESULT_OK, shadowOf( chooser ).getResultIntent() );
		Intent home = nextStartedActivity();
		assertEquals( "Resources", home.getStringExtra( "launchActivity" ) );
		// The home screen reads launchActivity and starts Resources for the chosen organization.
		startActivity( HomeScreen.class, home );
		Resources other = open( nextStartedActivity(), 2 );
		assertEquals( "Maple Valley High School", other.getTitle().toString() );
	}
}
