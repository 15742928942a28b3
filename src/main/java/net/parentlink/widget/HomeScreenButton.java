package net.parentlink.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * A home-screen module button (the root of R.layout.home_screen_button): an icon over a label.
 * Its tag is the ButtonInfo it shows.
 */
public class HomeScreenButton extends LinearLayout
{
	/**
	 * What a button shows and opens: label, icon (a drawable id, or a downloaded file in
	 * mCustomIcon), the activity and its extras, and an account's profile picture url.
	 */
	public static class ButtonInfo
	{
		public String mLabel;
		public Integer mIcon;
		public Class mTarget;
		public Bundle mExtras;
		public File mCustomIcon;
		public String mProfilePicUrl;
	}

	public HomeScreenButton( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	public ImageView getIcon()
	{
		return ( ImageView )findViewById( android.R.id.icon );
	}

	public void setButtonInfo( ButtonInfo info, Context ctx )
	{
		( ( TextView )findViewById( android.R.id.text1 ) ).setText( info.mLabel );
		if ( info.mCustomIcon != null )
		{
			getIcon().setImageBitmap( BitmapFactory.decodeFile( info.mCustomIcon.getPath() ) );
		}
		else if ( info.mIcon != null && info.mIcon != 0 )
		{
			getIcon().setImageDrawable( ctx.getDrawable( info.mIcon ) );
		}
		else
		{
			getIcon().setImageDrawable( null );
		}
		setTag( info );
	}
}
