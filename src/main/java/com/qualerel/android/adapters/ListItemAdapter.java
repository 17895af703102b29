/*
 * Keeps the ListItem rows behind a BaseAdapter: the count, the item and the id are read straight
 * from the list, and the id is the row's position. replaceItems and removeItem change the list and
 * then call notifyDataSetChanged, so the attached view redraws.
 */
package com.qualerel.android.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

import com.qualerel.android.objects.ListItem;

import java.util.ArrayList;

/**
 * Base of the list adapters: holds the items that the rows are built from.
 */
public abstract class ListItemAdapter extends BaseAdapter {
	protected Context context;
	protected ArrayList<ListItem> items;

	public ListItemAdapter(Context context, ArrayList<ListItem> items) {
		this.context = context;
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * Because ids are positions, an item's id changes when an earlier row is removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public ArrayList<ListItem> getItems() {
		return items;
	}

	/**
	 * The given list is held by reference, so later changes made through it or through getItems
	 * skip the notification.
	 */
	public void replaceItems(ArrayList<ListItem> newItems) {
		items = newItems;
		notifyDataSetChanged();
	}

	public void removeItem(int position) {
		items.remove(position);
		notifyDataSetChanged();
	}
}
