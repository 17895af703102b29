package com.qualerel.android.handlers;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Build;

import com.qualerel.android.R;
import com.qualerel.android.asynctask.BaxideAsyncTask;
import com.qualerel.android.helpers.Baxide;
import com.qualerel.android.helpers.BaxideException;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.interfaces.BaxideCaller;
import com.qualerel.android.interfaces.ListNavigation;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.objects.Favorite;
import com.qualerel.android.objects.ListItem;
import com.qualerel.android.services.CacheService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ListIterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Handles favorites and their shared folders. Every request goes through one lazily created Baxide
 * instance that all FavoriteHandler objects share. Async replies come back through the
 * BaxideCaller callbacks, which use the operation tag to decide which ListNavigation method to
 * call.
 */
public class FavoriteHandler implements BaxideCaller{
	
	private int listItemId;
	private final Application app;
	public ArrayList<Favorite> listing = null;
	public boolean favoriteListLoaded_;
	private ListNavigation ln;
	/**
	 * Static, so the first handler that needs it creates it with the stored credentials, and every
	 * later call in any instance reuses it.
	 */
	private static Baxide baxide;
	private final int pagesize = 100;
	/**
	 * Maps a favorite id to its merged folder and file list. It is replaced, not cleared, when the
	 * favorite list is reset or the data is dirty.
	 */
	private Hashtable<Long, ArrayList> cache = new Hashtable<Long, ArrayList>();
	/**
	 * Maps a folder path, such as ",,/<href>", to its folder item so getFolderName can look up
	 * display names.
	 */
	private final Hashtable<String, ListItem> folderCache = new Hashtable<String, ListItem>(); 
	public boolean dirty = false;
	private final String ADDFOLDER = "newFolder";
	/**
	 * This exact string object is also passed as the tag in createFavoriteAsync. fetchResult and
	 * fetchError compare tags with ==, so a tag built any other way would not match.
	 */
	private final String CREATEFAVORITE = "createFavoite";
	private final String REMOVEFILE = "removeFile";
	private final String REMOVEFOLDER = "removeFolder";
	private final String REMOVEFAVORITE = "removeFavorite";
	private String name;
	private Long currentId;
	private XmlPullParser xpp;
	private ListNavigation listNavigation;

	public FavoriteHandler(Application app) {
		super();
		this.app = app;
	}
	
