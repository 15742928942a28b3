package com.melnofen.community.sharon;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLActivity;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Data;
import net.parentlink.common.model.Feed;
import net.parentlink.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the feeds of a social-media "type" (facebook, twitter, youtube), loaded from the server
 * into the database when it opens ("Loading…" meanwhile). For a web-view page
 * the chosen feed's _id is the result code (0, RESULT_CANCELED, when none is chosen); a chosen
 * YouTube channel becomes the selected one and opens outside, as SocialMedia opens a single one.
 */
public class WebViewSelector extends PLActivity implements AdapterView.OnItemClickListener
{
	private List<Feed> feeds;
	private String type;
	private ListView list;
	private TextView empty;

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
		list = (ListView) findViewById( android.R.id.list );
		empty = (TextView) findViewById( android.R.id.empty );
		empty.setText( R.string.loading );
		list.setEmptyView( empty );
		list.setOnItemClickListener( this );
		PLUtil.executePooledAsyncTask( new FeedLoader() );
	}

	/** Stores the type's feeds that the server lists, then lists the stored ones (those alone when the call fails). */
	private class FeedLoader extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground( Void... params )
		{
			final JSONArray array = Api.FeedsGet( type.toUpperCase(), new VolleyFuture<JSONArray>() ).getOrNull();
			feeds = DatabaseUtil.executeTransactionBlock( new DatabaseUtil.DatabaseBlock<List<Feed>>()
			{
				@Override
				public List<Feed> databaseTransaction( Data data ) throws SQLException
				{
					for ( int i = 0; array != null && i < array.length(); i++ )
					{
						JSONObject json = array.optJSONObject( i );
						Feed feed = Feed.fromJSON( json, data.getOrganizations().queryForId( json.optInt( "organizationID" ) ) );
						if ( feed != null )
						{
							data.getFeeds().createOrUpdate( feed );
						}
					}
					return data.getFeeds().queryBuilder().where().eq( "type", new SelectArg( type.toUpperCase() ) ).query();
				}
			} );
			return array != null;
		}

		@Override
		protected void onPostExecute( Boolean loaded )
		{
			empty.setText( loaded ? R.string.appscreens_empty : R.string.loading_error );
			list.setAdapter( new ArrayAdapter<>( WebViewSelector.this, android.R.layout.simple_list_item_1, PLUtil.map( feeds, Feed::getName ) ) );
		}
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
