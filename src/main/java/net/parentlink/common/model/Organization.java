/*
 * Stores organizations in the "Organization" table and hands them to callers.
 * loadOrganizationsWithCompletion reads the table through PLUtil.execute and falls back to
 * fetchAllFromServer when the table is empty or unreadable. It then posts the list to the main
 * looper, where the callback registered under the tag in the shared callbacks map is taken out and
 * called. fetchAllFromServer replaces the whole table in one transaction.
 */
package net.parentlink.common.model;

import android.os.Handler;
import android.os.Looper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.parentlink.common.PLLog;
import net.parentlink.common.PLUtil;
import net.parentlink.common.util.ApiJsonArrayRequest;
import net.parentlink.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable( tableName = "Organization" )
public class Organization implements Serializable
{
	private static final long serialVersionUID = 1L;

	public interface OrganizationsLoadedCallback
	{
		void organizationsLoaded( List<Organization> organizations );
	}

	/** Pending callbacks by tag; a cancelled tag is never called. */
	private static final Map<String, OrganizationsLoadedCallback> callbacks = new HashMap<>();

	@DatabaseField( columnName = "_id", id = true )
	private Integer id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String shortName;
	@DatabaseField
	private String type;

	public Organization()
	{
	}

	public Organization( JSONObject json )
	{
		id = json.optInt( "organizationID" );
		name = json.optString( "name" );
		// shortName falls back to name when the JSON has no "shortName" key. For example,
		// {"name":"Lincoln High"} gives shortName "Lincoln High".
		shortName = json.optString( "shortName", name );
		type = json.optString( "type" );
	}

	public Integer getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getShortName()
	{
		return shortName;
	}

	public String getType()
	{
		return type;
	}

	/**
	 * Gives the stored organizations, fetching them from the server first when none are stored.
	 * The callback runs on the main thread unless cancelOrgLoadedCallback(tag) came first.
	 */
	public static void loadOrganizationsWithCompletion( final String tag, OrganizationsLoadedCallback callback )
	{
		synchronized ( callbacks )
		{
			// A second load with the same tag replaces the earlier callback. Whichever load
			// finishes first delivers its list to the newest callback, and the other load finds
			// nothing under the tag and drops its result.
			callbacks.put( tag, callback );
		}
		PLUtil.execute( new Runnable()
		{
			@Override
			public void run()
			{
				List<Organization> orgs = null;
				try
				{
					// A read failure is logged and leaves orgs null, so it also leads to a server
					// fetch.
					orgs = Data.getInstance().getOrganizations().queryForAll();
				}
				catch ( SQLException e )
				{
					PLLog.error( "Organization", "Reading organizations failed", e );
				}
				if ( orgs == null || orgs.isEmpty() )
				{
					// The result is still null when the fetch fails, and the callback then
					// receives null.
					orgs = fetchAllFromServer();
				}
				final List<Organization> result = orgs;
				// The tag lookup happens on the main thread just before the call. A cancel made on
				// the main thread before this runnable runs therefore stops delivery.
				new Handler( Looper.getMainLooper() ).post( new Runnable()
				{
					@Override
					public void run()
					{
						OrganizationsLoadedCallback cb;
						synchronized ( callbacks )
						{
							// Removing the entry, rather than only reading it, makes each
							// registration fire at most once.
							cb = callbacks.remove( tag );
						}
						if ( cb != null )
						{
							cb.organizationsLoaded( result );
						}
					}
				} );
			}
		} );
	}

	public static void cancelOrgLoadedCallback( String tag )
	{
		synchronized ( callbacks )
		{
			callbacks.remove( tag );
		}
	}

	/**
	 * Blocking: fetches every organization from the server and replaces the stored ones.
	 * Returns them, or null (stored ones kept) when the fetch failed.
	 */
	public static List<Organization> fetchAllFromServer()
	{
		// getOrNull gives null on any failure, a 401 included, because VolleyFuture.getOrNull
		// catches every exception.
		JSONArray array = new ApiJsonArrayRequest( PLUtil.HttpMethod.GET, "OrganizationsGet", new JSONObject(),
				new VolleyFuture<JSONArray>() ).getOrNull();
		if ( array == null )
		{
			return null;
		}
		final List<Organization> orgs = new ArrayList<>();
		for ( int i = 0; i < array.length(); i++ )
		{
			// Array entries that are not JSON objects are skipped.
			JSONObject json = array.optJSONObject( i );
			if ( json != null )
			{
				orgs.add( new Organization( json ) );
			}
		}
		try
		{
			final Dao<Organization, Integer> dao = Data.getInstance().getOrganizations();
			// The delete and the inserts run in one transaction. A failure part way rolls back and
			// keeps the old rows.
			TransactionManager.callInTransaction( Data.getInstance().getConnectionSource(), new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					dao.deleteBuilder().delete();
					for ( Organization org : orgs )
					{
						// createOrUpdate lets a repeated organizationID in the answer overwrite
						// the earlier row instead of failing the transaction.
						dao.createOrUpdate( org );
					}
					return null;
				}
			} );
		}
		catch ( SQLException e )
		{
			PLLog.error( "Organization", "Storing organizations failed", e );
		}
		// The fetched list is returned even when storing failed, so callers still get the fresh
		// data.
		return orgs;
	}
}
