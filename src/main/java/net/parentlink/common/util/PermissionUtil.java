package net.parentlink.common.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

public final class PermissionUtil
{
	private static final String[] LOCATION = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	private PermissionUtil()
	{
	}

	/**
	 * Runs onGranted once location permission is granted: at once when it already is, else after
	 * the user grants the request (nothing runs when the user refuses).
	 */
	public static void requestLocationPermission( FragmentActivity activity, Runnable onGranted )
	{
		for ( String permission : LOCATION )
		{
			if ( ContextCompat.checkSelfPermission( activity, permission ) == PackageManager.PERMISSION_GRANTED )
			{
				onGranted.run();
				return;
			}
		}
		RequestFragment fragment = new RequestFragment();
		fragment.onGranted = onGranted;
		activity.getSupportFragmentManager().beginTransaction().add( fragment, "PermissionUtil" ).commitAllowingStateLoss();
	}

	/** Asks for the permission and receives the answer; removes itself afterwards. */
	public static class RequestFragment extends Fragment
	{
		Runnable onGranted;

		@Override
		public void onCreate( Bundle savedInstanceState )
		{
			super.onCreate( savedInstanceState );
			if ( savedInstanceState == null )
				requestPermissions( LOCATION, 1 );
		}

		@Override
		public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
		{
			boolean granted = false;
			for ( int result : grantResults )
				granted |= result == PackageManager.PERMISSION_GRANTED;
			if ( granted && onGranted != null )
				onGranted.run();
			if ( getFragmentManager() != null )
				getFragmentManager().beginTransaction().remove( this ).commitAllowingStateLoss();
		}
	}
}
