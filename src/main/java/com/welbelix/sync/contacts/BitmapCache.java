/*
 * Keeps decoded bitmaps in an in-memory LRU cache that is keyed by string and sized in kilobytes.
 * getInstance stores the cache in a fragment tagged "ImageCache" that retains itself across
 * configuration changes. An activity recreated after rotation therefore gets the same cache back
 * instead of a new, empty one.
 */
package com.welbelix.sync.contacts;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

public class BitmapCache {
	private LruCache<String, Bitmap> memoryCache;

	public static class RetainFragment extends Fragment {
		private Object retainedObject;
	
		public RetainFragment() {}
	
		public Object getRetainedObject() {
			return retainedObject;
		}
	
		public void setRetainedObject( Object object ) {
			this.retainedObject = object;
		}
	
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}

	private BitmapCache( float memCacheSizePercent ) {
		initCache( memCacheSizePercent );
	}

	/**
	 * Returns kilobytes, the same unit sizeOf uses below. For example, 0.1 of a 67108864-byte heap
	 * gives 0.1 × 67108864 / 1024 = 6553.6, which rounds to 6554.
	 */
	public static int calculateCacheSize( float memCacheSizePercent ) {
		if (memCacheSizePercent < 0.05f || memCacheSizePercent > 0.8f) {
			throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.05 and 0.8 (inclusive)");
		}
		return Math.round( memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024 );
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public static int getBitmapSize( Bitmap bitmap ) {
		// getByteCount exists only from API 12; on older versions, row bytes times height gives
		// the same figure.
		if (FeatureCheck.hasHoneycombMR1()) {
			return bitmap.getByteCount();
		}
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	public static RetainFragment getRetainFragment(FragmentManager fm ) {
		RetainFragment retainFragment = (RetainFragment) fm.findFragmentByTag( "ImageCache" );
		if (retainFragment == null) {
			retainFragment = new RetainFragment();
			fm.beginTransaction().add( retainFragment, "ImageCache" ).commitAllowingStateLoss();
		}
		return retainFragment;
	}

	public static BitmapCache getInstance(FragmentManager fm, float memCacheSizePercent ) {
		RetainFragment retainFragment = getRetainFragment( fm );
		BitmapCache cache = ( BitmapCache ) retainFragment.getRetainedObject();
		if (cache == null) {
			cache = new BitmapCache( memCacheSizePercent );
			retainFragment.setRetainedObject( cache );
		}
		return cache;
	}

	private void initCache( float memCacheSizePercent ) {
		int cacheSize = calculateCacheSize( memCacheSizePercent );
		memoryCache = new LruCache<String, Bitmap>( cacheSize ) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap ) {
				// Rounds down to whole kilobytes but counts at least 1, so a bitmap under 1 KB
				// still uses up part of the limit.
				final int bitmapSize = getBitmapSize( bitmap ) / 1024;
				return bitmapSize == 0 ? 1 : bitmapSize;
			}
		};
	}

	public Bitmap getBitmap(String data ) {
		Bitmap bitmap = null;
		if (memoryCache != null) {
			bitmap = memoryCache.get( data );
		}
		return bitmap;
	}

	public void putBitmap(String data, Bitmap bitmap ) {
		if (data == null || bitmap == null) {
			return;
		}
		// An existing entry for the key is kept, not replaced, and the get also marks it as
		// recently used.
		if (memoryCache != null && memoryCache.get( data ) == null) {
			memoryCache.put( data, bitmap );
		}
	}

}
