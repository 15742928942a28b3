/*
 * Builds one shared Volley request queue lazily and downloads files through it. Answers are
 * delivered on a cached thread pool instead of the main thread, so a thread may block on a
 * VolleyFuture while delivery goes on elsewhere. A download writes the body to a ".part" file and
 * then renames it onto the cached file, so the cached path only ever receives a fully written
 * file.
 */
package net.parentlink.common.util;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ExecutorDelivery;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executors;

import net.parentlink.common.PLUtil;

/**
 * The shared request queue (answers are delivered on a background pool, so a background thread
 * may block on a VolleyFuture) and file downloads into the cache directory.
 */
public final class NetworkUtil
{
	private static RequestQueue queue;

	private NetworkUtil()
	{
	}

	/**
	 * Synchronized so that two first callers do not each build and start a queue.
	 */
	public static synchronized RequestQueue getRequestQueue()
	{
		if ( queue == null )
		{
			// No response cache (file requests also disable caching) and four network threads.
			queue = new RequestQueue( new NoCache(), new BasicNetwork( new HurlStack() ), 4,
				new ExecutorDelivery( Executors.newCachedThreadPool() ) );
			queue.start();
		}
		return queue;
	}

	/** Downloads the url into PLUtil.getCachedFile(url), blocking; null on failure. */
	public static File download( String url )
	{
		VolleyFuture<File> future = new VolleyFuture<File>();
		download( url, future );
		// Waits until the request ends. It also returns null when writing or renaming the file
		// fails, because that becomes a ParseError.
		return future.getOrNull();
	}

	/** Starts downloading the url into PLUtil.getCachedFile(url); the future gets the file. */
	public static void download( String url, VolleyFuture<File> future )
	{
		FileRequest request = new FileRequest( url, future );
		// Linking the request lets future.cancel stop it.
		future.setRequest( request );
		getRequestQueue().add( request );
	}

	private static class FileRequest extends Request<File>
	{
		private final VolleyFuture<File> future;

		FileRequest( String url, VolleyFuture<File> future )
		{
			// The future is also the error listener, so a failed download completes it with an
			// error instead of leaving it waiting.
			super( Method.GET, url, future );
			this.future = future;
			setShouldCache( false );
			// 30-second timeout and no retries.
			setRetryPolicy( new DefaultRetryPolicy( 30000, 0, 1f ) );
		}

		@Override
		protected Response<File> parseNetworkResponse( NetworkResponse response )
		{
			// This runs on a network thread, so the file write happens before delivery and off the
			// delivery pool.
			File file = PLUtil.getCachedFile( getUrl() );
			File partial = new File( file.getPath() + ".part" );
			try
			{
				FileOutputStream out = new FileOutputStream( partial );
				try
				{
					out.write( response.data );
				}
				finally
				{
					out.close();
				}
				// A failed rename is treated as a write failure, so the partial file is deleted
				// below.
				if ( ! partial.renameTo( file ) )
					throw new IOException( "Cannot write " + file );
				return Response.success( file, null );
			}
			catch ( IOException e )
			{
				// Removes the half-written ".part" file; a file already at the cached path is left
				// as it was.
				partial.delete();
				return Response.error( new ParseError( e ) );
			}
		}

		@Override
		protected void deliverResponse( File response )
		{
			future.onResponse( response );
		}
	}
}
