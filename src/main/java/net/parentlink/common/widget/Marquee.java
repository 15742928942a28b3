package net.parentlink.common.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewFlipper;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.parentlink.common.PLUtil;
import net.parentlink.common.R;
import net.parentlink.common.model.Advertisement;
import net.parentlink.widget.MashEntry;

/**
 * Flips through top-story items, with ads mixed in among them at the ad frequency. Items are
 * views made by createMarqueeItem, each tagged with a MarqueeItemViewHolder; the marquee shows
 * an item's title over its background colour and loads the image at its imageUrl once the items
 * are set (startFlipping / stopFlipping). A tap tells the delegate.
 */
public class Marquee extends ViewFlipper
{
	public interface Delegate
	{
		void marqueeClicked( Marquee marquee );
	}

	private Delegate delegate;
	/** The top-story items in order; the children are these plus the ad items. */
	private final List<View> items = new ArrayList<View>();
	private final List<View> adItems = new ArrayList<View>();
	private final Map<View, Advertisement> adOfItem = new HashMap<View, Advertisement>();
	/** What each item last showed (colour and image url), so it is not loaded again. */
	private final Map<View, String> shown = new HashMap<View, String>();
	private List<Advertisement> ads;
	private int frequency;

	public Marquee( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		setInAnimation( context, android.R.anim.fade_in );
		setOutAnimation( context, android.R.anim.fade_out );
		setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				if ( delegate != null && getChildCount() > 0 )
				{
					delegate.marqueeClicked( Marquee.this );
				}
			}
		} );
	}

	public void setDelegate( Delegate delegate )
	{
		this.delegate = delegate;
	}

	/**
	 * Mixes the ads (taken in turn) into the top stories, one at each index
	 * PLUtil.generateAdvertisementIndex gives for this frequency; null ads or frequency 0 shows
	 * none.
	 */
	public void setAds( List<Advertisement> ads, int frequency )
	{
		this.ads = ads;
		this.frequency = frequency;
		arrange();
	}

	/** The top-story item at index i, or null when there is none. */
	public View getItem( int i )
	{
		return i < items.size() ? items.get( i ) : null;
	}

	public View createMarqueeItem()
	{
		final View item = LayoutInflater.from( getContext() ).inflate( R.layout.marquee_item, this, false );
		item.setTag( new MarqueeItemViewHolder( item ) );
		return item;
	}

	public void addItem( View item )
	{
		items.add( item );
		arrange();
	}

	public void removeItems( int start, int count )
	{
		items.subList( start, start + count ).clear();
		arrange();
	}

	/** The number of top-story items (ads not counted). */
	public int getItemCount()
	{
		return items.size();
	}

	public boolean isShowingAd()
	{
		return adOfItem.containsKey( getCurrentView() );
	}

	public Advertisement getDisplayedAd()
	{
		return adOfItem.get( getCurrentView() );
	}

	/** The index among the top stories of the shown item; -1 while an ad is shown. */
	public int getDisplayedTopStoryIndex()
	{
		return items.indexOf( getCurrentView() );
	}

	@Override
	public void startFlipping()
	{
		super.startFlipping();
		showImages();
	}

	@Override
	public void stopFlipping()
	{
		super.stopFlipping();
		showImages();
	}

	/** Rebuilds the children from the top stories and ads, keeping the shown item when it stays. */
	private void arrange()
	{
		final View current = getCurrentView();
		final List<View> views = new ArrayList<View>( items );
		adOfItem.clear();
		if ( frequency > 0 && ads != null && !ads.isEmpty() && !items.isEmpty() )
		{
			int n = 0;
			for ( int at = PLUtil.generateAdvertisementIndex( n, frequency, Advertisement.Location.TOP_STORIES ); at <= views.size();
				 at = PLUtil.generateAdvertisementIndex( ++n, frequency, Advertisement.Location.TOP_STORIES ) )
			{
				if ( n == adItems.size() )
				{
					adItems.add( createMarqueeItem() );
				}
				final View item = adItems.get( n );
				final Advertisement ad = ads.get( n % ads.size() );
				final MarqueeItemViewHolder tag = ( MarqueeItemViewHolder )item.getTag();
				tag.title.setText( ad.getTitle() );
				tag.imageUrl = ad.getImageUrl();
				tag.backgroundColor = MashEntry.backgroundColorForIndex( ad.getId() );
				adOfItem.put( item, ad );
				views.add( at, item );
			}
		}
		removeAllViews();
		for ( View view : views )
		{
			addView( view );
		}
		shown.keySet().retainAll( views );
		setDisplayedChild( Math.max( views.indexOf( current ), 0 ) );
	}

	private void showImages()
	{
		for ( int i = 0; i < getChildCount(); i++ )
		{
			show( getChildAt( i ) );
		}
	}

	private void show( View item )
	{
		final MarqueeItemViewHolder tag = ( MarqueeItemViewHolder )item.getTag();
		final String url = TextUtils.isEmpty( tag.imageUrl ) ? null : tag.imageUrl;
		final String key = tag.backgroundColor + " " + url;
		if ( key.equals( shown.put( item, key ) ) )
		{
			return;
		}
		// Child 0 of the toggle is the loading indicator, child 1 the image.
		tag.toggle.setDisplayedChild( url == null ? 1 : 0 );
		final Callback done = new Callback()
		{
			@Override
			public void onSuccess()
			{
				tag.toggle.setDisplayedChild( 1 );
			}

			@Override
			public void onError( Exception e )
			{
				tag.toggle.setDisplayedChild( 1 );
			}
		};
		// Without an image (or when it fails) the item shows its background colour.
		Picasso.get().load( url ).placeholder( tag.backgroundColor ).error( tag.backgroundColor ).into( tag.background, done );
	}
}
