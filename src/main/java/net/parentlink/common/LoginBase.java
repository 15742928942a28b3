package net.parentlink.common;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.parentlink.common.util.ApiJsonObjectRequest;
import net.parentlink.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the login screen. The subclass sets the content (with R.id.loginButton) and the
 * usernameField and passwordField; the login button sends them to the server's "Login" call and
 * a successful answer goes through processSuccessfulLogin. The "hideBack" extra hides the up
 * button; a "change district" menu item is shown unless hideChangeDistrict.
 */
public class LoginBase extends PLActivity
{
	protected EditText usernameField;
	protected EditText passwordField;
	protected boolean hideChangeDistrict = false;
	protected Dialog loadingDialog;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		ProgressDialog progress = new ProgressDialog( this );
		progress.setMessage( getString( R.string.loading ) );
		progress.setCancelable( true );
		loadingDialog = progress;

		ActionBar actionBar = getActionBar();
		if ( actionBar != null && getIntent().getBooleanExtra( "hideBack", false ) )
		{
			actionBar.setDisplayHomeAsUpEnabled( false );
		}
	}

	@Override
	protected void onPostCreate( Bundle savedInstanceState )
	{
		super.onPostCreate( savedInstanceState );

		findViewById( R.id.loginButton ).setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				try
				{
					new GetUserData( new JSONObject()
						.put( "username", usernameField.getText().toString().trim() )
						.put( "password", passwordField.getText().toString() ) ).execute();
				}
				catch ( JSONException e )
				{
					showErrorDialog( getString( R.string.error_logging_in ) );
				}
			}
		} );
	}

	/**
	 * Titles the screen with the district's name when no "title" extra names it.
	 */
	protected void setupHeaderText()
	{
		String orgName = PLUtil.getOrgName();
		if ( getIntent().getStringExtra( "title" ) == null && PLUtil.validateString( orgName ) )
		{
			setTitle( orgName );
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		super.onCreateOptionsMenu( menu );

		if ( ! hideChangeDistrict )
		{
			menu.add( Menu.NONE, R.id.menu_change_district, Menu.NONE, R.string.libscreens_change_district )
				.setShowAsAction( MenuItem.SHOW_AS_ACTION_NEVER );
		}

		return true;
	}

	/**
	 * Stores the login of a server answer (token, login id, account, role, login organization)
	 * and tells open screens with the local broadcast "BROADCAST_LOG_IN". Returns null on success,
	 * else the message to show.
	 */
	protected String processSuccessfulLogin( JSONObject loginResult )
	{
		String token = loginResult.optString( "token" );
		if ( PLUtil.validateString( token ) )
		{
			PLUtil.setAuthToken( token );
		}

		if ( ! PLUtil.isLoggedIn() )
		{
			return getString( R.string.error_logging_in );
		}

		String loginID = loginResult.optString( "myID" );
		if ( PLUtil.validateString( loginID ) )
		{
			PLUtil.setLoginID( loginID );
		}

		PLUtil.setMyAccountID( loginResult.optInt( "accountID" ) );
		SettingsManager.setString( Setting.RoleType, loginResult.optString( "roleType" ) );
		SettingsManager.setInteger( Setting.LoginOrganization, loginResult.optInt( "loginOrgID", -1 ) );
		// The account's organizations, which the home screen then follows.
		Set<Integer> myOrgs = new HashSet<Integer>();
		JSONArray orgIDs = loginResult.optJSONArray( "orgIDs" );
		for ( int i = 0; orgIDs != null && i < orgIDs.length(); i++ )
		{
			myOrgs.add( orgIDs.optInt( i ) );
		}
		SettingsManager.setIntegerSet( Setting.MyOrgs, myOrgs );
		PLUtil.sendBroadcast( new Intent( "BROADCAST_LOG_IN" ) );

		return null;
	}

	/** Shows the message in place of the loading dialog. */
	public void showErrorDialog( String message )
	{
		loadingDialog.dismiss();
		PLUtil.getAlertDialogBuilder( this )
			.setTitle( R.string.error )
			.setMessage( message )
			.setNeutralButton( android.R.string.ok, null )
			.show();
	}

	/**
	 * With no arguments: fetches the logged-in user's data ("UserDataGet") once a third-party login
	 * has set the token, and goes on through processSuccessfulLogin; a failure forgets the token.
	 * The login button uses it with the credentials for the "Login" call.
	 */
	public class GetUserData extends AsyncTask<Void, Void, Object>
	{
		private final JSONObject credentials;

		public GetUserData()
		{
			this( null );
		}

		GetUserData( JSONObject credentials )
		{
			this.credentials = credentials;
		}

		@Override
		protected void onPreExecute()
		{
			loadingDialog.show();
		}

		@Override
		protected Object doInBackground( Void... params )
		{
			VolleyFuture<JSONObject> future = new VolleyFuture<JSONObject>();
			ApiJsonObjectRequest request = credentials == null
				? new ApiJsonObjectRequest( PLUtil.HttpMethod.GET, "UserDataGet", null, future )
				: new ApiJsonObjectRequest( PLUtil.HttpMethod.POST, "Login", credentials, future );

			try
			{
				JSONObject response = request.get();
				if ( response.has( "ERROR" ) )
				{
					return response.optString( "ERROR" );
				}

				JSONArray success = response.optJSONArray( "SUCCESS" );
				JSONObject account = success == null ? null : success.optJSONObject( 0 );
				if ( account != null )
				{
					return account;
				}
			}
			catch ( InterruptedException | ExecutionException e )
			{
				PLLog.error( "LoginBase", "Login call failed", e );
			}

			return getString( R.string.error_logging_in );
		}

		@Override
		protected void onPostExecute( Object result )
		{
			if ( loadingDialog.isShowing() )
			{
				loadingDialog.dismiss();
			}

			String error = result instanceof JSONObject ? processSuccessfulLogin( ( JSONObject )result ) : ( String )result;
			if ( error != null )
			{
				if ( credentials == null )
				{
					SettingsManager.delete( Setting.AuthToken );
				}

				showErrorDialog( error );
			}
		}
	}

	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Login";
	}
}
