package net.parentlink.common;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;

import net.parentlink.common.util.NetworkUtil;

/**
 * Base of every screen: the title from the "title" extra, an up button that closes the screen,
 * an analytics view on start and file downloads with an optional progress dialog.
 */
public abstract class PLActivity extends FragmentActivity
{
	protected Menu action_menu;

	/**
	 * The name sent as an analytics view when the screen starts; an empty name sends none.
	 */
	protected abstract String getAnalyticsViewTitle();

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		String title = getIntent().getStringExtra( "title" );
		if ( title != null )
		{
			setTitle( title );
		}

		ActionBar actionBar = getActionBar();
		if ( actionBar != null )
		{
			actionBar.setDisplayHomeAsUpEnabled( true );
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		String view = getAnalyticsViewTitle();
		if ( PLUtil.validateString( view ) )
		{
			PLUtil.analyticsSendView( view );
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		if ( item.getItemId() == android.R.id.home )
		{
			finish();
			return true;
		}

		return super.onOptionsItemSelected( item );
	}

	/**
	 * Returns a task (not started) that downloads the url to PLUtil.getCachedFile(url) and then
	 * calls onDownloadUrlComplete, or onDownloadUrlCancelled when the progress dialog is cancelled.
	 * Without overwrite a file already cached counts as downloaded.
	 */
	public AsyncTask<Void, Void, Boolean> downloadUrl( final String url, final boolean showProgress,
		final boolean cancelable, final boolean overwrite )
	{
		return new AsyncTask<Void, Void, Boolean>()
		{
			private ProgressDialog progress;

			@Override
			protected void onPreExecute()
			{
				if ( showProgress )
				{
					progress = new ProgressDialog( PLActivity.this );
					progress.setMessage( getString( R.string.loading ) );
					progress.setCancelable( cancelable );
					progress.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialog )
						{
							cancel( true );
						}
					} );
					progress.show();
				}
			}

			@Override
			protected Boolean doInBackground( Void... params )
			{
				File cached = PLUtil.getCachedFile( url );
				if ( ! overwrite && cached != null && cached.exists() && cached.length() > 0 )
				{
					return true;
				}

				return NetworkUtil.download( url ) != null;
			}

			@Override
			protected void onPostExecute( Boolean success )
			{
				dismiss();
				onDownloadUrlComplete( url, success );
			}

			@Override
			protected void onCancelled()
			{
				dismiss();
				onDownloadUrlCancelled( url );
			}

			private void dismiss()
			{
				if ( progress != null && progress.isShowing() )
				{
					progress.dismiss();
				}
			}
		};
	}

	/**
	 * Called on the main thread when a downloadUrl task ends.
	 */
	public void onDownloadUrlComplete( String url, boolean success )
	{
	}

	/**
	 * Called on the main thread when a downloadUrl task was cancelled.
	 */
	public void onDownloadUrlCancelled( String url )
	{
	}
}
