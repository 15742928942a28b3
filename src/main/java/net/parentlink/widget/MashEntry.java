package net.parentlink.widget;

/**
 * Background colours of mash tiles and marquee items.
 */
public class MashEntry
{
	private static final int[] COLORS = {
		R.color.mash_color_0, R.color.mash_color_1, R.color.mash_color_2, R.color.mash_color_3, R.color.mash_color_4 };

	/** A colour resource id picked by index (e.g. an article id), the same each time. */
	public static int backgroundColorForIndex( int index )
	{
		return COLORS[ Math.abs( index % COLORS.length ) ];
	}
}
