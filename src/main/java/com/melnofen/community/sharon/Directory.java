package com.melnofen.community.sharon;

import android.os.Bundle;
import android.widget.TextView;

import net.parentlink.common.PLActivity;

/**
 * The directory; shows the title it is given. While it is resumed, organization status pushes
 * are broadcast ("ORGS_UPDATED") instead of posted.
 */
public class Directory extends PLActivity
{
	public static boolean isOnScreen = false;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.appscreens_text );
		( (TextView) findViewById( android.R.id.text1 ) ).setText( getTitle() );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isOnScreen = true;
	}

	@Override
	protected void onPause()
	{
		isOnScreen = false;
		super.onPause();
	}

	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Directory";
	}
}
