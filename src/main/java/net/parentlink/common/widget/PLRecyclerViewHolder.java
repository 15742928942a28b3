package net.parentlink.common.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base view holder of the library's lists.
 */
public class PLRecyclerViewHolder extends RecyclerView.ViewHolder
{
	public PLRecyclerViewHolder( View itemView )
	{
		super( itemView );
	}
}
