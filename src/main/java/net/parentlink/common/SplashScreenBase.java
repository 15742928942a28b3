package net.parentlink.common;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * The launcher's base: runs setup(), then checkNeedsLogin() off the main thread, then opens the
 * district chooser (no district set), the login (login needed and nobody logged in) or the home
 * screen, and finishes.
 */
public abstract class SplashScreenBase extends Activity
{
	/**
	 * Runs first, on the main thread.
	 */
	protected abstract void setup();

	/**
	 * Runs off the main thread; true when the app must be logged in to be used.
	 */
	protected abstract Boolean checkNeedsLogin();

	protected abstract void goToChooseDistrict();

	protected abstract void goToLogin();

	protected abstract void goToHomeScreen();

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setup();

		new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground( Void... params )
			{
				return checkNeedsLogin();
			}

			@Override
			protected void onPostExecute( Boolean needsLogin )
			{
				if ( ! PLUtil.validateString( PLUtil.getVirtualHost() ) )
				{
					goToChooseDistrict();
				}
				else if ( Boolean.TRUE.equals( needsLogin ) && ! PLUtil.isLoggedIn() )
				{
					goToLogin();
				}
				else
				{
					goToHomeScreen();
				}

				finish();
			}
		}.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
	}
}
