/*
 * Callback for fetches: raw bytes on success, or an error reported with or without the request
 * tag.
 */
package com.qualerel.android.interfaces;

import com.qualerel.android.helpers.BaxideException;

public interface BaxideCaller {
	void fetchResult(String tag, byte[] result);
	void fetchError(BaxideException ex);
	void fetchError(String tag, BaxideException ex);
}
