/*
 * Builds the desktop grid, where each item becomes a bold white TextView with its icon above the
 * label. A tap, or centre/enter on the selected cell, picks an action from the item's h1 label and
 * hands it to the ListNavigation callbacks. "Help" goes through listNavigationOption(0, v),
 * "Camera" opens the folder named by h2 and then calls cameraFunction(1), and "Settings" and
 * "Uploads" show their screens. Any other label opens its h2 folder. The constructor attaches the
 * key listener to the grid found through navigate.returnFlipper(), so that grid must exist before
 * the adapter is built.
 */
package com.qualerel.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.qualerel.android.R;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.interfaces.ListNavigation;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.objects.ListItem;

import java.util.ArrayList;

public class DesktopAdapter extends ListItemAdapter {

	/**
	 * Receives every action the grid triggers, and also supplies the flipper that holds the grid.
	 */
	private ListNavigation navigate;

	public static final int TYPE_URL = 5;
	private static final int TYPE_PDF = 4;

	public DesktopAdapter(Context context, ArrayList<ListItem> items, ListNavigation navigate) {
		super(context, items);
		this.navigate = navigate;
		// The listener goes on the grid straight away, so the desktop_icon_grid view must already
		// be inflated in the flipper.
		keyCatcher();
	}

	void keyCatcher() {
		final GridView parentGrid = (GridView) navigate.returnFlipper().findViewById(R.id.desktop_icon_grid);
		LogHelper.d("adapter grid is " + parentGrid);
		parentGrid.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// With no selected cell the key is left to the grid, so the D-pad can still move
				// focus.
				if (parentGrid.getSelectedView() == null)
					return false;
				// Maps the selected cell back to its adapter position to find the item it shows.
				final ListItem item = items.get(parentGrid.getPositionForView(parentGrid.getSelectedView()));
				LogHelper.d("Key code " + keyCode + " 66");
				// Acts only on key release, so one press triggers one action. Every other key and
				// key-down returns false and keeps normal grid navigation.
				if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {

					if (item.h1.equals("Help")) {
						// A Help item is marked with TYPE_PDF before it is opened.
						item.type = TYPE_PDF;
						CloudFile helpFile = new CloudFile();
						helpFile.typeId = 11;
						helpFile.name = "GettingStartedPDF";
						helpFile.stringType = "application/pdf";
						helpFile.href = "https://www.cloudme.com/downloads/android/GettingStarted.pdf";
						navigate.listNavigationOption(0, v);
						return true;
					}
					if (item.h1.equals("Camera")) {
						navigate.openFolder(item.h2, null);
						// The camera item's folder is opened before the camera starts.
						navigate.cameraFunction(1);
						return true;
					}
					if (item.h1.equals("Settings")) {
						navigate.showSettings();
						return true;
					}
					if (item.h1.equals("Uploads")) {
						navigate.showUploadManager();
						return true;
					}
					LogHelper.d("opening " + item.h2);
					// Labels that match none of the fixed names are treated as folders named by
					// h2.
					navigate.openFolder(item.h2, null);
					return true;
				}
				return false;
			}

		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = null;

		// Styling is set only on new views, because a recycled view already carries it.
		if (convertView != null) {
			view = (TextView) convertView;
		} else {
			view = new TextView(context);
			view.setTextColor(Color.WHITE);
			view.setTypeface(null, Typeface.BOLD);

			view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			view.setShadowLayer(1.2F, 1.2F, 1.2F, Color.BLACK);
			// Each cell fills its grid slot, and the text is centred horizontally under the top
			// icon.
			view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			view.setGravity(Gravity.CENTER_HORIZONTAL);
			view.setClickable(true);
		}
		final ListItem item = (ListItem) getItem(position);
		if (item.icon != null) {
			view.setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null);
		}
		view.setBackgroundResource(android.R.color.transparent);
		if (item.h1 != null) {
			view.setText(item.h1);
		}

		// A fresh listener is set on every bind, which replaces the recycled view's listener so
		// the click acts on the item now shown.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogHelper.d("clicked desktop adapter ");
				// Uses the same label dispatch as the key listener, so tap and key press behave
				// alike.
				if (item.h1.equals("Help")) {
					item.type = TYPE_PDF;
					CloudFile helpFile = new CloudFile();
					helpFile.typeId = 11;
					helpFile.name = "GettingStartedPDF.pdf";
					helpFile.stringType = "application/pdf";
					helpFile.href = "https://www.cloudme.com/downloads/android/GettingStarted.pdf";
					navigate.listNavigationOption(0, v);
					return;
				}
				if (item.h1.equals("Camera")) {
					navigate.openFolder(item.h2, null);
					navigate.cameraFunction(1);
					return;
				}
				if (item.h1.equals("Settings")) {
					navigate.showSettings();
					return;
				}
				if (item.h1.equals("Uploads")) {
					navigate.showUploadManager();
					return;
				}
				LogHelper.d("opening " + item.h2);
				navigate.openFolder(item.h2, null);

			}

		});
		return view;
	}

}
