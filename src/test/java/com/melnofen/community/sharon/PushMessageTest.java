/*
 * Builds Firebase RemoteMessage pushes from a Bundle and hands them straight to
 * FirebaseMessageServiceCommunity.onMessageReceived. Each test then checks stored rows, posted
 * notifications and the screens their pending intents open. logInParent runs before each test: it
 * sets the token and account 101, which push uses by default, and keeps the shadow
 * NotificationManager. A notification is looked up by its alert type as tag together with that
 * type's notification id. The screen it opens is the last intent of the pending intent's saved
 * stack.
 */
package com.melnofen.community.sharon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.melnofen.community.sharon.services.FirebaseMessageServiceCommunity;

import java.util.concurrent.atomic.AtomicBoolean;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.OrganizationInfo;
import net.parentlink.common.PLUtil;
import net.parentlink.common.Setting;
import net.parentlink.common.SettingsManager;
import net.parentlink.common.model.AlertTrigger;
import net.parentlink.common.model.InboxMessage;
import net.parentlink.common.model.Organization;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import testsupport.AppTestBase;

/** Push messages delivered to the app's messaging service, for the logged-in parent. */
public class PushMessageTest extends AppTestBase
{
	private ShadowNotificationManager notifications;

	@Before
	public void logInParent()
	{
		PLUtil.setAuthToken( "tok-parent" );
		PLUtil.setMyAccountID( 101 );
		notifications = shadowOf( RuntimeEnvironment.getApplication().getSystemService( NotificationManager.class ) );
	}

	/** A push for account 101 unless more says otherwise; bodies differ, as repeats are dropped. */
	private static void push( String type, String body, String... more )
	{
		Bundle data = new Bundle();
		data.putString( "alertType", type );
		data.putString( "alertBody", body );
		data.putString( "accountID", "101" );
		// more holds key and value pairs, and a later pair overrides an earlier key such as
		// accountID. An odd count throws ArrayIndexOutOfBoundsException.
		for ( int i = 0; i < more.length; i += 2 )
			data.putString( more[ i ], more[ i + 1 ] );
		// Each push uses a freshly created service that is never started, and the message is
		// passed in directly.
		Robolectric.buildService( FirebaseMessageServiceCommunity.class ).create().get().onMessageReceived( new RemoteMessage( data ) );
	}

	private Notification posted( String type )
	{
		// Gives null when nothing was posted for this type, which the inbox case relies on.
		return notifications.getNotification( type, AlertTrigger.AlertType.valueOf( type ).notificationID() );
	}

	/** The screen the notification opens: the last of its back stack. */
	private static Intent opens( Notification n )
	{
		// The content intent carries a back stack of several intents, and the last is the screen
		// shown on top.
		Intent[] stack = shadowOf( n.contentIntent ).getSavedIntents();
		return stack[ stack.length - 1 ];
	}

	private static String screen( Notification n )
	{
		return opens( n ).getComponent().getClassName();
	}

	@Test
	public void newMessagesAreStoredAndCountedInOneNotificationUntilCleared() throws Exception
	{
		push( "NewMessage", "Conference scheduled", "messageID", "501" );
		Notification one = posted( "NewMessage" );
		assertEquals( "Conference scheduled", one.extras.getString( Notification.EXTRA_TEXT ) );
		// Starts the screen from the notification's own intent, as a tap would.
		MessageViewPager page = startActivity( MessageViewPager.class, opens( one ) );
		assertEquals( "Conference scheduled", ( ( TextView )page.findViewById( android.R.id.text1 ) ).getText().toString() );

		// A second message with another id turns the one notification into a count.
		push( "NewMessage", "No school Friday", "messageID", "500" );
		Notification two = posted( "NewMessage" );
		assertEquals( "2 new messages", two.extras.getString( Notification.EXTRA_TEXT ) );
		// With two messages the notification opens the Inbox rather than a single message.
		assertEquals( Inbox.class.getName(), screen( two ) );

		// The same push again, one for another account and one of no known type are dropped.
		push( "NewMessage", "No school Friday", "messageID", "500" );
		push( "NewMessage", "Library book overdue", "messageID", "502", "accountID", "102" );
		push( "Weather", "Snow day" );
		assertEquals( 2, DatabaseUtil.getActiveNotifications( "NewMessage" ).size() );
		assertNull( DatabaseUtil.queryForId( InboxMessage.class, 502 ) );
		// Still one notification: the count update replaced the first, and the dropped pushes
		// posted none.
		assertEquals( 1, notifications.size() );

		// Clearing the notification resets its count.
		two.deleteIntent.send();
		// The delete intent's broadcast is handled on the main looper, so it must run before the
		// check.
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( 0, DatabaseUtil.getActiveNotifications( "NewMessage" ).size() );
	}

