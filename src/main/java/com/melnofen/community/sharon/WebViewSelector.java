package com.melnofen.community.sharon;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLActivity;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Data;
import net.parentlink.common.model.Feed;

/**
 * Lists the stored feeds of a social-media "type" (facebook, twitter, youtube). For a web-view page
 * the chosen feed's _id is the result code (0, RESULT_CANCELED, when none is chosen); a chosen
 * YouTube channel becomes the selected one and opens outside, as SocialMedia opens a single one.
 */
public class WebViewSelector extends PLActivity implements AdapterView.OnItemClickListener
{
	private List<Feed> feeds;
	private String type;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.appscreens_list );
		int logo = getIntent().getIntExtra( "logo", 0 );
		if ( logo != 0 && getActionBar() != null )
		{
			getActionBar().setIcon( logo );
		}
		type = getIntent().getStringExtra( "type" ).toLowerCase();
		feeds = DatabaseUtil.executeTransactionBlock( new DatabaseUtil.DatabaseBlock<List<Feed>>()
		{
			@Override
			public List<Feed> databaseTransaction( Data data ) throws SQLException
			{
				return data.getFeeds().queryBuilder().where().eq( "type", new SelectArg( type.toUpperCase() ) ).query();
			}
		} );
		ArrayAdapter<String> adapter = new ArrayAdapter<>( this, android.R.layout.simple_list_item_1, PLUtil.map( feeds, Feed::getName ) );
		ListView list = (ListView) findViewById( android.R.id.list );
		list.setEmptyView( findViewById( android.R.id.empty ) );
		list.setAdapter( adapter );
		list.setOnItemClickListener( this );
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		Feed feed = feeds.get( position );
		if ( ! "youtube".equals( type ) )
		{
			setResult( feed.getId() );
		}
		else
		{
			SettingsManager.addRecentInteger( Setting.fromKey( type + "_recent" ), feed.getId() );
			SettingsManager.setInteger( Setting.fromKey( type + "_selected" ), feed.getId() );
			startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( feed.getUrl() ) ) );
		}
		finish();
	}

	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Web View Selector";
	}
}
