// Stand-in for the Facebook SDK's LoginManager. No Facebook page is shown: a login reports at once
// the result it was told to give with setNextResult (a token: success with that access token,
// which is what the district server checks; null: cancelled) or setNextError.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager
{
	private static final LoginManager instance = new LoginManager();
	private static String nextToken;
	private static FacebookException nextError;
	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance()
	{
		return instance;
	}

	public static void setNextResult( String token )
	{
		nextToken = token;
		nextError = null;
	}

	public static void setNextError( FacebookException error )
	{
		nextToken = null;
		nextError = error;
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
		this.callback = callback;
	}

	public void logInWithReadPermissions( Activity activity, Collection<String> permissions )
	{
		if ( callback == null )
		{
			return;
		}

		if ( nextError != null )
		{
			callback.onError( nextError );
		}
		else if ( nextToken == null )
		{
			callback.onCancel();
		}
		else
		{
			AccessToken.setCurrentAccessToken( new AccessToken( nextToken ) );
			callback.onSuccess( new LoginResult() );
		}
	}
}
