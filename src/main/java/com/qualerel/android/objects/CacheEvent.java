/*
 * Event object carrying raw document bytes, an integer type and a document id.
 */
package com.qualerel.android.objects;

import java.util.EventObject;

public class CacheEvent extends EventObject {

	public byte[] doc;
	public int type;
	public long docId;

	public CacheEvent(Object source) {
		super(source);
	}

}
