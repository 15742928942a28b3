package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.squareup.picasso.PicassoProvider;

import districtserver.DistrictServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.parentlink.common.PLUtil;
import net.parentlink.common.model.Data;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Base of the app's tests: one district server replacement for the test JVM (on a free port, over
 * a copy of stubs/server/data.json beside its files), the app pointed at it, and helpers that let background work
 * come back to the main looper.
 */
@RunWith( RobolectricTestRunner.class )
@Config( shadows = PackageMonitorShadow.class )
public abstract class AppTestBase
{
	private static String address;
	/** The server replacement the app talks to (its state() shows push tokens and the like). */
	protected static DistrictServer server;

	/** The district address ("virtual host") the app is pointed at, e.g. http://127.0.0.1:PORT. */
	protected static synchronized String serverAddress() throws Exception
	{
		if ( address == null )
		{
			// The server serves "/files/..." from the "files" directory beside its data file.
			File data = new File( Files.createTempDirectory( "district" ).toFile(), "data.json" );
			Files.copy( new File( "stubs/server/data.json" ).toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING );
			Files.createSymbolicLink( new File( data.getParentFile(), "files" ).toPath(), new File( "stubs/server/files" ).getAbsoluteFile().toPath() );
			int port;
			try ( ServerSocket free = new ServerSocket( 0 ) )
			{
				port = free.getLocalPort();
			}
			server = DistrictServer.start( port, data );
			Runtime.getRuntime().addShutdownHook( new Thread( server::stop ) );
			address = "http://127.0.0.1:" + port;
		}
		return address;
	}

	@Before
	public void setUpApp() throws Exception
	{
		// Each test has a fresh app with empty preferences; the database helper outlives it, so empty it.
		Data.getInstance().clearDatabase();
		PLUtil.setVirtualHost( serverAddress() );
		Robolectric.setupContentProvider( PicassoProvider.class );
		// FileProvider keeps the first test's cache directory as its root; each test has its own.
		Field roots = FileProvider.class.getDeclaredField( "sCache" );
		roots.setAccessible( true );
		( ( Map<?, ?> )roots.get( null ) ).clear();
	}

	/** Idles the main looper with short sleeps until the condition holds; fails after about 10 s. */
	protected static void waitFor( BooleanSupplier condition )
	{
		long end = System.currentTimeMillis() + 10000;
		while ( true )
		{
			shadowOf( Looper.getMainLooper() ).idle();
			if ( condition.getAsBoolean() )
			{
				return;
			}
			assertTrue( "condition not met within 10 s", System.currentTimeMillis() < end );
			try
			{
				Thread.sleep( 20 );
			}
			catch ( InterruptedException e )
			{
				throw new AssertionError( e );
			}
		}
	}

	/** Starts an activity of the app through its whole start-up (create, start, resume, visible). */
	protected static <T extends Activity> T startActivity( Class<T> cls, Intent intent )
	{
		if ( intent == null )
		{
			intent = new Intent();
		}
		intent.setClass( RuntimeEnvironment.getApplication(), cls );
		return Robolectric.buildActivity( cls, intent ).setup().get();
	}

	/** The latest activity start the app asked for (from any context) not yet taken, or null. */
	protected static Intent nextStartedActivity()
	{
		return shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
	}
}
