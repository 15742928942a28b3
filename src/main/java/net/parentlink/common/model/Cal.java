/*
 * Maps a server calendar to the Calendar table, with its Organization as a foreign key. fromJSON
 * builds one from JSON, and insertOrUpdate writes it through the DAO the caller passes in.
 */
package net.parentlink.common.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import org.json.JSONObject;

/**
 * A web calendar (regular or cafeteria).
 */
@DatabaseTable( tableName = "Calendar" )
public class Cal
{
	@DatabaseField( columnName = "_id", id = true )
	private int id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String url;
	@DatabaseField( columnName = "organizationID", foreign = true )
	private Organization organization;

	/**
	 * Returns null for a missing object or one without a calendar id.
	 */
	public static Cal fromJSON( JSONObject json, Organization org )
	{
		// has() is true even for a JSON null value, so only an absent key returns null here; a
		// null id then reads as 0.
		if ( json == null || ! json.has( "calendarID" ) )
		{
			return null;
		}
		Cal cal = new Cal();
		cal.id = json.optInt( "calendarID" );
		cal.name = json.optString( "name" );
		cal.url = json.optString( "url" );
		cal.organization = org;
		return cal;
	}

	public int getId()
	{
		return id;
	}

	public void insertOrUpdate( Dao<Cal, Integer> dao ) throws SQLException
	{
		// Inserts when no row has this id and updates it otherwise, so a calendar fetched again
		// replaces its old values.
		dao.createOrUpdate( this );
	}
}
