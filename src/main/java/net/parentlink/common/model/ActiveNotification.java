/*
 * Stores one row per pushed alert still on display. The id is generated, so rows may share a
 * notificationID. Rows are filled through the setters and sorted by their when time.
 */
package net.parentlink.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

/**
 * A pushed alert still shown in a notification. Natural order: by when it came.
 */
@DatabaseTable( tableName = "ActiveNotification" )
public class ActiveNotification implements Comparable<ActiveNotification>
{
	@DatabaseField( columnName = "_id", generatedId = true )
	private int id;
	@DatabaseField
	private int notificationID;
	@DatabaseField
	private String alertType;
	@DatabaseField
	private String accountID;
	@DatabaseField
	private String alertBody;
	@DatabaseField( columnName = "when", dataType = DataType.DATE_TIME )
	private DateTime when;

	public void setNotificationID( int notificationID )
	{
		this.notificationID = notificationID;
	}

	public void setAlertType( String alertType )
	{
		this.alertType = alertType;
	}

	public void setAccountID( String accountID )
	{
		this.accountID = accountID;
	}

	public void setAlertBody( String alertBody )
	{
		this.alertBody = alertBody;
	}

	public void setWhen( DateTime when )
	{
		this.when = when;
	}

	@Override
	public int compareTo( ActiveNotification other )
	{
		// A missing time counts as 0 ms, so such rows sort before every dated one. For example,
		// null against 1000 ms compares 0 with 1000 and gives a negative result.
		return Long.compare( when == null ? 0 : when.getMillis(), other.when == null ? 0 : other.when.getMillis() );
	}
}
