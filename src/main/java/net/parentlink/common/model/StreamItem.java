/*
 * Keeps stream items in the "StreamItem" table under database-generated ids, and deletes every
 * item of one alert type with a single statement.
 */
package net.parentlink.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import net.parentlink.common.PLLog;

/**
 * A stored item of the account's stream, tagged with the alert type it came from.
 */
@DatabaseTable( tableName = "StreamItem" )
public class StreamItem
{
	@DatabaseField( columnName = "_id", generatedId = true )
	private int id;
	@DatabaseField
	private String alertType;

	public static void deleteItemsForAlertType( String alertType )
	{
		try
		{
			DeleteBuilder<StreamItem, Integer> delete = Data.getInstance().getStreamItems().deleteBuilder();
			// SelectArg binds the alert type as a statement argument instead of writing it into
			// the SQL. A failure is logged and swallowed, which leaves the rows in place.
			delete.where().eq( "alertType", new SelectArg( alertType ) );
			delete.delete();
		}
		catch ( SQLException e )
		{
			PLLog.error( "StreamItem", "Deleting items failed", e );
		}
	}
}
