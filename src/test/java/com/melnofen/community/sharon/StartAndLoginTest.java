/*
 * Tests the start-up route through SplashScreen, ChooseDistrict, Login and HomeScreen. Each next
 * screen is read from the intent the previous one started, then started by the test. Stored state
 * in SettingsManager and PLUtil, such as the district host, the auth token and the update times,
 * decides where the splash screen goes, so each test sets it before starting the splash screen.
 * logIn fills the login form, taps the button and returns the message of the dialog that follows
 * the loading dialog, or null when there is none.
 */
package com.melnofen.community.sharon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import java.util.concurrent.atomic.AtomicBoolean;

import net.parentlink.common.CustomLink;
import net.parentlink.common.PLUtil;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppTestBase;

/** Start, log in with user name and password, the login screen's links. */
public class StartAndLoginTest extends AppTestBase
{
	/**
	 * Polls nextStartedActivity until an intent appears. The one-element array lets the lambda
	 * keep the intent it took, since each call removes it from the queue.
	 */
	private static Intent waitForStarted()
	{
		Intent[] next = new Intent[ 1 ];
		waitFor( () -> ( next[ 0 ] = nextStartedActivity() ) != null );
		return next[ 0 ];
	}

	private static String className( Intent intent )
	{
		// Throws if the intent has no explicit component.
		return intent.getComponent().getClassName();
	}

	@Test
	public void firstStartChoosesDistrictThenFetchesInfoAndOpensHome() throws Exception
	{
		// Clearing the default preferences removes the stored district, so the splash screen
		// routes to ChooseDistrict, and this first start raises SharePopupLaunchCount from 0 to 1.
		PreferenceManager.getDefaultSharedPreferences( RuntimeEnvironment.getApplication() ).edit().clear().commit();
		startActivity( SplashScreen.class, null );
		assertEquals( ChooseDistrict.class.getName(), className( waitForStarted() ) );
		assertEquals( 1, SettingsManager.getInteger( Setting.SharePopupLaunchCount, 0 ) );

		ChooseDistrict chooser = startActivity( ChooseDistrict.class, null );
		( ( EditText )chooser.findViewById( R.id.district_address ) ).setText( serverAddress() );
		// Continuing with the test server's address sends the chooser back to SplashScreen, not
		// straight home.
		chooser.findViewById( R.id.district_continue ).performClick();
		assertEquals( SplashScreen.class.getName(), className( waitForStarted() ) );

		startActivity( SplashScreen.class, null );
		// The data file's district neither forces login nor hides public info.
		assertEquals( HomeScreen.class.getName(), className( waitForStarted() ) );
		assertEquals( "Use the user name and password from your school.", SettingsManager.getString( Setting.LoginHelpText, "" ) );
		assertTrue( SettingsManager.getBoolean( Setting.SamlEnabledCommunity, false ) );
		// The second splash start raises the launch count to 2, one per start.
		assertEquals( 2, SettingsManager.getInteger( Setting.SharePopupLaunchCount, 0 ) );
	}

	@Test
	public void forcedLoginOpensLoginUnlessLoggedIn()
	{
		// With school info marked as updated and LoginForced on, the splash screen opens Login
		// with hideBack true.
		PLUtil.setUpdatedTime( PLUtil.Resource.SCHOOL_INFO );
		SettingsManager.setBoolean( Setting.LoginForced, true );
		startActivity( SplashScreen.class, null );
		Intent login = waitForStarted();
		assertEquals( Login.class.getName(), className( login ) );
		assertTrue( login.getBooleanExtra( "hideBack", false ) );

		// Once a token is stored, the same start goes to HomeScreen.
		PLUtil.setAuthToken( "tok-parent" );
		startActivity( SplashScreen.class, null );
		assertEquals( HomeScreen.class.getName(), className( waitForStarted() ) );
	}

