/*
 * Builds list rows for synced devices from ListItem entries. It inflates the shared file_list_item
 * layout once per row view and keeps the child views in a ViewHolder stored in the view's tag, so
 * recycled rows skip the lookups. Each getView call fills or hides the three text lines, adds an
 * update badge for items with a title, and sets the icon.
 */
package com.qualerel.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualerel.android.App;
import com.qualerel.android.R;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.objects.ListItem;
import com.qualerel.android.objects.ViewHolder;

import java.util.ArrayList;

public class SyncDeviceAdapter extends ListItemAdapter {

	private final LayoutInflater inflater;
	
	public SyncDeviceAdapter(Context c, ArrayList<ListItem> items) {		
		super(c, items);
		
		this.inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LogHelper.d("synced device count"+items.size());
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			ListItem listItem = (ListItem) getItem(position);
			
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.file_list_item, parent, false);
	
				holder = new ViewHolder();
				holder.h1 = (TextView) convertView.findViewById(R.id.item_h1);
				holder.h2 = (TextView) convertView.findViewById(R.id.item_h2);
				holder.h3 = (TextView) convertView.findViewById(R.id.item_h3);
				holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);

				// The recycling branch reads the holder back from this tag; without it a reused
				// view would have no holder.
				convertView.setTag(holder);
				
				LogHelper.d("SDA Checking badge for "+listItem.id+" "+listItem.h1);

			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			LogHelper.d("SDA spinner? "+listItem.spinner +" id " +listItem.id);
			
			if (listItem.h1 != null) {
				holder.h1.setText(listItem.h1);
				// Visibility is set back explicitly because a recycled row may have been hidden
				// for an earlier item.
				holder.h1.setVisibility(View.VISIBLE);
				App.updateHandler.addItemBadge(true, (TextView) convertView.findViewById(R.id.fav_item_update), listItem.id);
				
			}
			else {
				holder.h1.setVisibility(View.GONE);
			}
	
			if (listItem.h4 != null) {
				// The second text line shows h4, not h2.
				holder.h2.setText(listItem.h4);
				holder.h2.setVisibility(View.VISIBLE);
			}
			else {
				holder.h2.setVisibility(View.GONE);
			}
		
			// Only this line treats an empty string like null; h1 and h4 are hidden for null
			// alone.
			if (listItem.h3 != null && !listItem.h3.equals("")) {
				holder.h3.setText(listItem.h3);
				holder.h3.setVisibility(View.VISIBLE);
			}
			else {
				holder.h3.setVisibility(View.GONE);
			}
	
			// With no icon, the view keeps whatever drawable a recycled row last had.
			if (listItem.icon != null) {
				holder.icon.setImageDrawable(listItem.icon);
			}
	
			return convertView;
	}	

}
