/*
 * Contract for a document cache: loading documents as bytes or as files, deleting documents and
 * folders, uploading, credentials and logout, checking cache presence, and registering listeners
 * keyed by integer.
 */
package com.qualerel.android.interfaces;

import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.objects.ListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public interface CacheManager {
	/**
	 * With forceUpdate set, callers expect a fresh fetch even when a cached copy exists; ascending
	 * gives the sort direction of a file listing.
	 */
	byte[] loadDocument(int type, Long documentId, Long folderId, CloudFile file, int page, boolean forceUpdate, Object extra, String order, ArrayList<ListItem> selectedItems, boolean ascending);
	
	/**
	 * The same request without a sort direction; which direction applies is left to the
	 * implementation.
	 */
	byte[] loadDocument(int type, Long documentId, Long folderId, CloudFile file, int page, boolean forceUpdate, Object extra, String order, ArrayList<ListItem> selectedItems);

	/**
	 * Returns a File instead of bytes and takes no order, selection or direction.
	 */
	File loadDocumentAsFile(int type, Long documentId, Long folderId, CloudFile file, int page, boolean forceUpdate, Object extra);
	
	boolean deleteDocument(Long folderId, String documentId);
	
	public boolean deleteFolder(Long folderId, Long childFolderId);
	
	void setCredentials(String username, String password);
	
	boolean uploadFile(File file, long destinationFolderId);
	
	void logout();

	boolean existsInCache(String filename, Long cacheTime);

	boolean removeDocument(int type, Long documentId, Long folderId, Object extra, ArrayList<ListItem> selectedItems);
	/**
	 * Listeners arrive keyed by Integer in a Hashtable, which rejects null keys and values.
	 */
	void registerListener(Hashtable<Integer, CacheListener> ht);
}
