package net.parentlink.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

/**
 * A link the district publishes (sports scores and sports web sites).
 */
@DatabaseTable( tableName = "CustomLink" )
public class Link
{
	@DatabaseField( columnName = "_id", id = true )
	private int id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String url;
	@DatabaseField
	private String type;
	@DatabaseField( columnName = "organizationID", foreign = true )
	private Organization organization;

	/**
	 * Returns null for a missing object or one without a link id.
	 */
	public static Link fromJson( JSONObject json, Organization org )
	{
		if ( json == null || ! json.has( "linkID" ) )
		{
			return null;
		}
		Link link = new Link();
		link.id = json.optInt( "linkID" );
		link.name = json.optString( "name" );
		link.url = json.optString( "url" );
		link.type = json.optString( "type" );
		link.organization = org;
		return link;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
}
