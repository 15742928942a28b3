/*
 * Lays out its children in two columns and turns a tap on any child into a listener call carrying
 * the child's view holder, adapter position and item id.
 */
package net.parentlink.common.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView laid out as a two-column grid whose row taps go to an
 * OnRecyclerViewItemSelectedListener.
 */
public class GridRecyclerView extends RecyclerView
{
	private OnRecyclerViewItemSelectedListener listener;

	/**
	 * One listener is shared by all rows. It looks up the position at tap time, so a recycled view
	 * reports its current position.
	 */
	private final View.OnClickListener rowClick = new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
			final int position = getChildAdapterPosition( v );
			// NO_POSITION occurs while the view's item is being removed or the data is changing,
			// and such taps are dropped.
			if ( listener != null && position != NO_POSITION )
			{
				listener.onItemSelected( GridRecyclerView.this, getChildViewHolder( v ), position, getChildItemId( v ) );
			}
		}
	};

	public GridRecyclerView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		setLayoutManager( new GridLayoutManager( context, 2 ) );
		addOnChildAttachStateChangeListener( new OnChildAttachStateChangeListener()
		{
			@Override
			public void onChildViewAttachedToWindow( View view )
			{
				// Set on every attach, so it covers new and recycled views alike, and it replaces
				// any click listener already set on the row view.
				view.setOnClickListener( rowClick );
			}

			@Override
			public void onChildViewDetachedFromWindow( View view )
			{
			}
		} );
	}

	public void setOnItemSelectedListener( OnRecyclerViewItemSelectedListener listener )
	{
		this.listener = listener;
	}
}
