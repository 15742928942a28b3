/*
 * Drives the login screen: password login through LoginBase, plus SAML, Google and Facebook
 * options that settings switch on. Google sign-in goes from googleLogin through an optional
 * GET_ACCOUNTS request, the account picker, lookupGoogleAccount and GetGoogleTokenTask, with a
 * possible consent screen and retry, into ThirdPartyLoginTask; Facebook's callback also ends in
 * that task. The task posts the token to the server and then stores a single account, shows a
 * chooser for several, or shows an error. googleLoggingIn blocks a second Google attempt until a
 * path clears it.
 */
package com.melnofen.community.sharon;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.innovattic.font.FontTextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;

import net.parentlink.common.CustomLink;
import net.parentlink.common.LoginBase;
import net.parentlink.common.PLApplication;
import net.parentlink.common.PLLog;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.util.ApiJsonObjectRequest;
import net.parentlink.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class Login extends LoginBase
{
	private AlertDialog accountChooserDialog;
	/**
	 * Request codes for the account picker and the Google consent screen; onActivityResult tells
	 * their results apart by them.
	 */
	public static final int REQUEST_CODE_GOOGLE_NORMAL = 46645;
	public static final int GOOGLE_REQ_SIGN_IN_REQUIRED = 55664;
	private String googleAccountName;
	private Account googleAccount;
	/**
	 * True from a Google button press until that attempt ends; googleLogin ignores presses while
	 * it is set.
	 */
	private boolean googleLoggingIn = false;
	private CallbackManager mFacebookCallbackManager;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.login );
		setupHeaderText();

		String helpText = SettingsManager.getString( Setting.LoginHelpText, "" );
		// The help text view is shown only when the LoginHelpText setting passes
		// PLUtil.validateString.
		if ( PLUtil.validateString( helpText ) )
		{
			( ( TextView )findViewById( R.id.helpText ) ).setText( helpText );
			findViewById( R.id.helpText ).setVisibility( View.VISIBLE );
		}

		usernameField = ( EditText )findViewById( R.id.username );
		passwordField = ( EditText )findViewById( R.id.password );

		String loginID = PLUtil.getLoginID();
		if ( PLUtil.validateString( loginID ) )
		{
			usernameField.setText( loginID );
		}

		final boolean isSamlEnabled = SettingsManager.getBoolean( Setting.SamlEnabledCommunity, false );
		final boolean isGoogleEnabled = SettingsManager.getBoolean( Setting.GoogleLogin, false );
		final boolean isFacebookEnabled = SettingsManager.getBoolean( Setting.FacebookLogin, false );

		// Third-party options appear only outside the parent app and only when at least one of
		// SAML, Google or Facebook is enabled; each enabled one reveals its own button.
		if ( ! PLUtil.isParentApp() &&
				( isSamlEnabled || isGoogleEnabled || isFacebookEnabled ) )
		{
			View thirdPartyOptions = findViewById( R.id.third_party_options );
			thirdPartyOptions.setVisibility( View.VISIBLE );

			if ( isSamlEnabled )
			{
				thirdPartyOptions.findViewById( R.id.login_saml ).setVisibility( View.VISIBLE );
				( ( FontTextView )thirdPartyOptions.findViewById( R.id.login_saml_text_view ) ).setText(
					SettingsManager.getString( Setting.SamlSsoLabel, "Single Sign-On" ) );
			}

			if ( isGoogleEnabled )
			{
				thirdPartyOptions.findViewById( R.id.login_google ).setVisibility( View.VISIBLE );
			}

			if ( isFacebookEnabled )
			{
				thirdPartyOptions.findViewById( R.id.login_facebook ).setVisibility( View.VISIBLE );
				FacebookSdk.sdkInitialize( PLApplication.getContext() );
			}

			// Keep the keyboard hidden so the third party links stay visible
			getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
		}

		final Button loginButton = ( Button )findViewById( R.id.loginButton );
		passwordField.setOnEditorActionListener( new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
			{
				if ( actionId == EditorInfo.IME_ACTION_DONE )
				{
					loginButton.performClick();
				}

				// Returning false leaves the event unconsumed, so the keyboard's default Done
				// handling still runs after the click.
				return false;
			}
		} );

		boolean isBranded = PLUtil.isBranded();
		boolean fromHomeScreen = getIntent().getBooleanExtra( "fromHomeScreen", false );
		// hideChangeDistrict is true when the app is branded or the screen was opened with
		// fromHomeScreen set.
		hideChangeDistrict = isBranded || fromHomeScreen;

		// The setting defaults to true, so the link shows unless turned off; it opens the host's
		// forgot-password page in CustomLink, and otherwise it is removed from the layout.
		if ( SettingsManager.getBoolean( Setting.ShowForgotPassword, true ) )
		{
			findViewById( R.id.forgotPasswordLink ).setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					Intent intent = new Intent( Login.this, CustomLink.class );
					intent.putExtra( "url", "https://" + PLUtil.getVirtualHost() + "/main/login/forgot-password" );
					intent.putExtra( "title", "Login" );
					startActivity( intent );
				}
			} );
		}
		else
		{
			findViewById( R.id.forgotPasswordLink ).setVisibility( View.GONE );
		}

		if ( SettingsManager.getBoolean( Setting.HasEula, false ) )
		{
			findViewById( R.id.termsAndConditionsText ).setVisibility( View.VISIBLE );
			findViewById( R.id.termsAndConditionsText ).setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					Intent intent = new Intent( Login.this, CustomLink.class );
					intent.putExtra( "url", "https://" + PLUtil.getVirtualHost() + "/main/login/eula" );
					intent.putExtra( "title", "Login" );
					startActivity( intent );
				}
			} );
		}

		// Logs out any earlier Facebook session and sets web-only login before registering the
		// callback; results return through onActivityResult, which feeds mFacebookCallbackManager.
		FacebookSdk.sdkInitialize( PLApplication.getContext() );
		mFacebookCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().logOut();
		LoginManager.getInstance().setLoginBehavior( LoginBehavior.WEB_ONLY );
		LoginManager.getInstance().registerCallback( mFacebookCallbackManager,
			new FacebookCallback<LoginResult>()
			{
				@Override
				public void onSuccess( LoginResult loginResult )
				{
					// Needs no token parameter: ThirdPartyLoginTask reads the current Facebook
					// access token itself.
					new ThirdPartyLoginTask().execute( "FACEBOOK" );
				}

				@Override
				public void onCancel()
				{
					PLLog.error( "Facebook login cancelled." );
				}

				@Override
				public void onError( FacebookException exception )
				{
					PLUtil.getAlertDialogBuilder( Login.this )
						.setTitle( R.string.error )
						.setMessage( "Facebook is currently unavailable. Please choose another method or try again later." )
						.setNeutralButton( android.R.string.ok, null )
						.show();
				}
			} );
	}


	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Change district runs for its menu item, and for the home button only when public info is
		// off and the app is not branded; any other item goes to the superclass.
		if ( item.getItemId() == R.id.menu_change_district ||
				( ( item.getItemId() == android.R.id.home ) &&
					! PLUtil.isPublicInfoEnabled() && ! PLUtil.isBranded() ) )
		{
			PLUtil.changeDistrict( this );
		}
		else
		{
			return super.onOptionsItemSelected( item );
		}

		return true;
	}

	@Override
	protected String processSuccessfulLogin( JSONObject loginResult )
	{
		String error = null;
		// Returns the error text to show, or null when the login went through; LoginBase's
		// processing runs only when the server sets canLoginToCommunityApp.
		if ( loginResult.optBoolean( "canLoginToCommunityApp" ) )
		{
			error = super.processSuccessfulLogin( loginResult );

			if ( error == null )
			{
				// Force displayed pages to update
				PLUtil.clearUpdatedTime( PLUtil.Resource.INBOX );

				// Register GCM
				final Context loginActivity = this;
				PLUtil.execute( new Runnable()
				{
					@Override
					public void run()
					{
						Api.GcmTokenRegister( loginActivity );
					}
				} );

				// Display home screen
				if ( !getIntent().getBooleanExtra( "fromHome", false ) )
				{
					Intent intent = new Intent( this, HomeScreen.class );
					intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
					startActivity( intent );
				}

				Login.this.finish();
				PLUtil.analyticsTrackEvent( this, "Log in" );
			}
		}
		else
		{
			JSONArray roleTypeArray = loginResult.optJSONArray( "roleTypes" );
			if ( roleTypeArray != null )
			{
				boolean isAdmin = false;
				// Every entry is scanned, so an ADMIN anywhere counts: roleTypes ["STAFF","ADMIN"]
				// gives no_access_admin, ["STAFF"] gives no_access, and a missing array gives
				// invalid_login_info.
				for ( int i = 0; i < roleTypeArray.length(); i++ )
				{
					if ( "ADMIN".equals( roleTypeArray.optString( i ) ) )
					{
						isAdmin = true;
					}
				}

				error = getString( isAdmin == true ? R.string.no_access_admin : R.string.no_access );
				PLUtil.analyticsTrackEvent( this, "Invalid role type" );
			}
			else
			{
				error = getString( R.string.invalid_login_info );
				PLUtil.analyticsTrackEvent( this, "Invalid credentials" );
			}
		}

		return error;
	}

	/**
	 * Being static, this task holds no implicit reference to the screen, only the WeakReference,
	 * and requests a token with the profile and email scopes for the picked account.
	 */
	private static class GetGoogleTokenTask extends AsyncTask<Void, Void, String>
	{
		WeakReference<Activity> activity;
		Account account;
		// Set once the consent screen is started; its result retries or ends the attempt.
		boolean consentAsked;

		GetGoogleTokenTask( Activity activity, Account account )
		{
			this.activity = new WeakReference<Activity>( activity );
			this.account = account;
		}

		@Override
		protected String doInBackground( Void... unused )
		{
			String token = null;
			String emailAddress = account.name;

			try
			{
				String currentScope = "oauth2:profile email";
				// Runs on the background thread; the token is set only if getToken returns, so
				// every caught exception leaves it null.
				token = GoogleAuthUtil.getToken( activity.get().getApplicationContext(), emailAddress, currentScope );
			}
			catch ( IOException exception )
			{
				PLLog.error( exception.getMessage() );
			}
			catch ( UserRecoverableAuthException exception )
			{
				// Let the user resolve the problem; the token is requested again in onActivityResult
				Activity current = activity.get();
				if ( current != null )
				{
					consentAsked = true;
					current.startActivityForResult( exception.getIntent(), GOOGLE_REQ_SIGN_IN_REQUIRED );
				}
			}
			catch ( GoogleAuthException exception )
			{
				PLLog.error( exception.getMessage() );
			}

			return token;
		}

		@Override
		protected void onPostExecute( String token )
		{
			// A null or empty token ends the attempt here with the error dialog, and frees the
			// Google button, unless the consent screen was started. A screen destroyed meanwhile
			// (e.g. rotated) is left alone.
			Login activity = ( Login )this.activity.get();
			if ( activity == null || activity.isDestroyed() )
			{
				return;
			}
			if ( token != null && ! token.isEmpty() )
			{
				// This static task creates the inner ThirdPartyLoginTask through the activity
				// instance and passes the token as its second parameter.
				activity.new ThirdPartyLoginTask().execute( "GOOGLE", token );
			}
			else if ( ! consentAsked )
			{
				activity.googleLoggingIn = false;
				activity.showErrorDialog( activity.getString( R.string.error_logging_in ) );
			}
		}
	}

	/**
	 * Inner task that shows loadingDialog and makes a blocking server login on the background
	 * thread. It yields null for an unknown type, a String error, a JSONObject for one account, or
	 * a JSONArray for several.
	 */
	private class ThirdPartyLoginTask extends AsyncTask<String, Void, Object>
	{
		String type;

		protected void onPreExecute()
		{
			// Cancelling the loading dialog cancels this task with interruption; onPostExecute
			// removes the listener once the task completes.
			loadingDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialogInterface )
				{
					cancel( true );
					dialogInterface.dismiss();
				}
			} );

			loadingDialog.show();
		}

		protected Object doInBackground( String... params )
		{
			ApiJsonObjectRequest request = null;

			// The first parameter picks the service; Google needs its token as the second
			// parameter, while Facebook reads the current access token from the SDK.
			switch ( params[ 0 ] )
			{
				case "FACEBOOK":
					type = "Facebook";
					request = Api.FacebookLogin(
						AccessToken.getCurrentAccessToken().getToken(), new VolleyFuture<JSONObject>() );
					break;
				case "GOOGLE":
					type = "Google";
					request = Api.GoogleLogin( params[ 1 ], new VolleyFuture<JSONObject>() );
					break;
				default:
					return null;
			}

			try
			{
				// Blocks this background thread until the future completes; an interruption or a
				// failed request becomes the generic error_logging_in message.
				JSONObject response = request.get();

				// An ERROR key wins over any SUCCESS content, and its text is shown as it stands.
				if ( response.has( "ERROR" ) )
				{
					return response.optString( "ERROR" );
				}

				JSONArray successArray = response.optJSONArray( "SUCCESS" );

				// More than one SUCCESS entry means several matching accounts: length 2 returns
				// the whole array for the chooser, while length 1 returns its first object.
				if ( successArray.length() > 1 )
				{
					return successArray;
				}

				return successArray.optJSONObject( 0 );
			}
			catch ( InterruptedException | ExecutionException e )
			{
				return getString( R.string.error_logging_in );
			}
		}

		protected void onPostExecute( Object result )
		{
			loadingDialog.setOnCancelListener( null );

			String errorMessage = null;

			if ( result == null )
			{
				errorMessage = getString( R.string.loading_error );
			}
			else if ( result instanceof String )
			{
				errorMessage = ( String )result;
			}
			else if ( result instanceof JSONObject )
			{
				setAccountData( ( JSONObject )result );
			}
			else if ( result instanceof JSONArray )
			{
				JSONArray json = ( JSONArray )result;
				showAccountSelectionDialog( json, type );
			}

			if ( errorMessage != null )
			{
				showErrorDialog( errorMessage );
			}

			// Cleared after every outcome, Facebook ones included, so the Google button works
			// again.
			googleLoggingIn = false;
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		// Every activity result also goes to the Facebook callback manager, because Facebook login
		// reports back through here.
		mFacebookCallbackManager.onActivityResult( requestCode, resultCode, data );

		switch ( requestCode )
		{
			// Picker result: the chosen name is matched to a device Account before the token task
			// starts; a cancelled picker ends the attempt.
			case REQUEST_CODE_GOOGLE_NORMAL:
				if ( resultCode == RESULT_OK )
				{
					googleAccountName = data.getStringExtra(
						AccountManager.KEY_ACCOUNT_NAME );

					lookupGoogleAccount();
					new GetGoogleTokenTask( this, googleAccount ).execute();
				}
				else
				{
					googleLoggingIn = false;
				}

				break;
			// Consent result: on OK the token for the same account is requested again; otherwise
			// the attempt ends.
			case GOOGLE_REQ_SIGN_IN_REQUIRED:
				if ( resultCode == RESULT_OK )
				{
					new GetGoogleTokenTask( this, googleAccount ).execute();
				}
				else
				{
					googleLoggingIn = false;
				}

				break;
		}
	}

	public void facebookLogin( View v )
	{
		PLUtil.analyticsSendView( "Login - Facebook" );

		// Logging out first makes each press start a new Facebook login asking for the email
		// permission; the outcome arrives in the callback registered in onCreate.
		LoginManager.getInstance().logOut();

		LoginManager.getInstance().logInWithReadPermissions(
			this, PLUtil.newArrayList( "email" ) );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions,
		int[] grantResults )
	{
		switch ( requestCode )
		{
			case MY_PERMISSIONS_REQUEST_GET_ACCOUNTS:
			{
				// An empty grantResults array counts as denied and ends the Google attempt.
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					pickGoogleAccount();
				}
				else
				{
					googleLoggingIn = false;
				}
			}
		}
	}

	/**
	 * Click handler for the Google button; the flag set here stays on through the permission,
	 * picker, consent and server steps, so repeated taps are ignored.
	 */
	public void googleLogin( View v )
	{
		if ( ! googleLoggingIn )
		{
			googleLoggingIn = true;

			if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.GET_ACCOUNTS )
					!= PackageManager.PERMISSION_GRANTED )
			{
				// onRequestPermissionsResult checks for this request code.
				ActivityCompat.requestPermissions( this,
						new String[]{ android.Manifest.permission.GET_ACCOUNTS },
						MY_PERMISSIONS_REQUEST_GET_ACCOUNTS );
			}
			else
			{
				pickGoogleAccount();
			}
		}
	}

	private static final int MY_PERMISSIONS_REQUEST_GET_ACCOUNTS = 0;

	private void pickGoogleAccount()
	{
		// Limits the picker to Google accounts and always prompts, even with one account; the
		// result returns with REQUEST_CODE_GOOGLE_NORMAL.
		startActivityForResult( AccountPicker.newChooseAccountIntent( null, null,
			new String[] { GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE }, true,
			null, null, null, null ), REQUEST_CODE_GOOGLE_NORMAL );
	}

	/**
	 * Finds the device account whose name equals the picked name; with duplicates the last match
	 * wins, and with no match googleAccount keeps its earlier value.
	 */
	private void lookupGoogleAccount()
	{
		AccountManager accountManager = AccountManager.get( this );
		Account[] allAccounts = accountManager.getAccounts();

		for ( Account account : allAccounts )
		{
			if ( account.name.equals( googleAccountName ) )
			{
				googleAccount = account;
			}
		}
	}

	/**
	 * Click handler for a chooser row; each row's tag holds that account's JSON, set in
	 * showAccountSelectionDialog.
	 */
	public void thirdPartyAccountSelected( View v )
	{
		if ( accountChooserDialog != null )
		{
			accountChooserDialog.dismiss();
		}

		setAccountData( ( JSONObject )v.getTag() );
	}

	/**
	 * Stores the account's token and myID as the auth token and login ID, then starts
	 * LoginBase.GetUserData.
	 */
	public void setAccountData( JSONObject json )
	{
		PLUtil.setAuthToken( json.optString( "token" ) );
		PLUtil.setLoginID( json.optString( "myID" ) );
		new LoginBase.GetUserData().execute();
	}

	public void showAccountSelectionDialog( JSONArray accounts, String type )
	{
		PLUtil.analyticsSendView( "Log in - Third Party - Choose Account" );

		// The chooser replaces the loading dialog, so that dialog is dismissed if it is still
		// showing.
		if ( loadingDialog.isShowing() )
		{
			loadingDialog.dismiss();
		}

		ViewGroup dialogContent = ( ViewGroup )getLayoutInflater().inflate(
			R.layout.third_party_account_selection, null, false );

		TextView note = ( TextView )dialogContent.findViewById( R.id.third_party_note );
		note.setText( getString( R.string.third_party_multiple_account_chooser_description, type ) );

		for ( int i = 0; i < accounts.length(); i++ )
		{
			JSONObject account = accounts.optJSONObject( i );

			if ( account != null )
			{
				View accountView = getLayoutInflater().inflate(
					R.layout.list_row_3rd_party_login, dialogContent, false );

				View content = accountView.findViewById( R.id.content );
				// The tag lets thirdPartyAccountSelected recover this account's JSON when the row
				// is clicked.
				content.setTag( account );

				TextView name = ( TextView )content.findViewById( R.id.account_name );
				name.setText( account.optString( "name" ) );
				TextView role = ( TextView )content.findViewById( R.id.account_role );
				role.setText( account.optString( "roleType" ) );

				JSONArray orgs = account.optJSONArray( "orgNames" );

				// Adds one secondary text line inside the row for each organization name.
				for ( int j = 0; j < orgs.length(); j++ )
				{
					TextView organization = ( TextView )getLayoutInflater().inflate(
						R.layout.text_secondary, ( ViewGroup )accountView, false );
					organization.setText( orgs.optString( j ) );

					( ( ViewGroup )content ).addView( organization );
				}

				( ( ViewGroup )dialogContent.getChildAt( 0 ) ).addView( accountView );
			}
		}

		accountChooserDialog = PLUtil.getAlertDialogBuilder( this )
			.setTitle( getString( R.string.choose_an_account ) )
			.setView( dialogContent )
			.create();

		accountChooserDialog.show();
	}
}