	private String logIn( String user, String password, Intent intent )
	{
		Login login = startActivity( Login.class, intent );
		( ( EditText )login.findViewById( R.id.username ) ).setText( user );
		( ( EditText )login.findViewById( R.id.password ) ).setText( password );
		login.findViewById( R.id.loginButton ).performClick();
		// The loading dialog is a ProgressDialog; the answer's message comes in another dialog.
		waitFor( () -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog == false
			&& ShadowAlertDialog.getLatestAlertDialog() != null || login.isFinishing() );
		// The wait ends on a dialog that is not a ProgressDialog or on the screen finishing. If at
		// that point the dialog is null or a ProgressDialog, the login succeeded without a message
		// and null is returned.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || dialog instanceof ProgressDialog ? null : shadowOf( dialog ).getMessage().toString();
	}

	@Test
	public void loginMessagesForBadCredentialsAndNoAccess()
	{
		Context app = RuntimeEnvironment.getApplication();
		assertEquals( app.getString( R.string.invalid_login_info ), logIn( "parent", "wrong", null ) );
		// Dialogs are reset between attempts so the next logIn does not read the previous message.
		ShadowAlertDialog.reset();
		// Admin and teacher accounts each get their own no-access message, and after the three
		// attempts the app is still not logged in.
		assertEquals( app.getString( R.string.no_access_admin ), logIn( "admin", "admin1", null ) );
		ShadowAlertDialog.reset();
		assertEquals( app.getString( R.string.no_access ), logIn( "teacher", "teacher1", null ) );
		assertFalse( PLUtil.isLoggedIn() );
	}

	@Test
	public void loginStoresAccountTellsScreensAndOpensHome()
	{
		AtomicBoolean heard = new AtomicBoolean();
		// The AtomicBoolean serves as a mutable flag that the anonymous receiver can set when
		// BROADCAST_LOG_IN arrives.
		LocalBroadcastManager.getInstance( RuntimeEnvironment.getApplication() ).registerReceiver( new BroadcastReceiver()
		{
			@Override
			public void onReceive( Context context, Intent intent )
			{
				heard.set( true );
			}
		}, new IntentFilter( "BROADCAST_LOG_IN" ) );

		// A successful login shows no message dialog, so logIn returns null, and Login then starts
		// HomeScreen.
		assertNull( logIn( "parent", "parent1", null ) );
		assertEquals( HomeScreen.class.getName(), className( waitForStarted() ) );
		assertTrue( PLUtil.isLoggedIn() );
		assertEquals( "parent", PLUtil.getLoginID() );
		// Login stores the login ID and its organisation ID along with the logged-in state.
		assertEquals( 1, PLUtil.getLoginOrgID() );
		waitFor( heard::get );

		// Opened from the home screen, the login only finishes.
		assertNull( logIn( "student", "student1", new Intent().putExtra( "fromHome", true ) ) );
		// With "fromHome" set, a successful login only finishes Login and starts nothing.
		assertNull( nextStartedActivity() );
	}

	@Test
	public void linksAndChangeDistrict()
	{
		// With HasEula on, the terms text is tapped as well; both links start activities whose url
		// extra is built on https from the current virtual host.
		SettingsManager.setBoolean( Setting.HasEula, true );
		Login login = startActivity( Login.class, null );
		String host = PLUtil.getVirtualHost();

		login.findViewById( R.id.forgotPasswordLink ).performClick();
		Intent forgot = nextStartedActivity();
		assertEquals( CustomLink.class.getName(), className( forgot ) );
		assertEquals( "https://" + host + "/main/login/forgot-password", forgot.getStringExtra( "url" ) );

		login.findViewById( R.id.termsAndConditionsText ).performClick();
		assertEquals( "https://" + host + "/main/login/eula", nextStartedActivity().getStringExtra( "url" ) );

		// Changing the district clears the stored host, so validateString rejects it. The splash
		// screen, started with the intent Login sent, then routes to ChooseDistrict.
		assertTrue( shadowOf( login ).clickMenuItem( R.id.menu_change_district ) );
		assertFalse( PLUtil.validateString( PLUtil.getVirtualHost() ) );
		startActivity( SplashScreen.class, waitForStarted() );
		assertEquals( ChooseDistrict.class.getName(), className( waitForStarted() ) );
	}
}
