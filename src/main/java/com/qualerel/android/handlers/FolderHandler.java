/*
 * Moves folder data between the server's XML replies, the local SQLite `folders` and
 * `random_data_cache` tables, in-memory `Folder` trees and `ListItem` rows for display. Static
 * helpers build list rows for a path's child folders, read or delete folder rows, and parse server
 * XML into `Folder` lists. Instance methods share the `xpp` parser field. They also store sub
 * folders from a folder listing into the database with their nested paths. Async create and rename
 * store `listNavigation`, `name`, `parent` and `fId` first, and `fetchResult` or `fetchError`
 * reads them later, so a second request on the same instance overwrites the state of one that has
 * not yet reported. Each database access locks `SQLiteHelper.class`.
 */
package com.qualerel.android.handlers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.qualerel.android.App;
import com.qualerel.android.R;
import com.qualerel.android.asynctask.BaxideAsyncTask;
import com.qualerel.android.helpers.Baxide;
import com.qualerel.android.helpers.BaxideException;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.helpers.SQLiteHelper;
import com.qualerel.android.interfaces.BaxideCaller;
import com.qualerel.android.interfaces.CacheManager;
import com.qualerel.android.interfaces.ListNavigation;
import com.qualerel.android.objects.Folder;
import com.qualerel.android.objects.ListItem;
import com.qualerel.android.objects.Path;
import com.qualerel.android.services.CacheService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FolderHandler implements BaxideCaller {
	
	/**
	 * Server function name for creating a folder. It is passed to `callServer` and the async task,
	 * and `fetchResult` and `fetchError` pick their branch by matching the returned type against
	 * it.
	 */
	private final String ADDFOLDER = "newFolder";
	/**
	 * Server function name for renaming a folder; it is matched by the result callbacks the same
	 * way as `ADDFOLDER`.
	 */
	private final String RENAMEFOLDER = "modifyFolder";
	
	/**
	 * Shared by all instances and created with credentials on the first synchronous create or
	 * rename; the async paths do not use it.
	 */
	private static Baxide baxide;
	/**
	 * Each instance parse method assigns a fresh parser here, so two parses running at once on one
	 * handler would share this field.
	 */
	private XmlPullParser xpp;

	/**
	 * Set only by `renameFolderAsync`; `fetchResult` uses it to re-key the renamed child in
	 * memory.
	 */
	private Folder parent;  // required for renaming folder for update
	private String name;  // required for the async create and rename results
	private ListNavigation listNavigation;  // required for the async create and rename results
	
	/**
	 * Id of the sub folder being renamed, set by `renameFolderAsync` and read by `fetchResult` for
	 * both the database and the in-memory update.
	 */
	private long fId;
	public CacheManager cacheMng;
	
	//---------------------------------------------------					
		private static final String[] folderTypeRDA = new String[] {
		    "_id",
		    "owner", 
		    "type",
		    "str_value1",
		    "str_value2",
		    "str_value3",
		    "int_value1",
		    "int_value2",
		    "int_value3",
		};
		
		public static final String[] folderInfo = new String[] {
		    "folder_id",
		    "name",
		    "server_loaded",
		    "is_root",
		    "cached",
		    "is_empty",
		    "path",
		    "sort, encrypted"
		};
		
		/**
		 * Builds one folder row per entry of `path.folder.childs`. For each child it looks for a
		 * type 6 `random_data_cache` row of the current user whose `str_value2` is the child's
		 * full path with a trailing slash, and it takes the icon from that row or falls back to
		 * the default folder icon. On `SQLiteException` the rows built so far are returned.
		 */
		@SuppressWarnings("unchecked")
		public static ArrayList<ListItem> getFileListingFolders(Path path){
			Drawable defaultIcon = App.icons.getIcon("icons/applications/32x32/folder.png");
			ArrayList<ListItem> list = new ArrayList<ListItem>();
			// Folders
			ListItem item;
	    	// Iterates the live child map, so the order of rows is the map's iteration order;
	    	// `sortFolderList` can reorder them afterwards.
	    	Iterator<Folder> iterator = path.folder.childs.values().iterator();
			String folderPath = path.toString();
			LogHelper.d("GetFileListingFolders Folder Path", folderPath);
			synchronized (SQLiteHelper.class) {
				try{ 							
					SQLiteDatabase db = SQLiteHelper.getReadableDatabase();
					Cursor c;
					synchronized (iterator) {
				    	while(iterator.hasNext() ){
							Folder f = iterator.next();
							item = new ListItem();
							LogHelper.d("path: ", folderPath + " name " + f.folderName 
									+ "/ sql " + db
									+ "  ");
							// Single quotes are doubled to form a SQL string literal. Example:
							// `folderPath` "docs/" and child "it's" give `str_value2 =
							// 'docs/it''s/'`.
							c = db.query(
								"random_data_cache", 
								folderTypeRDA,
								"str_value2 = '" + folderPath.replaceAll("'", "''") + f.folderName.replaceAll("'", "''") + "/' " +
								"AND owner = ? " +
								"AND type = 6",
								new String[] { String.valueOf(App.userName) }, 
								null, 
								null, 
								null);	
							// Moves to the first match so `getString(5)` reads that row; index 5
							// of `folderTypeRDA` is `str_value3`.
							c.moveToFirst();					
							
							// set title
							item.h1 = f.folderName;
							
							// set icon from str_value3
							if(c != null && c.getCount() != 0)
								item.icon = App.icons.getIcon(c.getString(5));
							else
								item.icon = defaultIcon;
							
							// set sub title
							item.h2 = "Folder";
							// Type 1 marks a folder row; `testFolderName` only treats rows of this
							// type as name clashes.
							item.type = 1;
							// Same string that was used as the `str_value2` key in the query
							// above, without the SQL quote doubling.
							item.path = folderPath + f.folderName + "/";	
							item.id = f.folderId;					
							list.add(item);
							// Each per-child cursor is closed inside the loop; the database is
							// closed once after all children.
							c.close();
				    	}
					}
					db.close();
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
			}
	    	return list;
		}
		
		/**
		 * Builds a list with a single folder item for the given path.
		 **/
		public static ArrayList<ListItem> getFileListingFolder(String folderPath, String name){
			// Single-row variant of `getFileListingFolders`. The cache key is `folderPath` plus
			// "/", and the title is the `name` argument rather than a `Folder`'s name.
			Drawable defaultIcon = App.icons.getIcon("icons/applications/32x32/folder.png");
			ArrayList<ListItem> list = new ArrayList<ListItem>();
			// Folders
			ListItem item;
			LogHelper.d("GetFileListingFolder Folder Path", folderPath);
			synchronized (SQLiteHelper.class) {
				try{ 							
					SQLiteDatabase db = SQLiteHelper.getReadableDatabase();
					Cursor c;
					Folder f = new Folder();
					
					item = new ListItem();
					LogHelper.d("path: ", folderPath + "/");
					c = db.query(
						"random_data_cache", 
						folderTypeRDA,
						"str_value2 = '" + folderPath.replaceAll("'", "''") + "/' " +
						"AND owner = ? " +
						"AND type = 6",
						new String[] { String.valueOf(App.userName) }, 
						null, 
						null, 
						null);
					// Positions on the first match; an empty cursor makes the `getCount` check
					// below choose the default icon.
					c.moveToFirst();
					
					
					// set title
					item.h1 = name;

					// set icon from str_value3
					if(c != null && c.getCount() != 0)
						item.icon = App.icons.getIcon(c.getString(5));
					else
					item.icon = defaultIcon;
					
					// set sub title
					item.h2 = "Folder";
					item.type = 1;
					item.path = folderPath + "/";	
					// The id comes from a newly constructed `Folder`, not from the query result.
					item.id = f.folderId;					
					list.add(item);

					c.close();
			    	
					db.close();
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
			}
	    	return list;
		}
		
		/**
		 * Sorts `ml` in place by `ListItem`'s natural ordering and returns the same list. A
		 * `ClassCastException` from that ordering is only logged.
		 */
		@SuppressWarnings("unchecked")
		public static ArrayList<ListItem> sortFolderList(ArrayList<ListItem> ml){
			try {
				Collections.sort(ml);
			} catch (ClassCastException e) {
				LogHelper.d(e.toString());
			}
			return ml;
		}
		
		/**
		 * True when the current user has at least one type 6 `random_data_cache` row, i.e. there
		 * is cached folder icon data to look up.
		 */
		public static boolean hasFolderTypes(){
			synchronized (SQLiteHelper.class) {
				SQLiteDatabase db = SQLiteHelper.getReadableDatabase();
				Cursor c = db.query(
						"random_data_cache", 
						folderTypeRDA,
						"owner = ? " +
						"AND type = 6",
						new String[] { String.valueOf(App.userName) }, 
						null, 
						null, 
						null);
				
				 boolean result = c.moveToFirst() && c.getCount() >0 ? true: false;
				c.close();
				db.close();
				return result;
			}
		}
		
		/**
		 * Deletes the rows whose `parent` is this folder, so its children are removed but the
		 * folder's own row stays. The flags are then cleared so the in-memory folder counts as not
		 * loaded.
		 */
		public static void removeFolderFromDB(Folder folder) {
			synchronized (SQLiteHelper.class) {
				SQLiteDatabase db = SQLiteHelper.getWriteableDatabase();
				String sql = 
						"DELETE FROM folders " +
						"WHERE owner = ? " + 
						"AND parent = '"+folder.folderId+"'";
				db.execSQL(sql, new Object[] { String.valueOf(App.userName) });
				db.close();
			}
			// Cleared only after the delete has run; an exception from `execSQL` leaves both flags
			// unchanged.
			folder.loaded = false;
			folder.loadedFromServer = false;
		}
		
		/**
		 * Unlike the `Folder` overload, this deletes the folder's own row, matched on `folder_id`,
		 * and changes no in-memory state.
		 */
		public static void removeFolderFromDB(long folderId) {
			synchronized (SQLiteHelper.class) {
				SQLiteDatabase db = SQLiteHelper.getWriteableDatabase();
				String sql = 
						"DELETE FROM folders " +
						"WHERE owner = ? " + 
						"AND folder_id = '"+folderId+"'";
				db.execSQL(sql, new Object[] { String.valueOf(App.userName) });
				db.close();
			}			
		}
		
		/**
		 * Returns the `parent` column of the current user's row for `id`, or -1 when no such row
		 * exists.
		 */
		public static long getParentFolderId(long id){
			long parentId = -1;
			synchronized (SQLiteHelper.class) {
				SQLiteDatabase db = SQLiteHelper.getReadableDatabase();
				String[] projection	= new String[]
				{
					"parent",
				};
				
				Cursor c = db.query (
						"folders",
						projection,
						"owner = ? AND " + 
						"folder_id = '"+id+"'", 
						new String[] { String.valueOf(App.userName) }, 
						null,
						null, 
						null);
				
				// With no matching row, both cursor and database are closed before the early
				// return with -1.
				if (!c.moveToFirst() || c.getCount() <= 0) {
					c.close();
					db.close();
					return parentId;
				}else
					parentId = c.getLong(0);
				c.close();
				db.close();
			}
			
			return parentId;
		}	

		
		/**
		 * Returns only the folders nested below the folder whose id equals `folderId`. `depth`
		 * stays 0 until that folder's start tag is read. There it becomes 1, each later folder
		 * start tag adds 1, and each end tag takes off 1 while above 0. A sub folder is kept only
		 * when `depth` exceeds 1. Example with `<folder id=1><folder id=5><folder
		 * id=7/></folder><folder id=9/></folder>` and `folderId` 5: tag 5 sets `depth` to 1, tag 7
		 * raises it to 2 and is kept, the two end tags bring it back to 0, and tag 9 is skipped,
		 * so the result is [7].
		 */
		public static ArrayList<Folder> extractFoldersFromGetXML(byte[] input, Long folderId) {
			LogHelper.d("extract list " + input);
			ArrayList<Folder> tempFolders = new ArrayList<Folder>();
			XmlPullParserFactory factory;
				
			try {
				factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new InputStreamReader(new ByteArrayInputStream( input )));
				int eventType = xpp.getEventType();
	
				Folder f = null;
				Folder tempFolder = null;
				int depth = 0; // we need this to track where we are in xml
				
			    while (eventType != XmlPullParser.END_DOCUMENT) {
	             	if(eventType == XmlPullParser.START_TAG) {			
	            		if(xpp.getName().equals("folder")){
	            			// The first folder element becomes `f`. Every later folder element, at
	            			// any nesting level, gets `f` as its parent.
	            			if (f == null){ // this is the root or normal folders	            			
	            				f = new Folder();	 
	            				// A missing or non-numeric id makes `Long.parseLong` throw; that
	            				// exception is not among the ones caught below.
	            				f.folderId = Long.parseLong(xpp.getAttributeValue(null, "id"));
								if (depth >0) {
									depth ++;
								}
								LogHelper.d("getXML folder id compare " + folderId);
								
								// Matching the first folder also counts, so when `folderId` is the
								// top folder all of its descendants are returned.
								if (folderId.compareTo(f.folderId) == 0) {
									depth++;
								}
								f.folderName = xpp.getAttributeValue(null, "name");
								LogHelper.d("extracting folder " 
										+ f.folderId + " "
										+ folderId + " "
										+ f.folderName + " " + depth);
	            			} else { // this must be sub folder.  we store folder name, folder id and parent id
	            				tempFolder = new Folder();
	            				tempFolder.parent = f;
	            				tempFolder.folderId = Long.parseLong(xpp.getAttributeValue(null, "id"));
								if (depth >0) {
									depth ++;
								}
								LogHelper.d("getXML folder id compare " + (folderId.compareTo(tempFolder.folderId) == 0) + " " + tempFolder.folderId + " " + folderId + " " + folderId.compareTo(tempFolder.folderId));
								
								if (folderId.compareTo(tempFolder.folderId) == 0) {
									depth++;
								}
								tempFolder.folderName = xpp.getAttributeValue(null, "name");
					            LogHelper.d("getxml folder adding " + depth + tempFolder.folderName);
				            	// `depth` 1 means this is the requested folder itself, which is
				            	// excluded; 2 or more means it lies inside it.
				            	if (depth >1){
				            		tempFolders.add(tempFolder);
				            	}
								LogHelper.d("extracting folder sub " + tempFolder.folderId + " " + tempFolder.folderName);
	            			}
	            		}
	            	}else if(eventType == XmlPullParser.END_TAG) {
	            		LogHelper.d("getxml folder end tag remove depth? " + depth);
						// The counter is lowered on any end tag while it is above 0, not only on
						// folder end tags.
						if (depth >0) {
							depth --;
						}
						if(xpp.getName().equals("folder")){
		            	}
	            	}
	            	eventType = xpp.next();
			    }	        
			}catch (XmlPullParserException e) {
				// Parse errors are printed, and the folders collected before the error are still
				// returned.
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
			return tempFolders;
		}
		/**
		 * Does not use any caching at all. Just extracts folder names from the xml from server.
		 **/
		public static ArrayList<Folder> extractFoldersFromXMLNoCache(byte[] input) {
			// The first folder element is the parent, and every later folder element at any depth
			// is added with that parent. No tag filtering or database access takes place.
			LogHelper.d("extract list");
			ArrayList<Folder> tempFolders = new ArrayList<Folder>();
			XmlPullParserFactory factory;
			
			try {
				factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new InputStreamReader(new ByteArrayInputStream( input )));
				int eventType = xpp.getEventType();
				
				Folder f = null;
				Folder tempFolder;
				
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_TAG) {			
						if(xpp.getName().equals("folder")){
							if (f == null){ // this is the root or normal folders
								f = new Folder();	
								f.folderId = Long.parseLong(xpp.getAttributeValue(null, "id"));
								f.folderName = xpp.getAttributeValue(null, "name");
								LogHelper.d("extracting folder " + f.folderId + " " + f.folderName);
							} else { // this must be sub folder.  we store folder name, folder id and parent id
								
								tempFolder = new Folder();
								tempFolder.parent = f;
								tempFolder.folderId = Long.parseLong(xpp.getAttributeValue(null, "id"));
								tempFolder.folderName = xpp.getAttributeValue(null, "name");
								
								tempFolders.add(tempFolder);
								LogHelper.d("extracting folder sub " + tempFolder.folderId + " " + tempFolder.folderName);
							}
						}
					
					} else if(eventType == XmlPullParser.END_TAG) {
						if(xpp.getName().equals("folder")){
						}
					}
					eventType = xpp.next();
				}
			}catch (XmlPullParserException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
			return tempFolders;
		}		
		
		
		
		/**
		 * Sets the `sort` column of `fId` in a transaction. The update matches on `folder_id`
		 * alone, without an owner filter. Any exception, including a database failure, is printed
		 * and swallowed.
		 */
		public static void updateSortInDB(Long fId, int sortOrder) {
				try {
					synchronized (SQLiteHelper.class) {
						SQLiteDatabase writableDB = SQLiteHelper.getWriteableDatabase();
						
						writableDB.beginTransaction();	

						try {
							ContentValues folder = new ContentValues();							
							
							folder.put("sort", sortOrder);							
							writableDB.update( "folders", folder, "folder_id=?", new String[]{Long.toString(fId)});						
							writableDB.setTransactionSuccessful();
							LogHelper.d("update sort in db " + sortOrder + " " + fId);
						}finally{
							writableDB.endTransaction();
						}
						writableDB.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		
		/**
		 * Same as `extractFoldersFromXMLWithSort` with sort order 0.
		 */
		public void extractFoldersFromXML(byte[] input, String fpath, boolean cache) {
			extractFoldersFromXMLWithSort(input, fpath, cache, 0);
		}
		
		/**
		 * Extracts the folder setup from the server xml and stores the
		 * sub folders in the database with the given sort.
		 * @param input
		 * @param fpath
		 * @param cache
		 * @param sort
		 */
		void extractFoldersFromXMLWithSort(byte[] input, String fpath, boolean cache, int sort) {		
			LogHelper.d("extract void " + input);
			
			// Written into the `cached` column of every inserted sub folder and passed to
			// `cacheRootFolders`, so all rows from one reply share one timestamp.
			long current = System.currentTimeMillis(); // this will be saved in database.
			
			//create the folder structure
			XmlPullParserFactory factory;
			try {			
				factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				xpp = factory.newPullParser();
				
				xpp.setInput(new InputStreamReader(new ByteArrayInputStream( input )));
				int eventType = xpp.getEventType();
				
				// Stack of path segments: index 0 is `fpath` for the top folder, and each open
				// nested folder pushes its name at position `i`. `getPath` joins them into the
				// stored path.
				ArrayList<String> pathStuff = new ArrayList();
				
				Folder f = null;
				Folder tempFolder = null;
				int i = 0;
				int tags = 0;
				
				synchronized (SQLiteHelper.class) {
					SQLiteDatabase writableDB = SQLiteHelper.getWriteableDatabase();
					
					writableDB.beginTransaction();	
					
					try {
						
					    while (eventType != XmlPullParser.END_DOCUMENT) {
			             if(eventType == XmlPullParser.START_TAG) {			
				            if(xpp.getName().equals("folder")){
				            	// The first folder is the listing's own folder. It is only marked
				            	// as loaded from the server, and cached as a root row when `cache`
				            	// is set; no `folders` row is inserted for it here.
				            	if (f == null){ // this is the root or normal folders
				            		f = new Folder();
				            		pathStuff.add(i, fpath);
				            		f.folderId = Long.parseLong(xpp.getAttributeValue(null, "id"));
				            		if(cache)
				            			CacheService.cacheRootFolders(f.folderId, current, getPath(pathStuff), "folder_id = '" +f.folderId + "'", writableDB);
				            		CacheService.folderLoadedFromServer(f.folderId, writableDB);
				            		i++;
				            	} else { // this must be sub folder.  we store folder name, folder id and parent id
				            		// Pushes this folder's name so that `path` covers every open
				            		// ancestor. Example: `fpath` "docs/" with open folders "a"
				            		// then "b" gives "docs/a/b/".
				            		pathStuff.add(i, xpp.getAttributeValue(null, "name"));
				            		String path = getPath(pathStuff);
				            		
				            		tempFolder = new Folder();
				            		// The parent is always the listing's top folder, so even
				            		// deeper folders are stored with its id in the `parent`
				            		// column.
				            		tempFolder.parent = f;
				            		tempFolder.folderId = Long.parseLong(xpp.getAttributeValue(null, "id"));
				            		tempFolder.folderName = xpp.getAttributeValue(null, "name");
				            		
				            		String sql = "INSERT OR REPLACE INTO folders (" +
				        			"folder_id, " +
				        			"name, " +
				        			"parent, " +
				        			"type, " +
				        			"server_loaded, " +
				        			"content, " +
				        			"icon, " +
				        			"is_root, " +
				        			"cached, " +
				        			"path, " +
				        			"owner, " + 
				        			"sort" +
				        				
									")" +
									"VALUES" +
									"(" + tempFolder.folderId + ", ?," + tempFolder.parent.folderId + "," +
				        					"null,'false',null,null,'false'," + current + ", ?,?," +
											sort + 
											");";

									// Name, path and owner are bound as arguments, while ids,
									// timestamp and sort are concatenated. `INSERT OR REPLACE`
									// overwrites an existing row with the same key.
									writableDB.execSQL(sql, new String[]{tempFolder.folderName, path, String.valueOf(App.userName)});
									
									tempFolder.path = path;
									
									LogHelper.d("putting childs folder " + path + " " + f.childs.size() + " " + tempFolder + " " + f.folderId);
									// `childs` is keyed by full path, so all descendants, not only
									// direct children, end up in the top folder's map.
									f.childs.put(path, tempFolder);
				            		i++;
				            	}
				            } else if (xpp.getName().equals("tag")){
			            		// Counted so that the matching end tag lowers `tags` instead of
			            		// popping a path segment.
			            		tags ++;
			            		String type = xpp.getAttributeValue(null, "type");
			            		LogHelper.d("found tag " + type);
			            		// check for encrypted tag
			            		if (type.equalsIgnoreCase("encrypted")) {
			            			String value = xpp.getAttributeValue(null, "value");
			            			int e = 0;
			            			// translate the value
				            		if (value.equalsIgnoreCase("encrypted")) {
				            			e = 1;
				            		}
				            	
				            		if (tempFolder != null)
				            			LogHelper.d("found tagvalue tf " + tempFolder.folderName);
				            		else if (f != null){
				            			LogHelper.d("found tagvalue f " + f.folderName);
				            		}
				            		// The flag goes to `tempFolder`, the last sub folder whose
				            		// start tag was read, or to the top folder while no sub folder
				            		// has been read yet. Only a sub folder's flag is also written
				            		// to the database.
				            		if (tempFolder != null) {
				            			// save encrypted state on tempfolder
				            			tempFolder.encrypted = e;
				            			// save encrypted state in table
				            			CacheService.setFolderEncrypted(tempFolder.folderId, writableDB, e);
				            		} else if (f != null){
				            			f.encrypted = e;
				            		}
				            		if (tempFolder != null)
				            			LogHelper.d("found tagvalue " + tempFolder + " " + f + " " + value + " " + e + " " + f.childs.get(tempFolder.path).encrypted);
			            		}
			            	}
			             }else if(eventType == XmlPullParser.END_TAG) {
			            	// An end tag before any folder start ends parsing.
			            	// `setTransactionSuccessful` is not reached, so the `finally` block
			            	// rolls the transaction back.
			            	if (f == null){
			            		// the transaction is ended in finally
			            		return;
			            	}
			            	
			            	// True only if no sub folder was read before this folder end tag,
			            	// which marks the top folder as empty in memory and in the database.
			            	if (f.childs.size() == 0 && xpp.getName().equals("folder")){
			            		f.empty = true;
			            		CacheService.setFolderEmpty(f.folderId, writableDB);
			            	}
			            	
			            	if (tags >0){
			            		tags--;
			            	}else{
				            	// Pops the segment pushed by the matching folder start tag.
				            	// Example: with ["docs/", "a"] and `i` 2, closing "a" leaves
				            	// ["docs/"] and `i` 1.
				            	i--;
				            	pathStuff.remove(i);
			            	}
			            	
			             }
			             eventType = xpp.next();
					    }
					    // Committed only after the whole document is read. A parse exception
					    // inside the loop skips this line, so all inserts of this call are rolled
					    // back.
					    writableDB.setTransactionSuccessful();
					}finally{
						writableDB.endTransaction();
					}
					writableDB.close();
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Joins the segments. The first is used as is and each later one gets a trailing "/".
		 * Example: ["docs/", "a", "b"] gives "docs/a/b/"; an empty list gives "".
		 */
		private String getPath(ArrayList<String> t){
			int i = t.size();
			StringBuilder sb = new StringBuilder();
			for (int x = 0; x < i; x++) {
				sb.append(x==0?t.get(x):t.get(x)+"/");
			}
			return sb.toString();
		}
		
		/**
		 * Returns a list row for each named folder element that closes with no other folder start
		 * tag in between, because a nested start tag overwrites `temp` first. Example: `<folder
		 * name=A><folder name=B/></folder>` gives only B, since A's end tag finds a fresh item
		 * with a null path.
		 */
		public ArrayList<ListItem> extractFoldersFromXML(byte[] input) {			
			LogHelper.d("extract list");
			ListItem temp = new ListItem();
			ArrayList<ListItem> tempList =  new ArrayList<ListItem>();
			XmlPullParserFactory factory;
			try {			
				factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				xpp = factory.newPullParser();
				
				xpp.setInput(new InputStreamReader(new ByteArrayInputStream( input )));
			    
			    int eventType = xpp.getEventType();
			    
			    while (eventType != XmlPullParser.END_DOCUMENT) {
	             if(eventType == XmlPullParser.START_TAG) {			

	            	// A folder element without a name attribute sets `temp` to null, so its end
	            	// tag adds nothing.
	            	if(xpp.getName().equals("folder") && xpp.getAttributeValue(null, "name") != null ){
	            		if (temp == null)
	            			temp = new ListItem();
	            		temp.id = Long.parseLong(xpp.getAttributeValue(null, "id"));
	            		temp.h1 = xpp.getAttributeValue(null, "name");
	            		temp.h2 = "Folder";
	            		temp.type = 1;
	            		temp.icon = App.getApp().getResources().getDrawable(R.drawable.folder);
	            		// The path is built as "../name/", relative to the parent, rather than
	            		// from any stored path.
	            		temp.path = "../" + xpp.getAttributeValue(null, "name") + "/";
	            	}else if(xpp.getName().equals("folder")){
	            		temp = null;
	            	}
	            
	             }else if(eventType == XmlPullParser.END_TAG) {
	            	if(xpp.getName().equals("folder")){
	            		if(temp != null && temp.path!=null)
	            			tempList.add(temp);
	            		// A fresh item with a null path; a later end tag adds it only after a
	            		// named start tag has filled it in.
	            		temp = new ListItem();
	            	}
	            
	             }
	             eventType = xpp.next();
			    }
			    
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
			return tempList;
		}
		
		/**
		 * Rejects the exact names "ws", "webshare" and "about", and any folder row whose
		 * lowercased title equals `testName`. `testName` itself is compared as given, so existing
		 * "Docs" rejects "docs".
		 */
		public boolean testFolderName(String testName, ArrayList<ListItem> folders){
			if(testName.equals("ws") || testName.equals("webshare") || testName.equals("about")){
				return false;
			}
			for(ListItem item : folders){
				if(item.h1.toLowerCase().equals(testName) && item.type == 1)
					return false;
			}
			return true;
		}
		
		/**
		 * This creates a folder on the server.
		 */
		public Long createFolder(Long parentId, String name) {
			// Sends a synchronous create request and returns the new id. It returns 0 when the
			// call throws `BaxideException`, when the reply is null, or when `createFolderXML`
			// throws; `createFolderXML` itself yields 0 if the reply has no `newFolderId`.
			LogHelper.d("creating folder");
			byte[] result = null;
			StringBuilder inputXML = new StringBuilder();
			inputXML.append("<folder id=\"");
			inputXML.append(parentId);
			inputXML.append("\"/>");
			inputXML.append(" <childFolder>");
			// Entity-encodes the name so characters such as `&` or `<` in it do not break the
			// request XML.
			inputXML.append(TextUtils.htmlEncode(name));
			inputXML.append("</childFolder>");
			LogHelper.d("creating folder lives " + parentId + " " + name + " " + inputXML.toString());
			try{
				LogHelper.d("calling baxide");
		
				if (baxide == null)
					baxide = Baxide.getInstanceWithCredentials();
				result = baxide.callServer(ADDFOLDER, inputXML.toString());
			} catch (BaxideException e) {
				LogHelper.d("folderHandler.createFolder -> Could Not create Folder");
				e.printStackTrace();
				// Reaching this line means the server call failed; no database or in-memory state
				// has been changed.
				return (long) 0;
			}
			
			LogHelper.d("creating folder should bail" + result);
			if(result == null)
				return (long) 0;
			
			long folderId;
			try {
				folderId = createFolderXML(result);
			} catch (Exception e) {
				LogHelper.d("folderHandler.createFolder -> Could not create Folder");
				e.printStackTrace();
				return (long) 0;
			}
			return folderId;
		}
		
		/**
		 * This is the xml pull parser for the creating folder.  Returns the
		 * new folder id, or 0 if none was found.
		 * @param input
		 * @return
		 */
		long createFolderXML(byte[] input) {
			XmlPullParserFactory factory;
			boolean nextIsFolderId = false;
			long folderId = 0;
			try {
				factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				xpp = factory.newPullParser();
				
				xpp.setInput(new InputStreamReader(new ByteArrayInputStream( input )));
				int eventType = xpp.getEventType();
				
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.TEXT) {
						if (xpp.getText() != null && nextIsFolderId){
							folderId = Long.parseLong(xpp.getText());
							nextIsFolderId = false;
						}
					} else if(eventType == XmlPullParser.START_TAG) {
						if (xpp.getName().equals("newFolderId")) {
							nextIsFolderId = true;
						}
					}
					eventType = xpp.next();
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
			LogHelper.d("text " + folderId);
			return folderId;
		}
		
		
		/**
		 * Inserts one newly created folder below `parent` and adds it to `parent.childs` under its
		 * path. The path is `getPath` of [`fpath`, `fname`], e.g. "docs/" and "new" give
		 * "docs/new/". No `sort` column is written. Any exception rolls the transaction back and
		 * is only printed.
		 */
		public void addFolderDB(String fname, long fId, Folder parent, String fpath) {
			long current = System.currentTimeMillis();
			String sql = "";		
			try {
				ArrayList<String> pathStuff = new ArrayList();
				synchronized (SQLiteHelper.class) {
					
					SQLiteDatabase writableDB = SQLiteHelper.getWriteableDatabase();
					
					writableDB.beginTransaction();					
		        	try{
		        		//this is the root and we set the dir name
			        	pathStuff.add(0, fpath);
			        	pathStuff.add(1, fname);
			        	String path = getPath(pathStuff);
			        	
			        	Folder tempFolder = new Folder();
			    		tempFolder.parent = parent;
			    		tempFolder.folderId = fId;
			    		tempFolder.folderName = fname;
			    		
			    		sql = "INSERT OR REPLACE INTO folders (" +
			    			"folder_id, " +
			    			"name, " +
			    			"parent, " +
			    			"type, " +
			    			"server_loaded, " +
			    			"content, " +
			    			"icon, " +
			    			"is_root, " +
			    			"cached, " +
			    			"path, " +
			    			"owner" + 
								")" +
								"VALUES" +
								"(" + tempFolder.folderId + ", ?," + tempFolder.parent.folderId + "," +
			        					"null,'false',null,null,'false'," + current + ", ?,?);";
						writableDB.execSQL(sql, new String[]{tempFolder.folderName, path, String.valueOf(App.userName)});
						
						tempFolder.path = path;
						
		        		// Added to the map only after the insert succeeded. If `execSQL` throws,
		        		// the method leaves memory unchanged.
		        		parent.childs.put(path, tempFolder);
		        		
		        		LogHelper.d("just added parent at fpaths " + path + "   " + tempFolder);
		        		
		        		writableDB.setTransactionSuccessful();    
		        	}finally{
		        		writableDB.endTransaction();   
		        	}
		        	writableDB.close();       	
				}
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		
		/**
		 * Synchronous rename on the server. It returns true whenever the call yields a non-null
		 * reply, without reading its content, and it updates neither the database nor
		 * `parent.childs`.
		 */
		public boolean renameFolder(Folder parent, long child, String name) {
			byte[] result = null;
			
			// folder and child must be specified
			long folder = parent.folderId;
			
			LogHelper.d("renaming folder");
			StringBuilder inputXML = new StringBuilder();
			inputXML.append("<folder id=\"");
			inputXML.append(folder);
			inputXML.append("\"/>");
			inputXML.append("<childFolder id=\"");
			inputXML.append(child);
			inputXML.append("\"/>");
			inputXML.append(" <name>");
			inputXML.append(TextUtils.htmlEncode(name));
			inputXML.append("</name>");
			LogHelper.d("creating folder lives " + folder + " " + name + " " + inputXML.toString());
			try{
				LogHelper.d("calling baxide");
		
				if (baxide == null)
					baxide = Baxide.getInstanceWithCredentials();
				result = baxide.callServer(RENAMEFOLDER, inputXML.toString());
			} catch (BaxideException e) {
				LogHelper.d("folderHandler.renameFolder -> Could Not rename Folder");
				e.printStackTrace();
				return false;
			}
			
			LogHelper.d("creating folder should bail if null =" + result);
			if (result == null)
				return false;
			return true;
		}
		
		/** 
		 * Renames a folder async. listNavigation.renameResult will be called with result
		 * 
		 * @param Folder parent
		 * @param long folderId folder id of sub folder to rename
		 * @param String name
		 * @param ListNavigation listNavigation
		 */
		public void renameFolderAsync(Folder parent, long folderId, String name, ListNavigation listNavigation){
			// These four fields are what `fetchResult` uses to apply the rename once the server
			// replies.
			this.listNavigation = listNavigation;
			this.name = name;
			this.parent = parent;
			this.fId = folderId;
			
			// folder and child must be specified
			long folder = parent.folderId;
			
			LogHelper.d("renaming folder");
			StringBuilder inputXML = new StringBuilder();
			inputXML.append("<folder id=\"");
			inputXML.append(folder);
			inputXML.append("\"/>");
			inputXML.append("<childFolder id=\"");
			inputXML.append(folderId);
			inputXML.append("\"/>");
			inputXML.append(" <name>");
			inputXML.append(TextUtils.htmlEncode(this.name));
			inputXML.append("</name>");
			LogHelper.d("creating folder lives " + folder + " " + this.name + " " + inputXML.toString());
		
			BaxideAsyncTask baxideAsyncTask = new BaxideAsyncTask();
			baxideAsyncTask.setBaxideCaller(this);
			// The result comes back on this object through `fetchResult` or `fetchError`, with
			// `RENAMEFOLDER` as the type.
			baxideAsyncTask.execute("callServer", RENAMEFOLDER, inputXML.toString());
		}
		
		/**
		 * Renames a folder in database.  This is a help function used from renameFolderAsync.
		 */
		void renameFolderDB(String fname, long fId) {
			try {
				synchronized (SQLiteHelper.class) {
					SQLiteDatabase writableDB = SQLiteHelper.getWriteableDatabase();
					
					writableDB.beginTransaction();	

					try {
						ContentValues cv = new ContentValues();							
						
						cv.put("name", fname);							
						writableDB.update( "folders", cv, "folder_id=?", new String[]{Long.toString(fId)});						
						writableDB.setTransactionSuccessful();
					}finally{
						writableDB.endTransaction();
					}
					writableDB.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * This removes a sub folder from the parent collection using the path.
		 * We must remove it using the key.  so look up the sub folder id and remove it
		 * 
		 * @param Folder parent
		 * @param long child
		 */
		public void removeSubFolder(Folder parent, long child) {
			// `childs` is keyed by path, so the sub folder is first found by id and then removed
			// by its path key; an unknown id leaves the map unchanged.
			Folder subFolder = parent.getSubFolder(child);
			LogHelper.d("children: " + parent.childs.size() + " " + subFolder);
			if (subFolder != null)
				parent.childs.remove(subFolder.path);
		}
		
		/**
		 * Removes the child, renames it, and puts it back under a new key built from `parent.path`
		 * and the new name. Example: parent path "docs/" and name "b" give key "docs/b".
		 */
		void renameSubFolder(Folder parent, String name, long child) {
			Folder subFolder = parent.getSubFolder(child);
			if (subFolder != null){
				parent.childs.remove(subFolder.path);
				subFolder.folderName = name;
				subFolder.path = parent.path + name;
				LogHelper.d("subfolder rename " + name + "  " + subFolder.path);
				parent.childs.put(subFolder.path, subFolder);
			}
		}
		
		/**
		 * Creates a folder async and calls listNavigation.createFolderResult with the result
		 * @param parentId
		 * @param name
		 */
		public void createFolderAsync(Long parentId, String name, ListNavigation listNav) {
			// Only `listNavigation` and `name` are set for a create; `parent` and `fId` keep the
			// values of any earlier rename.
			this.listNavigation = listNav;
			this.name = name;
			LogHelper.d("creating folder");
			StringBuilder inputXML = new StringBuilder();
			inputXML.append("<folder id=\"");
			inputXML.append(parentId);
			inputXML.append("\"/>");
			inputXML.append(" <childFolder>");
			inputXML.append(TextUtils.htmlEncode(this.name));
			inputXML.append("</childFolder>");
			LogHelper.d("creating folder lives " + parentId + " " + this.name + " " + inputXML.toString());
		
			BaxideAsyncTask baxideAsyncTask = new BaxideAsyncTask();
			baxideAsyncTask.setBaxideCaller(this);
			baxideAsyncTask.execute("callServer", ADDFOLDER, inputXML.toString());
		}

		/**
		 * Notifying AsyncTask got a result when createFolder
		 * 
		 * @param byte[] result
		 */
		@Override
		public void fetchResult(String type, byte[] result) {
			// For a create, a null reply or a parse exception reports id 0, and `name` is cleared
			// after each callback. For a rename, the reply bytes are not read: the database and
			// the in-memory child are renamed, and the result is passed on.
			if (type == ADDFOLDER) {
				
				if(result == null)
				{
					listNavigation.createFolderResult((long) 0, name);
					name = null;
					return;
				}
				long folderId;
				try {
					folderId = createFolderXML(result);
				} catch (Exception e) {
					LogHelper.d("folderHandler.createFolder -> Could not create Folder");
					e.printStackTrace();
					listNavigation.createFolderResult((long) 0, name);
					name = null;
					return;
				}
				listNavigation.createFolderResult(folderId, name);
				name = null;
			} else if(type == RENAMEFOLDER){
				renameFolderDB(name, fId);
				// The in-memory rename runs through the handler held by `App`, which is not
				// necessarily this instance.
				App.folderHandler.renameSubFolder(parent, name, fId);

				listNavigation.renameResult(name, 3 );
			}
		}

		/**
		 * Notifying AsyncTask got a error when updateFolderd
		 * 
		 * @param BaxideException e
		 */
		@Override
		public void fetchError(BaxideException e) {
			// Always reports a failed create with id 0, even when the pending request was a
			// rename.
			LogHelper.d("fetchError in createFolder " + e);
			listNavigation.createFolderResult((long) 0, name);
			
		}

		/**
		 * Notifying AsyncTask got a error when updateFolderd
		 * 
		 * @param String type right baxide function
		 * @param BaxideException e
		 */
		@Override
		public void fetchError(String type, BaxideException e) {
			LogHelper.d("fetchError in createFolder " + e);
			// Routes the failure by request type: a create reports id 0 and a rename reports a
			// null name. Neither branch clears `name`.
			if (type == ADDFOLDER) {
				listNavigation.createFolderResult((long) 0, name);
			} else if(type == RENAMEFOLDER){
				listNavigation.renameResult(null, 3 );
			}
			
		}
}
