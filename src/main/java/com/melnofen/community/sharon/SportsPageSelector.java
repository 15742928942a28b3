/*
 * Sets the action bar icon from the optional logo extra, queries the links whose type column
 * equals the type extra, and lists their names. The tapped link's id becomes the result code, and
 * the screen finishes.
 */
package com.melnofen.community.sharon;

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
import net.parentlink.common.model.Data;
import net.parentlink.common.model.Link;

/**
 * Lists the stored links (CustomLink rows) of the "type" extra, SPORTSCORE or SPORTWEBSITE; the
 * chosen link's _id is the result code (0, RESULT_CANCELED, when none is chosen).
 */
public class SportsPageSelector extends PLActivity implements AdapterView.OnItemClickListener
{
	private List<Link> links;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.appscreens_list );
		int logo = getIntent().getIntExtra( "logo", 0 );
		// A logo of 0 means none was given, and getActionBar can return null, so both are checked
		// before setIcon.
		if ( logo != 0 && getActionBar() != null )
		{
			getActionBar().setIcon( logo );
		}
		final String type = getIntent().getStringExtra( "type" );
		links = DatabaseUtil.executeTransactionBlock( new DatabaseUtil.DatabaseBlock<List<Link>>()
		{
			@Override
			public List<Link> databaseTransaction( Data data ) throws SQLException
			{
				// SelectArg binds the type as a query argument instead of writing it into the
				// query text.
				return data.getLinks().queryBuilder().where().eq( "type", new SelectArg( type ) ).query();
			}
		} );
		// Names are mapped in list order, so a row position indexes links directly.
		ArrayAdapter<String> adapter = new ArrayAdapter<>( this, android.R.layout.simple_list_item_1, PLUtil.map( links, Link::getName ) );
		ListView list = (ListView) findViewById( android.R.id.list );
		list.setEmptyView( findViewById( android.R.id.empty ) );
		list.setAdapter( adapter );
		list.setOnItemClickListener( this );
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		// The id travels as the result code itself, with no result Intent, so the caller reads it
		// from resultCode.
		setResult( links.get( position ).getId() );
		finish();
	}

	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Sports Page Selector";
	}
}
