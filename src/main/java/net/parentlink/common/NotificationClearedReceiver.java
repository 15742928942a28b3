package net.parentlink.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import net.parentlink.common.model.ActiveNotification;
import net.parentlink.common.model.Data;

/**
 * When a posted notification is cleared ("notificationID" extra), its active notifications are
 * forgotten, so the next alert of that type starts a new count.
 */
public class NotificationClearedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		final int notificationID = intent.getIntExtra( "notificationID", -1 );
		DatabaseUtil.executeTransactionBlock( new DatabaseUtil.DatabaseBlock<Integer>()
		{
			@Override
			public Integer databaseTransaction( Data db ) throws SQLException
			{
				DeleteBuilder<ActiveNotification, Integer> delete = db.getActiveNotifications().deleteBuilder();
				delete.where().eq( "notificationID", new SelectArg( notificationID ) );
				return delete.delete();
			}
		} );
	}
}
