package com.qualerel.android.interfaces;

import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.objects.ListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Loads, stores, uploads and removes cloud documents through a local cache.
 */
public interface CacheManager {
	/**
	 * With forceUpdate set, callers expect a fresh fetch even when a cached copy exists; thumbnail
	 * asks for the preview image rather than the full document.
	 */
	byte[] loadDocument(int type, Long documentId, Long folderId, CloudFile file, int action, boolean forceUpdate, Object op, String localFilename, ArrayList<ListItem> selectedItems, boolean thumbnail);
	
	byte[] loadDocument(int type, Long documentId, Long folderId, CloudFile file, int action, boolean forceUpdate, Object op, String localFilename, ArrayList<ListItem> selectedItems);

	File loadDocumentAsFile(int type, Long documentId, Long folderId, CloudFile file, int action, boolean forceUpdate, Object op);
	
	boolean deleteDocument(Long documentId, String path);
	
	public boolean deleteFolder(Long folderId, Long parentId);
	
	void setCredentials(String username, String password);
	
	boolean uploadFile(File file, long destinationFolderId);
	
	void logout();

	boolean existsInCache(String path, Long documentId);

	boolean removeDocument(int type, Long documentId, Long folderId, Object op, ArrayList<ListItem> selectedItems);
	/**
	 * Listeners are passed in a table keyed by integer, so registering under a key that is already
	 * used replaces that listener.
	 */
	void registerListener(Hashtable<Integer, CacheListener> ht);
}
