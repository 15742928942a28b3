/*
 * Looks up the message by its id extra and fills text1 with the subject and text2 with the body.
 */
package com.melnofen.community.sharon;

import android.os.Bundle;
import android.widget.TextView;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLActivity;
import net.parentlink.common.model.InboxMessage;

/**
 * Shows the stored inbox message whose id is the "id" extra: subject and body.
 */
public class MessageViewPager extends PLActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.appscreens_text );
		// A missing extra gives 0; when no row is found the null branch shows the empty text and
		// leaves text2 unset.
		InboxMessage message = DatabaseUtil.queryForId( InboxMessage.class, getIntent().getIntExtra( "id", 0 ) );
		TextView subject = (TextView) findViewById( android.R.id.text1 );
		if ( message == null )
		{
			subject.setText( R.string.appscreens_empty );
			return;
		}
		subject.setText( message.getSubject() );
		( (TextView) findViewById( android.R.id.text2 ) ).setText( message.getBody() );
	}

	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Message";
	}
}
