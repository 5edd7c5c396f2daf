/*
 * Callbacks reporting the size left after clearing the cache and the checked cache size.
 */
package com.synera.api;

public interface ICacheListener {
	public void onFinishClearCache(long remainingSize);
	public void onFihishCheckCacheSize(long cacheSize);
}
