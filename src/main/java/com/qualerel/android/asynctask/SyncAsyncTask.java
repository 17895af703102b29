/*
 * Builds the list of sync folders shown on the sync screen. In the background it finds the Devices
 * folder of the library drive and lists its files. It downloads each device's sync XML, parses
 * every syncfolder element into a SyncDevice, and groups the items by path in the shared
 * App.syncHandler.folders_ map. After each item it publishes a rebuilt folder list, so
 * App.syncHandler.lvi fills in step by step on the UI thread and gets the final list in
 * onPostExecute. The static helpers locate the Devices folder and its listing.
 */
package com.qualerel.android.asynctask;

import android.os.AsyncTask;

import com.qualerel.android.App;
import com.qualerel.android.R;
import com.qualerel.android.handlers.ErrorHandler;
import com.qualerel.android.handlers.PathHandler;
import com.qualerel.android.helpers.Baxide;
import com.qualerel.android.helpers.BaxideException;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.objects.Drive;
import com.qualerel.android.objects.ListItem;
import com.qualerel.android.objects.SyncDevice;
import com.qualerel.android.services.CacheService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SyncAsyncTask extends AsyncTask <Object, ArrayList<ListItem>, ArrayList<ListItem>> {
	/**
	 * Direction codes stored in SyncDevice.type: BI when both download and upload are "true",
	 * otherwise DOWNLOAD or UPLOAD.
	 */
	private static final int BI = 3;
	private static final int DOWNLOAD = 1;
	private static final int UPLOAD = 2;

	@Override
	protected ArrayList<ListItem> doInBackground(Object... data) {
		ArrayList<CloudFile> files = getSyncListing();
		ArrayList<ListItem> l = null;

		LogHelper.d("SyncAsyncTask doInBackground "+files);			

		for (int i = 0; files != null && i < files.size(); i++) {
			// preinstall_sync is always skipped. This device's own "Android " + id file is skipped
			// only when it is the sole file.
			if ((files.get(i).h1.equals("Android " + App.uploadHandler.getDeviceId()) && files.size() == 1)
					|| files.get(i).h1.equals("preinstall_sync"))
				continue;

			byte[] xml = loadSyncTask(files.get(i));

			LogHelper.d("SyncAsyncTask doInBackground "+xml);			

			if (xml != null) {
				// The item names come from the file's name with ".xml" removed, while thumbUrl
				// below receives the file's title.
				l = extractFromXML(xml, files.get(i).name);
				
				LogHelper.d("SyncAsyncTask doInBackground "+l);			
				
				for (int i2 = 0; i2 < l.size(); i2 ++) {
					l.get(i2).thumbUrl = files.get(i).h1;
					

					// folders_ is shared App state keyed by item path, which is the cloud path
					// plus "/". This loop only adds to it.
					ArrayList<ListItem> listItems = App.syncHandler.folders_.get(l.get(i2).path);
					
					if (listItems == null) {
						listItems = new ArrayList<ListItem>();
						App.syncHandler.folders_.put(l.get(i2).path, listItems);
					}
					
					listItems.add(l.get(i2));

					// Each publish sends a fully rebuilt list rather than a delta.
					publishProgress(App.syncHandler.buildFolderList());
				}
			}
		}
		
		l = App.syncHandler.buildFolderList();

		// When nothing was collected a marker item is returned. onPostExecute removes any single
		// item titled "empty list", so a real lone folder with that title would be dropped too.
		if (l.size() == 0) {
			ListItem item = new ListItem();
			item.h1 = "empty list";
			l.add(item); // placeholder, removed again in onPostExecute
		}
		
		LogHelper.d("SyncAsyncTask doInBackground "+App.syncHandler.folders_ + " l " + l);			

		return l;
	}
	
    /**
     * Tries the drive named "library" first, then "lib". The result is null if neither exists.
     */
    public static Drive getLibraryDrive() {
    	Drive drive = App.drives.getDrive("library");
    	
    	if (drive == null) {
        	drive = App.drives.getDrive("lib");
        }
    	
    	LogHelper.d("library information 1 "+drive + " "+App.drives.drives);
        
    	return drive;
    }

    /**
     * Returns null without a library drive. The caller also treats an id of 0 as not found.
     */
    public static Long getDevicesFolderId() {
    	Drive drive = getLibraryDrive();
    	Long devicesFolderId = null;
    	
        LogHelper.d("library information 2 "+drive + " 2 "+App.drives.libDrive);			

        if (drive != null) {
        	LogHelper.d("library information "+drive.folderId + " " + drive.system);
        	
        	devicesFolderId = PathHandler.folderIdForPath(drive.folderId, "Devices");

        	LogHelper.d("library devices folder found "+devicesFolderId);			
		}
        
        return devicesFolderId;
    }

    public static ArrayList<CloudFile> getSyncListing() {
    	ArrayList<CloudFile> fileList = null;
    	
    	LogHelper.d("drives "+App.drives.drives.size() + " "+App.drives.drives);			
    	
    	Long devicesFolderId = getDevicesFolderId();

    	if (devicesFolderId != null && devicesFolderId != 0) {
    		LogHelper.d("found devices folder in library"+devicesFolderId);			

        	byte[] document = App.cacheMng.loadDocument(CacheService.FILELISTING_EVENT,
																devicesFolderId,
																null,
																null,
																1,
																true,
																null,
																"title",
																null);

    		// fileList stays null when the Devices folder is unknown. doInBackground accepts a
    		// null listing and then returns only the existing folders.
    		fileList = App.fileListHandler.extractFilesFromXML(document, false);

    		if (fileList != null) {
    			LogHelper.d("libraries devices filelist" + fileList.size());			
    		}
    		else {
    			LogHelper.d("libraries devices filelist not found");
    		}
    	}
    	else {
    		LogHelper.d("failed to load library");			
    	}
    	
    	return fileList;
    }

	@Override
	protected void onProgressUpdate(ArrayList<ListItem>... data) {
		super.onProgressUpdate(data);
		// data[0] is the latest complete folder list.
		App.syncHandler.lvi.loadSyncList(data[0]);
	}
	
	@Override
	protected void onPostExecute(ArrayList<ListItem> result) {
		LogHelper.d("onPostExec " + result.size());
		if (result.size() == 1 && result.get(0).h1.equals("empty list")) result.remove(0);
		super.onPostExecute(result);
		App.syncHandler.lvi.loadSyncList(result);
	}

	/**
	 * Only start tags named syncfolder produce items, and every other event is skipped. If parsing
	 * fails, the items read so far are still returned.
	 */
	ArrayList<ListItem> extractFromXML(byte[] xml, String filename) {
        XmlPullParser parser = null;
		ArrayList<ListItem> syncList = new ArrayList<ListItem>();
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
			
			if (parser == null || xml == null) return null;
			
	        parser.setInput(new InputStreamReader(new ByteArrayInputStream(xml)));
			int eventType = parser.getEventType();
		
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals("syncfolder")) {
					String del = parser.getAttributeValue(null, "deleteFolder");
					
					// Folders with deleteFolder="true" are left out of the list.
					if (del != null && del.equals("true")) {
						eventType = parser.next();
						continue;
					}

					SyncDevice item = new SyncDevice();

					item.h1 = filename.replace(".xml", "");
					item.h2 = parser.getAttributeValue(null, "cloudPath");
					
					// An empty or missing cloudPath falls back to icloudPath.
					if (item.h2 == null || item.h2.length() == 0) {
						item.h2 = parser.getAttributeValue(null, "icloudPath");
					}

					item.h4 = parser.getAttributeValue(null, "path");
					item.h3 = parser.getAttributeValue(null, "lastSync");
					item.path = item.h2 + "/";

					try {
						// Long.valueOf throws NumberFormatException for a missing or non-numeric
						// folderId, so the id keeps its default and the problem is only logged.
						item.id = Long.valueOf(parser.getAttributeValue(null, "folderId"));
					}
					catch (NumberFormatException e) {
						LogHelper.d("problem with folder id "+parser.getAttributeValue(null, "folderId") + " " + item.h1 + " " + item.h2);
					}

					LogHelper.d("Building syncList with folderId "+item.id + " " + item.h2);			
					
					String favoriteId = parser.getAttributeValue(null, "favoriteId");
					
					// A favoriteId marks a shared favorite. favoritetype "1" gives create access,
					// "2" gives update, and any other value or none leaves read.
					if (favoriteId != null) {
						item.favoriteId = Long.valueOf(favoriteId);
						item.sharingUser = parser.getAttributeValue(null, "sharingUsername");
						
						String ft = parser.getAttributeValue(null, "favoritetype");
						
						LogHelper.d("Setting fav folder data " + item.h1 + " " + item.favoriteId + " " + item.sharingUser + " " + favoriteId + " " + ft);
						
						item.access = "read";
						
						if (ft != null) {
							if (ft.equals("1"))
								item.access = "create";
							else if (ft.equals("2"))
								item.access = "update";
						}
					}
					
					LogHelper.d("download etc? " + parser.getAttributeValue(null, "download") + " " + parser.getAttributeValue(null, "upload")+ " " + parser.getAttributeValue(null, "hotsync"));			
					
					// With neither download nor upload set to "true", type keeps its default and
					// the plain computer icon is used.
					if (parser.getAttributeValue(null, "download") != null && parser.getAttributeValue(null, "download").equals("true")) {
						if (parser.getAttributeValue(null, "upload") != null && parser.getAttributeValue(null, "upload").equals("true")) {
							item.type = BI;							
							item.icon = App.core.getResources().getDrawable(R.drawable.computer_updown);
						}
						else {
							item.type = DOWNLOAD;							
							item.icon = App.core.getResources().getDrawable(R.drawable.computer_down);
						}
					}
					else if (parser.getAttributeValue(null, "upload") != null && parser.getAttributeValue(null, "upload").equals("true")) {
						item.type = UPLOAD;						
						item.icon = App.core.getResources().getDrawable(R.drawable.computer_up);
					}
					else item.icon = App.core.getResources().getDrawable(R.drawable.img_computer);

					// Uses the last segment of the cloud path: for "/Pictures/Android Camera" that
					// is "Android Camera". Camera folders and names starting with "Android " get
					// the phone icon, which replaces the direction icon.
					String[] parts = item.h2.split("/");
					String lastFolder = parts[parts.length-1];

					LogHelper.d("checking folder info "+lastFolder + " " + item.type + "  " + item.h2 + " " + item.h1);
					
					if (lastFolder.equals("iPhone Camera") || lastFolder.equals("iPad Camera") || lastFolder.equals("iPod Camera") || lastFolder.equals("Android Camera") || lastFolder.startsWith("Android ")) item.icon = App.core.getResources().getDrawable(R.drawable.phone_up);

					syncList.add(item);
				}
				eventType = parser.next();
			}
			
			return syncList;
		} 
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return syncList;
	}

	/**
	 * Fetches the sync document from file.href using a Baxide instance with credentials. On a
	 * BaxideException it reports ERROR_SYNC_FILE_FAILED and returns null. A null result is also
	 * possible without an error, and the caller skips the file in both cases.
	 */
	byte[] loadSyncTask(CloudFile file) {
		byte[] data = null;
		Baxide baxide = Baxide.getInstanceWithCredentials();

		try {
			LogHelper.d("Making loadfile request "+file.href);			

			data = baxide.fetch(file.href, null);
	        			
			if(data != null){
	            LogHelper.d("Sync Document downloaded " + data.length);			
			}
			else {
				LogHelper.d("Sync Document downloaded " + data);			
			}
		}
		catch (BaxideException e) {
			e.printStackTrace();
			ErrorHandler.report(ErrorHandler.ERROR_SYNC_FILE_FAILED);
			return null;
		}

		return data;
	}
}
