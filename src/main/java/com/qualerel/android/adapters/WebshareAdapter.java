/*
 * Renders webshare rows and wires their click, long-click and hardware-key handling to a
 * ListNavigation, which opens a share by id and name. The first getView call attaches a key
 * listener to the list inside the navigation's current flipper view, so that view must already
 * hold item_list by then. While more items load, the last row may be a spinner row with a rotating
 * icon. finishedLoading later removes that row and restores the remembered holder's views.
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

public class WebshareAdapter extends ListItemAdapter {
	
	private final LayoutInflater inflater;
	private final ListNavigation navigate;
	/**
	 * Becomes true once keyCatcher has run, so the key listener is attached only on the first
	 * getView.
	 */
	private boolean keyListnerset=false;
	private static final float ROTATE_FROM = 0.0f; 
	/**
	 * 3600 degrees is ten full turns; over the 20000 ms duration set in getView, that is 180
	 * degrees per second.
	 */
	private static final float ROTATE_TO = 3600.0f;
	/**
	 * Holder of the row that last showed the spinner, kept for finishedLoading.
	 */
	private ViewHolder spinnHolder;

	public WebshareAdapter(Context context, ArrayList<ListItem> items, ListNavigation navigate) {
		super(context, items);

		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		this.navigate = navigate;
		this.keyListnerset = false;
	}
	

	
	void keyCatcher() {
		keyListnerset = true;
		final ListView lw = (ListView)navigate.returnFlipper().getCurrentView().findViewById(R.id.item_list);
		LogHelper.d("Setting up on key fileadapter listner "+lw);
		lw.setOnKeyListener( new View.OnKeyListener()
		{
			
		  public boolean onKey(View v,   int keyCode,   KeyEvent event)
		  {
			  LogHelper.d("Key code "+keyCode+" 66");
			  final View selected = lw.getSelectedView();
			  // Without a selected row the key is left to the list.
			  if (selected == null)
				  return false;
			  // A long press of Enter or the D-pad centre opens the selected row's context menu,
			  // and cancelLongPress drops the view's own pending long press.
			  if (event.isLongPress()) {
				  if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					  LogHelper.d("showing context menu with keydown for "+selected);
					  selected.showContextMenu();
					  selected.cancelLongPress();
				  }
			  }
			  else {
				    if(event.getAction() ==  KeyEvent.ACTION_DOWN && (keyCode ==  KeyEvent.KEYCODE_ENTER || keyCode ==  KeyEvent.KEYCODE_DPAD_CENTER)) {
				    	// The selected view is mapped back to its adapter position, which indexes
				    	// items directly.
				    	int position = lw.getPositionForView(selected);
				    	ListItem item = items.get(position);
				    	navigate.openWebshare(item.id, item.h1);
				    }				  
			  }
			  // Returning false leaves the key to the list's default handling, even after a share
			  // was opened.
			  return false;
		  }
		  	  
		});

	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(!keyListnerset) 
			keyCatcher();
		ListItem item = (ListItem) getItem(position);
		LogHelper.d("checking getview for "+item.h1);
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.file_list_item, parent, false);
			
			holder = new ViewHolder();
			holder.h1 = (TextView) convertView.findViewById(R.id.item_h1);
			holder.h2 = (TextView) convertView.findViewById(R.id.item_h2);
			holder.h3 = (TextView) convertView.findViewById(R.id.item_h3);
			holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
			
			convertView.setTag(holder);

			LogHelper.d("Checking badge for "+item.id+" "+item.h1);
			
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
	
		
		// Only a spinner item in the last position gets the spinner; a spinner item anywhere else
		// is drawn as a plain row.
		if(item.spinner && position == (getCount() - 1)) {
			holder.spinner= (ImageView)convertView.findViewById(R.id.item_spinner_icon);
			holder.spinner.setVisibility(View.VISIBLE);
			holder.icon.setVisibility(View.GONE);
			this.spinnHolder = holder;
	        // The pivot is the icon's centre (0.5, 0.5 of its own size), and the rotation is
	        // linear and repeats without end, so it spins steadily until cleared.
	        RotateAnimation an = new RotateAnimation(ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, .5f);
	        an.setDuration(20000L);
	        an.setRepeatCount(Animation.INFINITE);
	        an.setInterpolator(new LinearInterpolator());
	        holder.h1.setPadding(22, 0, 0, 0);
	        holder.spinner.startAnimation(an);
			
		} else {
			// A recycled row that once showed the spinner has it hidden and its animation stopped
			// here.
			if(holder.spinner != null) {
				holder.spinner.setVisibility(View.GONE);
				holder.spinner.clearAnimation();
			}
			holder.icon.setVisibility(View.VISIBLE);
			holder.h1.setPadding(0, 0, 0, 0);
		}
		
		if (item.h1 != null) {
			holder.h1.setText(item.h1);
			App.updateHandler.addItemBadge(false, (TextView) convertView.findViewById(R.id.fav_item_update), item.id);
			
		}
		else {
			holder.h1.setVisibility(View.GONE);
		}

		if (item.h2 != null) {
			holder.h2.setText(item.h2);
			holder.h2.setVisibility(View.VISIBLE);
		}
		else {
			holder.h2.setVisibility(View.GONE);
		}
	
		// The third line shows h4 and is hidden when h4 is null or empty.
		if (item.h4 != null && !item.h4.equals("")) {
			holder.h3.setText(item.h4);
			holder.h3.setVisibility(View.VISIBLE);
		}					

		else {
			holder.h3.setVisibility(View.GONE);
		}

		if (item.icon != null) {
			holder.icon.setImageDrawable(item.icon);
		}

		if (item.spinner) {
			// The spinner row gets no click handling, and rows with id 0 are not given an open
			// listener.
			convertView.setOnClickListener(null);
		}
		else if (item.id != 0 ) {
			attachOpenWebshare(convertView, item.id, item.h1);
		}

		return convertView;
	}
	
	public void finishedLoading() {
		// Assumes the spinner row is the last item, the same position getView checks.
		removeItem(getCount() - 1);
		// Removing the item does not restore the view that showed it, so its holder is reset by
		// hand.
		if(spinnHolder != null) {
			spinnHolder.h1.setPadding(0, 0, 0, 0);
			spinnHolder.spinner.setVisibility(View.GONE);
			spinnHolder.icon.setVisibility(View.VISIBLE);
			spinnHolder.spinner.clearAnimation();
		}
	}
	
	void attachOpenWebshare(final View view,  final long id, final String name) {
		view.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				navigate.openWebshare(id, name);
				// Opening a share also clears its pending webshare event.
				App.updateHandler.removeWebshareEvent(id);

			}
		});
		
		view.setOnLongClickListener(new View.OnLongClickListener()
		{
			
		  public boolean onLongClick(View v) 
		  {
		    LogHelper.d("Longclick");
		    view.showContextMenu();
		    // Returning true consumes the long click, so no click follows it.
		    return true;
		  }
		});
	}
	


}
