package net.parentlink.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that scales its image to fill the view and crops what overflows, keeping the
 * part its crop gravity names.
 */
public class CroppedImageView extends ImageView
{
	public enum CropGravity
	{
		Center
	}

	public CroppedImageView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		setCropGravity( CropGravity.Center );
	}

	public void setCropGravity( CropGravity gravity )
	{
		// Center is the only gravity; ImageView's centre crop does exactly that.
		setScaleType( ScaleType.CENTER_CROP );
	}
}
