package com.melnofen.community.sharon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.parentlink.common.PLActivity;

/**
 * Settings: shows the "alertMessage" extra when given, a log-out button while logged in that
 * sends "BROADCAST_LOG_OUT" (the home screen does the logging out), and a change-district button
 * (not in branded apps) that sends "BROADCAST_CHANGE_DISTRICT" (the home screen changes it).
 */
public class Settings extends PLActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.appscreens_settings );
		String alertMessage = getIntent().getStringExtra( "alertMessage" );
		TextView message = (TextView) findViewById( R.id.alert_message );
		message.setText( alertMessage );
		message.setVisibility( alertMessage == null ? View.GONE : View.VISIBLE );
		View logOut = findViewById( R.id.log_out );
		logOut.setVisibility( PLUtil.isLoggedIn() ? View.VISIBLE : View.GONE );
		logOut.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				PLUtil.sendBroadcast( new Intent( "BROADCAST_LOG_OUT" ) );
				finish();
			}
		} );
		View changeDistrict = findViewById( R.id.change_district );
		changeDistrict.setVisibility( PLUtil.isBranded() ? View.GONE : View.VISIBLE );
		changeDistrict.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				PLUtil.sendBroadcast( new Intent( "BROADCAST_CHANGE_DISTRICT" ) );
				finish();
			}
		} );
	}

	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Settings";
	}
}
