/*
 * Reads a setting key from the intent, loads the Organization rows whose ids are stored under it,
 * and lists their names. The organizations field and the adapter are built from the same list, so
 * a tapped position indexes the matching organization, which is handed back through setResult.
 */
package com.melnofen.community.sharon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLActivity;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.Organization;

/**
 * Lists the organizations whose ids the integer-list setting named by "orgIdFilterSetting"
 * holds; a tap returns RESULT_OK with the organization (Resources.ORGANIZATION_KEY) and its id
 * (Resources.ORGANIZATION_ID_KEY).
 */
public class OrgChooser extends PLActivity implements AdapterView.OnItemClickListener
{
	private List<Organization> organizations;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.appscreens_list );
		Setting filter = Setting.fromKey( getIntent().getStringExtra( "orgIdFilterSetting" ) );
		// The rows keep whatever order queryByIntegerIDs returns, and the names are mapped one to
		// one from that order.
		organizations = DatabaseUtil.queryByIntegerIDs( Organization.class, SettingsManager.getIntegerList( filter ) );
		ArrayAdapter<String> adapter = new ArrayAdapter<>( this, android.R.layout.simple_list_item_1, PLUtil.map( organizations, Organization::getName ) );
		ListView list = (ListView) findViewById( android.R.id.list );
		list.setEmptyView( findViewById( android.R.id.empty ) );
		list.setAdapter( adapter );
		list.setOnItemClickListener( this );
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		Organization org = organizations.get( position );
		Intent data = new Intent();
		data.putExtra( Resources.ORGANIZATION_KEY, org );
		// getId returns a boxed number, so intValue gives the plain int extra that the caller
		// reads.
		data.putExtra( Resources.ORGANIZATION_ID_KEY, org.getId().intValue() );
		setResult( RESULT_OK, data );
		finish();
	}

	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Organization Chooser";
	}
}
