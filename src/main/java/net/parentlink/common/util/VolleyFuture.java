/*
 * Bridges Volley callbacks and blocking waiters. onResponse, onErrorResponse and cancel each mark
 * the future done and wake every thread waiting in get. All state is read and written under the
 * instance's monitor. cancel returns false once the future is done, and result() turns the final
 * state into a value or an exception.
 */
package net.parentlink.common.util;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.parentlink.common.HttpUnauthorizedException;

/**
 * A Future completed by a Volley request's answer or error. A 401 answer fails it with an
 * ExecutionException whose cause is HttpUnauthorizedException.
 */
public class VolleyFuture<T> implements Future<T>, Response.Listener<T>, Response.ErrorListener
{
	/**
	 * The request that cancel stops. It stays null until setRequest, and until then cancel only
	 * marks the future.
	 */
	private Request<?> request;
	private boolean done;
	private boolean cancelled;
	private T result;
	private VolleyError error;

	public synchronized void setRequest( Request<?> request )
	{
		this.request = request;
	}

	@Override
	public synchronized void onResponse( T response )
	{
		result = response;
		done = true;
		notifyAll();
	}

	@Override
	public synchronized void onErrorResponse( VolleyError volleyError )
	{
		error = volleyError;
		done = true;
		notifyAll();
	}

	@Override
	public synchronized boolean cancel( boolean mayInterruptIfRunning )
	{
		if ( done )
			return false;
		if ( request != null )
			request.cancel();
		cancelled = true;
		done = true;
		notifyAll();
		return true;
	}

	@Override
	public synchronized boolean isCancelled()
	{
		return cancelled;
	}

	@Override
	public synchronized boolean isDone()
	{
		return done;
	}

	@Override
	public synchronized T get() throws InterruptedException, ExecutionException
	{
		// The loop re-checks done after each wakeup, so a spurious wakeup does not return early.
		while ( ! done )
			wait();
		return result();
	}

	@Override
	public synchronized T get( long timeout, TimeUnit unit ) throws InterruptedException, ExecutionException, TimeoutException
	{
		// The deadline is fixed once, so each wakeup waits only the time left. For example, a 5 s
		// timeout woken after 2 s waits at most 3 s more.
		long end = System.currentTimeMillis() + unit.toMillis( timeout );
		while ( ! done )
		{
			long left = end - System.currentTimeMillis();
			if ( left <= 0 )
				throw new TimeoutException();
			wait( left );
		}
		return result();
	}

	/** The answer, or null when the request failed or was cancelled. */
	public T getOrNull()
	{
		try
		{
			return get();
		}
		catch ( Exception e )
		{
			// A failed request, a cancellation, a 401 or an interrupt all end here as null.
			return null;
		}
	}

	private T result() throws ExecutionException
	{
		// Cancellation is checked first, so a cancelled future throws CancellationException even
		// if an answer arrived afterwards.
		if ( cancelled )
			throw new CancellationException();
		if ( error != null )
		{
			// networkResponse is null for errors without an HTTP answer, such as timeouts, and
			// those stay plain VolleyErrors.
			boolean unauthorized = error.networkResponse != null && error.networkResponse.statusCode == 401;
			throw new ExecutionException( unauthorized ? new HttpUnauthorizedException() : error );
		}
		return result;
	}
}
