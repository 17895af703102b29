/*
 * Loads the synced-folder list asynchronously and shows it as a list page, or as an info page when
 * there are no folders. showSync marks sync as the pending view and asks the sync handler for
 * data, and the handler calls loadSyncList back. A page replaces the current flipper view only
 * while no view is active and the loading marker is still sync's. A reply that comes after that
 * state has changed only updates an adapter or builds a page that is never shown.
 */
package com.qualerel.android.viewcontroller;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.qualerel.android.App;
import com.qualerel.android.Core;
import com.qualerel.android.FlowController;
import com.qualerel.android.R;
import com.qualerel.android.adapters.SyncAdapter;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.interfaces.ListNavigation;
import com.qualerel.android.interfaces.ListViewInterface;
import com.qualerel.android.interfaces.ViewInterface;
import com.qualerel.android.objects.ListItem;

import java.util.ArrayList;

public class SyncViewController implements ListViewInterface {
	private ViewInterface viewInterface;
	LinearLayout ll;
	/**
	 * Null until the first non-empty list builds the page; after that, each non-empty list
	 * refreshes it in place.
	 */
	private SyncAdapter syncAdapter = null;
	private ListNavigation nav;

	public void showSync(ViewInterface vi, ListNavigation nav) {
		this.nav = nav;
		
		LogHelper.d("in showsync");
		
		// No active view plus sync's loading marker is the state that loadSyncList and
		// showEmptySync test before swapping pages.
		FlowController.getFlowController().setCurrentActiveView(FlowController.NO_VIEW);
		FlowController.getFlowController().setLoadingViewId(
				FlowController.LOADING_SYNC);

		viewInterface = vi;
		App.syncHandler.loadSyncData(this, false);
	}

	@Override
	public void loadSyncList(ArrayList<ListItem> files) {
		LogHelper.d("in loadSyncList with files? " + files + " "
				+ (files != null ? files.size() : 0));
		// The first non-empty list builds the page. A null or empty list always goes to the info
		// page, whether or not the list page already exists.
		if (syncAdapter == null && (files != null) && (files.size() > 0)) {
			ViewFlipper flipper = viewInterface.getFlipper();
			LayoutInflater mInflater = viewInterface.getInflater();
			LinearLayout fileListing = (LinearLayout) mInflater.inflate(
					R.layout.sync_listing, flipper, false);

			ViewGroup syncToolbar = (ViewGroup) ((ViewStub) fileListing
					.findViewById(R.id.list_toolbar_stub)).inflate();
			viewInterface.initToolbar(syncToolbar, FlowController.SYNC_VIEW);
			((TextView) fileListing.findViewById(R.id.sync_listing_name))
					.setText("Synced Folders");

			ListView fileList = (ListView) fileListing
					.findViewById(R.id.item_list);

			((Core)App.core).registerForContextMenu(fileList);
			
			syncAdapter = new SyncAdapter(App.core, files, nav);
			fileList.setAdapter(syncAdapter);

			LogHelper.d("ShowResult sync "
					+ FlowController.getFlowController()
							.getCurrentActiveView() + " 0 "
					+ FlowController.getFlowController().getLoadingViewId()
					+ " LOADING_SYNC");
			// Shows the page only while sync's loading is still pending. Otherwise the page is
			// built and its adapter kept but never added, and later lists only update that
			// adapter.
			if ((FlowController.getFlowController().getCurrentActiveView() == FlowController.NO_VIEW)
					&& (FlowController.getFlowController()
							.getLoadingViewId() != null)
					&& (FlowController.getFlowController().getLoadingViewId())
							.equalsIgnoreCase(FlowController.LOADING_SYNC)) {
				// loading changed
				FlowController.getFlowController().setCurrentActiveView(FlowController.SYNC_VIEW);
				// Removes the placeholder before adding the list page.
				if (flipper.getChildCount() > 0)
					flipper.removeView(flipper.getCurrentView());
				FlowController.getFlowController().setLoadingViewId(null);
				flipper.addView(fileListing);
				flipper.showNext();
			}
		} else if ((files != null) && (files.size() > 0)) {
			// A later list can still mark sync active, but no page is swapped in here.
			if ((FlowController.getFlowController().getCurrentActiveView() == FlowController.NO_VIEW)
					&& (FlowController.getFlowController()
							.getLoadingViewId() != null)
					&& (FlowController.getFlowController().getLoadingViewId())
							.equalsIgnoreCase(FlowController.LOADING_SYNC)) {
				FlowController.getFlowController().setCurrentActiveView(FlowController.SYNC_VIEW);
			}
			syncAdapter.updateItems(files);
			syncAdapter.notifyDataSetChanged();
		} else {
			// Each null or empty reply builds a fresh info page.
			showEmptySync();
		}
	}

	/**
	 * Builds the info page on every call, but adds it only when the marker check below passes.
	 */
	void showEmptySync() {
		LogHelper.d("show empty sync");
		ViewFlipper flipper = viewInterface.getFlipper();
		LayoutInflater mInflater = viewInterface.getInflater();
		RelativeLayout syncInfo = (RelativeLayout) mInflater.inflate(
				R.layout.sync, flipper, false);

		ViewGroup syncToolbar = (ViewGroup) ((ViewStub) syncInfo
				.findViewById(R.id.list_toolbar_stub)).inflate();
		viewInterface.initToolbar(syncToolbar, FlowController.SYNC_VIEW);
		((TextView) syncInfo.findViewById(R.id.sync_bar_name))
				.setText("Sync");

		((TextView) syncInfo.findViewById(R.id.sync_start_text_title))
				.setText("Connect all your computers with CloudMe");

		((TextView) syncInfo.findViewById(R.id.sync_start_text_part2))
				.setText("The blue folder is also available on your smartphone and when accessing CloudMe through a web browser. You will find the blue folder under Documents/CloudMe.\n\n\n\n");

		((TextView) syncInfo.findViewById(R.id.sync_start_text))
				.setText("After installing CloudMe on your computer, a blue CloudMe folder is created on your desktop, making any file or folder you place there automatically accessible from anywhere.  The CloudMe folder gives you instant synced access to your files from computers, smartphones and tablets.");

		// The info page replaces the placeholder only while sync's own loading marker is current.
		if ((FlowController.getFlowController().getCurrentActiveView() == FlowController.NO_VIEW)
				&& (FlowController.getFlowController()
						.getLoadingViewId() != null)
				&& (FlowController.getFlowController().getLoadingViewId())
						.equalsIgnoreCase(FlowController.LOADING_SYNC)) {
			if (flipper.getChildCount() > 0)
				flipper.removeView(flipper.getCurrentView());
			FlowController.getFlowController().setLoadingViewId(null);
			flipper.addView(syncInfo);
			flipper.showNext();
		}
		if ((FlowController.getFlowController().getCurrentActiveView() == FlowController.NO_VIEW)
				&& (FlowController.getFlowController()
						.getLoadingViewId() != null)
				&& (FlowController.getFlowController().getLoadingViewId())
						.equalsIgnoreCase(FlowController.LOADING_SYNC)) {
			FlowController.getFlowController().setCurrentActiveView(FlowController.SYNC_VIEW);
		}
	}
}
