package com.melnofen.community.sharon;

import android.os.Bundle;
import android.widget.TextView;

import net.parentlink.common.PLActivity;

/**
 * Base of the screens that are only opened here: each shows the title it is given.
 */
public abstract class TitledScreen extends PLActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.appscreens_text );
		( (TextView) findViewById( android.R.id.text1 ) ).setText( getTitle() );
	}
}
