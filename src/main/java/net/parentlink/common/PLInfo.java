/*
 * Fills the shared detail layout through AccountClass.showDetail with the app label, a formatted
 * version line and the district name, then shows the brand stamp image in that layout.
 */
package net.parentlink.common;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * About screen: the brand stamp, the app's name and version and the district's name.
 */
public class PLInfo extends PLActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		String version;
		try
		{
			version = getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName;
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			// The version line is then passed as null instead of being formatted with
			// R.string.libscreens_version.
			version = null;
		}

		AccountClass.showDetail( this, getApplicationInfo().loadLabel( getPackageManager() ).toString(),
			version == null ? null : getString( R.string.libscreens_version, version ), PLUtil.getOrgName() );

		// findViewById relies on showDetail having already set a layout that holds this image
		// view.
		ImageView stamp = ( ImageView )findViewById( R.id.libscreens_detail_image );
		stamp.setImageResource( PLUtil.getBrandstamp() );
		stamp.setVisibility( View.VISIBLE );
	}

	@Override
	protected String getAnalyticsViewTitle()
	{
		return "PL Info";
	}
}
