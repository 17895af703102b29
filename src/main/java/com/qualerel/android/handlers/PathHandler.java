package com.qualerel.android.handlers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualerel.android.App;
import com.qualerel.android.FlowController;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.helpers.SQLiteHelper;
import com.qualerel.android.objects.FlowEvent;
import com.qualerel.android.objects.Folder;
import com.qualerel.android.objects.ListItem;
import com.qualerel.android.objects.Path;
import com.qualerel.android.services.CacheService;

import java.util.ArrayList;

public class PathHandler {  
   
	/**
	 * Root of the cached tree, created on first use by resolvePath(String) or generateFolderPath
	 * and dropped by resetFolderTree, so the next call rebuilds it from the database.
	 */
	private Folder folderTree = null;

	public static String getDriveName(String path) {
    	LogHelper.d("crashed here " + path);
    	return path.substring(0, path.indexOf(":"));
	}
	
	/**
	 * A null document from the cache service leaves everything unchanged; otherwise the bytes go
	 * to the folder handler under the given path.
	 */
	private static void loadFolderFromServer(Long folderId, String path) {
		byte[] folderXML = App.cacheMng.loadDocument(CacheService.FOLDERXMLFLAT_EVENT, null, folderId, null, 1, false, null,null, null);
        if (folderXML != null) {
        	LogHelper.d("loading from server " + folderId + " " + path);
       		App.folderHandler.extractFoldersFromXML(folderXML, path, false);
        }
	}
	
	/**
	 * Matches the first segment against the h1 of each folder listed in rootId's XML, then
	 * recurses on the rest. Example: "Music/Rock" matches "Music" and recurses with "Rock", then
	 * with "", whose split yields one empty segment and returns that folder's id. An empty path or
	 * one starting with "/" returns rootId; no XML or no match returns 0.
	 */
	public static Long folderIdForPath(Long rootId, String path) {
		String[] folders = path.split("/");
		if(folders[0].length() < 1) {
			return rootId;
		}
		String newPath = "";
		if(folders.length > 1) {
			newPath = folders[1];
		}
		for(int i = 2; i < folders.length; i++) {
			newPath = newPath + "/" + folders[i]; 
		}
       byte[] libraryXML = App.cacheMng.loadDocument(CacheService.FOLDERXMLFLAT_EVENT, null, rootId, null, 0, false, null, null, null);
        if (libraryXML != null) {
           LogHelper.d("library contains " + new String(libraryXML));
           ArrayList<ListItem> folderList = App.folderHandler.extractFoldersFromXML(libraryXML);
           LogHelper.d("Library's folders " + folderList.size());
           for(int i = 0; i < folderList.size(); i++) {
        	   LogHelper.d("library folder" + folderList.get(i).h1 + " == " + folders[0] + " newPath " + newPath);
        	   if(folderList.get(i).h1.equals(folders[0])) {
        		   return folderIdForPath(folderList.get(i).id, newPath);
        	   }
    	   }
        }
        return 0L;
	}
	boolean isChildFolder(Folder folder, String path) {
		LogHelper.d("isChildFolder check: " + folder.folderName + " f " + path + " s " + folder.childs.size());
		if(folder.childs.size() == 0) {
			byte[] folderXML = App.cacheMng.loadDocument(CacheService.FOLDERXMLFLAT_EVENT, null, folder.folderId, null, 1, false, null, null, null);
			if (folderXML != null) {
	           if(App.homeFolderId == folder.folderId) {
	           		folder.path = "xios://";
	           }
				LogHelper.d("reloading xml data for " + folder.path);
	           App.folderHandler.extractFoldersFromXML(folderXML, folder.path, folder.path.equals("xios://"));
	           getFoldersFromDB(folder, "name COLLATE NOCASE");
			} else {
				LogHelper.d("failed to find xml data!");
			}
		}
		LogHelper.d("child keys" + folder.childs.keySet());
		if(folder == null || folder.childs == null || !folder.childs.containsKey(path)) {
			return false;
		} else {
			return true;
		}
	}
	
