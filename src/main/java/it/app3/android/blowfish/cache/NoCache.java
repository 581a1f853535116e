/*
 * Cache that stores nothing: lookups return null, put and remove return false, and clear and
 * setBaseDir do nothing.
 */
package it.app3.android.blowfish.cache;

public class NoCache implements ResponseCache {

	@Override
	public ResponseCacheEntry getBeforeNetwork(String url) {
		return null;
	}

	@Override
	public ResponseCacheEntry getAfterNetwork(String url) {
		return null;
	}

	@Override
	public boolean put(String url, ResponseCacheEntry entry) {
		return false;
	}

	@Override
	public boolean remove(String url) {
		return false;
	}

	@Override
	public void clear() {
	}

	@Override
	public void setBaseDir(String baseDirName) {
	}
	
}
