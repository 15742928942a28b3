package net.parentlink.common;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The app's Application (named in the manifest); gives the library its context.
 */
public class PLApplication extends Application
{
	private static Context context;

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext()
	{
		return context;
	}

	public static NotificationManager getNotificationManager()
	{
		return ( NotificationManager )context.getSystemService( Context.NOTIFICATION_SERVICE );
	}
}
