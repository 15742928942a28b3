/*
 * Sets the pl_recycler_view layout, in which a ViewSwitcher holds the list and a loading view.
 * Subclasses supply rows through setAdapter and get row taps through onItemSelected. Taps are
 * wired to each row view as it attaches, not in the adapter.
 */
package net.parentlink.common;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ViewSwitcher;

import net.parentlink.common.widget.OnRecyclerViewItemSelectedListener;

/**
 * A list screen: a vertical RecyclerView whose row taps call onItemSelected, and a loading
 * spinner in its place while showLoading(true).
 */
public abstract class PLRecyclerViewActivity extends PLActivity implements OnRecyclerViewItemSelectedListener
{
	private RecyclerView list;
	private ViewSwitcher switcher;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.pl_recycler_view );
		switcher = ( ViewSwitcher )findViewById( R.id.pl_recycler_view_switcher );
		list = ( RecyclerView )findViewById( R.id.pl_recycler_view_list );
		list.setLayoutManager( new LinearLayoutManager( this ) );
		list.addOnChildAttachStateChangeListener( new RecyclerView.OnChildAttachStateChangeListener()
		{
			@Override
			public void onChildViewAttachedToWindow( View view )
			{
				// Replaces any click listener the row had, including one the adapter set, so a
				// recycled row that attaches again still fires once per tap.
				view.setOnClickListener( new View.OnClickListener()
				{
					@Override
					public void onClick( View row )
					{
						// The holder is read at tap time so the position matches the adapter now;
						// NO_POSITION, seen while a row is being removed or a data change awaits
						// layout, drops the tap.
						RecyclerView.ViewHolder holder = list.getChildViewHolder( row );
						int position = holder.getAdapterPosition();
						if ( position != RecyclerView.NO_POSITION )
						{
							onItemSelected( list, holder, position, holder.getItemId() );
						}
					}
				} );
			}

			@Override
			public void onChildViewDetachedFromWindow( View view )
			{
			}
		} );
	}

	public void setAdapter( RecyclerView.Adapter adapter )
	{
		list.setAdapter( adapter );
	}

	public RecyclerView.Adapter getAdapter()
	{
		return list.getAdapter();
	}

	public void showLoading( boolean loading )
	{
		// Child 0 is the list and child 1 the loading view, in the layout's order.
		switcher.setDisplayedChild( loading ? 1 : 0 );
	}
}
