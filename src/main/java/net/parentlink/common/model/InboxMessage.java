package net.parentlink.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;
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
	@DatabaseField
	private String fromName;
	@DatabaseField( columnName = "sentDate", dataType = DataType.DATE_TIME )
	private DateTime sent;
	@DatabaseField( columnName = "anonymous" )
	private boolean anonymous;

	public static InboxMessage fromJSON( JSONObject json )
	{
		InboxMessage message = new InboxMessage();
		message.id = json.optInt( "messageID" );
		message.subject = json.optString( "subject" );
		message.body = json.optString( "body" );
		message.fromName = json.optString( "fromName" );
		message.sent = Article.parseDate( json.optString( "sentDate" ) );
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

	public String getFromName()
	{
		return fromName;
	}

	public DateTime getSent()
	{
		return sent;
	}

	public boolean isAnonymous()
	{
		return anonymous;
	}
}
