// Stand-in for the Facebook SDK's CallbackManager: the activity passes it every result, and it
// reports the login page's answer to the callback registered with the LoginManager.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public interface CallbackManager
{
	boolean onActivityResult( int requestCode, int resultCode, Intent data );

	class Factory
	{
		public static CallbackManager create()
		{
			return new LoginManager.Callbacks();
		}
	}
}
