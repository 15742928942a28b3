package com.melnofen.community.sharon;

import android.os.Bundle;
import android.widget.TextView;

import net.parentlink.common.PLActivity;

/**
 * The tip line; only opened here, it shows the title it is given.
 */
public class TipLine extends PLActivity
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
		return "Tip Line";
	}
}
