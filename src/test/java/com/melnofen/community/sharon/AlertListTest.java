/*
 * Drives the AlertList screen. open starts it with an alert type and organization id and waits
 * until every adapter item has a row view. text renders one row as a compact string, tap clicks a
 * row and returns the next started intent, and count reads the unread total the screen puts in its
 * result intent. The main case logs in a parent and seeds one stream item. It then checks the row
 * layouts, that a tap marks a row read both on screen and on the server (polled through
 * serverRows), and that the edit and trash menu actions mark all rows read and then delete them.
 * Other cases cover the target of a cafeteria balance row and a load that ends empty.
 */
package com.melnofen.community.sharon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import net.parentlink.common.AccountAssignment;
import net.parentlink.common.AccountClass;
import net.parentlink.common.AccountInfo;
import net.parentlink.common.PLUtil;
import net.parentlink.common.model.Data;
import net.parentlink.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppTestBase;

/** The alert list of one alert type, as a push notification opens it. */
public class AlertListTest extends AppTestBase
{
	/**
	 * Both conditions are needed because text and tap use findViewHolderForAdapterPosition, which
	 * gives null for a position whose row has not been laid out yet.
	 */
	private static AlertList open( String type, int orgID )
	{
		AlertList list = startActivity( AlertList.class, new Intent().putExtra( "alertType", type ).putExtra( "organizationID", orgID ) );
		RecyclerView rows = list.findViewById( R.id.pl_recycler_view_list );
		waitFor( () -> list.getAdapter() != null && rows.getChildCount() == list.getAdapter().getItemCount() );
		return list;
	}

	/** The row's layout (its lines), "*" when bold, and its shown texts after "|". */
	private static String text( Activity list, int position )
	{
		// The row's view type comes first, so rows of different layouts compare differently; e.g.
		// "3*|Sam Student|..." is view type 3 with a bold first line.
		RecyclerView.ViewHolder row = ( ( RecyclerView )list.findViewById( R.id.pl_recycler_view_list ) ).findViewHolderForAdapterPosition( position );
		Typeface main = ( ( TextView )row.itemView.findViewById( android.R.id.text1 ) ).getTypeface();
		// The star needs the style to equal BOLD exactly, so a bold-italic typeface gets no star.
		String s = row.getItemViewType() + ( main != null && main.getStyle() == Typeface.BOLD ? "*" : "" );
		for ( int id : new int[] { android.R.id.text1, android.R.id.text2, R.id.text3, R.id.detailText } )
		{
			TextView t = row.itemView.findViewById( id );
			// A view that is absent from the layout, hidden, or empty adds nothing, so the string
			// lists only what is shown, in the fixed order text1, text2, text3, detailText.
			s += t != null && t.getVisibility() == View.VISIBLE && t.length() > 0 ? "|" + t.getText() : "";
		}
		return s;
	}

	/** Taps the row and gives the screen it starts. */
	private static Intent tap( Activity list, int position )
	{
		( ( RecyclerView )list.findViewById( R.id.pl_recycler_view_list ) ).findViewHolderForAdapterPosition( position ).itemView.performClick();
		return nextStartedActivity();
	}

	private static int count( Activity list )
	{
		// -2 is the fallback for an absent extra, which keeps it apart from real counts and from
		// the -1 set after deleting; a null result intent makes this throw.
		return shadowOf( list ).getResultIntent().getIntExtra( "LowAssignmentScore", -2 );
	}

	private static JSONArray serverRows()
	{
		try
		{
			// Checked exceptions from get and the JSON calls become an AssertionError, so callers,
			// including the waitFor conditions, need no try block.
			return Api.AlertsGet( "LowAssignmentScore", 0, null, 0, new VolleyFuture<JSONObject>() ).get().getJSONObject( "alerts" ).getJSONArray( "LowAssignmentScore" );
		}
		catch ( Exception e )
		{
			throw new AssertionError( e );
		}
	}

	/**
	 * Account 101 is the id that the parent's own class row later carries as its accountID extra.
	 */
	private static void logInParent()
	{
		PLUtil.setAuthToken( "tok-parent" );
		PLUtil.setMyAccountID( 101 );
	}

	/**
	 * The visibility check comes first, so a hidden bulk action fails here instead of being
	 * clicked; after the dialog is accepted, draining the main looper lets posted work run before
	 * the caller asserts.
	 */
	private static void confirm( Activity list, int menuItem )
	{
		assertTrue( shadowOf( list ).getOptionsMenu().findItem( menuItem ).isVisible() );
		shadowOf( list ).clickMenuItem( menuItem );
		ShadowAlertDialog.getLatestAlertDialog().getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		shadowOf( Looper.getMainLooper() ).idle();
	}

