/*
 * Reuses SuperCorner's fragment setup with mash ID 1 and adds a settings item that opens
 * SourceSelection for the NEWS type. On a RESULT_OK return, the fragment reloads its feed ids.
 */
package com.melnofen.community.sharon;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The news: mash 1 in a MashFragment, with a settings item that chooses its sources.
 */
public class NewsMash extends SuperCorner
{
	@Override
	protected int mashID()
	{
		return 1;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		super.onCreateOptionsMenu( menu );
		// Super has already let the fragment add its own items, so this one comes after them.
		menu.add( Menu.NONE, R.id.ab_settings, Menu.NONE, R.string.Settings ).setIcon( R.drawable.ic_menu_preferences )
			.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		if ( item.getItemId() == R.id.ab_settings )
		{
			Intent i = new Intent( this, SourceSelection.class );
			i.putStringArrayListExtra( "types", PLUtil.enumNames( SourceSelection.SourceType.NEWS ) );
			i.putExtra( "title", getString( R.string.Setup_placeholder, getTitle() ) );
			startActivityForResult( i, 0 );
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// SourceSelection returns RESULT_OK only when a selection differs from where it started;
		// any other result reloads nothing.
		if ( resultCode == RESULT_OK )
		{
			mMash.loadFeedIDs();
		}
	}
}
