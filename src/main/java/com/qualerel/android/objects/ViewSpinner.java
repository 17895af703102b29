/*
 * Lazily created singleton that supplies a placeholder listing: a single item flagged as a spinner
 * with the text "Loading..", shown through a WebshareAdapter in the webshare_listing layout.
 */
package com.qualerel.android.objects;

import android.widget.LinearLayout;
import android.widget.ListView;

import com.qualerel.android.Core;
import com.qualerel.android.R;
import com.qualerel.android.adapters.WebshareAdapter;

import java.util.ArrayList;

public class ViewSpinner {

	private final ArrayList<ListItem> mfList = new ArrayList<ListItem>();
	private static ViewSpinner viewSpin;

	private ViewSpinner() {

		CloudFile mf = new CloudFile();
		mf.h1 = "Loading..";
		mf.spinner = true;
		mfList.add(mf);
	}

	public static synchronized ViewSpinner getSpinner() {
		if (viewSpin == null)
			viewSpin = new ViewSpinner();

		return viewSpin;
	}

	/**
	 * Inflates a new layout and adapter on each call, but every adapter is given the same one-item
	 * placeholder list.
	 */
	public LinearLayout showSpinner(Core core) {
		LinearLayout l1 = (LinearLayout) core.inflater.inflate(R.layout.webshare_listing, core.flipper, false);
		ListView myListView = (ListView) l1.findViewById(R.id.item_list);
		WebshareAdapter ma = new WebshareAdapter(core, mfList, core);
		myListView.setAdapter(ma);

		return l1;
	}
}
