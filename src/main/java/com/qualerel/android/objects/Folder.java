/*
 * Node in an in-memory folder tree. Each folder keeps its children in insertion order under string
 * keys, a link to its parent, file info keyed by string, and flags for loading state, sort order
 * and encryption.
 */
package com.qualerel.android.objects;

import java.util.Hashtable;
import java.util.LinkedHashMap;

public class Folder {
	public static final int SORT_AZ = 0;
	public static final int SORT_ZA = 1;
	public static final int SORT_NEW = 2;
	public static final int SORT_OLD = 3;
	public final LinkedHashMap<String, Folder> childs = new LinkedHashMap<String, Folder>();
	public Hashtable<String, FileInfo> files = new Hashtable<String, FileInfo>();
	public Folder parent = null;
	public String folderName = null;
	public Long folderId = null;
	public String path = null;
	public final Integer type = null;
	public boolean loaded = false;
	public boolean empty = false;
	public boolean loadedFromServer = false;
    public Long cached = 0L;	
	public int sort = SORT_AZ;
	public int encrypted = 0;
	
	/**
	 * Scans direct children only, not deeper levels, and returns null when no child has the given
	 * id.
	 */
	public Folder getSubFolder(long folderId2) {
		for (Folder child : childs.values()) {
			if (child.folderId == folderId2) {
				return child;
			}
		}
		return null;
	}

}
