/*
 * Gives the three CacheListener callbacks empty bodies, so a subclass can override only the cache
 * events it needs and ignore the rest.
 */
package com.qualerel.android.adapters;

import com.qualerel.android.interfaces.CacheListener;
import com.qualerel.android.objects.CacheEvent;

public class CacheListenerAdapter implements CacheListener {

	@Override
	public void notify(CacheEvent e) {
	}

	@Override
	public void folderXMLEvent(CacheEvent e) {
	}

	@Override
	public void filelistingEvent(CacheEvent e) {
	}

}
