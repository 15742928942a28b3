/*
 * Saves the push token in the default shared preferences, where getToken reads it back. Also gives
 * subclasses an in-memory record of recent notification keys and a preset notification builder.
 * isDuplicateNotification only reports keys passed earlier to cacheNotification. The record is
 * static, so it is shared by every service instance for the life of the process.
 */
package net.parentlink.common.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.LruCache;

import com.google.firebase.messaging.FirebaseMessagingService;

import net.parentlink.common.PLApplication;
import net.parentlink.common.PLLog;
import net.parentlink.common.R;

/**
 * Base of the push message service: keeps the push token, remembers recent notifications to drop
 * repeats, and builds notifications on the channels "channelNotificationDefault" and
 * "channelNotificationImportant".
 */
public abstract class FirebaseMessageServiceBase extends FirebaseMessagingService
{
	protected static final String TAG = "FirebaseMessageService";

	private static final String TOKEN_KEY = "pushToken";
	/**
	 * Holds up to 50 keys; adding a 51st evicts the least recently used one. A repeat arriving
	 * after 50 newer keys is no longer caught, and each lookup counts as a use.
	 */
	private static final LruCache<String, Boolean> recentNotifications = new LruCache<String, Boolean>( 50 );

	/**
	 * The last push token the service was given, or null.
	 */
	public static String getToken()
	{
		return PreferenceManager.getDefaultSharedPreferences( PLApplication.getContext() ).getString( TOKEN_KEY, null );
	}

	@Override
	public void onNewToken( String token )
	{
		super.onNewToken( token );
		PLLog.debug( TAG, "*** New push token" );
		// apply writes to disk later, but getToken reads the in-memory preferences and sees the
		// new token at once.
		PreferenceManager.getDefaultSharedPreferences( PLApplication.getContext() ).edit().putString( TOKEN_KEY, token ).apply();
	}

	protected boolean isDuplicateNotification( String key )
	{
		return recentNotifications.get( key ) != null;
	}

	protected void cacheNotification( String key )
	{
		recentNotifications.put( key, Boolean.TRUE );
	}

	/**
	 * A builder with the app's icon that clears the notification when tapped.
	 */
	protected Notification.Builder getDefaultBuilder( Context context )
	{
		Notification.Builder builder;
		// Channels exist only from Android O on. Creating them on every build causes no error,
		// since creating an existing channel id only updates its name.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			NotificationManager manager = PLApplication.getNotificationManager();
			manager.createNotificationChannel( new NotificationChannel( "channelNotificationDefault",
				context.getString( R.string.libscreens_channel_default ), NotificationManager.IMPORTANCE_DEFAULT ) );
			manager.createNotificationChannel( new NotificationChannel( "channelNotificationImportant",
				context.getString( R.string.libscreens_channel_important ), NotificationManager.IMPORTANCE_HIGH ) );
			// Builds target the default channel unless the caller changes it.
			builder = new Notification.Builder( context, "channelNotificationDefault" );
		}
		else
		{
			// Before O the builder takes no channel.
			builder = new Notification.Builder( context );
		}

		return builder
			.setSmallIcon( R.drawable.ic_app_logo )
			.setAutoCancel( true )
			.setWhen( System.currentTimeMillis() )
			.setShowWhen( true );
	}
}
