/*
 * Maps one feed entry from a server JSON object onto a row of the "Feed" table, tied to its
 * organization. fromJSON fills every column and the getters read them back.
 */
package net.parentlink.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

@DatabaseTable( tableName = "Feed" )
public class Feed
{
	@DatabaseField( columnName = "_id", id = true )
	private int id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String url;
	@DatabaseField
	private String type;
	@DatabaseField
	private int mashID;
	/**
	 * foreignAutoRefresh makes ORMLite load the whole Organization row whenever a Feed is read,
	 * not just its id.
	 */
	@DatabaseField( columnName = "organizationID", foreign = true, foreignAutoRefresh = true )
	private Organization organization;

	/**
	 * Returns null for a missing object or one without a feed id.
	 */
	public static Feed fromJSON( JSONObject json, Organization org )
	{
		if ( json == null || ! json.has( "feedID" ) )
		{
			return null;
		}
		Feed feed = new Feed();
		// optInt gives 0 when "feedID" is present but not a number. Absent "name", "url" or "type"
		// become empty strings rather than null, because optString defaults to "".
		feed.id = json.optInt( "feedID" );
		feed.name = json.optString( "name" );
		feed.url = json.optString( "url" );
		feed.type = json.optString( "type" );
		feed.mashID = json.optInt( "mashID" );
		feed.organization = org;
		return feed;
	}

	public int getId()
	{
		return id;
	}

	public int getMashID()
	{
		return mashID;
	}

	public String getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public String getUrl()
	{
		return url;
	}

	public Organization getOrganization()
	{
		return organization;
	}
}
