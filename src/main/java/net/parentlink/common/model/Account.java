/*
 * Maps the server's account info onto the Account table, keyed by accountID. saveAccount builds
 * the row from JSON and writes it with createOrUpdate, so saving the same id again replaces the
 * row.
 */
package net.parentlink.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import org.json.JSONObject;

/**
 * The logged-in account as the server describes it.
 */
@DatabaseTable( tableName = "Account" )
public class Account
{
	@DatabaseField( columnName = "_id", id = true )
	private int id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String roleType;
	@DatabaseField
	private String profilePicUrl;

	/**
	 * Stores (inserts or replaces) the account of an "accountInfo" object.
	 */
	public static void saveAccount( JSONObject json ) throws SQLException
	{
		Account account = new Account();
		// A missing "accountID" gives 0, so all such accounts land on row 0.
		account.id = json.optInt( "accountID" );
		account.name = json.optString( "name" );
		account.roleType = json.optString( "roleType" );
		// isNull is checked first because optString would turn a JSON null into the text "null".
		account.profilePicUrl = json.isNull( "profilePicUrl" ) ? null : json.optString( "profilePicUrl" );
		Data.getInstance().getOrCreateDao( Account.class ).createOrUpdate( account );
	}
}
