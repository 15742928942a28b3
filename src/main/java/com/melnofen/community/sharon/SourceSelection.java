/*
 * For each type name in the extra, the mash ID is the enum ordinal plus one. Its stored set is
 * kept twice: once as the live set that taps edit, and once as a snapshot copy. Only feeds whose
 * mash has a live set are listed. Each tap saves the set, clears the mash's entry-id update time,
 * and recomputes the result.
 */
package com.melnofen.community.sharon;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLActivity;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Data;
import net.parentlink.common.model.Feed;

/**
 * Checkboxes of the stored feeds of the mashes named by the "types" extra; each tap stores the
 * mash's selected set (the one MashFragment reads). The result is RESULT_OK once the selection
 * differs from what it was.
 */
public class SourceSelection extends PLActivity implements AdapterView.OnItemClickListener
{
	/**
	 * The sources, one per mash: mash ID = ordinal + 1.
	 */
	public enum SourceType
	{
		/**
		 * The order fixes the IDs: NEWS is 1, SPORTS 2, SUPER 3, so reordering changes which mash
		 * a type means.
		 */
		NEWS, SPORTS, SUPER
	}

	private final List<Feed> feeds = new ArrayList<>();
	private final SparseArray<Set<Integer>> selected = new SparseArray<>();
	private final SparseArray<Set<Integer>> initial = new SparseArray<>();

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.appscreens_list );
		for ( String type : getIntent().getStringArrayListExtra( "types" ) )
		{
			int mashID = SourceType.valueOf( type ).ordinal() + 1;
			Set<Integer> set = SettingsManager.getIntegerSet( selectedSetting( mashID ) );
			selected.put( mashID, set );
			// Copied so that later adds and removes on set leave the snapshot unchanged.
			initial.put( mashID, new HashSet<>( set ) );
		}
		List<Feed> all = DatabaseUtil.executeTransactionBlock( new DatabaseUtil.DatabaseBlock<List<Feed>>()
		{
			@Override
			public List<Feed> databaseTransaction( Data data ) throws SQLException
			{
				return data.getFeeds().queryForAll();
			}
		} );
		ArrayAdapter<String> adapter = new ArrayAdapter<>( this, android.R.layout.simple_list_item_multiple_choice );
		for ( Feed feed : all )
		{
			// Feeds of a mash not named in types have no entry, so get returns null and they are
			// skipped.
			if ( selected.get( feed.getMashID() ) != null )
			{
				feeds.add( feed );
				adapter.add( feed.getName() );
			}
		}
		ListView list = (ListView) findViewById( android.R.id.list );
		list.setEmptyView( findViewById( android.R.id.empty ) );
		list.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );
		list.setAdapter( adapter );
		for ( int i = 0; i < feeds.size(); i++ )
		{
			// Here get is never null, because only feeds whose mash has a set were kept.
			list.setItemChecked( i, selected.get( feeds.get( i ).getMashID() ).contains( feeds.get( i ).getId() ) );
		}
		list.setOnItemClickListener( this );
	}

	private static Setting selectedSetting( int mashID )
	{
		return Setting.fromKey( PLUtil.MashName( mashID ) + "_selected" );
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		Feed feed = feeds.get( position );
		int mashID = feed.getMashID();
		Set<Integer> set = selected.get( mashID );
		if ( ( (ListView) parent ).isItemChecked( position ) )
		{
			set.add( feed.getId() );
		}
		else
		{
			set.remove( feed.getId() );
		}
		// Saved on every tap, so leaving the screen needs no separate save step.
		SettingsManager.setIntegerSet( selectedSetting( mashID ), set );
		// The mash's entry ids depend on its sources, so they are fetched again.
		PLUtil.clearUpdatedTime( PLUtil.Resource.FEED_ENTRY_IDS, PLUtil.MashName( mashID ) );
		boolean changed = false;
		// Both arrays hold the same keys, and SparseArray orders by key, so valueAt(i) pairs each
		// live set with its snapshot. For example, checking and then unchecking feed 7 restores
		// equality and returns RESULT_CANCELED.
		for ( int i = 0; i < selected.size(); i++ )
		{
			changed |= ! selected.valueAt( i ).equals( initial.valueAt( i ) );
		}
		setResult( changed ? RESULT_OK : RESULT_CANCELED );
	}

	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Source Selection";
	}
}
