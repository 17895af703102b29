/*
 * Base row model shared by the list item types: four text lines, an icon, a spinner flag and
 * thumbnail state.
 */
package com.qualerel.android.objects;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class ListItem implements Comparable<Object> {
	public long id = 0;
	public String h1 = null;
	public String h2 = null;
	public String h3 = null;
	public String h4 = null;
	public Drawable icon = null;
	public int type = 0;
	public String path;
	public boolean spinner = false;
	public boolean dirEmpty = false;
	public boolean thumbnailLoaded = false;
	public int thumbId = 0;
	public Bitmap thumbnail = null;
	public String thumbUrl;
	@Override
	public int compareTo(Object o) {
		if (!(o instanceof ListItem))
			throw new ClassCastException("Not a valid ListItem");
		return this.h1.compareToIgnoreCase(((ListItem) o).h1);
	}
}
