package net.parentlink.common.widget;

import android.support.v7.widget.RecyclerView;

/**
 * Told when a row of a GridRecyclerView is tapped.
 */
public interface OnRecyclerViewItemSelectedListener
{
	void onItemSelected( RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id );
}
