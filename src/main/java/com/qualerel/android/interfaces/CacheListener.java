/*
 * Listener that receives a CacheEvent for file listings, for folder XML, or as a general
 * notification.
 */
package com.qualerel.android.interfaces;

import com.qualerel.android.objects.CacheEvent;

public interface CacheListener {
	void filelistingEvent(CacheEvent ce);
	void folderXMLEvent(CacheEvent ce);
	void notify(CacheEvent ce);
}
