package com.melnofen.community.sharon;

import android.os.Bundle;
import android.widget.TextView;

import net.parentlink.common.PLActivity;

/**
 * The native calendar view; only opened here, it shows the title it is given.
 */
public class Calendar extends PLActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.appscreens_text );
		( (TextView) findViewById( android.R.id.text1 ) ).setText( getTitle() );
	}

	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Calendar";
	}
}
