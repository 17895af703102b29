/*
 * Listener for flow events: folder XML, a request for the next page, and a resolved path.
 */
package com.qualerel.android.interfaces;

import com.qualerel.android.objects.FlowEvent;

public interface FlowListener {
	void folderXmlFlowEvent(FlowEvent flowEvent);
	void getNextPage(FlowEvent flowEvent);
	void resolvedPathFlowEvent(FlowEvent flowEvent);
}
