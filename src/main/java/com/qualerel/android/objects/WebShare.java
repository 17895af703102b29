package com.qualerel.android.objects;

/**
 * Row for a web share; folder holds the folder as text.
 */
public class WebShare extends ListItem {
	public String access = null;
	public String folder = null;
}
