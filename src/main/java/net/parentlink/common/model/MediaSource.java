/*
 * Maps one media source from a server JSON object onto a row of the "MediaSource" table, linked to
 * its organization through the organizationID column.
 */
package net.parentlink.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

@DatabaseTable( tableName = "MediaSource" )
public class MediaSource
{
	@DatabaseField( columnName = "_id", id = true )
	private int id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String url;
	@DatabaseField
	private String type;
	/**
	 * There is no foreignAutoRefresh, so a MediaSource read back from the database holds an
	 * Organization with only its id filled.
	 */
	@DatabaseField( columnName = "organizationID", foreign = true )
	private Organization organization;

	/**
	 * Returns null for a missing object or one without a source id.
	 */
	public static MediaSource fromJSON( JSONObject json, Organization org )
	{
		if ( json == null || ! json.has( "mediaSourceID" ) )
		{
			return null;
		}
		MediaSource source = new MediaSource();
		// Absent string fields become empty strings, not null, since optString defaults to "".
		source.id = json.optInt( "mediaSourceID" );
		source.name = json.optString( "name" );
		source.url = json.optString( "url" );
		source.type = json.optString( "type" );
		source.organization = org;
		return source;
	}

	public int getId()
	{
		return id;
	}
}