	public void resolvePath(Long id, String path) {
		Path outPath = new Path(path, 0);
		Folder newFolder = new Folder();
		outPath.folder = newFolder;
		outPath.setType(1);
		newFolder.folderId = id;
		outPath.path = path;
        String[] folderSplit = path.split("/");
        newFolder.folderName = folderSplit[folderSplit.length-1];
        FlowController.getFlowController().throwFlowEvent(new FlowEvent(this, FlowController.RESOLVED_PATH, outPath));
	}
	/**
	 * A non-empty name wins over the last path segment.
	 */
	public void resolvePathFavorite(Long id, String path, String name) {
		Path outPath = new Path(path, 0);
		Folder newFolder = new Folder();
		outPath.folder = newFolder;
		outPath.setType(1);
		newFolder.folderId = id;
		outPath.path = path;
		LogHelper.d("favorite subfolder path" + path);
		if(name.length() > 0) {
			newFolder.folderName = name;
		} else {
	        String[] folderSplit = path.split("/");
	        if(folderSplit != null && (folderSplit.length > 0))
	        newFolder.folderName = folderSplit[folderSplit.length-1];			
		}
        FlowController.getFlowController().throwFlowEvent(new FlowEvent(this, FlowController.RESOLVED_PATH, outPath));
	}
	/**
	 * Builds the same type 1 Path but returns it instead of emitting an event.
	 */
	public Path getFavoritePath(Long folderId, String drivePath, String folderName) {
		Path path = new Path(drivePath, 0);
		Folder newFolder = new Folder();
		path.folder = newFolder;
		path.setType(1);
		newFolder.folderId = folderId;
		path.path = drivePath;
		newFolder.folderName = folderName;;
		return path;
	}
	
	
	public void resolvePath(String path) {
		Path resolved = new Path(path, 0);
		resolved.setType(1);
		String driveName = getDriveName(path);
		String strippedPath = path.substring(driveName.length()+3, path.length());
		int indx = strippedPath.indexOf('/');
		LogHelper.d("Starting with path: " + strippedPath + " Index:" + indx + " " + driveName);
		
        if(folderTree == null) {
        	// Marked loadedFromServer so loadFolder reads the root's children only from the
        	// database.
        	folderTree = new Folder();
        	folderTree.folderId = App.homeFolderId;
        	folderTree.loadedFromServer = true;
	    	LogHelper.d("foldertree is null, getting folders " + App.homeFolderId);
	    	getFoldersFromDB(folderTree, "name COLLATE NOCASE");
        }
        LogHelper.d("recovered folderTree " + folderTree.folderId + " " + folderTree.folderName);
		if(indx == -1) {
	    	loadFolder(folderTree, "name COLLATE NOCASE", resolved);
	    	resolved.folder = folderTree;
	        FlowController.getFlowController().throwFlowEvent(new FlowEvent(this, FlowController.RESOLVED_PATH, resolved));			
		} else {
			stepFolder(indx, 0, strippedPath, resolved, folderTree, "name COLLATE NOCASE");
		}
	}
	/**
	 * Each call handles the segment between lastIndex and index. Only segments followed by "/" are
	 * descended into, so a trailing segment without a slash resolves to its parent folder.
	 */
	void stepFolder(int index, int lastIndex, String path, Path outPath, Folder folder, String order) {
		LogHelper.d("NEW stepFolder index: " + index + " path: " + path + " " + folder.folderName + " " + folder.sort);
		if(index != -1) {
			String stepFolder = path.substring(lastIndex, index);
			String fullPath = outPath.path.substring(0, outPath.path.indexOf(stepFolder, outPath.path.length()-path.length()+lastIndex)+stepFolder.length()+1);
            LogHelper.d("Stepping folder: " + fullPath + " index: " + index + " isChild: " + isChildFolder(folder, fullPath) + " name: " + folder.folderName);
				loadFolder(folder, order, outPath);
				if(isChildFolder(folder, fullPath)) { 
					// recursivly step folder
					stepFolder(path.indexOf('/', index+1), index+1, path, outPath, folder.childs.get(fullPath), order);
				} else {
					if(!path.equals("xios://")) {
					LogHelper.d("not actually loaded " + folder.path);
					}
					// A missing segment still emits RESOLVED_PATH, marked type 2 and without
					// assigning outPath.folder.
					outPath.setType(2);
					FlowController.getFlowController().throwFlowEvent(new FlowEvent(this, FlowController.RESOLVED_PATH, outPath));
				}
		} else { // this is our folder now
			loadFolder(folder, order, outPath);
			outPath.folder = folder;
			FlowController.getFlowController().throwFlowEvent(new FlowEvent(this, FlowController.RESOLVED_PATH, outPath));
		}
	}
	
	/**
	 * Cache age limit in milliseconds: 172800000 is 48 hours.
	 */
	private static final long lifeTime = 172800000L;
	
