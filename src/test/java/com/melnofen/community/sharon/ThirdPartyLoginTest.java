/*
 * Tests Google and Facebook sign-in on the Login screen, and the account chooser shown when one
 * sign-in matches several accounts. Before each test the district's anonymous info is fetched
 * through Api and handed to Data. GET_ACCOUNTS is then granted, and a fresh Login is started into
 * the shared login field. google adds a device account, sets the token GoogleAuthUtil gives for
 * it, taps the button and answers the account picker. facebook taps its button and answers the
 * login page with the given result and intent. message waits for the dialog that replaces the
 * loading dialog, returns its text and resets the dialog record. assertLoggedIn waits for Login to
 * finish and checks that it started HomeScreen for the given user.
 */
package com.melnofen.community.sharon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import net.parentlink.common.PLUtil;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Data;
import net.parentlink.common.util.VolleyFuture;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import testsupport.AppTestBase;

/** Log in with Google or Facebook, and the account chooser. */
public class ThirdPartyLoginTest extends AppTestBase
{
	/**
	 * Set by openLogin before each test; the test that builds its own Login through a controller
	 * uses a separate instance.
	 */
	private Login login;

	@Before
	public void openLogin()
	{
		// The district's anonymous info turns the options on.
		Data.processOrgAnonInfo( Api.OrganizationAnonymousInfoGet( new VolleyFuture<>() ).getOrNull() );
		// Granted before Login is created, so the screen has the permission from its start.
		shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.GET_ACCOUNTS );
		login = startActivity( Login.class, null );
	}

	/** Taps Google and answers the account picker with a device account whose token is the given one. */
	private void google( String account, String token, int resultCode )
	{
		// A null token makes the later token fetch fail, which errorsCancelsAndRetries relies on.
		shadowOf( AccountManager.get( login ) ).addAccount( new Account( account, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE ) );
		GoogleAuthUtil.setToken( account, token );
		login.findViewById( R.id.login_google ).performClick();
		IntentForResult picker = shadowOf( login ).getNextStartedActivityForResult();
		// REQUEST_CODE_GOOGLE_NORMAL marks the account picker, as opposed to
		// GOOGLE_REQ_SIGN_IN_REQUIRED for the consent screen.
		assertEquals( Login.REQUEST_CODE_GOOGLE_NORMAL, picker.requestCode );
		// The account name is sent even with a cancel code, so a cancelled picker is told apart by
		// the code alone.
		shadowOf( login ).receiveResult( picker.intent, resultCode, new Intent().putExtra( AccountManager.KEY_ACCOUNT_NAME, account ) );
	}

	/** Taps Facebook and answers its login page. */
	private void facebook( int resultCode, Intent answer )
	{
		login.findViewById( R.id.login_facebook ).performClick();
		// Facebook's page is started for a result, and answer, possibly null, comes back as its
		// data.
		shadowOf( login ).receiveResult( shadowOf( login ).getNextStartedActivityForResult().intent, resultCode, answer );
	}

	private static String message()
	{
		// ProgressDialog is itself an AlertDialog, so the loading dialog has to be excluded while
		// waiting.
		waitFor( () -> ShadowAlertDialog.getLatestAlertDialog() != null && !( ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog ) );
		String text = shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getMessage().toString();
		// The message replaces the loading dialog.
		assertFalse( ShadowDialog.getShownDialogs().stream().anyMatch( d -> d instanceof ProgressDialog && d.isShowing() ) );
		// The reset makes the next call wait for a new dialog instead of returning this one again.
		ShadowAlertDialog.reset();
		return text;
	}

	private void assertLoggedIn( String loginID )
	{
		// Waits for Login to finish, then expects HomeScreen as the next started activity and the
		// stored login ID.
		waitFor( login::isFinishing );
		assertEquals( HomeScreen.class.getName(), nextStartedActivity().getComponent().getClassName() );
		assertEquals( loginID, PLUtil.getLoginID() );
		assertTrue( PLUtil.isLoggedIn() );
	}

	@Test
	public void optionsFollowTheSettings()
	{
		// With the fetched anonymous info, all three options are visible and the SAML option reads
		// "District Sign-On".
		View options = login.findViewById( R.id.third_party_options );
		assertEquals( View.VISIBLE, options.getVisibility() );
		assertEquals( "District Sign-On", ( ( TextView )login.findViewById( R.id.login_saml_text_view ) ).getText().toString() );
		for ( int id : new int[] { R.id.login_saml, R.id.login_google, R.id.login_facebook } )
		{
			assertEquals( View.VISIBLE, login.findViewById( id ).getVisibility() );
		}

		// Turning off all three settings hides the whole options block on a newly started Login;
		// the Login already open is not checked again.
		for ( Setting setting : new Setting[] { Setting.SamlEnabledCommunity, Setting.GoogleLogin, Setting.FacebookLogin } )
		{
			SettingsManager.setBoolean( setting, false );
		}
		assertEquals( View.GONE, startActivity( Login.class, null ).findViewById( R.id.third_party_options ).getVisibility() );
	}

	@Test
	public void googleWithOneLinkedAccountLogsIn()
	{
		// The token "g-parent" matches one account, so the login completes without a chooser.
		google( "pat@example.org", "g-parent", Activity.RESULT_OK );
		// A second tap while the first runs starts nothing.
		login.findViewById( R.id.login_google ).performClick();
		// While the first login runs, the Google button starts no second picker.
		assertNull( shadowOf( login ).getNextStartedActivityForResult() );
		assertLoggedIn( "parent" );
	}

	@Test
	public void facebookWithTwoLinkedAccountsShowsChooser()
	{
		// "fb-family" matches two accounts, so a chooser dialog appears. It is recognised by
		// R.id.third_party_note, whose parent holds the note and one row per account.
		facebook( Activity.RESULT_OK, new Intent().putExtra( "access_token", "fb-family" ) );
		waitFor( () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById( R.id.third_party_note ) != null );
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( login.getString( R.string.choose_an_account ), shadowOf( chooser ).getTitle().toString() );
		ViewGroup rows = ( ViewGroup )chooser.findViewById( R.id.third_party_note ).getParent();
		// Three children are the note plus two account rows, which is why the loop starts at 1.
		assertEquals( 3, rows.getChildCount() );
		View student = null;
		StringBuilder seen = new StringBuilder();
		for ( int i = 1; i < rows.getChildCount(); i++ )
		{
			ViewGroup content = rows.getChildAt( i ).findViewById( R.id.content );
			for ( int j = 0; j < content.getChildCount(); j++ )
			{
				// Every text in a row is joined with '|', so the checks below see name, role and
				// organisations in order.
				seen.append( ( ( TextView )content.getChildAt( j ) ).getText() ).append( '|' );
			}
			if ( "Sam Student".equals( ( ( TextView )content.findViewById( R.id.account_name ) ).getText().toString() ) )
			{
				student = content;
			}
		}
		assertTrue( seen.toString(), seen.toString().contains( "Pat Parent|PARENT|Maple Valley School District|Maple Valley High School|Elm Street Elementary|" ) );
		assertTrue( seen.toString(), seen.toString().contains( "Sam Student|STUDENT|Maple Valley High School|" ) );

		// Tapping the student row closes the chooser and logs in as "student".
		student.performClick();
		assertFalse( chooser.isShowing() );
		assertLoggedIn( "student" );
	}

	@Test
	public void errorsCancelsAndRetries()
	{
		// A token linked to no account gives the message asserted next.
		facebook( Activity.RESULT_OK, new Intent().putExtra( "access_token", "fb-nobody" ) );
		assertEquals( "No account is linked to this Facebook sign-in.", message() );

		// A cancelled Facebook login changes nothing; a failed one says so.
		facebook( Activity.RESULT_CANCELED, null );
		// Idling runs any queued main-thread work, so an absent dialog afterwards means none was
		// shown.
		shadowOf( Looper.getMainLooper() ).idle();
		assertNull( ShadowAlertDialog.getLatestAlertDialog() );
		// An "error" extra in an OK result is reported as Facebook being unavailable.
		facebook( Activity.RESULT_OK, new Intent().putExtra( "error", "down" ) );
		assertTrue( message().startsWith( "Facebook is currently unavailable." ) );

		// A failed token fetch says so and frees the Google button.
		google( "ada@example.org", null, Activity.RESULT_OK );
		// A null token from the fetch ends in error_logging_in.
		assertEquals( login.getString( R.string.error_logging_in ), message() );
		// The button is tapped until it starts a picker again, because it is freed only once the
		// failure is handled. The new picker is then cancelled, which shows no dialog.
		waitFor( () -> login.findViewById( R.id.login_google ).performClick() && shadowOf( login ).peekNextStartedActivityForResult() != null );
		shadowOf( login ).receiveResult( shadowOf( login ).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null );
		assertNull( ShadowAlertDialog.getLatestAlertDialog() );

		// A cancelled picker frees the Google button; an account without app access is refused and forgotten.
		google( "ada@example.org", "g-admin", Activity.RESULT_CANCELED );
		// "g-admin" belongs to an admin account, which is refused with no_access_admin and leaves
		// the app logged out.
		google( "ada@example.org", "g-admin", Activity.RESULT_OK );
		assertEquals( login.getString( R.string.no_access_admin ), message() );
		assertFalse( PLUtil.isLoggedIn() );

		// With the host changed so that requests fail, even the two-account token ends in
		// error_logging_in.
		PLUtil.setVirtualHost( "http://127.0.0.1:1" );
		facebook( Activity.RESULT_OK, new Intent().putExtra( "access_token", "fb-family" ) );
		assertEquals( login.getString( R.string.error_logging_in ), message() );
	}

	@Test
	public void googleConsentIsAskedThenTheTokenFetchedAgain()
	{
		Intent consent = new Intent( "consent" );
		// Putting a UserRecoverableAuthException into GoogleAuthUtil's static results map makes
		// the token fetch for this account ask for consent through the exception's intent.
		ReflectionHelpers.<Map<String, Object>>getStaticField( GoogleAuthUtil.class, "results" ).put( "sam@example.org", new UserRecoverableAuthException( "consent", consent ) );
		shadowOf( AccountManager.get( login ) ).addAccount( new Account( "sam@example.org", GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE ) );
		IntentForResult[] asked = new IntentForResult[ 1 ];
		// A cancelled consent frees the Google button; asked again, it is given.
		for ( int result : new int[] { Activity.RESULT_CANCELED, Activity.RESULT_OK } )
		{
			login.findViewById( R.id.login_google ).performClick();
			shadowOf( login ).receiveResult( shadowOf( login ).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra( AccountManager.KEY_ACCOUNT_NAME, "sam@example.org" ) );
			// In each round the consent request arrives under GOOGLE_REQ_SIGN_IN_REQUIRED. Only
			// the first round answers it, with a cancel, after which the button works again for
			// the second round.
			waitFor( () -> ( asked[ 0 ] = shadowOf( login ).getNextStartedActivityForResult() ) != null );
			assertEquals( Login.GOOGLE_REQ_SIGN_IN_REQUIRED, asked[ 0 ].requestCode );
			if ( result == Activity.RESULT_CANCELED )
				shadowOf( login ).receiveResult( consent, result, null );
		}

		// Once a token is set, answering the pending consent with OK fetches the token again and
		// logs in as "student".
		GoogleAuthUtil.setToken( "sam@example.org", "g-student" );
		shadowOf( login ).receiveResult( consent, Activity.RESULT_OK, null );
		assertLoggedIn( "student" );
	}

	@Test
	public void aTokenThatArrivesAfterTheScreenIsDestroyedIsDropped() throws Exception
	{
		ActivityController<Login> controller = Robolectric.buildActivity( Login.class ).setup();
		Login gone = controller.get();
		shadowOf( AccountManager.get( gone ) ).addAccount( new Account( "pat@example.org", GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE ) );
		GoogleAuthUtil.setToken( "pat@example.org", "g-parent" );
		gone.findViewById( R.id.login_google ).performClick();
		CountDownLatch fetched = new CountDownLatch( 1 );
		// The token fetch waits until the screen is destroyed (e.g. rotated).
		synchronized ( GoogleAuthUtil.class )
		{
			// The picker is answered and the screen destroyed while GoogleAuthUtil's class lock is
			// held.
			shadowOf( gone ).receiveResult( shadowOf( gone ).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra( AccountManager.KEY_ACCOUNT_NAME, "pat@example.org" ) );
			// The latch is counted down by a task queued on AsyncTask's serial executor, so
			// awaiting it waits for the tasks queued there before it.
			AsyncTask.SERIAL_EXECUTOR.execute( fetched::countDown );
			controller.pause().stop().destroy();
		}
		fetched.await();
		// After the fetch, idling delivers any posted result; no dialog may be showing, so the
		// late token leads to nothing on the destroyed screen.
		shadowOf( Looper.getMainLooper() ).idle();
		assertFalse( ShadowDialog.getShownDialogs().stream().anyMatch( Dialog::isShowing ) );
	}
}
