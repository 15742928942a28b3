package net.parentlink.common.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import net.parentlink.common.R;

/**
 * The tag of a marquee item view (R.layout.marquee_item). The marquee shows title over the
 * colour resource backgroundColor, with the image at imageUrl when there is one; toggle's child
 * 0 is the loading indicator and child 1 the background image.
 */
public class MarqueeItemViewHolder
{
	public TextView title;
	public ViewAnimator toggle;
	public ImageView background;
	public int backgroundColor;
	public String imageUrl;

	public MarqueeItemViewHolder( View item )
	{
		title = (TextView)item.findViewById( R.id.title );
		toggle = (ViewAnimator)item.findViewById( R.id.toggle );
		background = (ImageView)item.findViewById( R.id.background );
	}
}
