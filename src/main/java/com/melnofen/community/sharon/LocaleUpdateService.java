/*
 * Runs on the IntentService worker thread. It clears the local database, the cached
 * home_screen.json file and the stored update times, then sends a local PL_LOCALE_UPDATED
 * broadcast.
 */
package com.melnofen.community.sharon;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import net.parentlink.common.DatabaseUtil;

public class LocaleUpdateService extends IntentService
{
	public LocaleUpdateService()
	{
		super( "PL_LocaleUpdateService" );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		DatabaseUtil.clearDatabase();
		deleteFile( "home_screen.json" );
		PLUtil.clearUpdatedTimes();

		Intent localeIntent = new Intent( "PL_LOCALE_UPDATED" );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( localeIntent );
	}
}