	/**
	 * Folders cached more than 48 hours ago lose their folder and file rows first; those not
	 * flagged loadedFromServer are refetched. Already loaded folders are left as they are.
	 */
	void loadFolder(Folder folder, String order, Path outPath) {
     	LogHelper.d("Loading folder " + (!folder.loaded) + " " + outPath + " " + folder.folderName);
    	if(folder != null && !folder.loaded) {
    		if((System.currentTimeMillis()-lifeTime) > folder.cached) {
	    		FolderHandler.removeFolderFromDB(folder);
	    		FileListHandler.removeFilesFromFolder(folder.folderId);
	    	}
    		if(!folder.loadedFromServer) {
	    		loadFolderFromServer(folder.folderId, outPath.path);
    		}
	    	// now getting the folders back
	    	getFoldersFromDB(folder, order);
    	}
	}
	
	void getFoldersFromDB(Folder folder, String order) {
	    // Serializes the query and close with other code locking SQLiteHelper.class.
	    synchronized (SQLiteHelper.class) {
		SQLiteDatabase sdb = SQLiteHelper.getReadableDatabase();
		Cursor cursor = sdb.query("folders", FolderHandler.folderInfo, "owner = ? AND parent = ?",
				new String[] { String.valueOf(App.userName), String.valueOf(folder.folderId) }, null, null, order);
		if(cursor != null) {
    		cursor.moveToFirst();
		
    		for(int i = 0; cursor != null &&  i < cursor.getCount(); i++) {
			Folder getFolder = new Folder();
			getFolder.folderId = cursor.getLong(0);
			getFolder.folderName = cursor.getString(1);
			getFolder.parent = folder;
			getFolder.cached = cursor.getLong(4);
    		// Boolean columns are text and count only when exactly "true".
    		if(cursor.getString(5) != null && cursor.getString(5).equals("true")) {
    			getFolder.empty = true;
    		}
    		if((cursor.getString(2) != null) && (cursor.getString(2).equals("true"))) {
                getFolder.loadedFromServer = true;
                LogHelper.d("Folder: " + getFolder.folderName + " is loadedfromserver " + cursor.getString(2)+" due to ");
            }
			getFolder.path = cursor.getString(6);
			getFolder.sort = cursor.getInt(7);
			getFolder.encrypted = cursor.getInt(8);
			// A row whose path is already a key replaces the earlier child.
			folder.childs.put(getFolder.path, getFolder);
			LogHelper.d("pathandler folder info " + cursor.getColumnCount() + " " + getFolder.folderName + " "  + getFolder.type + " " + getFolder.folderId);
			cursor.moveToNext();
			// Set only when at least one row was read, so a folder with no stored children is
			// retried by the next loadFolder.
			folder.loaded = true;
		}
		}
		cursor.close();
		sdb.close();
		LogHelper.d("set to loaded pfolder " + folder.path);
	    }
	}
	
	public void resetFolderTree() {
		this.folderTree = null;
	}
	
	
	
	public Long generateFolderPath(String name) {
		Long id = 0L;
		if(name.length() == 0) {
			return id;
		}
        String[] folderSplit = name.split("/");
        if(folderTree == null) {
            folderTree = new Folder();
            folderTree.folderId = App.homeFolderId;
            folderTree.loadedFromServer = true;
            LogHelper.d("foldertree is null, getting folders " + App.homeFolderId);
            getFoldersFromDB(folderTree, "name COLLATE NOCASE");
        }
    Folder folder = folderTree;
    String parentPath = "xios://";
	for(int i = 0; i < folderSplit.length; i++) {
		String newPath = parentPath + folderSplit[i] + "/";
		//if child of the top folder search for it
		//else create it
		LogHelper.d("building folder path check child " + folderSplit[i] + " " + isChildFolder(folder, newPath) + " " + folder.loaded);
		if(!isChildFolder(folder, newPath)) {
			LogHelper.d("building folder path create " + folder);
			Long createdId = App.folderHandler.createFolder(folder.folderId, folderSplit[i]);
			App.folderHandler.addFolderDB(folderSplit[i], createdId, folder, parentPath);
			LogHelper.d("built a folder with the id  " + createdId + " and stored at path " + newPath);
		} 
		folder = folder.childs.get(newPath);
		Path sPath = new Path(newPath, 1);
		LogHelper.d("building folder path 3" + folder);
		if(folder != null) {
			LogHelper.d("building folder path 4 " + folder.folderName + folder.childs.size());
			if(folder.childs.size() == 0) {
				// Refreshing a childless folder lets the next segment's isChildFolder check see
				// its children.
				loadFolderFromServer(folder.folderId, folder.path);
			}
			LogHelper.d("building folder path 5 " + folder.folderName + folder.childs.size());
			loadFolder(folder, "name COLLATE NOCASE", sPath);
		} else {
			// the folder could not be found or created
			return 0L;
		}
		id = folder.folderId;
		parentPath = newPath;
	}
	return id;
	}

}
