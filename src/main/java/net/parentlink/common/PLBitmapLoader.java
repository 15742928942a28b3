package net.parentlink.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;

import net.parentlink.common.util.NetworkUtil;

/**
 * Loads the image at a url off the main thread, scaled down near the wanted size, into an
 * ImageView, and calls back with the url and the bitmap (null when it failed):
 * {@code PLBitmapLoader.getLoader( url, w, h ).intoImageView( iv ).withCache( c ).load( cb )}.
 */
public class PLBitmapLoader
{
	private final String url;
	private final int width;
	private final int height;
	private ImageView imageView;
	private LruCache<String, Bitmap> cache;
	private Activity activity;
	private AsyncTask<Void, Void, Bitmap> task;

	private PLBitmapLoader( String url, int width, int height )
	{
		this.url = url;
		this.width = width;
		this.height = height;
	}

	public static PLBitmapLoader getLoader( String url, int width, int height )
	{
		return new PLBitmapLoader( url, width, height );
	}

	public PLBitmapLoader intoImageView( ImageView imageView )
	{
		this.imageView = imageView;
		return this;
	}

	public PLBitmapLoader withCache( LruCache<String, Bitmap> cache )
	{
		this.cache = cache;
		return this;
	}

	/**
	 * Nothing is delivered once this activity is finishing.
	 */
	public PLBitmapLoader withActivity( Activity activity )
	{
		this.activity = activity;
		return this;
	}

	public PLBitmapLoader load()
	{
		return load( null );
	}

	public PLBitmapLoader load( final PLUtil.BitmapLoadedCallback callback )
	{
		Bitmap cached = cache == null ? null : cache.get( url );
		if ( cached != null )
		{
			deliver( cached, callback );
			return this;
		}

		task = new AsyncTask<Void, Void, Bitmap>()
		{
			@Override
			protected Bitmap doInBackground( Void... params )
			{
				File file = NetworkUtil.download( url );
				return file == null ? null : decode( file.getPath() );
			}

			@Override
			protected void onPostExecute( Bitmap bitmap )
			{
				if ( bitmap != null && cache != null )
				{
					cache.put( url, bitmap );
				}

				if ( activity == null || ! activity.isFinishing() )
				{
					deliver( bitmap, callback );
				}
			}
		}.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );

		return this;
	}

	/**
	 * Stops a load still running; its result is then not delivered.
	 */
	public void cancel()
	{
		if ( task != null )
		{
			task.cancel( true );
		}
	}

	private void deliver( Bitmap bitmap, PLUtil.BitmapLoadedCallback callback )
	{
		if ( bitmap != null && imageView != null )
		{
			imageView.setImageBitmap( bitmap );
		}

		if ( callback != null )
		{
			callback.bitmapLoaded( url, bitmap );
		}
	}

	private Bitmap decode( String path )
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( path, options );

		int sample = 1;
		while ( width > 0 && height > 0 &&
			options.outWidth / ( sample * 2 ) >= width && options.outHeight / ( sample * 2 ) >= height )
		{
			sample *= 2;
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile( path, options );
	}
}
