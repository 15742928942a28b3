/*
 * Fetches ads per Location from AdvertisementsGet on a background thread, caches them together
 * with the location's frequency in static maps, and hands copies back on the main thread. The two
 * cache maps are guarded by the class lock, through the synchronized static methods and the
 * synchronized(Advertisement.class) blocks, while callbacks uses its own lock. A caller registers
 * a callback under a tag, and delivery removes it by that tag, so each registration is answered at
 * most once and cancelling before delivery drops the answer.
 */
package net.parentlink.common.model;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.parentlink.common.CustomLink;
import net.parentlink.common.PLUtil;
import net.parentlink.common.util.ApiJsonObjectRequest;
import net.parentlink.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A sponsor's ad, mixed in among articles. Ads and their frequency come from the server per
 * location and are kept in memory until removeCachedAds().
 */
public class Advertisement
{
	public enum Location
	{
		NEWS, TOP_STORIES
	}

	public enum Event
	{
		IMPRESSION
	}

	private static final Map<Location, List<Advertisement>> cachedAds = new EnumMap<>( Location.class );
	private static final Map<Location, Integer> frequencies = new EnumMap<>( Location.class );
	/**
	 * One pending callback per tag. A second load under the same tag before the first answers
	 * replaces the callback: the first result then reaches the new callback, and the second
	 * delivery finds nothing.
	 */
	private static final Map<String, PLUtil.Callback<List<Advertisement>>> callbacks = new HashMap<>();

	private int id;
	private String title;
	private String imageUrl;
	private String thumbnailImageUrl;
	private String url;

	private Advertisement( JSONObject json )
	{
		id = json.optInt( "advertisementID" );
		title = json.optString( "title" );
		imageUrl = json.isNull( "imageUrl" ) ? null : json.optString( "imageUrl" );
		thumbnailImageUrl = json.isNull( "thumbnailImageUrl" ) ? null : json.optString( "thumbnailImageUrl" );
		url = json.optString( "url" );
	}

	public int getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public String getImageUrl()
	{
		return imageUrl;
	}

	public String getThumbnailImageUrl()
	{
		return thumbnailImageUrl;
	}

	/**
	 * Ads are mixed in every this many items; 0 (also before ads were loaded) means none.
	 */
	public static synchronized int getFrequency( Location location )
	{
		Integer frequency = frequencies.get( location );
		return frequency == null ? 0 : frequency;
	}

	/**
	 * Gives the location's ads (a list of the caller's own) to the callback on the main thread,
	 * fetching them when none are cached; nothing is called after cancelLoadAdvertisementsCallback(tag).
	 */
	public static void loadAdvertisementsFromServer( PLUtil.Callback<List<Advertisement>> callback, final Location location, final String tag )
	{
		synchronized ( callbacks )
		{
			// Registered before the work starts, so a cancel issued at any point before delivery
			// suppresses the answer.
			callbacks.put( tag, callback );
		}
		PLUtil.execute( new Runnable()
		{
			@Override
			public void run()
			{
				Exception error = null;
				List<Advertisement> ads;
				synchronized ( Advertisement.class )
				{
					// A cached list, even an empty one, skips the network.
					ads = cachedAds.get( location );
				}
				if ( ads == null )
				{
					try
					{
						JSONObject params = new JSONObject().put( "location", location.name() );
						// get() blocks this worker thread until the response or an error arrives.
						JSONObject json = new ApiJsonObjectRequest( PLUtil.HttpMethod.GET, "AdvertisementsGet", params,
								new VolleyFuture<JSONObject>() ).get();
						ads = new ArrayList<>();
						JSONArray array = json.optJSONArray( "advertisements" );
						// A missing "advertisements" array yields an empty list, which is still
						// cached.
						for ( int i = 0; array != null && i < array.length(); i++ )
						{
							ads.add( new Advertisement( array.getJSONObject( i ) ) );
						}
						synchronized ( Advertisement.class )
						{
							cachedAds.put( location, ads );
							// A missing "frequency" stores 0, so getFrequency reports no ads for
							// the location.
							frequencies.put( location, json.optInt( "frequency" ) );
						}
					}
					catch ( Exception e )
					{
						// On failure nothing is cached and ads stays null, so the next load asks
						// the server again.
						error = e;
					}
				}
				final Exception failure = error;
				// The copy lets callers change their list without touching the cache; it is null
				// only on failure.
				final List<Advertisement> result = ads == null ? null : new ArrayList<>( ads );
				new Handler( Looper.getMainLooper() ).post( new Runnable()
				{
					@Override
					public void run()
					{
						PLUtil.Callback<List<Advertisement>> cb;
						synchronized ( callbacks )
						{
							// Removed rather than read, so the callback answers once and a
							// cancelled tag finds null.
							cb = callbacks.remove( tag );
						}
						if ( cb == null )
						{
							return;
						}
						if ( failure != null )
						{
							cb.onError( failure );
						}
						else
						{
							cb.onSuccess( result );
						}
					}
				} );
			}
		} );
	}

	public static void cancelLoadAdvertisementsCallback( String tag )
	{
		synchronized ( callbacks )
		{
			callbacks.remove( tag );
		}
	}

	public static synchronized void removeCachedAds()
	{
		cachedAds.clear();
		frequencies.clear();
	}

	/**
	 * Opens the ad's page in the app.
	 */
	public static Intent viewDetailIntent( Context context, Advertisement ad )
	{
		Intent intent = new Intent( context, CustomLink.class );
		intent.putExtra( "url", ad.url );
		intent.putExtra( "title", ad.title );
		return intent;
	}
}
