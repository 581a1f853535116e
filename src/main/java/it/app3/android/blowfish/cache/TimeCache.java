/*
 * Disk cache with a caller-chosen time to live that answers only before the network.
 * getBeforeNetwork returns an entry while its date plus the TTL is still in the future, and
 * getAfterNetwork always returns null. An optional base directory name becomes a subfolder of the
 * internal or external cache dir, so a group can be cleared on its own. The factories set the
 * store, which every other call needs.
 */
package it.app3.android.blowfish.cache;

import android.content.Context;

public class TimeCache implements ResponseCache {
	
	public static final int TTL_ONE_HOUR = 1000 * 60 * 60;            // in millisec
	public static final int TTL_30_MIN = TTL_ONE_HOUR / 2;            // in millisec
	public static final int TTL_15_MIN = TTL_ONE_HOUR / 4;            // in millisec
	public static final int TTL_ONE_DAY = TTL_ONE_HOUR * 24;          // in millisec
	public static final long TTL_ONE_MONTH = TTL_ONE_DAY * 30L;       // in millisec, past an int
	/**
	 * TTL_ONE_MONTH is already a long, so this is long arithmetic: 2,592,000,000 × 12 =
	 * 31,104,000,000 ms.
	 */
	public static final long TTL_ONE_YEAR = TTL_ONE_MONTH * 12;       // in millisec, past an int

	protected DiskCacheStore mDiskCacheStore;
	
	/**
	 * Only setBaseDir sets this field; the directory in use is fixed when initInternal or
	 * initExternal builds the store.
	 */
	protected String mBaseDirName;
	protected long mTimeToLiveMs;
	
	private TimeCache() {
	}
	
	protected void initInternal(Context context, long timeToLiveMs, String group) {
		mDiskCacheStore = DiskCacheStore.newInternal(context, group);
		mTimeToLiveMs = timeToLiveMs;
	}
	
	protected void initExternal(Context context, long timeToLiveMs, String group) {
		mDiskCacheStore = DiskCacheStore.newExternal(context, group);
		mTimeToLiveMs = timeToLiveMs;
	}
	
	public static TimeCache newOnInternalMemory(Context context, long timeToLiveMs) {
		return newOnInternalMemory(context, timeToLiveMs, null);
	}
	
	public static TimeCache newOnExternalMemory(Context context, long timeToLiveMs) {
		return newOnExternalMemory(context, timeToLiveMs, null);
	}
	
	public static TimeCache newOnInternalMemory(Context context, long timeToLiveMs, String baseDirName) {
		TimeCache cache = new TimeCache();
		cache.setBaseDir(baseDirName);
		cache.initInternal(context, timeToLiveMs, baseDirName);
		return cache;
	}
	
	public static TimeCache newOnExternalMemory(Context context, long timeToLiveMs, String baseDirName) {
		TimeCache cache = new TimeCache();
		cache.setBaseDir(baseDirName);
		cache.initExternal(context, timeToLiveMs, baseDirName);
		return cache;
	}

	@Override
	public ResponseCacheEntry getBeforeNetwork(String url) {
		ResponseCacheEntry rce = mDiskCacheStore.read(CacheUtils.getKey(url));
		// With a 15-minute TTL, an entry dated t is returned until just before t + 900,000 ms and
		// treated as missing from then on.
		if (rce != null && rce.mDate + mTimeToLiveMs <= System.currentTimeMillis()) {
			rce = null;
		}
		return rce;
	}
	
	@Override
	public ResponseCacheEntry getAfterNetwork(String url) {
		return null;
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
		// With a null group this deletes the whole cache directory, including files written by
		// other caches that share it.
		mDiskCacheStore.clear();
	}

	@Override
	public void setBaseDir(String baseDirName) {
		this.mBaseDirName = baseDirName;
	}

}
