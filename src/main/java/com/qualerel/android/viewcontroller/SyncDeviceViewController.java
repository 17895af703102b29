/*
 * Shows the devices tied to one sync key as a list page pushed onto the shared flipper, titled
 * with the key's last path segment.
 */
package com.qualerel.android.viewcontroller;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.qualerel.android.App;
import com.qualerel.android.FlowController;
import com.qualerel.android.R;
import com.qualerel.android.adapters.SyncDeviceAdapter;
import com.qualerel.android.interfaces.ListNavigation;
import com.qualerel.android.interfaces.ViewInterface;
import com.qualerel.android.objects.ListItem;

import java.util.ArrayList;

public class SyncDeviceViewController {

	public void showSyncDevices(ViewInterface vi, ListNavigation nav,
			String theName) {
		ViewFlipper viewFlipper = vi.getFlipper();
		LayoutInflater mInflater = vi.getInflater();
		LinearLayout syncListing = (LinearLayout) mInflater.inflate(
				R.layout.sync_listing, viewFlipper, false);

		ViewGroup syncToolbar = (ViewGroup) ((ViewStub) syncListing
				.findViewById(R.id.list_toolbar_stub)).inflate();
		vi.initToolbar(syncToolbar, FlowController.SYNC_VIEW);
		// The title is the text after the last slash, so "a/b/Photos" gives "Photos". A trailing
		// slash is dropped by split, so "a/b/" gives "b", and a name with no slash is used whole.
		String[] tempArray = theName.split("/");
		((TextView) syncListing.findViewById(R.id.sync_listing_name))
				.setText(tempArray[tempArray.length - 1]);

		// Devices are looked up by the full name, not the shortened title.
		ArrayList<ListItem> items = App.syncHandler.computersForKey(theName);

		ListView fileList = (ListView) syncListing
				.findViewById(R.id.item_list);

		SyncDeviceAdapter adapter = new SyncDeviceAdapter(App.core, items);

		fileList.setAdapter(adapter);

		viewFlipper.addView(syncListing);
		viewFlipper.showNext();
	}

}
