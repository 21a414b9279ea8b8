package de.syreren.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * In-memory LRU of bitmaps with per-key usage counts; removed bitmaps that no one still counts
 * become candidates for BitmapFactory inBitmap.
 */
public class ImageCache {

	private final Set<SoftReference<Bitmap>> reusableBitmaps;
	/**
	 * Raised by addBitmapToCache and cache hits, lowered by unregisterUsage.
	 */
	private final Map<String, Integer> usages;

	private LruCache<String, Bitmap> imageCache;

	public ImageCache() {

        reusableBitmaps = new HashSet<>();
        usages = new HashMap<>();

		// maxMemory() is in bytes, the cache is measured in kilobytes
		final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = memClass / 8;

		// Budget in kilobytes to match sizeOf, e.g. maxMemory 256 MB gives 262,144 KB and a 32,768
		// KB cache.
		imageCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(final String key, final Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getByteCount() / 1024;
			}

			// LruCache calls this on eviction, explicit removal and replacement alike.
			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				addReusableBitmap(key, oldValue);
				super.entryRemoved(evicted, key, oldValue, newValue);
			}
		};
	}

	/**
	 * The usage entry is dropped either way, so a bitmap still counted here is never offered for
	 * reuse later. Soft references let the collector reclaim pooled bitmaps.
	 */
	private void addReusableBitmap(String name, Bitmap bitmapToReuse) {
		synchronized (usages) {
			if (usages.containsKey(name)) {
				if(usages.get(name)<1)
					synchronized (reusableBitmaps) {
						reusableBitmaps.add(new SoftReference<>(bitmapToReuse));
					}
				usages.remove(name);
			}
		}
	}

	void addBitmapToCache(final String key, final Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}

		// An existing bitmap for the key is kept, but the usage count is still raised.
		if (imageCache.get(key) == null)
			imageCache.put(key, bitmap);

		synchronized (usages) {
			if (!usages.containsKey(key))
				usages.put(key, 1);
			else
				usages.put(key, usages.get(key)+1);
		}
	}

	/**
	 * Each hit counts as a new usage that unregisterUsage is expected to balance.
	 */
	Bitmap getBitmapFromCache(final String key) {
		if (key != null) {
			synchronized (usages) {
				final Bitmap b = imageCache.get(key);
				if (b != null) {
					final Integer i = usages.get(key);
					if(usages.containsKey(key) && i != null)
						usages.put(key, i+1);
					else
						usages.put(key, 1);
				}
				return b;
			}
		}
		else
			return null;
	}

	/**
	 * Takes the first large-enough mutable bitmap and removes it, so two decodes never share one.
	 */
	void addInBitmapOptions(BitmapFactory.Options options) {
		// inBitmap only works with mutable bitmaps so force the decoder to
		// return mutable bitmaps.
		options.inMutable = true;

		synchronized (reusableBitmaps) {
			// Try and find a bitmap to use for inBitmap
			if (!reusableBitmaps.isEmpty()) {


				for (final Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator(); iterator.hasNext();) {
					final Bitmap item = iterator.next().get();

					// Check to see it the item can be used for inBitmap
					if (null != item && item.isMutable() && canUseForInBitmap(item, options)) {
						options.inBitmap = item;

						// Remove from reusable set so it can't be used again
						iterator.remove();

						break;
					}
				}
			}
		}
	}

    public void unregisterUsage(String key) {
		synchronized (usages) {
			if (usages.containsKey(key)) {
				usages.put(key, usages.get(key)-1);
			}
		}
    }

	private static boolean canUseForInBitmap(
	        Bitmap candidate, BitmapFactory.Options targetOptions) {
	    // Byte-count rule, e.g. 1000x800 with inSampleSize 2 in ARGB_8888: 500 * 400 * 4 = 800,000
	    // bytes. inSampleSize must be at least 1 here.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        // From Android 4.4 (KitKat) onward we can re-use
	        // if the byte size of the new bitmap is smaller than
	        // the reusable bitmap candidate allocation byte count.
	        int width = targetOptions.outWidth / targetOptions.inSampleSize;
	        int height = targetOptions.outHeight / targetOptions.inSampleSize;
	        int byteCount = width * height * getBytesPerPixel(targetOptions.inPreferredConfig);
	        return byteCount <= candidate.getAllocationByteCount();
	    }
	    // On earlier versions, the dimensions must match exactly and the inSampleSize must be 1
	    return candidate.getWidth() == targetOptions.outWidth
	            && candidate.getHeight() == targetOptions.outHeight
	            && targetOptions.inSampleSize == 1;
	}

	/**
	 * A helper function to return the byte usage per pixel of a bitmap based on its configuration.
	 */
	private static int getBytesPerPixel(Bitmap.Config config) {
		switch (config) {
			case ARGB_8888:
				return 4;
			case RGB_565:
			case ARGB_4444:
				return 2;
			case ALPHA_8:
				return 1;
		}
		// Configurations not listed count as 1 byte per pixel.
		return 1;
	}
}
