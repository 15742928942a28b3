/*
 * Maps a server cafeteria menu to the CafeteriaMenu table, keyed by "menuID" and linked to its
 * Organization by a foreign key. fromJSON only builds the object and leaves storing it to the
 * caller.
 */
package net.parentlink.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

@DatabaseTable( tableName = "CafeteriaMenu" )
public class CafeteriaMenu
{
	@DatabaseField( columnName = "_id", id = true )
	private int id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String url;
	@DatabaseField( columnName = "organizationID", foreign = true )
	private Organization organization;

	public static CafeteriaMenu fromJSON( JSONObject json, Organization org )
	{
		CafeteriaMenu menu = new CafeteriaMenu();
		// Unlike Cal.fromJSON, there is no check here: a null json throws, and a missing "menuID"
		// gives id 0.
		menu.id = json.optInt( "menuID" );
		menu.name = json.optString( "name" );
		menu.url = json.optString( "url" );
		menu.organization = org;
		return menu;
	}

	public int getId()
	{
		return id;
	}
}
