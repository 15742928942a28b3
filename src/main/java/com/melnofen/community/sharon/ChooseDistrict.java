package com.melnofen.community.sharon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import net.parentlink.common.PLActivity;

/**
 * Sets the district, i.e. the address of its server as typed (PLUtil.setVirtualHost keeps its
 * host and scheme), then starts the splash screen again, which goes on to login or the home
 * screen.
 */
public class ChooseDistrict extends PLActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.choose_district );
		final EditText address = (EditText) findViewById( R.id.district_address );
		if ( PLUtil.validateString( PLUtil.getVirtualHost() ) )
		{
			address.setText( PLUtil.getDistrictUrl() );
		}
		findViewById( R.id.district_continue ).setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				String host = address.getText().toString().trim();
				if ( ! PLUtil.validateString( host ) )
				{
					return;
				}
				PLUtil.setVirtualHost( host );
				startActivity( new Intent( ChooseDistrict.this, SplashScreen.class ) );
				finish();
			}
		} );
	}

	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Choose District";
	}
}
