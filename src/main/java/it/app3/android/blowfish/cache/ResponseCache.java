package it.app3.android.blowfish.cache;

/**
 * A null result from a getter means no usable entry; each implementation decides which phase it
 * answers.
 */
public interface ResponseCache {

	public abstract ResponseCacheEntry getBeforeNetwork(String url);
	public abstract ResponseCacheEntry getAfterNetwork(String url);
	/**
	 * You MUST cache both the date and the data
	 */
	public abstract boolean put(String url, ResponseCacheEntry entry);
	public abstract boolean remove(String url);
	public abstract void clear();
	public abstract void setBaseDir(String baseDirName);
}
