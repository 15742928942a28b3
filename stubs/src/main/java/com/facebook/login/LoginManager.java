// Stand-in for the Facebook SDK's LoginManager. No Facebook page is built: a login starts, for a
// result, the page the SDK would open (action com.facebook.LOGIN); the answer to it, given to the
// CallbackManager, reports success with its "access_token" extra (the token the district server
// checks), an error with its "error" extra, or else a cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager
{
	public static final int REQUEST_CODE = 64206;
	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance()
	{
		return instance;
	}

	public void logOut()
	{
		AccessToken.setCurrentAccessToken( null );
	}

	public void setLoginBehavior( LoginBehavior behavior )
	{
		// Web login is the only behaviour the stand-in has.
	}

	public void registerCallback( CallbackManager manager, FacebookCallback<LoginResult> callback )
	{
		( ( Callbacks )manager ).callback = callback;
	}

	public void logInWithReadPermissions( Activity activity, Collection<String> permissions )
	{
		activity.startActivityForResult( new Intent( "com.facebook.LOGIN" )
			.putStringArrayListExtra( "permissions", new ArrayList<>( permissions ) ), REQUEST_CODE );
	}

	/** The CallbackManager: hands the login page's answer to the registered callback. */
	public static class Callbacks implements CallbackManager
	{
		FacebookCallback<LoginResult> callback;

		@Override
		public boolean onActivityResult( int requestCode, int resultCode, Intent data )
		{
			if ( requestCode != REQUEST_CODE || callback == null )
			{
				return false;
			}

			String token = data == null ? null : data.getStringExtra( "access_token" );
			if ( data != null && data.hasExtra( "error" ) )
			{
				callback.onError( new FacebookException( data.getStringExtra( "error" ) ) );
			}
			else if ( resultCode != Activity.RESULT_OK || token == null )
			{
				callback.onCancel();
			}
			else
			{
				AccessToken.setCurrentAccessToken( new AccessToken( token ) );
				callback.onSuccess( new LoginResult() );
			}

			return true;
		}
	}
}
