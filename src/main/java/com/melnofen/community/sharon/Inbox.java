/*
 * Reads every stored inbox message in a database transaction, keeps them in messages and shows
 * only their subjects, so a row's position is also its index in messages. The receiver stays
 * registered from onCreate to onDestroy, so each inbox-changed broadcast reloads the list even
 * while the screen is paused; isOnScreen reflects only the resumed state.
 */
package com.melnofen.community.sharon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.sql.SQLException;
import java.util.List;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLActivity;
import net.parentlink.common.model.Data;
import net.parentlink.common.model.InboxMessage;

/**
 * The stored inbox messages; a tap opens the message. While it is resumed, push messages tell it
 * by "BROADCAST_INBOX_CHANGED" instead of posting a notification.
 */
public class Inbox extends PLActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Static, so shared by every Inbox instance; true only between onResume and onPause.
	 */
	public static boolean isOnScreen = false;

	/**
	 * Rebuilt on each load in the same order as the adapter rows, so onItemClick always indexes
	 * the latest query.
	 */
	private List<InboxMessage> messages;
	private ArrayAdapter<String> adapter;

	private final BroadcastReceiver inboxChangedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			load();
		}
	};

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.appscreens_list );
		ListView list = (ListView) findViewById( android.R.id.list );
		list.setEmptyView( findViewById( android.R.id.empty ) );
		adapter = new ArrayAdapter<>( this, android.R.layout.simple_list_item_1 );
		list.setAdapter( adapter );
		list.setOnItemClickListener( this );
		// Paired with the unregister in onDestroy so the receiver does not outlive the activity.
		PLUtil.registerReceiver( inboxChangedReceiver, "BROADCAST_INBOX_CHANGED" );
		load();
	}

	private void load()
	{
		messages = DatabaseUtil.executeTransactionBlock( new DatabaseUtil.DatabaseBlock<List<InboxMessage>>()
		{
			@Override
			public List<InboxMessage> databaseTransaction( Data data ) throws SQLException
			{
				return data.getInboxMessages().queryForAll();
			}
		} );
		// Clearing first keeps rows from doubling on each reload; the adapter then holds one
		// subject per message, in query order.
		adapter.clear();
		for ( InboxMessage message : messages )
		{
			adapter.add( message.getSubject() );
		}
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		Intent intent = new Intent( this, MessageViewPager.class );
		// The id extra is what MessageViewPager looks up with queryForId.
		intent.putExtra( "id", messages.get( position ).getId() );
		startActivity( intent );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isOnScreen = true;
	}

	@Override
	protected void onPause()
	{
		isOnScreen = false;
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		PLUtil.unregisterReceiver( inboxChangedReceiver );
		super.onDestroy();
	}

	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Inbox";
	}
}