	/**
	 * Escapes a value for use inside a double-quoted XML attribute
	 */
	private static String escapeXml(String value) {
		if (value == null)
			return null;
		// The ampersand must be replaced first, or the "&" in the entities added after it would be
		// escaped again. For example, a&"b becomes a&amp;&quot;b.
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Initializes download of favorite listing
	 */
	public ArrayList<Favorite> loadFavoriteListing() {
		// Loads only once. Call clearFavorites to force a fresh download. If the fetch failed, the
		// listing becomes empty but is still marked as loaded.
		if (!favoriteListLoaded_){
			listing = this.handleFavoritesLoaded(this.requestLoadFavorites());
			LogHelper.d("favorite listing length: " + listing.size());
			favoriteListLoaded_ = true;
		}
		return listing;
	}

	/**
	 * Initialize an asynchronous download of favoritelisting
	 * 
	 * @param ln
	 * @return List of favorites 
	 */
	public ArrayList<Favorite> loadFavoriteListingAsync(ListNavigation ln) {
		LogHelper.d("favorites loaded " + favoriteListLoaded_);
		// If the list is already loaded, this returns the current listing at once. Otherwise it
		// returns the old value, which may be null, and the result arrives later through
		// fetchResult and ln.showFavoritesResult.
		if (!favoriteListLoaded_) {
			this.ln = ln;
			this.requestLoadFavoritesAsync();
		}
		return listing;
	}
	
	/**
	 * Url needed to download favorite's data
	 * 
	 * @return array containing bytes of data
	 */
	public byte[] requestLoadFavorites() {

		String url = "v1/users/" + CacheService.getUserIdFromDB()
				+ "/favorites/?order=favoritename&desc=false&extended=true";

		byte[] data = null;
		try {
			if (baxide == null)
				baxide = Baxide.getInstanceWithCredentials();
			// On failure the exception is logged and null is returned. handleFavoritesLoaded turns
			// null into an empty list.
			data = baxide.fetchWithErrors(url, null);
		} catch (BaxideException e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * Url needed to download done asynchronous
	 */
	void requestLoadFavoritesAsync() {

		String url = "v1/users/" + CacheService.getUserIdFromDB()
				+ "/favorites/?order=favoritename&desc=false&extended=true";

		BaxideAsyncTask baxideAsync = new BaxideAsyncTask();
		baxideAsync
				.setBaxideCaller(this);
		// From Honeycomb on, AsyncTask.execute runs tasks one at a time. The thread pool lets this
		// fetch run alongside other tasks. Older versions already run tasks in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			baxideAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					"fetchWithErrors", url, null);
		} else {
			baxideAsync.execute("fetchWithErrors", url, null);
		}

	}
	
	/**
	 * Handles the favorites data: retrieves names, ids and sharing details of favorites
	 * 
	 * @param data
	 */
	public ArrayList<Favorite> handleFavoritesLoaded(byte[] data) {

		// One Favorite is filled from the attributes of the start tag, added when the matching end
		// tag appears, and then replaced by a new object. A favorite tag that is never closed is
		// never added.
		Favorite favorite = new Favorite();
		ArrayList<Favorite> newListing = new ArrayList<Favorite>();

		// Null or empty data gives an empty list and never null, so callers can call size()
		// safely.
		if (data == null || data.length == 0)
			return newListing;

		try {
			// Create and get XPP
			XmlPullParserFactory factory = XmlPullParserFactory
					.newInstance();
			factory.setNamespaceAware(true);
			xpp = factory.newPullParser();

			// Set proper Input
			xpp.setInput(new InputStreamReader(new ByteArrayInputStream(
					data)));

			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					// Is it a favorite tag?
					if (xpp.getName().equals("favorite")) {
						// Long.parseLong throws NumberFormatException if id is missing or not a
						// number. Only parser and IO exceptions are caught here, so that one
						// reaches the caller.
						favorite.id = Long.parseLong(xpp.getAttributeValue(
								null, "id"));
						// Favorites are top-level entries, so their path is just the ",,/" prefix
						// that folder paths also use.
						favorite.path = ",,/";
						favorite.h1 = xpp.getAttributeValue(null, "name");
						favorite.h2 = xpp.getAttributeValue(null,
								"sharingUserName");
						favorite.h3 = xpp.getAttributeValue(null,
								"webShareId");
						favorite.h4 = xpp
								.getAttributeValue(null, "password");
						favorite.access  = xpp.getAttributeValue(null, "access");
						String sharingUserId = xpp.getAttributeValue(null,
								"sharingUserId");
						// sharingUserId and folder_id are optional. When the attribute is missing,
						// the field keeps its default value.
						if (sharingUserId != null) {
							favorite.sharingUserId = Long.valueOf(sharingUserId);
						}
						String folderId = xpp.getAttributeValue(null,
								"folder_id");
						LogHelper.d("got folder id for favorite " + favorite.id +
								" is " + folderId);
						if (folderId != null) {
							favorite.folderId = Long.valueOf(folderId);
						}
						favorite.icon = this.app.getResources().getDrawable(
								R.drawable.folder_favorite);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (xpp.getName().equals("favorite")) {
						newListing.add(favorite);
						favorite = new Favorite();
					}

				}

				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return newListing;
	}

	/**
	 * Initialize url to download single favorite
	 * 
	 * @param favID
	 * @return list containing the favorite's folders and files
	 */
	public ArrayList<ListItem> loadFavorite(long favID) {

		currentId = favID;
		ArrayList<ListItem> favoriteListing = null;
		// When dirty is set, the whole cache is thrown away and this favorite is fetched again;
		// the flag is then cleared, so later calls use the cache again.
		if ( dirty ) {
			this.cache = new Hashtable<Long, ArrayList>();
			dirty = false;
		}
		else {
			// Check if the favorite is cached
			favoriteListing = cache.get(favID);
		}

		// If we had no cached content, get the favorite from CloudMe
		if (null == favoriteListing) {

			// Retrieve the favorite
			byte[] data = this.getFavorite(favID);
			
			// Null means the fetch failed. Nothing is cached, so the next call tries again.
			if (data == null) {
				return null;
			}

			// Extract the both the folders and the files
			favoriteListing = this.handleFavoriteLoaded(data);
			// Create  a FileListHandler so that we can extract the pagination
			FileListHandler fHandler = new FileListHandler();
			// The same response is parsed a second time. This parser gives the full CloudFile
			// details and the paging total that handleFavoriteLoaded does not.
			ArrayList<CloudFile> extendedFiles = fHandler.extractFilesFromXMLFavorite(data, false);
			// store paging total results
			Favorite favorite = this.getFavoriteById(favID);
			// If favID is not in listing, getFavoriteById returns null and the total is not kept.
			if (favorite != null)
				favorite.totalResults = fHandler.totalResults;

			// Add the folders to a hashtable so that we can use them in the
			// file-list; plain files are replaced by the extended ones
			ListIterator<ListItem> it = favoriteListing.listIterator();
			while (it.hasNext()) {
				ListItem i = it.next();
				if (i.type != 2){
					folderCache.put(i.path, i);
				} else {
					it.remove();
				}
			}
			for (CloudFile extended : extendedFiles) {
				favoriteListing.add (extended);
			}
			// The cached list is the same object that is returned and changed below. Later cache
			// hits see the h3 values set here.
			this.cache.put(favID, favoriteListing);
		}

		// We need to add the webshareID to the ListItem so that we can use
		// it to translate folder IDs into file-names.
		ListItem favorite = this.getFavoriteAsListItem(favID);
		// Every item, cached or new, gets the favorite's h3 (its webShareId). If the favorite is
		// not in listing, the items keep their old h3.
		for (int i = 0; i < favoriteListing.size(); i++) {
			if (favorite != null)
				favoriteListing.get(i).h3 = favorite.h3;
		}
		
		return favoriteListing;
	}
	
	/**
	 * Url needed to download single favorites data
	 * 
	 * @param favId
	 * @return array containing requested data
	 */
	byte[] getFavorite(long favId) {
		
		String url = "v1/users/" + CacheService.getUserIdFromDB() + "/favorites/"
				+ favId + "/webshare?order=title&desc=false";
		byte[] data = null;

		try {
			if (baxide == null)
				baxide = Baxide.getInstanceWithCredentials();
			data = baxide.fetchWithErrors(url, null);
		} catch (BaxideException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Url needed to download specific favorite's  page data
	 * 
	 * @param favId
	 * @param offset
	 * @return array containing requested data
	 */
	public byte[] getFavoritePage(long favId, int offset) {
		String url = "v1/users/" + CacheService.getUserIdFromDB() + "/favorites/" + favId +
		"/webshare?order=title&desc=false&offset=" + offset + "&count=" + pagesize;
		LogHelper.d("favorite paging retrieves " + url);
		byte[] data = null;
		try {
			if (baxide == null)
				baxide = Baxide.getInstanceWithCredentials();
			data = baxide.fetchWithErrors(url, null);
		} catch (BaxideException e) {
			e.printStackTrace();
		}
		return data;
	}	
	
	/**
	 * Retrieve a favorite by its href
	 * 
	 * @param href
	 * @return array containing requested data
	 */
	public byte[] getFavorite(String href) {

		final String BAXIDEURL = "http://os.cloudme.com:80";

		String url = href.replace(",," + "/" + BAXIDEURL, "");

		byte[] data = null;
		try {
			if (baxide == null)
				baxide = Baxide.getInstanceWithCredentials();
			data = baxide.fetchWithErrors(url, null);
		} catch (BaxideException e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * Handles retrieved data
	 * 
	 * @param data
	 * @return list containing folders and files
	 */
	ArrayList<ListItem> handleFavoriteLoaded(byte[] data) {

		final int FOLDER = 1;
		final int TITLE = 2;
		final int ID = 3;
		
		ListItem folder = new ListItem();
		CloudFile file = new CloudFile();

		ArrayList<ListItem> folderListing = new ArrayList<ListItem>();

		LogHelper.d("handle favorite");

		try {
			// Create and get XPP
			XmlPullParserFactory factory = XmlPullParserFactory
					.newInstance();
			factory.setNamespaceAware(true);
			xpp = factory.newPullParser();

			// Set proper Input
			xpp.setInput(new InputStreamReader(new ByteArrayInputStream(
					data), "UTF-8"));
			
			int eventType = xpp.getEventType();

			// State machine. A start tag sets state, and the next text event reads that tag's
			// value and resets state to 0. FOLDER means the parent folder id, TITLE means the name,
			// and ID means the entry's own id. A text value that is not a number throws
			// NumberFormatException, which is not caught here.
			int state = 0;
			String content = "";
			String link = "";
			// isFile is not reset between entries. An entry with neither document nor childFolder
			// takes its kind from the entry before it.
			boolean isFile = true;
			long id = 0, folderId = 0;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					
					// Is it a title tag?
					if (xpp.getName().equals("title")) 
							state = TITLE;
					if (xpp.getName().equals("folder"))
							state = FOLDER;
					// Document is a file
					if (xpp.getName().equals("document")){
							state = ID;
							isFile = true;
					}
					// Childfolder is a folder
					if (xpp.getName().equals("childFolder")){
							state = ID;
							isFile = false;
					}
					if ((xpp.getPrefix() + ":" + xpp.getName()).equals("atom:link")) {
						xpp.getAttributeValue(null, "rel=");
					}
					// Overwritten on every start tag, even when the tag has no href. A folder
					// entry gets the href of the last start tag before its end, which may be null.
					link = xpp.getAttributeValue(null, "href");					
				}
				else if (eventType == XmlPullParser.TEXT) {
					if (state == TITLE) {
						content = xpp.getText();
						state = 0;
					}
					if (state == FOLDER) {
						folderId = Long.parseLong(xpp.getText());
						state = 0;
					}
					if (state == ID) {
						id = Long.parseLong(xpp.getText());
						state = 0;
					}
				}
				
				// If we reach the end of an entry tag, create a ListItem or CloudFile and add 
				// it to the result array
				if (eventType == XmlPullParser.END_TAG) 
					if (xpp.getName().equals("entry")) {
						if (isFile) {
							file.id = id;
							file.folder = folderId;
							file.h1 = content;
							file.type = 2;
							folderListing.add(file);
							file = new CloudFile();
						}
						else {
							folder.id = id;
							folder.h1 = content;
							folder.h2 = "Folder";
							folder.type = 1;
							// The ",,/" + href path is both the key used in folderCache and the
							// form that getFavorite(String) removes again.
							folder.path = ",," + "/" + link;
							folder.icon = this.app.getResources().getDrawable(
										R.drawable.folder);
							folderListing.add(folder);
							folder = new ListItem();
							isFile = false;
						}
					}

				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return folderListing;
	}

	/**
	 * Extracts folders from retrieved data 
	 * 
	 * @param data
	 * @return list containing folders
	 */
	public ArrayList<ListItem> extractFoldersFromXMLFavorite(byte[] data) {
		
		final int FOLDER = 1;
		final int TITLE = 2;
		final int ID = 3;
		
		ListItem folder = new ListItem();
		CloudFile file = new CloudFile();

		ArrayList<ListItem> folderListing = new ArrayList<ListItem>();

		LogHelper.d("extract folder favorite");

		try {
			// Create and get XPP
			XmlPullParserFactory factory = XmlPullParserFactory
					.newInstance();
			factory.setNamespaceAware(true);
			xpp = factory.newPullParser();

			// Set proper Input
			xpp.setInput(new InputStreamReader(new ByteArrayInputStream(
					data)));
			
			int eventType = xpp.getEventType();

			int state = 0;
			String content = "";
			String link = "";
			boolean isFile = true;
			long id = 0, folderId = 0;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					// Is it a title tag?
					if (xpp.getName().equals("title")) 
							state = TITLE;
					if (xpp.getName().equals("folder"))
							state = FOLDER;
					// Document is a file
					if (xpp.getName().equals("document")){
							state = ID;
							isFile = true;
					}
					// Childfolder is a folder
					if (xpp.getName().equals("childFolder")){
							state = ID;
							isFile = false;
					}
					if ((xpp.getPrefix() + ":" + xpp.getName()).equals("atom:link")) {
						xpp.getAttributeValue(null, "rel=");
					}
					link = xpp.getAttributeValue(null, "href");					
				}
				else if (eventType == XmlPullParser.TEXT) {
					if (state == TITLE) {
						content = xpp.getText();
						state = 0;
					}
					if (state == FOLDER) {
						folderId = Long.parseLong(xpp.getText());
						state = 0;
					}
					if (state == ID) {
						id = Long.parseLong(xpp.getText());
						state = 0;
					}
				}
				
				// If we reach the end of an entry tag, fill a CloudFile or create a
				// ListItem; only folders are added to the result array
				if (eventType == XmlPullParser.END_TAG) 
					if (xpp.getName().equals("entry")) {
						if (isFile) {
							file.id = id;
							file.folder = folderId;
							file.h1 = content;
							file.type = 2;
							file = new CloudFile();
						}
						else {
							folder.id = id;
							folder.h1 = content;
							folder.h2 = "Folder";
							folder.type = 1;
							folder.path = ",," + "/" + link;
							folder.icon = this.app.getResources().getDrawable(
										R.drawable.folder);
							folderListing.add(folder);
							folder = new ListItem();
							isFile = false;
						}
					}

				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return folderListing;
	}
	
	/**
	 * Clears cached favorites
	 */
	public void clearFavorites() {
		this.favoriteListLoaded_ = false;
		this.cache = new Hashtable<Long, ArrayList>();
	}

	/**
	 * Initialize delete of specified favorite
	 * 
	 * @param favoriteId
	 * @return Truth value
	 */
	public boolean removeFavorite(long favoriteId) {

		String url = "v1/users/" + CacheService.getUserIdFromDB()
				+ "/favorites/" + favoriteId;

		boolean success = false;
		try {
			if (baxide == null)
				baxide = Baxide.getInstanceWithCredentials();
			baxide.delete(url, null);
			success = true;
		} catch (BaxideException e) {
			e.printStackTrace();
		}
		               // The local listing is updated only once the server delete succeeded. The
		               // method throws if listing is still null.
		               if (!success)
		                       return success;
		               ListIterator<Favorite> it = listing.listIterator();
		               while (it.hasNext()) {
		                       if (it.next().id == favoriteId) {
		                               it.remove();
		                               break;
		                       }
		               }
		return success;
	}

	/**
	 * Initialize the asynchronous delete of specified favorite
	 * 
	 * @param favoriteId
	 * @param listItemId
	 * @param listNavigation
	 */
	public void
	removeFavoriteAsync(long favoriteId, int listItemId, ListNavigation listNavigation) {
		this.listNavigation = listNavigation;
		
		currentId = favoriteId;
		this.listItemId = listItemId;
		
		String url = "v1/users/" + CacheService.getUserIdFromDB() + "/favorites/" + favoriteId;		
		BaxideAsyncTask baxideAsync = new BaxideAsyncTask();
		baxideAsync.setBaxideCaller(this);
		// Runs on AsyncTask's default executor, not the thread pool used for loading. The result
		// arrives in fetchResult under "removeFavorite", where currentId and listItemId are used.
		baxideAsync.execute("delete", REMOVEFAVORITE, url);		
	}
	
	/**
	 * Removes the cached favorite
	 * 
	 * @param favoriteId
	 */
	public void removeFavoriteCache(long favoriteId) {
		this.cache.remove(favoriteId);
	}
	
	public void createFavoriteResult(byte[] data) {
		
	}

	/**
	 * Initialize the creation of specified favorite
	 * 
	 * @param sharingUsername
	 * @param name
	 * @param webShareId
	 * @param password
	 * @return null on success, otherwise the error message
	 */
	public String createFavorite(String sharingUsername, String name,
			String webShareId, String password) {
		
		LogHelper.d("favoriteHandler " + sharingUsername + 
		" " + name + " " +
				webShareId);
		
		String url = "v1/users/" + CacheService.getUserIdFromDB() + "/favorites/";

		// A null password is sent as an empty attribute. escapeXml gives null for a null value,
		// and a null name or user would be sent as the text "null".
		if (password == null) {
			password = "";
		}

		String postString;

		// When there is no name, the favorite is identified by webShareId. Otherwise the name is
		// sent both as name and as webShareName.
		if (name == null || name.equals("")) {// shared folder
			postString = "<favorite webShareId=\"" + escapeXml(webShareId) + "\"" + //
					" sharingUsername=\"" + escapeXml(sharingUsername) + "\"" + //
					" webShareName=\"" + escapeXml(name) + "\"" + //
					" password=\"" + escapeXml(password) + "\">" + //
					"</favorite>";
		} else {
			postString = "<favorite name=\"" + escapeXml(name) + "\"" + //
					" sharingUsername=\"" + escapeXml(sharingUsername) + "\"" + //
					" webShareName=\"" + escapeXml(name) + "\"" + //
					" password=\"" + escapeXml(password) + "\">" + //
					"</favorite>";
		}

		try {
			LogHelper.d("checking if things exist " + baxide + 
					" url " + url);

			if (baxide == null)
				baxide = Baxide.getInstanceWithCredentials();

			baxide.postErrorCheck(url, null, postString);
		} catch (BaxideException e) {
			LogHelper.d("favoriteHandler.createFavorite -> Could Not post Favorite");
			e.printStackTrace();
			return e.getLocalizedMessage();
		}

		// Returns null on success. On failure it returns the exception's message, which may itself
		// be null.
		return null;
	}

	public void
	createFavoriteAsync(String sharingUsername, String name,
			String webShareId, String password, ListNavigation listNavigation) {
		
		this.listNavigation = listNavigation;
		String url = "v1/users/" + CacheService.getUserIdFromDB() + "/favorites/";
		
		if (password == null) {
			password = "";
		}

		String postString;

		if (name == null || name.equals("")) {// shared folder
			postString = "<favorite webShareId=\"" + escapeXml(webShareId) + "\"" + //
					" sharingUsername=\"" + escapeXml(sharingUsername) + "\"" + //
					" webShareName=\"" + escapeXml(name) + "\"" + //
					" password=\"" + escapeXml(password) + "\">" + //
					"</favorite>";
		} else {
			postString = "<favorite name=\"" + escapeXml(name) + "\"" + //
					" sharingUsername=\"" + escapeXml(sharingUsername) + "\"" + //
					" webShareName=\"" + escapeXml(name) + "\"" + //
					" password=\"" + escapeXml(password) + "\">" + //
					"</favorite>";
		}
			
		BaxideAsyncTask baxideAsync = new BaxideAsyncTask();
		baxideAsync.setBaxideCaller(this);
		// The tag must be the CREATEFAVORITE constant, so that the identity checks in fetchResult
		// and fetchError match.
		baxideAsync.execute("postWithErrors", CREATEFAVORITE, url, postString);
	}	
	
	/**
	 * Retrieve name of a folder
	 * 
	 * @param href
	 * @return Folder's name
	 */
	public String getFolderName (String href) {
		ListItem folder = folderCache.get(href);
		if (folder != null)
			return folder.h1;
		// An unknown path gives an empty string, never null.
		return "";
	}
	
	/**
	 * Add folder name
	 * 
	 * @param href
	 * @param folder
	 */
	public void addFolderName (String href, ListItem folder) {
		folderCache.put(href, folder);
	}
	
	/**
	 * Get favorite as list item
	 * 
	 * @param favId
	 * @return  Favorite as ListItem
	 */
	public ListItem getFavoriteAsListItem( long favId ) {
		if (this.listing == null) return null;
		LogHelper.d("getfavsharer "  + favId + " " + this.listing.size());
		for (int i = 0; this.listing.size() > i; i++) {
			ListItem it = this.listing.get(i);
			if (it.id == favId) return it;
		}
		return null;
	}
	
	/**
	 * Get favorite object
	 * 
	 * @param favId
	 * @return Favorite object
	 */
	public Favorite getFavoriteById( long favId ) {
		if (this.listing == null) return null;
		LogHelper.d("getfavsharer "  + favId + " " + this.listing.size());
		for (int i = 0; this.listing.size() > i; i++) {
			Favorite it = this.listing.get(i);
			LogHelper.d("fav id for get " + it.id + " " + favId + " " + (it.id == favId));
			if (it.id == favId) return it;
		}
		return null;
	}
	
	/**
	 * Initialize folder creation
	 * 
	 * @param folderId
	 * @param childTitle
	 * @param entryId
	 * @return Id of created folder
	 */
	public Long createFolder(Long folderId, String childTitle, Long entryId  ) {
		
		String url = "v1/users/" + CacheService.getUserIdFromDB() + "/favorites/" + entryId + "/webshare";
		StringBuilder requestContent = new StringBuilder();

		// Create the XML body for the POST request
		LogHelper.d("creating folder");
		requestContent.append("<newFolder folderId=\"");
		requestContent.append(folderId);
		requestContent.append("\"");
		requestContent.append(" childName=\"");
		requestContent.append(escapeXml(childTitle));
		requestContent.append("\" /> ");
		
		LogHelper.d( "creating folder lives " + folderId + " " + childTitle +  " " + requestContent.toString() );
		byte[] dataBack;

		try {
			LogHelper.d( "calling baxide");
			if (baxide == null)
				baxide = Baxide.getInstanceWithCredentials();
			dataBack = baxide.post(url, null, requestContent.toString());
		} catch (BaxideException e) {
			LogHelper.d("folderHandler.createFolder -> Could Not create Folder");
			e.printStackTrace();
			// 0 means failure, both for a failed request and for a reply that cannot be parsed.
			return 0L;
		}
		LogHelper.d("creating folder should bail" + dataBack);
		if (dataBack == null ) return 0L;
		try {
			return this.createFolderXML(dataBack);
		} catch (Exception e) {
			LogHelper.d("folderHandler.createFolder -> Could not create Folder");
			e.printStackTrace();
			return 0L;
		}
	}

	/**
	 * Initialize folder creation asynchronously
	 * 
	 * @param folderId
	 * @param childTitle
	 * @param entryId
	 * @param listNavigation
	 */
	public void createFolderAsync(Long folderId, String childTitle,
			Long entryId, ListNavigation listNavigation) {
		this.listNavigation = listNavigation;
		
		String url = "v1/users/" + CacheService.getUserIdFromDB()
		+ "/favorites/" + entryId + "/webshare";
		StringBuilder requestContent = new StringBuilder();

		// Create the XML body for the POST request
		this.name  = childTitle;
		LogHelper.d("creating folder");
		requestContent.append("<newFolder folderId=\"");
		requestContent.append(folderId);
		requestContent.append("\"");
		requestContent.append(" childName=\"");
		requestContent.append(escapeXml(name));
		requestContent.append("\" /> ");
		
		LogHelper.d( "creating folder lives " + folderId + " " + name +
				" " + requestContent.toString() );
		
		BaxideAsyncTask baxideAsync = new BaxideAsyncTask();
		baxideAsync.setBaxideCaller(this);
		baxideAsync.execute("post", ADDFOLDER,
				url, requestContent.toString());
	}
	
	/**
	 * Retrieve the new folder's id from the response XML
	 * 
	 * @param data
	 * @return id of the created folder, 0 if none was found
	 */
	long createFolderXML (byte[] data) {
		// Stays 0 if the reply has no newFolderId element.
		long folderId = 0;
		boolean nextIsFolderId = false;

		try {
			// Create and get XPP
			XmlPullParserFactory factory = XmlPullParserFactory
					.newInstance();
			factory.setNamespaceAware(true);
			xpp = factory.newPullParser();

			// Set proper Input
			xpp.setInput(new InputStreamReader(new ByteArrayInputStream(
					data)));

			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
			  	// The text check comes before the start-tag check. The text right after
			  	// newFolderId is read on the next pass, and nextIsFolderId is then cleared so that
			  	// later text is ignored.
			  	if (eventType == XmlPullParser.TEXT 
						&& xpp.getText() != null && nextIsFolderId ) { 
					folderId = Long.parseLong( xpp.getText() );
					nextIsFolderId = false;
				}
			  	if (eventType == XmlPullParser.START_TAG 
						&& xpp.getName().equals("newFolderId") ) {
					nextIsFolderId = true;
				}

				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		LogHelper.d("text " + folderId );
		return folderId;
	}
	
	
	public boolean deleteFavoriteSubFolder (Long entryId, Long folderId, Long subId) {
		String url = "v1/users/" + CacheService.getUserIdFromDB() + 
		"/favorites/" + entryId + "/" + folderId + "/folders/" + subId;
		
		try {
			LogHelper.d( "calling baxide" + url);
			if (baxide == null)
				baxide = Baxide.getInstanceWithCredentials();
			baxide.delete(url, null);
		} catch (BaxideException e) {
			LogHelper.d("favoriteHandler -> Could Not delete Folder");
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Initialize favorite folder's deletion
	 * 
	 * @param entryId
	 * @param folderId
	 * @param subId
	 * @param listItemId
	 * @param listNavigation
	 */
	public void 
	deleteFavoriteSubFolderAsync 
	(Long entryId, Long folderId, Long subId, int listItemId, ListNavigation listNavigation) {
		this.listNavigation = listNavigation;
		this.listItemId = listItemId;
		LogHelper.d("deletefavsubfo id " + this.listItemId );
		
		String url = "v1/users/" + CacheService.getUserIdFromDB() + 
		"/favorites/" + entryId + "/" + folderId + "/folders/" + subId;

		BaxideAsyncTask baxideAsync = new BaxideAsyncTask();
		baxideAsync.setBaxideCaller(this);
		baxideAsync.execute("delete", REMOVEFOLDER, url);
	}
	
	/**
	 * Initialize favorite file's deletion
	 * 
	 * @param entryId
	 * @param folderId
	 * @param subId
	 * @param listNavigation
	 */
	public void 
	deleteFavoriteFileAsync
	(Long entryId, Long folderId, Long subId, ListNavigation listNavigation) {
		this.listNavigation = listNavigation;
		currentId = entryId;
		
		String url = "v1/users/" + CacheService.getUserIdFromDB() + "/favorites/"
		+ entryId + "/" + folderId + "/documents/" + subId;
		
		BaxideAsyncTask baxideAsync = new BaxideAsyncTask();
		baxideAsync.setBaxideCaller(this);
		baxideAsync.execute("delete", REMOVEFILE, url);			
	}
	
	/**
	 * Initialize favorite file's deletion
	 * 
	 * @param entryId
	 * @param folderId
	 * @param subId
	 */
	public boolean 
	deleteFavoriteFile
	(Long entryId, Long folderId, Long subId) {
		
		String url = "v1/users/" + CacheService.getUserIdFromDB() + "/favorites/"
		+ entryId + "/" + folderId + "/documents/" + subId;
		
		try {
			LogHelper.d( "calling baxide" + url);
			if (baxide == null)
				baxide = Baxide.getInstanceWithCredentials();
			baxide.delete(url, null);
		} catch (BaxideException e) {
			LogHelper.d("favoriteHandler -> Could Not delete Folder");
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	/**
	 * Get favorite loading status
	 * 
	 * @return boolean
	 */
	public boolean favoritesLoaded(){
		return favoriteListLoaded_;
	}
	
	/**
	 * Add synced favorites
	 * 
	 * @param favorite
	 */
	public void addSyncedFavortie(Favorite favorite){
		if (listing == null){
			listing = new ArrayList<Favorite>();
		}
		listing.add(favorite);
	}
	
	/**
	 * Result of fetch operation
	 * 
	 * @param result
	 * @param data
	 */
	@Override
	public void fetchResult(String result, byte[] data) {
		LogHelper.d("fetchResult in FavoriteHandler for " + result);
		// Tags are compared with ==, which works because the async starters pass these same
		// constants.
		if (result == ADDFOLDER) {
			long fId;
			if (data == null) {
				this.listNavigation.createFolderResult(0L,this.name);
				this.name = null;
				return;
			}			
			try {
				fId = this.createFolderXML(data);
			} catch (Exception e) {
				LogHelper.d("folderHandler.createFolder -> Could not create Folder");
				e.printStackTrace();
				this.listNavigation.createFolderResult(0L, this.name);
				this.name = null;
				return;
			}
			this.listNavigation.createFolderResult(fId, this.name);
			this.name = null;
		}
		else if (result == CREATEFAVORITE) {
			if (this.listNavigation != null) {				
				this.listNavigation.createFavoriteResult(null);
			}
		}
		else if (result == REMOVEFILE) {
			// Reports currentId: the favorite that deleteFavoriteFileAsync deleted the file from.
			this.listNavigation.deleteResult(5, true, this.currentId);			
		}
		else if (result == REMOVEFOLDER) {
			this.listNavigation.deleteResult(4, true, this.listItemId);			
		}
		else if (result == this.REMOVEFAVORITE){
			// Removes the favorite locally only after the server has confirmed. Stops at the first
			// match.
			ListIterator<Favorite> it = this.listing.listIterator();
			while (it.hasNext()) {
				if (it.next().id == currentId) {
					it.remove();
					break;
				}			
			}
			this.listNavigation.deleteResult(0, true, this.listItemId);
		}
		else {
			// Any tag not listed above is treated as the favorites list arriving. This needs ln,
			// which is set by loadFavoriteListingAsync.
			this.listing = this.handleFavoritesLoaded(data);
			LogHelper.d("favorite listing length: " + this.listing.size());
			this.favoriteListLoaded_ = true;
			this.ln.showFavoritesResult();
		}
	}

	/**
	 * Optional overrides for when exceptions are thrown during the call
	 * 
	 * @param e
	 */
	@Override
	public void fetchError(BaxideException e) {
		LogHelper.d("fetchError in FavoriteHandler for ");
		e.printStackTrace();
	}

	/**
	 * Optional overrides to separate the handling of the errors per operation
	 * 
	 * @param operation
	 * @param e
	 */
	@Override
	public void fetchError(String operation, BaxideException e) {
		LogHelper.d("fetchError in FavoriteHandler for " + operation + " " 
				+ this.listItemId);
		e.printStackTrace();
		// REMOVEFILE errors are only logged here, so the caller gets no result for them.
		if (operation == ADDFOLDER) {
			this.listNavigation.createFolderResult(0L, this.name);
		}
		else if (operation == REMOVEFAVORITE) {
			this.listNavigation.deleteResult(0, false, this.listItemId);
		}
		else if (operation == CREATEFAVORITE) {
			LogHelper.d("favoriteHandler.createFavorite -> Could Not post Favorite");
			e.printStackTrace();
			this.listNavigation.createFavoriteResult(e.getLocalizedMessage());
		}
		else if (operation == REMOVEFOLDER) {
			this.listNavigation.deleteResult(4, false, this.listItemId);
		}
	}
}
