/*
 * Callback that receives a tagged result object from asynchronous work.
 */
package com.qualerel.android.interfaces;

public interface AsyncInterface {
	void asyncResult(String tag, Object result);
}
