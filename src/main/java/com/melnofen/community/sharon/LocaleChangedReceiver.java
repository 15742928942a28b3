/*
 * Starts LocaleUpdateService through the application context for any broadcast it receives,
 * ignoring the intent's action and extras.
 */
package com.melnofen.community.sharon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.parentlink.common.PLApplication;

public class LocaleChangedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		Intent serviceIntent = new Intent( PLApplication.getContext(), LocaleUpdateService.class );
		PLApplication.getContext().startService( serviceIntent );
	}
}
