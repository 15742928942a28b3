/*
 * Keeps its own copy of the rows, so later changes to the list passed in do not show; subclasses
 * create and bind holders, reading rows with getRow.
 */
package net.parentlink.common;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A RecyclerView adapter over a list of rows.
 */
public abstract class PLRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
{
	private final List<T> rows;

	public PLRecyclerViewAdapter( List<T> rows )
	{
		this.rows = new ArrayList<T>( rows );
	}

	public T getRow( int position )
	{
		return rows.get( position );
	}

	public List<T> getRows()
	{
		// Returns the live internal list; changing it directly skips notifyDataSetChanged.
		return rows;
	}

	public void clear()
	{
		rows.clear();
		// A full refresh, so every visible row rebinds.
		notifyDataSetChanged();
	}

	public void addAll( Collection<T> newRows )
	{
		rows.addAll( newRows );
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return rows.size();
	}
}
