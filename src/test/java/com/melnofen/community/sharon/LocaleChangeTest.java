/*
 * Seeds three caches: a stored active notification, a home_screen.json file, and an updated time
 * for the home screen resource. It then broadcasts the system locale change and checks that the
 * app asks for LocaleUpdateService. Robolectric only records a started service without running it,
 * so the test builds and starts that service itself. It waits for the service's PL_LOCALE_UPDATED
 * local broadcast and checks that all three caches are emptied or marked stale. Finally it checks
 * that the home screen writes a fresh file. The receiver must be registered before the broadcast,
 * or the wait could never end.
 */
package com.melnofen.community.sharon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import net.parentlink.common.DatabaseUtil;
import net.parentlink.common.PLUtil;
import net.parentlink.common.model.ActiveNotification;
import net.parentlink.common.model.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestBase;

/** The system's locale change empties what was cached in the old language. */
public class LocaleChangeTest extends AppTestBase
{
	@Test
	public void localeChangeEmptiesCachesTellsScreensAndHomeReloads() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		DatabaseUtil.create( new ActiveNotification() );
		// Writes a two-byte placeholder, so a length above 2 at the end can only come from a
		// rewrite after the reload.
		Files.write( app.getFileStreamPath( "home_screen.json" ).toPath(), "{}".getBytes() );
		// Marks the home screen as just updated, so the staleness asserted later comes from the
		// locale change and not from the starting state.
		PLUtil.setUpdatedTime( PLUtil.Resource.HOME_SCREEN );
		AtomicBoolean heard = new AtomicBoolean();
		LocalBroadcastManager.getInstance( app ).registerReceiver( new BroadcastReceiver()
		{
			@Override
			public void onReceive( Context context, Intent intent )
			{
				heard.set( true );
			}
		}, new IntentFilter( "PL_LOCALE_UPDATED" ) );

		app.sendBroadcast( new Intent( Intent.ACTION_LOCALE_CHANGED ) );
		// Runs the queued main-looper work, which delivers the broadcast to the app's receiver;
		// only after this is a started service recorded.
		shadowOf( Looper.getMainLooper() ).idle();
		Intent update = shadowOf( app ).getNextStartedService();
		assertEquals( LocaleUpdateService.class.getName(), update.getComponent().getClassName() );
		// Start id 1 with no flags, as the first start of the service would have.
		Robolectric.buildService( LocaleUpdateService.class, update ).create().startCommand( 0, 1 );
		waitFor( heard::get );
		assertEquals( 0, Data.getInstance().getActiveNotifications().countOf() );
		assertFalse( app.getFileStreamPath( "home_screen.json" ).exists() );
		assertTrue( PLUtil.isResourceStale( PLUtil.Resource.HOME_SCREEN ) );

		startActivity( HomeScreen.class, null );
		// The home screen resource is stale now, so the screen fetches again; a file longer than
		// the two-byte placeholder shows the rewrite.
		waitFor( () -> app.getFileStreamPath( "home_screen.json" ).length() > 2 );
	}
}
