/*
 * Receives a list of items to load as the sync list.
 */
package com.qualerel.android.interfaces;

import com.qualerel.android.objects.ListItem;

import java.util.ArrayList;

public interface ListViewInterface {
	void loadSyncList(ArrayList<ListItem> listItems);
}
