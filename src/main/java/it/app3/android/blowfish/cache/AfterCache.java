/*
 * Disk response cache that answers only after a network attempt. getBeforeNetwork always returns
 * null, while getAfterNetwork returns whatever is stored, with no expiry check. Entries are files
 * directly in the app's internal or external cache directory, as the factory chooses, and each is
 * named by the URL's CacheUtils key.
 */
package it.app3.android.blowfish.cache;

import android.content.Context;

public class AfterCache implements ResponseCache {
	
	protected DiskCacheStore mDiskCacheStore;
	
	/**
	 * Private, so instances come only from the factories, which set mDiskCacheStore before any
	 * use.
	 */
	private AfterCache() {
	}
	
	protected void initInternal(Context context) {
		mDiskCacheStore = DiskCacheStore.newInternal(context, null);
	}
	
	protected void initExternal(Context context) {
		mDiskCacheStore = DiskCacheStore.newExternal(context, null);
	}
	
	public static AfterCache newInternal(Context context) {
		AfterCache cache = new AfterCache();
		cache.initInternal(context);
		return cache;
	}
	
	public static AfterCache newExternal(Context context) {
		AfterCache cache = new AfterCache();
		cache.initExternal(context);
		return cache;
	}

	@Override
	public ResponseCacheEntry getBeforeNetwork(String url) {
		return null;
	}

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
