package net.parentlink.common;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory caches for loaded bitmaps.
 */
public class PLBitmapCache
{
	/**
	 * A cache of bitmaps by url, holding up to an eighth of the memory the app may use.
	 */
	public static LruCache<String, Bitmap> buildCache()
	{
		int kilobytes = ( int )( Runtime.getRuntime().maxMemory() / 1024 / 8 );
		return new LruCache<String, Bitmap>( kilobytes )
		{
			@Override
			protected int sizeOf( String url, Bitmap bitmap )
			{
				return Math.max( 1, bitmap.getByteCount() / 1024 );
			}
		};
	}
}
