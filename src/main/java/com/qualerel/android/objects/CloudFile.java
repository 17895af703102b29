/*
 * List item for a remote file, with string metadata fields, an integer type id, an optional Long
 * folder and a size that starts at zero. Two string maps hold further key–value pairs and stay
 * empty until filled.
 */
package com.qualerel.android.objects;

import android.provider.BaseColumns;

import java.util.HashMap;

public class CloudFile extends ListItem {
	public String updated = null;
	public String published = null;
	public String title = null;
	public String root = null;
	public String artist = null;
	public String MD5 = null;
	public String stringType = null;
	public int typeId = 0;
	public String name = null;
	public String namespace = null;
	public String href = null;
	public Long folder = null;

	public String cloudPath = null;
	
	public  final HashMap<String, String> meta = new HashMap<String, String>();
	public  final HashMap<String, String> other = new HashMap<String, String>();
	/**
	 * Column names for a type query, starting with the standard BaseColumns _ID column.
	 */
	public static final String[] typeColumns = new String[] { BaseColumns._ID, "name", "icon", "description", "flag", "h1", "h2", "h3", "h4", "cached" };
	public Long size = 0L;
}
