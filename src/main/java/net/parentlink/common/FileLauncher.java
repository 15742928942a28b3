package net.parentlink.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import net.parentlink.common.util.NetworkUtil;
import net.parentlink.common.util.ToastUtil;

/**
 * Downloads a file (when the callback asks for it) and opens it with an app that handles its
 * type; the callback hears of each way that can fail.
 */
public class FileLauncher extends AsyncTask<Void, Void, Object>
{
	public interface FileLauncherCallback
	{
		/**
		 * True to download the file and open the copy, else the url itself is opened.
		 */
		Boolean shouldDownloadFile();

		/**
		 * True when the callback handled the failure, else an error message is shown.
		 */
		boolean exceptionThrown( Exception e );

		void noFileTypeHandlerFound();

		/**
		 * True when the callback handled it, else an error message is shown.
		 */
		boolean noPotentialActivities();
	}

	private final String url;
	private final Activity activity;
	private final FileLauncherCallback callback;

	public FileLauncher( String url, Activity activity, FileLauncherCallback callback )
	{
		this.url = url;
		this.activity = activity;
		this.callback = callback;
	}

	@Override
	protected Object doInBackground( Void... params )
	{
		if ( ! Boolean.TRUE.equals( callback.shouldDownloadFile() ) )
		{
			return Uri.parse( url );
		}

		File file = NetworkUtil.download( url );
		if ( file == null )
		{
			return new IOException( "Download failed: " + url );
		}

		return FileProvider.getUriForFile( activity, activity.getPackageName() + ".fileprovider", file );
	}

	@Override
	protected void onPostExecute( Object result )
	{
		if ( result instanceof Exception )
		{
			failed( ( Exception )result );
			return;
		}

		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
			MimeTypeMap.getFileExtensionFromUrl( url ).toLowerCase( Locale.US ) );
		if ( type == null )
		{
			callback.noFileTypeHandlerFound();
			return;
		}

		Intent intent = new Intent( Intent.ACTION_VIEW );
		intent.setDataAndType( ( Uri )result, type );
		intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
		if ( activity.getPackageManager().queryIntentActivities( intent, 0 ).isEmpty() )
		{
			if ( ! callback.noPotentialActivities() )
			{
				ToastUtil.showToast( activity, R.string.error_downloading_resource );
			}
			return;
		}

		try
		{
			activity.startActivity( intent );
		}
		catch ( RuntimeException e )
		{
			failed( e );
		}
	}

	private void failed( Exception e )
	{
		PLLog.error( "FileLauncher", "Could not open " + url, e );
		if ( ! callback.exceptionThrown( e ) )
		{
			ToastUtil.showToast( activity, R.string.error_downloading_resource );
		}
	}
}