	@Test
	public void orgStatusChangeRefreshesOrganizationsAndOpensTheOrganization()
	{
		push( "OrgStatusChange", "Early dismissal at noon", "orgID", "2" );
		// Organization 2 is fetched and stored while the push is handled.
		assertNotNull( DatabaseUtil.queryForId( Organization.class, 2 ) );
		Notification n = posted( "OrgStatusChange" );
		assertEquals( "channelNotificationImportant", n.getChannelId() );
		assertEquals( OrganizationInfo.class.getName(), screen( n ) );
		assertEquals( 2, opens( n ).getIntExtra( "orgID", 0 ) );
	}

	@Test
	public void gradeAlertsOpenTheAlertListUnlessInboxIsOnScreen()
	{
		push( "LowAssignmentScore", "Low score: Unit 3 Test" );
		Notification n = posted( "LowAssignmentScore" );
		assertEquals( AlertList.class.getName(), screen( n ) );
		assertEquals( "LowAssignmentScore", opens( n ).getStringExtra( "alertType" ) );
		// The Inbox sits right below the alert list in the stack, so going back from the list
		// leads there.
		Intent[] stack = shadowOf( n.contentIntent ).getSavedIntents();
		assertEquals( Inbox.class.getName(), stack[ stack.length - 2 ].getComponent().getClassName() );

		AtomicBoolean heard = new AtomicBoolean();
		LocalBroadcastManager.getInstance( RuntimeEnvironment.getApplication() ).registerReceiver( new BroadcastReceiver()
		{
			@Override
			public void onReceive( Context context, Intent intent )
			{
				heard.set( true );
			}
		}, new IntentFilter( "BROADCAST_INBOX_CHANGED" ) );
		// A resumed Inbox counts as on screen; finally pauses it so it is no longer resumed after
		// this test.
		ActivityController<Inbox> inbox = Robolectric.buildActivity( Inbox.class ).setup();
		try
		{
			// Only told: the message is neither fetched nor announced.
			push( "NewMessage", "Conference reminder", "messageID", "501" );
			shadowOf( Looper.getMainLooper() ).idle();
			assertTrue( heard.get() );
			// No notification is posted and no message row is stored while the Inbox is shown.
			assertNull( posted( "NewMessage" ) );
			assertNull( DatabaseUtil.queryForId( InboxMessage.class, 501 ) );
		}
		finally
		{
			inbox.pause();
		}
	}

	@Test
	public void newTokenFlagsTheTriggersAndIsRegistered()
	{
		Robolectric.buildService( FirebaseMessageServiceCommunity.class ).create().get().onNewToken( "push-token-7" );
		// A new token marks the alert triggers as needing an update.
		assertTrue( SettingsManager.getBoolean( Setting.AlertTriggersNeedUpdating, false ) );
		// The server state maps each registered token to its account, 101 here.
		waitFor( () -> server.state().optJSONObject( "pushTokens" ).optInt( "push-token-7" ) == 101 );
	}
}
