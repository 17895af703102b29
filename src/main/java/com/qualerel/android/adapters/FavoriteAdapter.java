/*
 * Shows the favourites list in file_list_item rows with a title, an optional subtitle, an optional
 * third line taken from h4, an icon and an update badge from App.updateHandler. A last item
 * flagged spinner is a loading placeholder: its row shows a rotating spinner instead of the icon
 * and gets no click action. finishedLoading() later removes that last item and resets the
 * remembered row. Clicks and centre/enter key presses open the favourite through
 * navigate.openFavorite with the item's id and h1, while long clicks and long presses show the
 * context menu. The key listener is attached on the first getView, since the list is looked up in
 * the flipper's current page.
 */
package com.qualerel.android.adapters;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualerel.android.App;
import com.qualerel.android.R;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.interfaces.ListNavigation;
import com.qualerel.android.objects.ListItem;
import com.qualerel.android.objects.ViewHolder;

import java.util.ArrayList;

public class FavoriteAdapter extends ListItemAdapter {

	private final LayoutInflater inflater;
	private final ListNavigation navigate;
	/**
	 * Set once keyCatcher has run, so the key listener is attached only once per adapter.
	 */
	private boolean keyListnerset;
	/**
	 * The holder of the row last given the spinner, kept so finishedLoading can reset it.
	 */
	private ViewHolder spinnHolder;

	private static final float ROTATE_FROM = 0.0f;
	/**
	 * Ten turns over the 20000 ms duration used below makes one turn every 2 seconds.
	 */
	private static final float ROTATE_TO = 10.0f * 360.0f;

	public FavoriteAdapter(Context context, ArrayList<ListItem> items, ListNavigation navigate) {
		super(context, items);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.navigate = navigate;
		keyListnerset = false;
	}

	void keyCatcher() {
		keyListnerset = true;
		// The list comes from the flipper's current page, so that page must be the favourites list
		// when the first row is bound.
		final ListView lw = (ListView) navigate.returnFlipper().getCurrentView().findViewById(R.id.item_list);
		LogHelper.d("Setting up on key fileadapter listner " + lw);

		lw.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				LogHelper.d("Key code " + keyCode + " 66");
				final View activeView = lw.getSelectedView();
				// Without a selected row the key is left to the list.
				if (activeView == null)
					return false;
				// A long press of centre/enter opens the row's context menu and cancels the
				// pending long press.
				if (event.isLongPress() && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
					LogHelper.d("showing context menu with keydown for " + activeView);
					activeView.showContextMenu();
					activeView.cancelLongPress();
					return false;
				}
				// Key-down opens the favourite but still returns false, so the list also gets the
				// key.
				if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
					final ListItem item = items.get(lw.getPositionForView(activeView));
					navigate.openFavorite(item.id, item.h1);
				}
				return false;
			}

		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (!keyListnerset) {
			keyCatcher();
		}

		final ListItem item = (ListItem) getItem(position);
		ViewHolder h;

		// A new row is inflated against the parent without attaching it, and its child views are
		// cached in the tag so later binds skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.file_list_item, parent, false);
			h = new ViewHolder();
			h.h1 = (TextView) convertView.findViewById(R.id.item_h1);
			h.h2 = (TextView) convertView.findViewById(R.id.item_h2);
			h.h3 = (TextView) convertView.findViewById(R.id.item_h3);
			h.icon = (ImageView) convertView.findViewById(R.id.item_icon);
			convertView.setTag(h);
			LogHelper.d("Checking badge for " + item.id + " " + item.h1);
		} else {
			h = (ViewHolder) convertView.getTag();
		}

		// The spinner is shown only when the item is flagged and sits in the last position; a
		// flagged item anywhere else is drawn as a normal row.
		if (item.spinner && position == getCount() - 1) {
			h.spinner = (ImageView) convertView.findViewById(R.id.item_spinner_icon);
			h.spinner.setVisibility(View.VISIBLE);
			h.icon.setVisibility(View.GONE);
			spinnHolder = h;
			Animation anim = new RotateAnimation(ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(20000);
			anim.setRepeatCount(Animation.INFINITE);
			anim.setInterpolator(new LinearInterpolator());
			// Shifts the title right to make room beside the spinner.
			h.h1.setPadding(22, 0, 0, 0);
			h.spinner.startAnimation(anim);
		} else {
			// A recycled row may still carry a spinner from an earlier bind, so it is hidden and
			// its animation stopped.
			if (h.spinner != null) {
				h.spinner.setVisibility(View.GONE);
				h.spinner.clearAnimation();
			}
			h.icon.setVisibility(View.VISIBLE);
			h.h1.setPadding(0, 0, 0, 0);
		}

		if (item.h1 != null) {
			h.h1.setText(item.h1);
			// The badge is looked up by the item's id and only for rows that have a title.
			App.updateHandler.addItemBadge(true, (TextView) convertView.findViewById(R.id.fav_item_update), item.id);
		} else
			h.h1.setVisibility(View.GONE);

		if (item.h2 != null) {
			h.h2.setText(item.h2);
			h.h2.setVisibility(View.VISIBLE);
		} else
			h.h2.setVisibility(View.GONE);

		// An empty h4 counts as absent and hides the third line.
		if (item.h4 != null && !item.h4.equals("")) {
			h.h3.setText(item.h4);
			h.h3.setVisibility(View.VISIBLE);
		} else
			h.h3.setVisibility(View.GONE);

		if (item.icon != null)
			h.icon.setImageDrawable(item.icon);

		// The placeholder row gets no click action, and items with id 0 get no open listener.
		if (item.spinner)
			convertView.setOnClickListener(null);
		else if (item.id != 0l)
			attachOpenFavorite(convertView, item.id, item.h1);

		return convertView;

	}

	/**
	 * Removes the item at index getCount() - 1 whatever it is, so call this only while the spinner
	 * placeholder is last.
	 */
	public void finishedLoading() {
		removeItem(getCount() - 1);
		if (spinnHolder != null) {
			spinnHolder.h1.setPadding(0, 0, 0, 0);
			spinnHolder.spinner.setVisibility(View.GONE);
			spinnHolder.icon.setVisibility(View.VISIBLE);
			spinnHolder.spinner.clearAnimation();
		}

	}

	/**
	 * Clicking opens the favourite and then asks App.updateHandler to drop its pending event for
	 * that id.
	 */
	void attachOpenFavorite(View box, final long id, final String name) {
		box.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				navigate.openFavorite(id, name);
				App.updateHandler.removeFavoriteEvent(id);
			}

		});
		box.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				LogHelper.d("Longclick");
				v.showContextMenu();
				// Returning true consumes the long click, so no ordinary click follows it.
				return true;
			}
		});
	}
}