	@Test
	public void lowScoresShowRowsByKindAndAreMarkedReadThenDeleted() throws Exception
	{
		logInParent();
		// The local stream item of this alert type lets the trash step show local rows are
		// removed: countOf must drop to 0.
		Data.getInstance().getStreamItems().updateRaw( "INSERT INTO StreamItem (alertType) VALUES (?)", "LowAssignmentScore" );
		AlertList list = open( "LowAssignmentScore", 0 );
		assertEquals( "Low assignment score", list.getTitle() );
		// Three of the four rows are unread; each unread row tapped lowers the count by one.
		assertEquals( 3, count( list ) );
		// Lines: another's assignment 3, another's class or an own assignment 2, an own class 1.
		String[] rows = { "3*|Sam Student|US History|Unit 3 Test|55/100", "2|Kim Student|Math|D (64%)", "2*|Adult Spanish|Oral exam|D", "1*|Adult Typing" };
		for ( int i = 0; i < 4; i++ )
			assertEquals( rows[ i ], text( list, i ) );

		// Row 0 is unread. The tap opens the assignment with the row's JSON (id 6), the server
		// copy turns viewed, the star goes, and the count falls from 3 to 2.
		Intent assignment = tap( list, 0 );
		assertEquals( AccountAssignment.class.getName(), assignment.getComponent().getClassName() );
		assertEquals( 6, new JSONObject( assignment.getStringExtra( "assignment" ) ).getInt( "id" ) );
		waitFor( () -> serverRows().optJSONObject( 0 ).optBoolean( "viewed" ) );
		assertEquals( "3|Sam Student|US History|Unit 3 Test|55/100", text( list, 0 ) );
		assertEquals( 2, count( list ) );
		// A row already read, tapped, leaves the count.
		tap( list, 1 );
		assertEquals( 2, count( list ) );

		// Row 3 is the parent's own class (view type 1), so it opens AccountClass with account 101
		// and fromAlert set; the count falls from 2 to 1.
		Intent own = tap( list, 3 );
		assertEquals( AccountClass.class.getName(), own.getComponent().getClassName() );
		assertEquals( 101, own.getIntExtra( "accountID", 0 ) );
		assertTrue( own.getBooleanExtra( "fromAlert", false ) );
		assertEquals( 1, count( list ) );

		// Mark-all-read: row 2, the only one still bold, is polled until the server shows it
		// viewed and its star goes; the count falls from 1 to 0.
		confirm( list, R.id.menu_edit );
		waitFor( () -> serverRows().optJSONObject( 2 ).optBoolean( "viewed" ) );
		assertEquals( 0, count( list ) );
		waitFor( () -> text( list, 2 ).equals( "2|Adult Spanish|Oral exam|D" ) );

		// Trash finishes the screen with -1 as the count and removes both the local stream item
		// and every server row.
		confirm( list, R.id.menu_trash );
		assertTrue( list.isFinishing() );
		assertEquals( -1, count( list ) );
		assertEquals( 0, Data.getInstance().getStreamItems().countOf() );
		waitFor( () -> serverRows().length() == 0 );
	}

	@Test
	public void cafeteriaRowOpensTheLunchLinkElseTheStudentsAccount()
	{
		logInParent();
		// Organization 2's cafeteria row has a lunch link, so its tap gives a VIEW intent for it;
		// organization 4's row has none and opens the student's account, id 105.
		AlertList withLink = open( "CafeteriaBalance", 2 );
		assertEquals( "2*|Sam Student|Maple Valley High School|$3.25", text( withLink, 0 ) );
		Intent link = tap( withLink, 0 );
		assertEquals( Intent.ACTION_VIEW, link.getAction() );
		assertEquals( "https://example.com/mvhs/lunch-balance", link.getDataString() );

		Intent account = tap( open( "CafeteriaBalance", 4 ), 0 );
		assertEquals( AccountInfo.class.getName(), account.getComponent().getClassName() );
		assertEquals( 105, account.getIntExtra( "accountID", 0 ) );
	}

	@Test
	public void failedLoadLeavesAnEmptyListWithoutBulkActionsOrCount()
	{
		// Unlike the other cases this one does not log in. The list ends empty, no menu item is
		// visible, and no result intent is set, so count would throw here.
		AlertList list = open( "ClassGradeUpdate", 0 );
		assertEquals( 0, list.getAdapter().getItemCount() );
		assertFalse( shadowOf( list ).getOptionsMenu().hasVisibleItems() );
		assertNull( shadowOf( list ).getResultIntent() );
	}
}
