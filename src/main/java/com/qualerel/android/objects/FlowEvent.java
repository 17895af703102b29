/*
 * Event raised through the flow controller, carrying an event type plus either a folder id or a
 * path, depending on which constructor built it.
 */
package com.qualerel.android.objects;

import java.util.EventObject;

public class FlowEvent extends EventObject {

	/**
	 * Stays 0 when the source-only constructor is used.
	 */
	public int eventType = 0;
	public long folderId;
	public Path path;

	public FlowEvent(Object source) {
		super(source);
	}

	public FlowEvent(Object source, int eventType) {
		super(source);
		this.eventType = eventType;
	}

	public FlowEvent(Object source, int eventType, long folderId) {
		super(source);
		this.eventType = eventType;
		this.folderId = folderId;
	}

	public FlowEvent(Object source, int eventType, Path path) {
		super(source);
		this.eventType = eventType;
		this.path = path;
	}
}
