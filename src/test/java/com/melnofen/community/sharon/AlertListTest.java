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
import android.view.ViewGroup;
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

/** Job 15: the alert list of one alert type, as a push notification opens it. */
public class AlertListTest extends AppTestBase
{
	private static AlertList open( String type, int orgID )
	{
		AlertList list = startActivity( AlertList.class, new Intent().putExtra( "alertType", type ).putExtra( "organizationID", orgID ) );
		waitFor( () -> list.getAdapter() != null );
		waitFor( () -> ( ( RecyclerView )list.findViewById( R.id.pl_recycler_view_list ) ).getChildCount() == list.getAdapter().getItemCount() );
		return list;
	}

	private static View row( Activity list, int position )
	{
		return ( ( RecyclerView )list.findViewById( R.id.pl_recycler_view_list ) ).findViewHolderForAdapterPosition( position ).itemView;
	}

	/** The row's shown texts joined by "|", "*" first when bold. */
	private static String text( View row )
	{
		TextView main = row.findViewById( android.R.id.text1 );
		return ( main.getTypeface() != null && main.getTypeface().getStyle() == Typeface.BOLD ? "*" : "" ) + texts( row );
	}

	private static String texts( View v )
	{
		if ( v.getVisibility() != View.VISIBLE )
			return "";
		if ( v instanceof TextView )
			return ( ( TextView )v ).length() > 0 ? "|" + ( ( TextView )v ).getText() : "";
		String s = "";
		for ( int i = 0; v instanceof ViewGroup && i < ( ( ViewGroup )v ).getChildCount(); i++ )
			s += texts( ( ( ViewGroup )v ).getChildAt( i ) );
		return s;
	}

	private static int count( Activity list, String type )
	{
		return shadowOf( list ).getResultIntent().getIntExtra( type, -2 );
	}

	private static JSONArray serverRows( String type ) throws Exception
	{
		return Api.AlertsGet( type, 0, null, 0, new VolleyFuture<JSONObject>() ).get().getJSONObject( "alerts" ).getJSONArray( type );
	}

	private static boolean serverViewed( String type, int index )
	{
		try
		{
			return serverRows( type ).getJSONObject( index ).getBoolean( "viewed" );
		}
		catch ( Exception e )
		{
			throw new AssertionError( e );
		}
	}

	private static void logInParent()
	{
		PLUtil.setAuthToken( "tok-parent" );
		PLUtil.setMyAccountID( 101 );
	}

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
		Data.getInstance().getStreamItems().updateRaw( "INSERT INTO StreamItem (alertType) VALUES (?)", "LowAssignmentScore" );
		AlertList list = open( "LowAssignmentScore", 0 );
		assertEquals( "Low assignment score", list.getTitle() );
		assertEquals( 3, count( list, "LowAssignmentScore" ) );
		// Another student's assignment takes three lines, another student's class or an own
		// assignment two, an own class one; type and grade stand in for a missing description and score.
		int[] layouts = { 3, 2, 2, 1 };
		String[] rows = { "*|Sam Student|US History|Unit 3 Test|55/100", "|Kim Student|Math|D (64%)", "*|Adult Spanish|Oral exam|D", "*|Adult Typing" };
		for ( int i = 0; i < 4; i++ )
		{
			assertEquals( layouts[ i ], ( ( RecyclerView )list.findViewById( R.id.pl_recycler_view_list ) ).findViewHolderForAdapterPosition( i ).getItemViewType() );
			assertEquals( rows[ i ], text( row( list, i ) ) );
		}

		row( list, 0 ).performClick();
		Intent assignment = nextStartedActivity();
		assertEquals( AccountAssignment.class.getName(), assignment.getComponent().getClassName() );
		assertEquals( 6, new JSONObject( assignment.getStringExtra( "assignment" ) ).getInt( "id" ) );
		waitFor( () -> serverViewed( "LowAssignmentScore", 0 ) );
		assertEquals( "|Sam Student|US History|Unit 3 Test|55/100", text( row( list, 0 ) ) );
		assertEquals( 2, count( list, "LowAssignmentScore" ) );

		row( list, 3 ).performClick();
		Intent own = nextStartedActivity();
		assertEquals( AccountClass.class.getName(), own.getComponent().getClassName() );
		assertEquals( 101, own.getIntExtra( "accountID", 0 ) );
		assertTrue( own.getBooleanExtra( "fromAlert", false ) );
		assertEquals( 1, count( list, "LowAssignmentScore" ) );

		confirm( list, R.id.menu_edit );
		waitFor( () -> serverViewed( "LowAssignmentScore", 2 ) );
		assertEquals( 0, count( list, "LowAssignmentScore" ) );
		waitFor( () -> text( row( list, 2 ) ).equals( "|Adult Spanish|Oral exam|D" ) );

		confirm( list, R.id.menu_trash );
		assertTrue( list.isFinishing() );
		assertEquals( -1, count( list, "LowAssignmentScore" ) );
		assertEquals( 0, Data.getInstance().getStreamItems().countOf() );
		waitFor( () ->
		{
			try
			{
				return serverRows( "LowAssignmentScore" ).length() == 0;
			}
			catch ( Exception e )
			{
				throw new AssertionError( e );
			}
		} );
	}

	@Test
	public void cafeteriaRowOpensTheLunchLinkElseTheStudentsAccount()
	{
		logInParent();
		AlertList withLink = open( "CafeteriaBalance", 2 );
		assertEquals( "*|Sam Student|Maple Valley High School|$3.25", text( row( withLink, 0 ) ) );
		row( withLink, 0 ).performClick();
		Intent link = nextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, link.getAction() );
		assertEquals( "https://example.com/mvhs/lunch-balance", link.getDataString() );

		AlertList noLink = open( "CafeteriaBalance", 4 );
		row( noLink, 0 ).performClick();
		Intent account = nextStartedActivity();
		assertEquals( AccountInfo.class.getName(), account.getComponent().getClassName() );
		assertEquals( 105, account.getIntExtra( "accountID", 0 ) );
	}

	@Test
	public void failedLoadLeavesAnEmptyListWithoutBulkActionsOrCount()
	{
		AlertList list = open( "ClassGradeUpdate", 0 );
		assertEquals( 0, list.getAdapter().getItemCount() );
		assertFalse( shadowOf( list ).getOptionsMenu().hasVisibleItems() );
		assertEquals( Activity.RESULT_OK, shadowOf( list ).getResultCode() );
		assertNull( shadowOf( list ).getResultIntent() );
	}
}
