/*
 * Contract for the view host. It supplies the flipper and the inflaters, sets up a toolbar for a
 * chosen view, takes a list adapter, and answers a yes or no check over an image list.
 */
package com.qualerel.android.interfaces;

import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.qualerel.android.adapters.FileListAdapter;
import com.qualerel.android.objects.ListItem;

import java.util.ArrayList;

public interface ViewInterface {
	/**
	 * Returns one boolean for the whole list rather than one per item.
	 */
	boolean allThumbs(ArrayList<ListItem> imageList);
	void initToolbar(ViewGroup layout, int selectedViewId);
	void setAdapter(FileListAdapter adapter);
    ViewFlipper getFlipper();
	LayoutInflater getInflater();
	MenuInflater getMenuInflater();
}
