/*
 * Callback for cache work: an error with its exception and text, or any number of results.
 */
package com.qualerel.android.interfaces;

public interface CacheAsyncCaller {
	void cacheError(String error, Exception exception, String xml);
	void cacheResults(Object... results);
}
