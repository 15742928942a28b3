package com.melnofen.community.sharon;

import android.os.Bundle;
import android.widget.TextView;

import net.parentlink.common.PLActivity;

/**
 * The media sources; only opened here, it shows the title it is given.
 */
public class Media extends PLActivity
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
		return "Media";
	}
}
