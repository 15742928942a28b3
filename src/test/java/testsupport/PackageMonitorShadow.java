package testsupport;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's part that Robolectric lacks at SDK 35: PackageMonitor registers through
 * PackageManager.registerPackageMonitorCallback, which Robolectric does not support. The framework's
 * ShareActionProvider (HomeScreen's share menu) registers one; here it simply hears of no package.
 */
@Implements( className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false )
public class PackageMonitorShadow
{
	@Implementation
	protected void register( Context context, UserHandle user, Handler handler )
	{
	}

	@Implementation
	protected void unregister()
	{
	}
}
