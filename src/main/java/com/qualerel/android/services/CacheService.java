package com.qualerel.android.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.qualerel.android.App;
import com.qualerel.android.handlers.ErrorHandler;
import com.qualerel.android.handlers.FileHandler;
import com.qualerel.android.handlers.FileListHandler;
import com.qualerel.android.handlers.FolderHandler;
import com.qualerel.android.helpers.Baxide;
import com.qualerel.android.helpers.BaxideException;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.helpers.SDCardHelper;
import com.qualerel.android.helpers.SQLiteHelper;
import com.qualerel.android.interfaces.CacheListener;
import com.qualerel.android.interfaces.CacheManager;
import com.qualerel.android.objects.CacheEvent;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.objects.FileInfo;
import com.qualerel.android.objects.ListItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.http.util.ByteArrayBuffer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CacheService extends Service{
	
	public static final int 			FOLDERXML_EVENT = 1;	
	private static final int 			SETTINGS_EVENT = 2;
	public static final int 			FILELISTING_EVENT = 3;
	public static final int				FILELISTING_EVENT_ERRORCHECK = 12;
	public static final int				FILELISTING_SEARCH_EVENT = 13;
	public static final int 			FILE_EVENT = 4;
	private static final int 			ICON_EVENT = 6;
	public static final int 			DRIVESLISTING_EVENT = 7;
	public static final int				FOLDERXMLFLAT_EVENT = 8;
	public static final int				SEARCHQUERY_EVENT = 9;
	public static final int 			FAVORITE_EVENT = 10;
	public static final int				EXTERNAL_FILE_EVENT = 11;
	public static final int				PUBLIC_FILE_EVENT = 14;
	
	private static final int 			FOLDERXML_FETCHED = 1;
	public static final int 			SETTINGS_FETCHED = 2;
	private static final int 			FILELISTING_FETCHED = 3;
	public static final int 			FOLDERXML_UPDATED = 10;
	public static final int 			ICON_FETCHED = 5;
	public static final int	 			FILE_FETCHED = 4;
	public static final int 			SETTINGS_UPDATED = 11;
	public static final int 			FILELISTING_UPDATED = 12;
	private static final int 			DRIVESLISTING_UPDATED = 13;	
	
	private static final long 			FOLDER_CACHE_TIME = 1000 * 60 * 60 * 12; // 12 hours
	private static final long 			FILE_CACHE_TIME = 1000 * 60 * 60 * 12; // 12 hours
	private static final int 			FOLDER_EVENT = 5;
	
	
	private final Binder binder = new LocalBinder();
	
	private WeakHashMap<String, FileInfo> fileInfoList = new WeakHashMap<String, FileInfo>();
	
	private ArrayList<CacheListener> folderXMLListener 	= new ArrayList<CacheListener>(); 
	private ArrayList<CacheListener> fileListener 		= new ArrayList<CacheListener>();
	private ArrayList<CacheListener> settingsListener 	= new ArrayList<CacheListener>();
	private ArrayList<CacheListener> filelistingListener = new ArrayList<CacheListener>();
	private ArrayList<CacheListener> folderListener		= new ArrayList<CacheListener>();
	private final ArrayList<CacheListener> driveslistingListener = new ArrayList<CacheListener>();
	private String password;
	private static String username;
	private static String userid;
	
	public static final int RDC_DESKTOP_ICONS = 1;
	public static final int RDC_FOLDER_XML_ID = 2;
	public static final int RDC_USER_ID = 3;
	public static final int RDC_HOME_FOLDER_XML_ID = 4;
	private static final int RDC_FILE_META = 5;
	public static final int RDC_FOLDER_TYPE = 6;
	public static final int RDC_MEDIA_TYPE = 7;
	public static final int RDC_LIBRARY_ID = 8;
	public static final int RDC_UPLOAD_DATE = 9;
	public static final int RDC_FIRST_LOGIN = 10;
	public static final int RDC_NOTIFICATIONS = 11;
	
	public class LocalBinder extends Binder implements CacheManager {

		public void clearCache() {
		}
		
		public void registerListener(Hashtable<Integer, CacheListener> list) {
			Set<Entry<Integer, CacheListener>> set = list.entrySet();
			Iterator<Entry<Integer, CacheListener>> i = set.iterator();
			while (i.hasNext()) {
				Entry<Integer, CacheListener> me =  i.next();
				CacheListener cl = me.getValue();
				switch(me.getKey()) {
					case FOLDERXML_EVENT:
						folderXMLListener.add(cl);
						break;
					case FILELISTING_EVENT:
						filelistingListener.add(cl);
						break;
					case FILE_EVENT:
						fileListener.add(cl);
						break;
					case SETTINGS_EVENT:
						settingsListener.add(cl);
						break;
					case DRIVESLISTING_EVENT:
						driveslistingListener.add(cl);
						break;
					case FOLDER_EVENT:
						folderListener.add(cl);
						break;
					case SEARCHQUERY_EVENT:
						LogHelper.d("not Implemented yet");
						break;
				}
			}
		}
		
		public void removeListener(Hashtable<Integer, CacheListener> list) {
			Set<Entry<Integer, CacheListener>> set = list.entrySet();
			Iterator<Entry<Integer, CacheListener>> i = set.iterator();
			while (i.hasNext()) {
				Entry<Integer, CacheListener> me =  i.next();
				CacheListener cl = me.getValue();
				switch(me.getKey()) {
					case FOLDERXML_EVENT:
						folderXMLListener.remove(cl);
						break;
					case FILELISTING_EVENT:
						filelistingListener.remove(cl);
						break;
					case FILE_EVENT:
						fileListener.remove(cl);
						break;
					case SETTINGS_EVENT:
						settingsListener.remove(cl);
						break;
					case DRIVESLISTING_EVENT:
						driveslistingListener.remove(cl);
					break;
					case FOLDER_EVENT:
						folderListener.remove(cl);
						break;
				}
			}
		}
		
		public byte[] loadDocument(int eventType, Long documentId, Long documentId2, CloudFile file, int page, boolean forceDownload, Object extra, String order, ArrayList<ListItem> list) {
			return this.loadDocument(eventType, documentId, documentId2, file, page, forceDownload, extra, order, list, true );
		}
		
		public byte[] loadDocument(int eventType, Long documentId, Long documentId2, CloudFile file, int page, boolean forceDownload, Object extra, String order, ArrayList<ListItem> list, boolean ascending) {
			switch (eventType) {
				case FOLDERXML_EVENT:
					return loadFolderXML(documentId, forceDownload);
				case FOLDERXMLFLAT_EVENT:
					return loadFolderXMLFlatRest(documentId2);
				case FILELISTING_EVENT:
					return loadFilelisting(documentId, page, order, ascending);
				case FILELISTING_SEARCH_EVENT:
					return loadFilelistingSearchResult(documentId2, page, order, false, (String)extra);
				case FILE_EVENT:
					File fileToLoad = loadFile(file, forceDownload);
					try {
						return FileHandler.getBytesFromFile(fileToLoad);
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}
				case DRIVESLISTING_EVENT:
					return loadDriveslisting();
				case FAVORITE_EVENT:
					return loadFolderXMLFavorite(documentId2, order);
				case SEARCHQUERY_EVENT:
					return searchQuery(list);
				default:
					return null;
			}
		}

		public boolean removeDocument(int eventType, Long documentId, Long documentId2, Object extra, ArrayList<ListItem> list) {
			boolean result = false;
			switch (eventType) {
				case FOLDERXML_EVENT:
					result = removeFolderXML(documentId2);
					break;
			}
			return result;
		}
		
		public boolean uploadFile(File file, long folderId) {
			return uploadFileAndAddToDB(file, folderId);
		}
		
		public File loadDocumentAsFile(int eventType, Long documentId, Long documentId2, CloudFile file, int page, boolean forceDownload, Object extra) {
			switch(eventType) {
			case FILE_EVENT:
				return loadFile(file, forceDownload);
			case EXTERNAL_FILE_EVENT:
				return loadExternalFile(file, forceDownload);
			case PUBLIC_FILE_EVENT:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					//Do something for froyo and above versions
					return loadFilePublic(file, forceDownload);
				} else{
					//do something for phones running an SDK before froyo
					return loadFile(file, forceDownload);
				}
			}
			
			return null;
		}
		
		public void setCredentials(String username, String password) {
			CacheService.username = username;
			CacheService.this.password = password;
		}
		
		public boolean existsInCache(String filename, Long cacheTime) {
			return CacheService.this.existsInFileCache(filename, cacheTime);
		}
		
		public void logout() {
			CacheService.this.c_logout();
		}
		
		public boolean deleteDocument(Long folderId, String documentId) {
			return CacheService.this.deleteFile(folderId, documentId);
		}
		
		public boolean deleteFolder(Long folderId, Long childFolderId) {
			return CacheService.this.deleteFolderOnServer(folderId, childFolderId);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
	}
	
	void c_logout() {
		fileInfoList = new WeakHashMap<String, FileInfo>();
		folderXMLListener 	= new ArrayList<CacheListener>(); 
		fileListener 		= new ArrayList<CacheListener>();
		settingsListener 	= new ArrayList<CacheListener>();
		filelistingListener = new ArrayList<CacheListener>();
		folderListener = new ArrayList<CacheListener>();
		userid = null;
		username = null;
		password = null;
	}
	
	private ArrayList<CacheListener> getListeners(int type) {
		ArrayList<CacheListener> list = null;
		switch(type) {
		case FOLDERXML_EVENT:
			synchronized (folderXMLListener) {
				list = (ArrayList<CacheListener>) folderXMLListener.clone();
			}
			break;
		
		case FILELISTING_EVENT:
			synchronized (filelistingListener) {
				list = (ArrayList<CacheListener>) filelistingListener.clone();
			}
			break;
		case DRIVESLISTING_UPDATED:
			synchronized (driveslistingListener) {
				list = (ArrayList<CacheListener>) driveslistingListener.clone();
			}
			break;
		
		default:
			LogHelper.w("NOT IMPLEMENTED", "CacheService type " + type + " is not implemented.");
			list = new ArrayList<CacheListener>();
		}

		return list;
	}
	
	void throwCacheEvent(CacheEvent ce) {
		ArrayList<CacheListener> list = getListeners(ce.type);
		for (CacheListener cl: list) {
			cl.notify(ce);
		}
	}
	
	boolean uploadFileAndAddToDB(File filename, long folderId) {
		if (filename != null && folderId != -1 && folderId != 0) {
			Baxide baxide = Baxide.getInstanceWithCredentials();
			byte[] doc = null;
			try {
				doc = baxide.uploadFile(filename, folderId);
			} catch (BaxideException e) {
				e.printStackTrace();
				return false;
			}
			
			if (doc != null) {
				ArrayList<CloudFile> fileList = (new FileListHandler().extractFilesFromXML(doc, true));
				if (fileList.size()>0) {
					return true;
				}
			} else {
				ErrorHandler.report(ErrorHandler.ERROR_UPLOAD_FAILED);
			}
		}
		return false;
	}

	File loadFile(CloudFile file, boolean forceDownload) {
		LogHelper.d("getfileurl" + file.href);
		new File(SDCardHelper.getExternalFilesDir(), "/Downloads").mkdirs();
		String filename = "/Downloads/" + file.name;
		LogHelper.d("downloading file to " + filename);
		File filetoCache;
		if (forceDownload || !existsInFileCache(filename, FILE_CACHE_TIME)) {
			Baxide baxide = Baxide.getInstanceWithCredentials();
			filetoCache = new File(SDCardHelper.getExternalFilesDir(), filename);
			try {
				LogHelper.d("Making loadfile request " + file.href);
				baxide.fetch(file.href, filetoCache);
			} catch (BaxideException e) {
				e.printStackTrace();
				ErrorHandler.report(ErrorHandler.ERROR_SYNC_FILE_FAILED);
			}
		} else {
			if (fileInfoList.containsKey(filename) && fileInfoList.get(filename).file != null) {
				filetoCache = fileInfoList.get(filename).file;
			} else {
				filetoCache = new File(SDCardHelper.getExternalFilesDir(), filename);
			}
		}
		return filetoCache;
	}
	
	File loadFilePublic(CloudFile file, boolean forceDownload) {
		File filetoCache;
		filetoCache = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file.h1);
		Baxide baxide = Baxide.getInstanceWithCredentials();
		try {
			LogHelper.d("Making loadfile request " + file.href);
			baxide.fetch(file.href, filetoCache);
		} catch (BaxideException e) {
			e.printStackTrace();
			ErrorHandler.report(ErrorHandler.ERROR_SYNC_FILE_FAILED);
		}
		return filetoCache;
	}

	File loadExternalFile(CloudFile file, boolean forceDownload) {
		LogHelper.d("loadExternalFile");
		File filetoCache;
		new File(SDCardHelper.getExternalFilesDir(), "/Downloads").mkdirs();
		String filename = "/Downloads/" + file.name;
		if (forceDownload || !existsInFileCache(filename, FILE_CACHE_TIME)) {
			filetoCache = new File(SDCardHelper.getExternalFilesDir(), filename);
			LogHelper.d("Making loadfile request " + file.href);
			DownloadFromUrl(file.href, filetoCache);
		} else {
			if (fileInfoList.containsKey(filename) && fileInfoList.get(filename).file != null) {
				filetoCache = fileInfoList.get(filename).file;
			} else {
				filetoCache = new File(SDCardHelper.getExternalFilesDir(), filename);
			}
		}
		return filetoCache;
	}
	
	void DownloadFromUrl(String url, File file) {
		try {
			URL download_url = new URL(url);
			long startTime = System.currentTimeMillis();
			LogHelper.d("DownloadFromURL", "download url:" + download_url + " file " + file.exists());
			LogHelper.d("DownloadFromURL", "downloaded file name:" + file.getName() + ".pdf");
			
			URLConnection ucon = download_url.openConnection();
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);  
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0; 
			while((current = bis.read()) != -1){
				baf.append((byte)current);
			}
	
			LogHelper.d("Length of stuff in the buffer " + baf.length());
			FileOutputStream fos = new FileOutputStream(file);  
			fos.write(baf.toByteArray());
			fos.close();
			LogHelper.d("Download from URL", "download ready in"
									+ ((System.currentTimeMillis() - startTime) / 1000)
									+ " sec");
			
		} catch (IOException e) {
			LogHelper.d("DownloadFromURL", "download Error: " + e);
			ErrorHandler.report(ErrorHandler.ERROR_SYNC_FILE_FAILED);
		}
		
	}
	
	byte[] loadFolderXMLFlatRest(Long folderId) {
		String cachedFlatFolderUrl = "http://os.cloudme.com/v1/folders/" + folderId + "?tags=true";
		return loadRest(cachedFlatFolderUrl);
	}
	
	byte[] loadRest(String cachedFlatFolderUrl) {
		Baxide baxide = Baxide.getInstanceWithCredentials();
		try {
			return baxide.fetch(cachedFlatFolderUrl, null );
			
		} catch (BaxideException e) {
			e.printStackTrace();
		}
		return null;
		
	}

	byte[] loadFolderXML(Long folderId, boolean forceDownload) {
		//check if folders xml exists in cache or if it needs updating.
		LogHelper.d("loadFolderXML");
		String filename = folderId + "folders.xml";
		byte[] result;
		if (!forceDownload && existsInFileCache(filename, FOLDER_CACHE_TIME )) {
			File fileToLoad = null;
			if (fileInfoList.containsKey(filename) && fileInfoList.get(filename).file != null) {
				fileToLoad = fileInfoList.get(filename).file;
			} else {
				fileToLoad = new File(SDCardHelper.getExternalFilesDir(), filename);
			}
			result = SDCardHelper.file2ByteArray(fileToLoad);
		} else {
			Baxide baxide = Baxide.getInstanceWithCredentials();
			StringBuilder postData = new StringBuilder("<folder id=\"").append(folderId).append("\"/>");
			
			result = null;
			
			try {
				result = baxide.callServer( "getFolderXML", postData.toString());
				if (result == null) {
					ErrorHandler.report(ErrorHandler.ERROR_SYNC_FOLDERS_FAILED);
					return result;
				}
				SDCardHelper.createFile("/", folderId + "folders.xml", result);
			} catch (BaxideException e) {
				
			}
		}
		
		if (result != null) {
			//Send folder xml cache event to listener
			CacheEvent ce = new CacheEvent(this);
			ce.doc = result;
			ce.type= FOLDERXML_EVENT;
			ce.docId = folderId;
			throwCacheEvent(ce);
		}
		return result;
	}
	
	boolean removeFolderXML(Long folderId) {
		return SDCardHelper.removeFile("/", folderId + "folders.xml");
	}
	
	byte[] loadFolderXMLFavorite(Long folderId, String locaction) {
		Baxide baxide = Baxide.getInstanceWithCredentials();
		locaction = locaction.replace(",,/", "");
		try {
			if (baxide == null) {
				baxide = Baxide.getInstanceWithCredentials();
			}
			return baxide.fetch(locaction, null );
			
		} catch (BaxideException e) {
			e.printStackTrace();
		}
		return null;
	}

	public byte[] loadFilelistingErrorCheck(Long folderId, int page, String order, boolean ascending) {
		return loadFilelistingResult(folderId, page,  order, true, ascending);
	}
	
	byte[] loadFilelisting(Long folderId, int page, String order, boolean ascending) {
		return loadFilelistingResult(folderId, page,  order, false, ascending);
	}
	
	byte[] loadFilelistingResult(Long folderId, int page, String order, boolean errorcheck, boolean ascending) {
		Baxide baxide = Baxide.getInstanceWithCredentials();
		byte[] doc = null;
		
		StringBuilder sb = new StringBuilder();
		sb.append("<folder id=\"").append(folderId).append("\"/>")
				.append("<count>20</count><order>").append(order)
				.append("</order><locale>en_US</locale>")
				.append("<offset>").append((page - 1) * 20)
				.append("</offset>")
				.append("<ascending>").append(ascending ? "true" : "false")
				.append("</ascending>");

		try {
			if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
				LogHelper.d("CacheAsyncCaller executing on main thread");
			} else {
				LogHelper.d("CacheAsyncCaller executing off ui thread");
			}
			doc = baxide.callServer( "queryFolder", sb.toString());
			if (doc == null && errorcheck) {
				ErrorHandler.report(ErrorHandler.ERROR_SYNC_FILELISTING_FAILED);
				return null;
			}
		} catch (BaxideException e) {
			if (errorcheck)
				ErrorHandler.report(ErrorHandler.ERROR_SYNC_FILELISTING_FAILED);
			
			return null;
		}
		//Send filelisting cache event to listener
		CacheEvent ce = new CacheEvent(this);
		ce.doc = doc;
		ce.type= FILELISTING_EVENT;
		ce.docId = folderId;
		throwCacheEvent(ce);
		return doc;
	}
	
	byte[] loadFilelistingSearchResult(Long folderId, int page, String order, boolean errorcheck, String searchquery) {
		Baxide baxide = Baxide.getInstanceWithCredentials();
		byte[] doc = null;
		
		StringBuilder sb = new StringBuilder();
		int offset = 0;
		if (page > 0)
			offset = (page - 1)*20;
		sb.append("<query>").append(searchquery).append("</query>")
				.append("<folder id=\"").append(folderId).append("\"/>")
				.append("<count>20</count><order>").append(order)
				.append("</order><locale>en_US</locale>")
				.append("<offset>").append(offset)
				.append("</offset>");

		try {
			doc = baxide.callServer( "queryFolder", sb.toString());
			if (doc == null && errorcheck) {
				ErrorHandler.report(ErrorHandler.ERROR_SYNC_FILELISTING_FAILED);
				return null;
			}
		} catch (BaxideException e) {
			if (errorcheck)
				ErrorHandler.report(ErrorHandler.ERROR_SYNC_FILELISTING_FAILED);
			return null;
		}
			
		//Send filelisting cache event to listener
		CacheEvent ce = new CacheEvent(this);
		ce.doc = doc;
		ce.type= FILELISTING_EVENT;
		ce.docId = folderId;
		throwCacheEvent(ce);
		
		return doc;
	}
	
	
	byte[] searchQuery(ArrayList<ListItem> selectedFiles) {
		LogHelper.d("searchquery with ");
		Hashtable<Long, Boolean> folderlist = new Hashtable<Long, Boolean>();
		ArrayList<Long> filelist = new ArrayList<Long>();
		Baxide baxide = Baxide.getInstanceWithCredentials();
		byte[] doc = null;
		StringBuilder sb = new StringBuilder();
		
		Iterator<ListItem> i = selectedFiles.iterator();
		// First get a folderlist to query.
		while (i.hasNext()) {
			ListItem li = i.next();
			if (li.type == 2) {
				CloudFile file = (CloudFile)li;
				if (folderlist.get(file.folder) == null) {
					sb.append("<folder id=\"");
					sb.append(file.folder);
					sb.append("\"/>");
					folderlist.put(file.folder, false);
				}
				filelist.add(file.id);
			}
		}
		
		if (filelist.size() == 0)
			return null;
		
		// Make the searchparam for files
		sb.append("<query>");
		Iterator<Long> idi = filelist.iterator();
		while (idi.hasNext()) {
			sb.append("document:");
			sb.append(idi.next()).append(" ");
		}
		sb.append("</query>");
		sb.append("<locale>en_US</locale>");
		LogHelper.d("making baxide request" + sb);
		try {
			doc = baxide.callServer("queryFolder", sb.toString());
			if (doc == null) {
				ErrorHandler.report(ErrorHandler.ERROR_SYNC_FILELISTING_FAILED);
				return null;
			}
		} catch (BaxideException e) {
			ErrorHandler.report(ErrorHandler.ERROR_SYNC_FILELISTING_FAILED);
			return null;
		}
		
		return doc;
	}
	
	boolean deleteFile(Long folderId, String documentId) {
		Baxide baxide = Baxide.getInstanceWithCredentials();
		
		StringBuilder data = new StringBuilder();
		data.append("<folder id=\"").append(folderId).append("\"/>")
				.append("<document>").append(documentId).append("</document>");
		
		byte[] result;
		try {
			result = baxide.callServer("deleteDocument", data.toString());
			if (result == null) {
				ErrorHandler.report(ErrorHandler.ERROR_DELETE_FAILED);
				return false;
			}
		} catch (BaxideException e) {
			ErrorHandler.report(ErrorHandler.ERROR_DELETE_FAILED);
			return false;
		}
		return extractResponse(result, "deleteDocumentResponse");
	}
	
	boolean deleteFolderOnServer(Long folderId, Long childFolderId) {
		Baxide baxide = Baxide.getInstanceWithCredentials();
		
		StringBuilder data = new StringBuilder();
		data.append("<folder id=\"").append(folderId).append("\"/>")
				.append("<childFolder id=\"").append(childFolderId).append("\"/>");
		byte[] result;
		try {
			result = baxide.callServer("deleteFolder", data.toString());
			if (result == null) {
				ErrorHandler.report(ErrorHandler.ERROR_DELETE_FAILED);
				return false;
			}
		} catch (BaxideException e) {
			ErrorHandler.report(ErrorHandler.ERROR_DELETE_FAILED);
			return false;
		}
		
		return extractResponse(result, "deleteFolderResponse");
	}

	byte[] loadDriveslisting() {
		Baxide baxide = Baxide.getInstanceWithCredentials();
		String userId = getCachedUserId();
		byte[] doc = null;
		StringBuilder sb = new StringBuilder();
		
		sb.append("<user id=\"").append(userId).append("\"/>");
		try {
			doc = baxide.callServer("listDrives", sb.toString());
			if (doc == null) {
				ErrorHandler.report(ErrorHandler.ERROR_SYNC_FILELISTING_FAILED);
				return null;
			}
		} catch (BaxideException e) {
			ErrorHandler.report(ErrorHandler.ERROR_SYNC_FILELISTING_FAILED);
			return null;
		}
		
		//Send driveslisting cache event to listener
		CacheEvent ce = new CacheEvent(this);
		ce.doc = doc;
		ce.type= DRIVESLISTING_UPDATED;
		throwCacheEvent(ce);
		
		return doc;
	}
	
	boolean extractResponse(byte[] xml, String element) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new InputStreamReader(new ByteArrayInputStream(xml)));
			int eventType = xpp.getEventType();
			String tag = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {
					tag = xpp.getName();
				} else if(eventType == XmlPullParser.TEXT) {
					if (tag.equals(element)) {
						return xpp.getText().indexOf("OK")>-1;
					}
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Icon loading is not implemented.
	 * @return always null.
	 */
	public byte[] loadIcon(String icon, boolean isExternal) {
		return null;
	}
	
	boolean existsInFileCache(String filename, Long cachedTime) {
		if (SDCardHelper.isSDCardWriteable()) {
			if (fileInfoList.containsKey(filename)) {
				// fileInfoList lists files already checked...
				FileInfo fi = fileInfoList.get(filename);
				if (fi.file != null && fi.isInCache && fi.isCacheValid) {
					return true;
				}
			} else {
				// File is not in fileInfoList, check it on disk
				LogHelper.d("It goes theese", "Waaay");
				File directory = SDCardHelper.getExternalFilesDir();
				File file = new File(directory, (filename.startsWith("/") ? "" : "/")  + filename);
				if (file.exists() && (cachedTime.intValue() == -1 || file.lastModified() > System.currentTimeMillis() - cachedTime)) {
					FileInfo fi = new FileInfo();
					fi.file = file;
					fi.isCacheValid = true;
					fi.isInCache = true;
					fileInfoList.put(filename, fi);
					return true;
				}
			}
		}
		return false;
	}
	
	String getCachedUserId() {
		if (userid == null) {
			userid = getUserIdFromDB().toString();
		}
		return userid;
	}
	
	public static byte[] loadFileLocal( CloudFile file) {
		LogHelper.d( "loadFileLocal" );
		File filetoCache = new File( SDCardHelper.getExternalFilesDir() + "/Downloads/" + file.name);
		LogHelper.d( "pic to cache found file " + filetoCache.exists());
		if( filetoCache.exists()){
			LogHelper.d( "pic to cache found file " + filetoCache.length() + " " + file.size );
			try {
				return FileHandler.getBytesFromFile(filetoCache);
			} catch (IOException e) {
				LogHelper.d( "exception creating byte from file on local file check "+e );
				return null;
			}
		}
		return null;
	}
	
	public static byte[] loadFileLocalPicCache(CloudFile file){
		LogHelper.d( "LoadFileLocalPicCache" );
		File filetoCache = new File( SDCardHelper.getExternalFilesDir() + "/Downloads/Pictures/" + file.name );
		LogHelper.d( "pic to cache found file " + filetoCache.exists());
		if( filetoCache.exists()){
			LogHelper.d( "pic to cache found file " + filetoCache.length() + " " + file.size );
			try {
				return FileHandler.getBytesFromFile(filetoCache);
			} catch (IOException e) {
				LogHelper.d( "exception creating byte from file on local file check "+e );
			}
		}
		return null;
	}
	
	public static void writeFileLocal( byte[] filebytes, String filename ){
		LogHelper.d( "wrtieFileLocal" );

		File filetoCache;
		File directory = new File( SDCardHelper.getExternalFilesDir(), "/Downloads");
		directory.mkdirs();
		filename =  "/Downloads/" + filename;
		filetoCache = new File( SDCardHelper.getExternalFilesDir(), filename );
		try {
			BufferedOutputStream fos = new BufferedOutputStream( new FileOutputStream(filetoCache) );
			fos.write( filebytes );
			fos.flush();
			fos.close();
		} catch (IOException e) {
			LogHelper.d( "Failed to write file " + e );
		}
	}
	
	public static void cacheRootFolders(long id, long cached, String path, String selection, SQLiteDatabase db){
			ContentValues values = new ContentValues();
			values.put("folder_id", id);
			values.put("cached", cached);
			values.put("path", path);
			values.put("is_root", true);
			values.put("owner", username);
			
			if (selection != null && selection.length() > 0) {
				int cnt = db.update("folders", values, selection + " AND owner = '" + username + "'", null);
				if (cnt == 0) {
					String sql = "INSERT INTO " + "folders" + " (folder_id, is_root, cached, path, owner) VALUES(" + id + ", 'true', " + cached + ", '" + path + "', '"
						+ username + "')";
					db.execSQL(sql);
				}
			} else {
				db.insert("folders", null, values);
			}
	}
	
	public static void cacheRandomData(int type, String stringParam, String stringParam2, String stringParam3, 
			long id, String selection, String[] selectionArgs, SQLiteDatabase db) {
		LogHelper.d("caching random data on longin " + username + " " + stringParam + " " + stringParam2 + " " +  stringParam3 );
		ContentValues values = new ContentValues();
		values.put("str_value1", stringParam);	
		values.put("str_value2", stringParam2);
		values.put("str_value3", stringParam3);
		values.put("owner", username);
		values.put("type", type);
		
		if (selection != null && selection.length() > 0) {
			int cnt = db.update("random_data_cache", values, selection + " AND owner = '" + username + "'", selectionArgs );
			if (cnt == 0) {
				String sql = "INSERT INTO " + "random_data_cache" + " (str_value1, str_value2, str_value3, type, owner) VALUES( ?, ?, ?, "
					+ type + ", '" + username + "')";
				db.execSQL(sql, new String[] { (stringParam == null ? "null" : stringParam), (stringParam2 == null ? "null" : stringParam2), (stringParam3 == null ? "null" : stringParam3) } );
			}
		} else {
			db.insert("random_data_cache", null, values);
		}
	}
	
	public static void cacheRandomMusicData(int type, String title, String album, String artist, int start, int duration,
			int index, long id, String selection, String[] selectionArgs, SQLiteDatabase db) {
		LogHelper.d("caching random data on longin " + username + " " + title + " "+ album + " " + artist + " " + start + " " + duration + " " + index);

		if (title != null)
			title = title.replaceAll("'", "''");
		if (album != null)
			album = album.replaceAll("'", "''");
		if (artist != null)
			artist = artist.replaceAll("'", "''");
		
		LogHelper.d("caching random data on longin " + username + " " + title + " " + album + " " + artist + " " + start + " " + duration + " " 
				+ index);

		ContentValues values = new ContentValues();
		values.put("str_value1", title);	
		values.put("str_value2", album);
		values.put("str_value3", artist);
		values.put("int_value1", start);
		values.put("int_value2", duration);
		values.put("int_value3", index);
		values.put("owner", username);
		values.put("type", type);
		
		if (selection != null && selection.length() > 0) {
			int cnt = db.update("random_data_cache", values, selection + " AND owner = '" + username + "'", selectionArgs );
			if (cnt == 0) {
				db.execSQL("INSERT INTO " + "random_data_cache" + " (str_value1, str_value2, str_value3, int_value1, int_value2, int_value3, type, owner) VALUES('"
					+ title + "', '" + album + "', '" + artist + "', " + start + ", " + duration + ", " + index + ", " + type + ", '" + username + "')" );
			}
		} else {
			db.insert("random_data_cache", null, values);
		}
	}

	public static void cacheTypes(String name, String mime, String element, String namespace, String icon, String description, 
			String indexed, String type, String stored, String updated, String length, long cached,
				String selection, String[] selectionArgs, SQLiteDatabase db) {		
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("mime", mime);
		values.put("element", element);
		values.put("namespace", namespace);
		values.put("icon", icon);
		values.put("description", description);
		values.put("cached", cached);
		values.put("owner", username);
		
		if (selection != null && selection.length() > 0) {
			int cnt = db.update("types", values, selection + " AND owner = '" + username + "'", selectionArgs );
			if (cnt == 0) {
				String sql = "INSERT INTO " + "types" + " (name, element, namespace, mime, icon, description, cached, owner) VALUES( ?, ?, ?, ?, '"
					+ icon + "', '" + description + "', '" + cached + "', '" + username + "')";
				String[] args = new String[] { (name == null) ? "null" : name, (element == null) ? "null" : element, (namespace == null) ? "null" : namespace, (mime == null) ? "null" : mime };
				db.execSQL(sql, args);
			}
		} else {
			db.insert("types", null, values);
		}
	}
	
	public static void cacheThumbnail(byte[] byteArray, String selection) {
		synchronized (SQLiteHelper.class) {
			SQLiteDatabase db = SQLiteHelper.getWriteableDatabase();
			if (selection != null && selection.length() > 0) {
				selection += " AND owner = '" + username + "'";
				ContentValues values = new ContentValues();
				values.put("thumb", byteArray);
				int cnt = db.update("files", values, selection, null );
				if (cnt == 0) {
					LogHelper.d("ERROR", "Cannot find file entry to update");
				}
			}
			db.close();
		}
	}
	
	public static void setFolderEncrypted(Long id, SQLiteDatabase db, int value) {
		ContentValues values = new ContentValues();
		if (value > 0) {
			values.put("encrypted", value);
		}
		 
		db.update("folders", values, "folder_id = " + id + " AND owner = '" + username + "'", null);
	}
	
	public static void setFolderEmpty(Long id, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("is_empty", "true");
		db.update("folders", values, "folder_id = " + id + " AND owner = '" + username + "'", null);
	}
	
	public static void folderLoadedFromServer(Long id, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("server_loaded", "true");
		db.update("folders", values, "folder_id = " + id + " AND owner = '" + username + "'", null);
	}
	
	public static void setTotalResultsOnFolder(Long id, int totalResults) {
		synchronized(SQLiteHelper.class) {
			SQLiteDatabase db = SQLiteHelper.getWriteableDatabase();
			ContentValues values = new ContentValues();
			values.put("totalResults", totalResults);
			db.update("folders", values, "folder_id = " + id + " AND owner = '" + username + "'", null);
			db.close();
		}
	}
	
	public static int getTotalResultFromFolder(Long folderId) {
		synchronized(SQLiteHelper.class) {
			int result = -1;
			SQLiteDatabase db = SQLiteHelper.getReadableDatabase();
			Cursor c = db.query("folders", new String[] {"totalResults"} , "owner = '" + App.userName + "' AND folder_id = '" + folderId + "'" , null, null, null, null);
			if (c != null && c.getCount() > 0 ){
				c.moveToFirst();
				result = c.getInt(0);
				c.close();
				db.close();
			} else {
				c.close();
				db.close();
				return -1;
			}
			return result;
		}
	}
	
	public static boolean isFolderInDB(Long id) {
		synchronized(SQLiteHelper.class) {
			SQLiteDatabase db = SQLiteHelper.getReadableDatabase();
			Cursor c = db.query("folders", FolderHandler.folderInfo, "owner = '" + App.userName + "' AND folder_id = '" + id + "'", null, null, null, null);
			if (c != null && c.getCount() > 0 ){
				c.close();
				db.close();
			} else {
				c.close();
				db.close();
				return false;
			}
			return true;
		}
	}
	
	public static void cacheFileMetaData(long intParam1, String stringParam, String stringParam2) {
		synchronized (SQLiteHelper.class) {
			SQLiteDatabase db = SQLiteHelper.getWriteableDatabase();
			ContentValues values = new ContentValues();
			values.put("int_value1", intParam1);
			values.put("str_value1", stringParam);
			values.put("str_value2", stringParam2);
			values.put("owner", username);
			values.put("type", RDC_FILE_META);
			int cnt = db.update("random_data_cache", values, "int_value1 = " + intParam1 + " AND str_value1 = '" + stringParam + "' AND owner = '" + username + "'", null );
			if (cnt == 0) {
				db.insert("random_data_cache", null, values);
			}
			db.close();
		}
	}
	
	public static void cacheRandomDataWithoutOwner(int type, long intParam1, long intParam2, long intParam3, long id, 
			String selection, String[] selectionArgs) {
		cacheRandomDataNew(type, intParam1, intParam2, intParam3, id, 
				selection, selectionArgs, false);
	}
	
	public static void cacheRandomData(int type, long intParam1, long intParam2, long intParam3, long id, 
			String selection, String[] selectionArgs) {
		cacheRandomDataNew(type, intParam1, intParam2, intParam3, id, 
				selection, selectionArgs, true);
	}
	
	private static void cacheRandomDataNew(int type, long intParam1, long intParam2, long intParam3, long id, 
			String selection, String[] selectionArgs, boolean addOwner) {
		LogHelper.d("caching random data on longin" + username + " " + App.userName + " " + intParam1 + " " + intParam2 + " " + intParam3);
		synchronized (SQLiteHelper.class) {
			SQLiteDatabase db = SQLiteHelper.getWriteableDatabase();

			ContentValues values = new ContentValues();
			values.put("int_value1", intParam1);	
			values.put("int_value2", intParam2);
			values.put("int_value3", intParam3);
			if (addOwner)
					values.put("owner", username);
			
			values.put("type", type);
			
			if (selection != null && selection.length() > 0) {
				if (addOwner)
					selection += " AND owner = '" + username + "'";
					
				int cnt = db.update("random_data_cache", values, selection, selectionArgs );
				if (cnt == 0) {
					db.execSQL("INSERT INTO " + "random_data_cache" + " (int_value1, int_value2, int_value3, type, owner) VALUES('"
						+ intParam1 + "', '" + intParam2 + "', '" + intParam3 + "', " + type + ", '" + username + "')" );
				}
			} else {
				db.insert("random_data_cache", null, values);
			}
			db.close();
		}
	}

	public static void cacheFile(long id, int type_id, long folderId, String name, long size, int type,	String href, 
			String published, long cached, long thumbId, String updated, String namespace, String mime, String root, 
			String selection, SQLiteDatabase db, String artist, String title) {
		
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("type_id", type_id);
		values.put("folder_id", folderId);
		values.put("owner", App.userName);
		values.put("name", name);
		values.put("size", size);
		values.put("type", type);
		values.put("href", href);
		values.put("published", published);
		values.put("cached", cached);
		
		values.put("updated", updated);
		values.put("thumbId", thumbId);
		
		values.put("mime", mime);
		values.put("namespace", namespace);
		values.put("root", root);

		values.put("artist", artist);
		values.put("title", title);
		
		try {
			// TODO: use replace instead of select and then do update or
			// insert based on number of rows affected. replace will insert if
			// it doesnt find the entry and replace (update) if it does find it.
			if (selection != null && selection.length() > 0) {
				int cnt = db.update("files", values, selection + " AND owner = '" + username + "'", null );
				if (cnt == 0) {
					String sql = "INSERT INTO " + "files" + " (_id, type_id, folder_id, name, size, type, href, published, updated, cached, " +
									"owner, thumbId, namespace, mime, root, artist, title) VALUES('"
						+ id + "', '" + type_id + "', '" + folderId + "', ?, '" +  size + "', " + type + ", ?,'" + published + "', '" + updated
						+ "', '" + cached + "', '" + username + "','" + thumbId + "', ?, '" + mime + "', '" + root + "', ?, ?)";
					db.execSQL(sql, new String[] { name, href, namespace, (artist == null) ? "null" : artist, (title == null) ? "null" : title });
				}
			} else {
				db.insert("files", null, values);
			}
		} catch (SQLiteConstraintException sqlce) {
			LogHelper.d("cacheFile", "ERROR:", sqlce);
		} catch (SQLiteException se) {
			LogHelper.d("cacheFile", "ERROR:", se);
		}
	}
	
	private static Long getHomeFolderXMLId() {
		synchronized(SQLiteHelper.class) {
			Long id = null;
			SQLiteDatabase db = SQLiteHelper.getReadableDatabase();
			Cursor cursor = db.query("random_data_cache", new String[]{"int_value1"}, "owner = '" + username + "' AND type = 4", null, null, null, null);
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			cursor.close();
			db.close();
			return id;
		}
	}
	
	public static Long getLibraryId()
	{
		synchronized(SQLiteHelper.class) {
			Long id = null;
			SQLiteDatabase db = SQLiteHelper.getReadableDatabase();
			Cursor cursor = db.query("random_data_cache", new String[]{"int_value1"}, "owner = '" + username + "' AND type = 8", null, null, null, null);
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			cursor.close();
			db.close();
			return id;
		}
	}
	
	public static boolean folderXMLIdExists() {
		boolean exists = false;
		try {
			exists = ( getHomeFolderXMLId() != null ? true : false );
		} catch (Exception e) {
			LogHelper.d("CacheService.folderXMLIdExists -> Error: "+e.toString());
		}
		return exists;
	}
	
	public static Long getUserIdFromDB() {
		synchronized(SQLiteHelper.class) {
			Long id = null;
			SQLiteDatabase db = SQLiteHelper.getReadableDatabase();
			Cursor cursor = db.query("random_data_cache", new String[]{"int_value1"}, "owner = '" + username + "' AND type = 3", null, null, null, null);
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			LogHelper.d("UserIdFromDB = " + id);
			cursor.close();
			db.close();
			return id;
		}
	}

}
