package net.parentlink.common.model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Another app a home button opens by its package name.
 */
public class ExternalApp
{
	/**
	 * Starts the installed app, else opens its store page (the web page when no store app).
	 */
	public static void launch( String packageName, Activity activity )
	{
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage( packageName );
		if ( intent != null )
		{
			activity.startActivity( intent );
			return;
		}
		try
		{
			activity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + packageName ) ) );
		}
		catch ( ActivityNotFoundException e )
		{
			activity.startActivity( new Intent( Intent.ACTION_VIEW,
					Uri.parse( "https://play.google.com/store/apps/details?id=" + packageName ) ) );
		}
	}
}
