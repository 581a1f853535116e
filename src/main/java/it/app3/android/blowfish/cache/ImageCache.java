/*
 * Disk cache with a one-hour expiry that applies only before the network. getBeforeNetwork drops
 * an entry once its stored date plus the TTL is no longer after now, while getAfterNetwork returns
 * any stored entry regardless of age. It uses the same flat cache directory and URL keys as the
 * other disk caches built without a group, so a given URL maps to the same file.
 */
package it.app3.android.blowfish.cache;

import android.content.Context;

public class ImageCache implements ResponseCache {

	public static final int TTL_ONE_HOUR = 1000 * 60 * 60;            // in millisec
	public static final int TTL_ONE_DAY = TTL_ONE_HOUR * 24;          // in millisec
	/**
	 * The 30L makes the product long: 86,400,000 × 30 = 2,592,000,000, which exceeds the int
	 * maximum of 2,147,483,647.
	 */
	public static final long TTL_ONE_MONTH = TTL_ONE_DAY * 30L;       // in millisec, past an int
	
	protected DiskCacheStore mDiskCacheStore;
	
	protected long mTimeToLiveMs = TTL_ONE_HOUR;
	
	private ImageCache() {
	}
	
	protected void initInternal(Context context) {
		mDiskCacheStore = DiskCacheStore.newInternal(context, null);
	}
	
	protected void initExternal(Context context) {
		mDiskCacheStore = DiskCacheStore.newExternal(context, null);
	}
	
	public static ImageCache newInternal(Context context) {
		ImageCache cache = new ImageCache();
		cache.initInternal(context);
		return cache;
	}
	
	public static ImageCache newExternal(Context context) {
		ImageCache cache = new ImageCache();
		cache.initExternal(context);
		return cache;
	}

	@Override
	public ResponseCacheEntry getBeforeNetwork(String url) {
		ResponseCacheEntry rce = mDiskCacheStore.read(CacheUtils.getKey(url));
		// An entry dated 10:00 is served until just before 11:00 and treated as missing from 11:00
		// onward.
		if (rce != null && rce.mDate + mTimeToLiveMs <= System.currentTimeMillis()) {
			rce = null;
		}
		return rce;
	}

	/**
	 * Not checking TTL
	 * @see #getBeforeNetwork(String)
	 */
	@Override
	public ResponseCacheEntry getAfterNetwork(String url) {
		return mDiskCacheStore.read(CacheUtils.getKey(url));
	}

	@Override
	public boolean put(String url, ResponseCacheEntry entry) {
		return mDiskCacheStore.write(entry, CacheUtils.getKey(url));
	}

	@Override
	public boolean remove(String url) {
		return mDiskCacheStore.remove(CacheUtils.getKey(url));
	}

	@Override
	public void clear() {
		mDiskCacheStore.clear();
	}

	@Override
	public void setBaseDir(String baseDirName) {
		throw new RuntimeException("not implemented yet");		
	}

}
