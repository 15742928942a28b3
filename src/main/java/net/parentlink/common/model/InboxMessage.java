/*
 * Turns one message from a server JSON object into a row of the "InboxMessage" table, keeping its
 * id, subject, body and anonymous flag.
 */
package net.parentlink.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

/**
 * An inbox message; anonymous ones (public messages of followed organizations) survive a log-out.
 */
@DatabaseTable( tableName = "InboxMessage" )
public class InboxMessage
{
	@DatabaseField( columnName = "_id", id = true )
	private int id;
	@DatabaseField
	private String subject;
	@DatabaseField
	private String body;
	@DatabaseField( columnName = "anonymous" )
	private boolean anonymous;

	/**
	 * There is no null or id check here. A null json throws NullPointerException, a missing
	 * "messageID" gives id 0, and a missing "anonymous" gives false.
	 */
	public static InboxMessage fromJSON( JSONObject json )
	{
		InboxMessage message = new InboxMessage();
		message.id = json.optInt( "messageID" );
		message.subject = json.optString( "subject" );
		message.body = json.optString( "body" );
		message.anonymous = json.optBoolean( "anonymous" );
		return message;
	}

	public int getId()
	{
		return id;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getBody()
	{
		return body;
	}
}
