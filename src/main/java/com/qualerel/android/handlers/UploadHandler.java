/*
 * Uploads camera photos and videos listed in the device's MediaStore to a cloud folder at
 * savedPath, and keeps per-device upload settings both in SharedPreferences and as an XML sync
 * document on the server. A scan (uploadFiles, addImages or addVideos) fills the parallel lists
 * argPath, argDate and argType. getUploadsForCheck then resolves the camera folder id through
 * asynchronous Baxide tasks whose replies come back through fetchResult and asyncResult. The
 * remote listing is paged, compared against the scan by a LocalAsyncTask, and only the differences
 * are queued on UploadAsyncTask. uploadComplete clears uploadActive, advances lastUploadTime and
 * either rescans or stops the upload service.
 */
package com.qualerel.android.handlers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.Time;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualerel.android.App;
import com.qualerel.android.FlowController;
import com.qualerel.android.R;
import com.qualerel.android.asynctask.BaxideAsyncTask;
import com.qualerel.android.asynctask.LocalAsyncTask;
import com.qualerel.android.asynctask.SyncAsyncTask;
import com.qualerel.android.asynctask.UploadAsyncTask;
import com.qualerel.android.helpers.Baxide;
import com.qualerel.android.helpers.BaxideException;
import com.qualerel.android.helpers.ConnectionStatus;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.helpers.MediaContentObserver;
import com.qualerel.android.helpers.SQLiteHelper;
import com.qualerel.android.interfaces.AsyncInterface;
import com.qualerel.android.interfaces.BaxideCaller;
import com.qualerel.android.interfaces.CacheManager;
import com.qualerel.android.interfaces.ListNavigation;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.objects.Drive;
import com.qualerel.android.objects.Folder;
import com.qualerel.android.services.CacheService;
import com.qualerel.android.util.IntentConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UploadHandler implements BaxideCaller, AsyncInterface{

	public final boolean AUTOMATIC_UPLOAD = true;
	public final boolean MANUAL_UPLOAD = false;
	private boolean storedUpToDate;
	/**
	 * Gates the image queries in the scans, is persisted under "AutoUpload" and is written into
	 * the sync document as the inverse "inactivated" attribute.
	 */
	public boolean uploadAutomatic;
	/**
	 * Gates the video queries in the scans and is persisted under "AutoUploadVideo";
	 * extractDeviceData sets it from the same "inactivated" attribute as uploadAutomatic.
	 */
	public boolean uploadAutomaticVideo;
	/**
	 * Persisted under "dataPlan" and written to server documents as the text "dataPlan" or
	 * "noPlan".
	 */
	public boolean dataPlan;
	/**
	 * savedFolderId is the cloud id of savedPath, where null or 0 means not resolved yet.
	 * lastUploadTime is the newest date-taken already handled, and activeUploadDate is the newest
	 * date in the batch in flight, which uploadComplete promotes into lastUploadTime.
	 */
	private Long savedFolderId; private Long androidFolderId; public Long lastUploadTime = 0L; public Long activeUploadDate = 0L;
	public final String savedPath="Documents/Pictures/Android Camera";
	public Context context;
	/**
	 * When true at uploadComplete with automatic upload on, a fresh uploadFiles scan runs instead
	 * of finishing; uploadFiles clears it at its start, so each set leads to one rescan.
	 */
	public boolean picTaken= false;
	/**
	 * Upload queue shared through App.uploadAsyncTask; setUpUploadAsync replaces it when it is
	 * null or, in uploadFilesBackground, when it is empty.
	 */
	public UploadAsyncTask uploadAsyncTask;
	public Baxide baxide = null;
	/**
	 * Carried across the asynchronous callbacks: true makes getUploadsForCheck list the remote
	 * folder and compare it first, false queues the scanned lists directly.
	 */
	private boolean reupload = false;
	/**
	 * Set by uploadFiles and cleared by uploadComplete; while true, further uploadFiles calls
	 * return at once.
	 */
	public boolean uploadActive = false;
	/**
	 * Lets a failed "createfolderpath" task be retried through getUploadFolder only once before
	 * the flag resets.
	 */
	private boolean repeatedCall = false;
	boolean buildingUploads = false;
	/**
	 * Accumulates pages of the remote camera-folder listing until the reported total is reached,
	 * then is reset to null.
	 */
	private ArrayList<CloudFile> cameraFileList = null; 
	private String deviceId;
	/**
	 * Layout whose R.id.upload_status TextView shows progress; every update is posted to the view
	 * so it runs on the UI thread.
	 */
	public RelativeLayout upManager;
	/**
	 * Method names sent through callServer; fetchResult dispatches on them case-insensitively.
	 */
	private static final String GET_FOLDER = "getFolderXML";
	private static final String LOAD_UPLOAD_FILE_LIST = "queryFolder";
	public MediaContentObserver mediaContentObserver;
	public ListNavigation listNavigation;
	private final Long empty = 0L;
	/**
	 * Must be set before readDeviceStore, readDeviceStoreOld or testCall run, since each
	 * dereferences it.
	 */
	public CacheManager cacheMng;

	
	/**
	 * When the camera folder id is not known yet, it is resolved on a new thread. Otherwise the
	 * upload and sync document run on the caller's thread. argDate, argPath and argType are
	 * cleared first so that a later compareLists pass does not reuse a finished batch.
	 */
	void uploadAllPhotos(ArrayList<String> argPath, ListNavigation listNav, ArrayList<Long> takenTimes, boolean background, ArrayList<String> existingFilePaths, ArrayList<Integer> photoType) {
		//load camera folder if current is null
		argDate = null; this.argPath = null; argType = null;
		LogHelper.d("upload all photos in UploadHandler "+savedFolderId);
		if (this.savedFolderId == null)
		{

			// The folder lookup, queuing and sync document run on this thread, so the call returns
			// before savedFolderId is set; makeSyncDocument comes after queuing because it
			// abandons its work while savedFolderId is null or 0.
			new Thread()
			{
				public void run() {
					savedFolderId =  App.pathHandler.generateFolderPath(savedPath);
					LogHelper.d("upload all photos in UploadHandler from thread"+savedFolderId);
					uploadFilesBackground(argPath, savedFolderId, savedPath, listNav, takenTimes, background,existingFilePaths, photoType);
					makeSyncDocument();
				}
			}.start();
		}
		else
		{
			uploadFilesBackground(argPath, savedFolderId, savedPath, listNav, takenTimes, background,existingFilePaths, photoType);
			makeSyncDocument();
		}


	}
	/**
	 * Passes null for existingFilePaths, so every queued entry gets a null name.
	 */
	public void uploadAllPhotos(ArrayList<String> argPath, ListNavigation listNav, ArrayList<Long> takenTimes, boolean background, ArrayList<Integer> photoType)
	{

		uploadAllPhotos(argPath, listNav, takenTimes, background,null, photoType);


	}
	/**
	 * Delegates to the six-argument overload, which in turn passes null names and types to the
	 * full version.
	 */
	public void uploadFilesBackground(ArrayList<String> argPath, Long folderId, String toPath, ListNavigation folderList, ArrayList<Long> takenTimes)
	{
		LogHelper.d("upload files background UploadHandler from thread"+savedFolderId);
		uploadFilesBackground(argPath, folderId, toPath, folderList, takenTimes, false);
	}

	void uploadFilesBackground(ArrayList<String> argPath, Long folderId, String toPath, ListNavigation folderList, ArrayList<Long> takenTimes, boolean background) {
		uploadFilesBackground(argPath, folderId, toPath, folderList, takenTimes, false, null, null);		
	}
	/**
	 * Queues argPath[i] with the i-th name, date and type, where any list that is null or shorter
	 * than argPath leaves that entry as null, null or 0. For example, three paths with two taken
	 * times give the third file a null date.
	 */
	void uploadFilesBackground(final ArrayList<String> argPath, Long folderId, final String toPath, ListNavigation folderList, ArrayList<Long> takenTimes, boolean background, ArrayList<String> existingFilePaths, ArrayList<Integer> photoType) {
		LogHelper.d("upload Files background with "+existingFilePaths +" "+takenTimes+" "+photoType);
		// Registers this instance as the app-wide handler before queuing.
		App.uploadHandler = this;
		// A null or empty task is replaced, so a drained queue is not reused for the new batch.
		if(uploadAsyncTask == null || uploadAsyncTask.isEmpty())
			setUpUploadAsync();
		uploadAsyncTask.setUploaderValues(folderId, folderList);
		LogHelper.d("setting up uploading "+argPath+photoType);
		if(photoType != null)
		{
			LogHelper.d("setting up uploading "+takenTimes.size()+" "+photoType.size()+" ");
		}
		for(int i=0; i< argPath.size(); i++)
		{
			String name = null;
			Long date = null;
			int type = 0;
			if(existingFilePaths != null && i<existingFilePaths.size())
				name = existingFilePaths.get(i);
			if(takenTimes != null && i<takenTimes.size())
				date = takenTimes.get(i);
			if(photoType != null && i<photoType.size())
				type = photoType.get(i);
			uploadAsyncTask.addUploadFile(argPath.get(i), folderId,toPath, date, background,name,type);
		}

		LogHelper.d("setting up uploading complete");
		
		try 
		{
			// Toast needs a Looper on the calling thread. Looper.prepare throws RuntimeException
			// when the thread already has one, for example the main thread or a second call on the
			// same worker, and then the toast is skipped and only logged.
			Looper.prepare(); //For Preparing Message Pool for the child Thread
			Toast.makeText(App.core, "App responses may be slower while uploading "+argPath.size()+" items...", Toast.LENGTH_LONG).show();
		} catch (RuntimeException e) {
			LogHelper.d("upload message failed");
			e.printStackTrace();
		}
		if(upManager != null)
		{
			final TextView uploadView = (TextView)upManager.findViewById(R.id.upload_status);
			uploadView.post(new Runnable(){

				@Override
				public void run() {
					uploadView.setText(argPath.size()+" Uploads Remaining");
				}
				});
		}
		
	}
	/**
	 * Publishes the new task to App.uploadAsyncTask and hands it upManager and context, so context
	 * should be set before the first queue is built.
	 */
	void setUpUploadAsync() {
		uploadAsyncTask = new UploadAsyncTask();
		App.uploadAsyncTask = uploadAsyncTask;
		uploadAsyncTask.upManager = upManager;
		uploadAsyncTask.setContext(context);
	}

	/**
	 * Returns true only when no type-10 row exists for App.userName in random_data_cache, and
	 * records RDC_FIRST_LOGIN through CacheService so later calls find it and return false. A
	 * failing query is logged and leaves firstRun null, which is treated as a first login.
	 */
	public boolean firstLogin() {
		SQLiteDatabase db = SQLiteHelper.getReadableDatabase();
		Long firstRun = null;
		Cursor tmpCur = null;
		LogHelper.d("in first login");
		try{
			LogHelper.d("in first login 2");
			tmpCur = db.query("random_data_cache", new String[] {"int_value1"},"owner = ? AND type = 10",
					new String[] {String.valueOf(App.userName)},null,null,null);

			LogHelper.d("in first login checkingdb? "+tmpCur.getCount());
			if(tmpCur.moveToFirst()){
				firstRun = tmpCur.getLong(0);			
			}
			tmpCur.close();
			db.close();
		}catch(Exception e){
			LogHelper.d("error looking for previous login");
			e.printStackTrace();
		}
		LogHelper.d("first login zero "+firstRun);
		if(firstRun == null)
		{
		CacheService.cacheRandomData(CacheService.RDC_FIRST_LOGIN, 1, 1L,1, System.currentTimeMillis(), 
				"type = ?", new String[]{Integer.toString(CacheService.RDC_FIRST_LOGIN)});

		return true;
		}
		return false;
	}

	/**
	 * Single-file variant that calls isEmpty on uploadAsyncTask directly, so setUpUploadAsync or
	 * another queuing path must have created it first.
	 */
	public void uploadFileBackground(String filePath, Long folderId, String folderPath, ListNavigation folderList, Long takenTime) {
		if(uploadAsyncTask.isEmpty())
			setUpUploadAsync();
		uploadAsyncTask.setUploaderValues(folderId, folderList);
		uploadAsyncTask.addUploadFile(filePath,folderId, folderPath, takenTime);
		Toast.makeText(App.core, "App responses may be slower while uploading", Toast.LENGTH_LONG).show();
	}

	/**
	 * Marks the stored folder as current and returns true unconditionally.
	 */
	public boolean storedUploadFolderCheck() {
		storedUpToDate = true;
		return true;
	}

	/**
	 * Writes the older per-device record synchronously: an atom entry titled with the device id in
	 * the "Applications/Android" folder, with overwrite set, carrying date, folder, mode, path and
	 * dataPlan elements that extractUploadData reads back.
	 */
	public void storeUploadInfoOld()
	{
		Baxide baxide = Baxide.getInstanceWithCredentials();
		// Both null and 0 count as unresolved, so the folder path is generated again.
		if(androidFolderId == null || androidFolderId ==0)
			androidFolderId = App.pathHandler.generateFolderPath("Applications/Android");
		LogHelper.d("storing in android folder "+androidFolderId);

		String fileString =  "<folder id='"+androidFolderId+"'/>";
		fileString += "<overwrite>true</overwrite>";
		fileString +="<atom:entry xmlns:atom='http://www.w3.org/2005/Atom'>";
		fileString += "<atom:title>"+this.getDeviceId()+"</atom:title>";
		fileString +="<atom:content type ='text/xml'>";
		fileString +="<dc:android>"+this.getDeviceId();
		fileString +=  "</dc:android>";	
		// A null time is stored as 0 so the date element always holds a number.
		if(lastUploadTime == null)
			lastUploadTime = 0L;
		fileString += "<dc:date>"+lastUploadTime+"</dc:date>";
		fileString += "\n<dc:folder>"+savedFolderId+"</dc:folder>";
		LogHelper.d("Saving mode as automatic? "+((uploadAutomatic)?"automatic":"manual")+" "+uploadAutomatic);
		fileString += "\n<dc:mode>"+((uploadAutomatic)?"automatic":"manual")+"</dc:mode>";
		fileString +=  "\n<dc:path>"+savedPath+"</dc:path>";
		fileString += "\n<dc:dataPlan>"+((dataPlan)?"dataPlan":"noPlan")+"</dc:dataPlan>";
		fileString += "</atom:content>";
		fileString += "</atom:entry>";
		try {
			baxide.callServer("createDocument", fileString);
		} catch (BaxideException e) {
			LogHelper.d("Problem generating file with upload picture data");
			e.printStackTrace();

		}
	}

	/**
	 * Returns false without reading on SDK levels above 28. Otherwise it merges the database
	 * upload time, lists androidFolderId, picks the entry whose name equals the device id,
	 * downloads it and parses it with extractUploadData.
	 */
	boolean readDeviceStoreOld() {
		if(Build.VERSION.SDK_INT>28)
			return false;
		LogHelper.d("reading device store "+lastUploadTime+" "+uploadAutomatic+dataPlan);
		checkDbUploadTime();

		if(androidFolderId == null)
			androidFolderId = App.pathHandler.generateFolderPath("Applications/Android");

		// Asks the cache for one listing of the Android folder sorted by title; a null reply ends
		// the read with false.
		byte[] result = cacheMng.loadDocument(CacheService.FILELISTING_EVENT, androidFolderId, empty, null, 1, false, null, "title", null);
		LogHelper.d("readDeviceStoreOld upload first check dbFileList to upload built from "+result+" for folder ");
		if(result == null)
			return false;
		ArrayList<CloudFile> dbFileList = App.fileListHandler.extractFilesFromXML(result,false);

		CloudFile cFile = new CloudFile();
		LogHelper.d("readDeviceStoreOld dbFileList to upload contains items? "+dbFileList+" from folder "+androidFolderId+" "+dbFileList.size() );
		for(int i=0; i<dbFileList.size(); i++)
		{
			LogHelper.d("readDeviceStoreOld dbFilelist contains "+dbFileList.get(i).name+" "+this.getDeviceId());
			// When several entries match, the last one wins. With folder 42 and entry id 7 the
			// href becomes "v1/documents/42/7/1".
			if(this.getDeviceId().equals(""+dbFileList.get(i).name))
			{
				LogHelper.d("dbFileList to upload contains items? "+dbFileList.get(i).name);
				cFile.href = "v1/documents/"+androidFolderId+"/"+dbFileList.get(i).id+"/1";				
				cFile.name = this.getDeviceId();	
			}

		}
		LogHelper.d("readDeviceStoreOld upload first check dbfilelist cfile.href "+cFile.name+" "+cFile.href);
		LogHelper.d(" readDeviceStoreOld reading device store "+lastUploadTime+" "+uploadAutomatic+dataPlan);
		// No matching entry leaves href null, so there is nothing to download.
		if(cFile.href== null)
			return false;
		File att = cacheMng.loadDocumentAsFile(CacheService.FILE_EVENT, 0L, 0L, cFile, -1, true, null);
		LogHelper.d("readDeviceStoreOld updload first check  going to read file? "+att);
		if(att != null)
		{
			extractUploadData(att);
			return true;
		}
		else
			return false;
	}
	/**
	 * Pull-parses the older device record. currentTag keeps the last start-tag name, so each TEXT
	 * event is attributed to the element that most recently opened.
	 */
	void extractUploadData(File file)
	{
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser;
			parser = factory.newPullParser();
			parser.setInput(new InputStreamReader(new FileInputStream(file)));
			int eventType = parser.getEventType();
			String currentTag = "";
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				if(eventType == XmlPullParser.START_TAG) {
					currentTag = parser.getName();
				} else if(eventType == XmlPullParser.TEXT) {
					String text = null;
					// Text of the path element is read and then discarded, so it changes no field.
					if(currentTag.equals("path")) {
						text = parser.getText();
						text = null;
					}
					if(savedFolderId == null && currentTag.equals("folder")) {
						if(savedPath.equals(text)) {
							text = parser.getText();
							if(text.equals(null) || text.equals("null"))
								return;
							LogHelper.d("readDeviceStoreOld setting data for uploads folder "+text);
							LogHelper.d("readDeviceStoreOld setting data for uploads folder "+savedFolderId);
							text = null;
						}
					}
					// Applies only while lastUploadTime is null, and then also merges the database
					// time, so the larger of the two is kept.
					if(lastUploadTime == null && currentTag.equals("date")) {
						text = parser.getText();
						setLastUploadTime(Long.valueOf(text));
						checkDbUploadTime();
						text = null;
					} 
					// Each mode can only be raised from false to true here, so a setting already
					// loaded from preferences is never turned off by this record.
					if(!uploadAutomatic && currentTag.equals("mode")) {
						text = parser.getText();
						if(text.equals("automatic"))
						{
							uploadAutomatic = true;
						}
						text = null;
					} 
					if(!uploadAutomaticVideo && currentTag.equals("videoMode")) {
						text = parser.getText();
						if(text.equals("automatic"))
						{
							uploadAutomaticVideo = true;
						}
						text = null;

					} 
					// Applies only while dataPlan is false, and then sets it from whether the text
					// equals "dataPlan".
					if(!dataPlan && currentTag.equals("dataPlan")) {
						text = parser.getText();
						dataPlan = text.equals("dataPlan");
						text = null;
					}
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			LogHelper.d("setting data for uploads error");
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		LogHelper.d("finished reading device store "+lastUploadTime+" "+uploadAutomatic+dataPlan);

	}
	/**
	 * Repeats the first steps of readDeviceStoreOld, namely the database time merge, folder
	 * resolution and listing fetch, logs the listing and always returns false.
	 */
	public boolean testCall() {
		LogHelper.d("reading device store "+lastUploadTime+" "+uploadAutomatic+dataPlan);
		checkDbUploadTime();
		if(androidFolderId == null)
			androidFolderId = App.pathHandler.generateFolderPath("Applications/Android");
		byte[] uploadFolder =  cacheMng.loadDocument(CacheService.FILELISTING_EVENT, androidFolderId, empty, null, 1, false, null, "title", null);
		LogHelper.d("readDeviceStoreOld upload first check dbFileList to upload built from "+uploadFolder+" for folder "+androidFolderId);
		return false;
	}


	/**
	 * Only moves the time forward. With 100 stored, receiving 50 keeps 100 and receiving 200
	 * stores 200; a null stored value accepts anything.
	 */
	public void setLastUploadTime(Long receivedTime) {
		LogHelper.d("setting upload time? "+receivedTime+" > "+lastUploadTime);
		if(lastUploadTime == null || lastUploadTime < receivedTime)
		{
			lastUploadTime = receivedTime;
		}	
	}



	/**
	 * Reads int_value1 of the type-9 row for App.userName and merges it through setLastUploadTime.
	 * Holding the lock on SQLiteHelper.class serialises this open and close with other code that
	 * locks on the same class.
	 */
	void checkDbUploadTime() {
		SQLiteDatabase db;
		synchronized(SQLiteHelper.class) {
			db = SQLiteHelper.getReadableDatabase();
			Cursor tmpCur = db.query("random_data_cache", new String[] {"int_value1"},"owner = ? AND type = 9",
					new String[] {String.valueOf(App.userName)},null,null,null);
			if(tmpCur.moveToFirst()){
				setLastUploadTime(tmpCur.getLong(0));
			}
			tmpCur.close();
			db.close();
		}
	}


	/**
	 * Returns "" while deviceId is null, so device titles then read just "Android ".
	 */
	public String getDeviceId() {
		if(deviceId!= null)
			return deviceId;
		return "";

	}
	/**
	 * Current wall time in milliseconds; toMillis(true) ignores the daylight-saving flag.
	 */
	public Long getTime() {
		Time today = new Time();
		today.setToNow();
		return today.toMillis(true);
	}

	/**
	 * Resolves the folder lazily, treating both null and 0 as unresolved.
	 */
	public Long getSaveFolderId() {
		LogHelper.d("savedFolderId should be "+savedFolderId);
		if(savedFolderId== null || savedFolderId == 0) 
		{
			savedFolderId = App.pathHandler.generateFolderPath(savedPath);
			LogHelper.d("got folder to upload all to "+savedFolderId);
		}
		return savedFolderId;	
	}



	public void uploadMessage() {
		messagePromotion("android1");
	}

	/**
	 * Posts a campaignMessage with the given code to the user's lifestream URL synchronously on
	 * the caller's thread; failures are only logged.
	 */
	void messagePromotion(String string) {
		LogHelper.d("in message promotion");
		Baxide baxide = Baxide.getInstanceWithCredentials();

		String url = "v1/lifestreams/"+CacheService.getUserIdFromDB();
		String data = "<campaignMessage><campaign code= '"+string+"' /></campaignMessage>";
		LogHelper.d("Registering for upload message "+url+" "+data);
		try {

			byte[] response = baxide.post(url, null, data);
			LogHelper.d("response for upload message"+response);
		} catch (BaxideException e) {
			LogHelper.d("Error for upload message");
			e.printStackTrace();
		}


	}
	/**
	 * Prefers the sync-listing entry whose h1 equals "Android " plus the device id, where the last
	 * match wins. It downloads that entry and parses its attributes, and falls back to
	 * readDeviceStoreOld when no entry matches or the download returns null.
	 */
	public boolean readDeviceStore() {
		checkDbUploadTime();
		ArrayList<CloudFile> cList = SyncAsyncTask.getSyncListing();
		CloudFile cFile = null;
		for(int i = 0; cList!=null && i<cList.size(); i++)
		{
			if(cList.get(i).h1.equals("Android "+getDeviceId()))
				cFile = cList.get(i);
		}
		LogHelper.d("device store cFile "+cFile);
		if(cFile!= null)
		{
			File att = cacheMng.loadDocumentAsFile(CacheService.FILE_EVENT, 0L, 0L, cFile, -1, true, null);
			LogHelper.d("device store updload first check  going to read file? "+att);
			if(att != null)
			{
				extractDeviceData(att);
				return true;
			}	
		}
		LogHelper.d("device store reading old device store");
		return readDeviceStoreOld();
	}

	/**
	 * Reads the attributes of every start tag, which fits the single syncfolder element written by
	 * makeSyncDocument. "inactivated" set to "false" turns both automatic flags on and any other
	 * value except "null" turns both off, so inactivated="true" disables images and videos
	 * together. Absent attributes leave fields unchanged.
	 */
	void extractDeviceData(File file) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser;
			parser = factory.newPullParser();
			parser.setInput(new InputStreamReader(new FileInputStream(file)));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				if(eventType == XmlPullParser.START_TAG) {
					String text = "";
					text = parser.getAttributeValue(null, "folderId");
					if(savedFolderId == null) {
						LogHelper.d("setting data for uploads folder "+text);
						LogHelper.d("setting data for uploads folder "+savedFolderId);
					}
					text = parser.getAttributeValue(null, "inactivated");
					if(text != null && !text.equals(null) && !text.equals("null"))
					{
						uploadAutomatic = text.equals("false");
						uploadAutomaticVideo = text.equals("false");
					}
					text = parser.getAttributeValue(null, "dataPlan");
					if(text != null && !text.equals(null) && !text.equals("null"))
					{
						dataPlan = text.equals("dataPlan");
					}
					text = null;
				} 
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			LogHelper.d("setting data for uploads error");
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		LogHelper.d("finished reading device store "+savedFolderId+" t "+lastUploadTime+" a "+uploadAutomatic+" d "+dataPlan);
	}

	/**
	 * Writes the four settings that loadCredentials reads back from "user_data", but only when
	 * context is set; the sync document is rebuilt in every case.
	 */
	public void storeUploadInfo() {
		LogHelper.d("called at the end of uploading"+uploadActive+" "+picTaken);
		LogHelper.d("in storeUploadInfo "+this.context);
		LogHelper.d("storing upload info in mprefs "+uploadAutomatic+" "+uploadAutomaticVideo+" "+this.context);

		if(this.context != null)
		{
			SharedPreferences mPrefs = this.context.getSharedPreferences("user_data", 0);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("AutoUpload", uploadAutomatic);
			editor.putBoolean("AutoUploadVideo", uploadAutomaticVideo);
			editor.putBoolean("dataPlan", dataPlan);
			editor.putLong("lastUploadTime", lastUploadTime);
			editor.apply();
			LogHelper.d("storing upload info in mprefs "+uploadAutomatic);
		}
		makeSyncDocument();
	}

	/**
	 * Persists settings first, then finishes the run only if one is active.
	 */
	public void completeUpload() {
		storeUploadInfo();
		if(uploadActive)
			uploadComplete();
	}

	/**
	 * Returns at once while App.drives is null. Otherwise, on a new thread, it finds or creates a
	 * "Devices" folder in the library drive and gives up while that folder or savedFolderId is
	 * still null or 0. It then writes the syncfolder XML as an overwriting atom entry through
	 * createDocument.
	 */
	void makeSyncDocument() {
		if (App.drives == null)
			return;
		LogHelper.d("making sync doc");
		new Thread() {
			public void run() {

				Long devicesFolderId = SyncAsyncTask.getDevicesFolderId();
				if (devicesFolderId == null || devicesFolderId == 0) {
					Drive libDrive = SyncAsyncTask.getLibraryDrive();
					if (libDrive != null)
						devicesFolderId = App.folderHandler.createFolder(
								libDrive.folderId, "Devices");
				}
				if (savedFolderId == null || savedFolderId == 0
						|| devicesFolderId == null || devicesFolderId == 0) {
					LogHelper.d("no devices folder "+ devicesFolderId+" "+savedFolderId);

					return;
				}
				Time today = new Time();
				today.setToNow();


				// The Time fields are not zero-padded and month is zero-based, so January is
				// written as 0 and a minute of 7 as "7".
				String date = today.year + "-" + today.month + "-"
						+ today.monthDay + " " + today.hour + ":" + today.minute
						+ ":" + today.second;

				// Only uploadAutomatic is written, as its inverse; extractDeviceData derives both
				// flags from this one attribute.
				String isActive = (uploadAutomatic) ? "false" : "true";

				String file = "<sync version=\"Android 1.0\"><syncfolder name=\""
						+ "Android "
						+ getDeviceId()
						+ "\" "
						+ "path=\"Android "
						+ getDeviceId()
						+ "\" hasSynchronized=\"true\" upload=\"true\" download=\"false\" hotsync=\"false\" cloudmefolder=\"false\" favoritefolder=\"false\" brevofolder=\"false\" conflict=\"backup\" "
						+ "cloudPath=\"xios://"
						+ savedPath
						+ "\" "
						+ "folderId=\""
						+ savedFolderId
						+ "\" "
						+ "inactivated=\""
						+ isActive
						+ "\""
						+ " lastSync=\""
						+ date
						+ "\" "
						+ "dataPlan=\""
						+ ((dataPlan) ? "dataPlan" : "noPlan") + "\"/></sync>";
				LogHelper.d("entries to write for synced folder " + file);

				String fileString = "\n<folder id='" + devicesFolderId + "'/>";
				fileString += "\n<overwrite>true</overwrite>";
				fileString += "\n<atom:entry>";
				fileString += "\n<atom:title>" + "Android " + getDeviceId()
						+ "</atom:title>";
				fileString += "\n<atom:content type='text/xml'>";
				fileString += file;
				fileString += "\n</atom:content>";
				fileString += "\n</atom:entry>";
				LogHelper.d("filestring for creating sync xml %@", fileString);

				Baxide baxide = Baxide.getInstanceWithCredentials();
				try {
					byte[] response = baxide.callServer("createDocument", fileString);
					if(response!=null)
							LogHelper.d("Sync doc "+new String(response));
						else
							LogHelper.d("sync doc is null");
				} catch (BaxideException e) {
					LogHelper.d("failed to make sync doc ");
					e.printStackTrace();
				}
				return;
			}
		}.start();
	}

	/**
	 * Zeroing both times removes the date floor for the next scan and persists that immediately.
	 */
	void clearStoredData() {
		lastUploadTime = activeUploadDate = 0L;
		storeUploadInfo();
		

	}

	/**
	 * Parallel lists where index i of all three describes one media item. They are filled by a
	 * scan and cleared by uploadAllPhotos and by the end of compareLists handling.
	 */
	private ArrayList<String> argPath;
	private ArrayList<Long> argDate;
	private ArrayList<Integer> argType;

	/**
	 * Full scan of the Camera bucket. It returns at once if a run is active, clears stored times
	 * when forReupload is true, and collects dated images and videos in date order into the arg
	 * lists. It then starts the folder check, or calls uploadComplete when nothing qualifies.
	 */
	public void uploadFiles( boolean forReupload) {
		if(uploadAsyncTask != null)
		{
			uploadAsyncTask.removeVideos = false;
			uploadAsyncTask.removeImages = false;
		}
		LogHelper.d("reupload in handler "+forReupload+" "+uploadActive);
		LogHelper.d("Context in uploadFiles "+context+" "+uploadAsyncTask);
		 if(uploadActive)
			 return;
		 if(forReupload)
		 {
			 clearStoredData();
		 }
		 uploadActive = true;
		 picTaken = false;
		 
		 if(upManager != null)
		 {
				final TextView uploadView = (TextView)upManager.findViewById(R.id.upload_status);
				uploadView.post(new Runnable(){

					@Override
					public void run() {
						uploadView.setText("Calculating... ");
					}
					});
		 }
		 Cursor cursor = null;
		 Cursor videoCursor = null;
	    String[] columns = {MediaStore.MediaColumns.DATA,MediaStore.Images.ImageColumns._ID ,MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,MediaStore.Images.ImageColumns.BUCKET_ID };
	     String arg = null;
	     LogHelper.d("in upload all "+lastUploadTime+" "+activeUploadDate+" "+forReupload);
	     Long newest = 0L;
		// newest is the later of the two times; with lastUploadTime 500 and activeUploadDate 800
		// it is 800. Only the fallback query uses it.
		if(lastUploadTime != null && (lastUploadTime > 0 || activeUploadDate > 0))
		{
			if(lastUploadTime > activeUploadDate)
			{
				newest = lastUploadTime;	
			}
			else
			{
				newest = activeUploadDate;
			}
			
		}

	     try{
		     if(uploadAutomatic)
		     {
		    	// The primary query has no date filter, so every camera item is listed, and
		    	// already uploaded ones are later removed by compareLists against the remote
		    	// listing.
		    	String arg1 = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = 'Camera'";				 
		  		cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, arg1, null, MediaStore.Images.ImageColumns.DATE_TAKEN);
		     }
		    if(uploadAutomaticVideo)
		     {
		    		String arg1 = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = 'Camera'";

		     		videoCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, arg1, null, MediaStore.Video.Media.DATE_TAKEN); 
		     }
		    LogHelper.d("retrieved with arg "+MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = Camera");
	     }
	     catch (Exception e)
	     {
	    	    LogHelper.d("Failed to find camera folder"+e.getLocalizedMessage());
	    	    // Only when the Camera-bucket query throws is the whole store queried instead,
	    	    // limited to items taken after newest if it is positive.
	    	    if(newest != null && (newest > 0))
	    	    {
	    	    	arg = MediaStore.Images.ImageColumns.DATE_TAKEN+">"+newest; 
	    	    }	    	   
	    		LogHelper.d("after fail retrieved with arg "+arg);
			     if(uploadAutomatic)
			     {
			    	cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, arg, null, MediaStore.Images.ImageColumns.DATE_TAKEN);
			     }
			    if(uploadAutomaticVideo)
			     {
			     		videoCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, arg, null, MediaStore.Video.Media.DATE_TAKEN);
			     }
			    LogHelper.d("getting images without camera folder "+arg+" "+cursor);
	     }
	 	ArrayList<String> argPaths = new ArrayList<String>();
	 	ArrayList<Long> argDates = new ArrayList<Long>();
 		ArrayList<String> existingFilePaths = new ArrayList<String>();
 		ArrayList<String> existingFileIds = new ArrayList<String>();
 		
	     if(cursor != null)
	     {
	    	 int totalCount = cursor.getCount();
	    	 LogHelper.d("building upload data cursor info "+totalCount);
	    	 argType = new ArrayList<Integer>();
	    	 for(int i=0;i<totalCount; i++)
	    	 {
	    		 cursor.moveToPosition(i);
 	 	    	 int indexPath = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
	    		 int indexDate = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);	    
	    		 int indexExistingPath = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
	    		 int indexExistingId = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);	    	
	    		 // Rows without a positive date-taken are skipped, so every queued item has a date
	    		 // to sort and compare on.
	    		 if(cursor.getLong(indexDate) <= 0)
	    			continue;	    
	    		 // Paths containing the app's package name are left out of the upload lists.
	    		 if(cursor.getString(indexPath).contains("com.qualerel.android"))
	    			continue;
	    		 argPaths.add(cursor.getString(indexPath));	   	    		 
	    		 argDates.add(cursor.getLong(indexDate));
 
	    		 LogHelper.d("date: "+cursor.getLong(indexDate));
	    		 argType.add(UploadAsyncTask.typeImage);
	    		 existingFilePaths.add(cursor.getString(indexExistingPath));
	    		 existingFileIds.add(cursor.getString(indexExistingId));
	    	 }
	    	 cursor.close();
	     }
	     if(videoCursor != null)
	     {
	    	 int totalCount = videoCursor.getCount();
	    	 LogHelper.d("building upload data cursor info video "+totalCount);
	    	 // no image query ran, so the type list was not reset above
	    	 if(cursor == null)
	    		 argType = new ArrayList<Integer>();
	    	 int photoCount = 0;
	    	 for(int i=0;i<totalCount; i++)
	    	 {
	    		 videoCursor.moveToPosition(i);
	    		 int indexPath = videoCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
	    		 int indexDate = videoCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);	  
	    		 videoCursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
	    		 videoCursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);	
	    		 if(videoCursor.getLong(indexDate) <= 0)
		    			continue;	    
		    		 if(videoCursor.getString(indexPath).contains("com.qualerel.android"))
		    			continue;
	    		 Long sDate = videoCursor.getLong(indexDate);
	    		 // keep the combined list ordered by date taken
	    		 while(photoCount<argDates.size() && argDates.get(photoCount)<sDate)
	    		 {
	    			 photoCount++;
	    		 }
	    		 argPaths.add(photoCount, videoCursor.getString(indexPath));
	    		 argDates.add(photoCount,sDate);
			     argType.add(photoCount,UploadAsyncTask.typeVideo);
	    	 }
	    	 videoCursor.close();
	     }
	     if(uploadAsyncTask == null)
	    	 setUpUploadAsync();
	     if(argDates.size()>0)
		 {
			// The fields take over these lists so the asynchronous check chain can reach them
			// later.
			argPath = argPaths;
			argDate = argDates;
			reupload = true;
			this.getUploadsForCheck();
			// The lists are in ascending date order, so the last date is the batch's newest;
			// uploadComplete later moves it into lastUploadTime.
			activeUploadDate = argDates.get(argDates.size()-1);
		 }
		 else
			 uploadComplete();
	}	
	
	/**
	 * Appends camera images to any lists already pending rather than replacing them, without
	 * checking uploadActive. Because lastUploadTime has just been zeroed, newest is either null or
	 * 0, so the fallback query filters at most on DATE_TAKEN > 0. Appended items are not merged by
	 * date.
	 */
	void addImages( boolean forReupload) {
		if(uploadAsyncTask != null)
		{
			this.uploadAsyncTask.removeImages = false;
		}
	    String[] columns = {MediaStore.MediaColumns.DATA,MediaStore.Images.ImageColumns._ID ,MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,MediaStore.Images.ImageColumns.BUCKET_ID };
	     String arg = null;
	     this.lastUploadTime = 0L;
	     if(argPath == null) 
	     {
	    	 argPath = new ArrayList<String>();
		 	}
		    if(argDate == null){
		    	argDate = new ArrayList<Long>();
		    }
		    if(argType == null){
		    	argType = new ArrayList<Integer>();
		    }
	     LogHelper.d("in upload all image "+lastUploadTime+" "+activeUploadDate+" "+forReupload);
	     Long newest = null;
		if(lastUploadTime != null && (lastUploadTime > 0 || activeUploadDate > 0))
		{
			newest = lastUploadTime;
		}
	     Cursor cursor = null;
	     try{
		     if(uploadAutomatic)
		     {
		    								 
		  		cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = 'Camera'", null, MediaStore.Images.ImageColumns.DATE_TAKEN);
		     }
		     LogHelper.d("retrieved with arg "+MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = Camera");
	     }
	     catch (Exception e)
	     {
	    	    LogHelper.d("Failed to find camera folder"+e.getLocalizedMessage());
	    	   
	    	    if(newest != null)
	    	    {
		    		 arg = MediaStore.Images.ImageColumns.DATE_TAKEN+">"+newest; 
	    	    }	    	   
	    		LogHelper.d("after fail retrieved with arg "+arg);
	    		  if(uploadAutomatic)
					    {
					    	cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, arg, null, MediaStore.Images.ImageColumns.DATE_TAKEN);
					    }
				    LogHelper.d("getting images without camera folder "+arg+" "+cursor);
	     }

	     if(cursor != null)
	     {
	    	 int totalCount = cursor.getCount();
	    	 LogHelper.d("building upload data cursor info "+totalCount);
	    	 for(int i=0;i<totalCount; i++)
	    	 {
	    		 cursor.moveToPosition(i);
 	 	    	 int indexPath = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
	    		 int indexDate = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);	    
		 	 	 if(cursor.getLong(indexDate) <= 0)
	    			continue;	    
	    		 if(cursor.getString(indexPath).contains("com.qualerel.android"))
	    			continue;
    	 		    argPath.add(cursor.getString(indexPath));	   	    		 
	    		    argDate.add(cursor.getLong(indexDate));
	    		    argType.add(UploadAsyncTask.typeImage); 
	    	 }
	    	 cursor.close();
	     } 
	     
	     if(uploadAsyncTask == null)
	    	 setUpUploadAsync();
	     if(argDate.size()>0)
		 {
			reupload = true;
			this.getUploadsForCheck();
			// activeUploadDate becomes the date of the last appended image, which is not
			// necessarily the newest pending item.
			activeUploadDate = argDate.get(argDate.size()-1);
		 }
	}	

	/**
	 * Video counterpart of addImages: zeroes lastUploadTime, appends dated camera videos to the
	 * pending lists and starts the folder check when the date list is non-empty.
	 */
	void addVideos( boolean forReupload) {
		if(uploadAsyncTask != null)
		{
			this.uploadAsyncTask.removeVideos = false;
		}
		this.lastUploadTime = 0L;
	    String[] columns = {MediaStore.MediaColumns.DATA,MediaStore.Images.ImageColumns._ID ,MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,MediaStore.Images.ImageColumns.BUCKET_ID };
	     String arg = null;
	     LogHelper.d("in upload all video "+lastUploadTime+" "+activeUploadDate+" "+forReupload);
	     Long newest = null;
		if(lastUploadTime != null && (lastUploadTime > 0 || activeUploadDate > 0))
		{
			newest = lastUploadTime;
		}
	     Cursor videoCursor = null;
	     try{
		    if(uploadAutomaticVideo)
		     {
		    		String arg1 = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = 'Camera'";

		     		videoCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, arg1, null, MediaStore.Video.Media.DATE_TAKEN); 
		     }
		    LogHelper.d("retrieved with arg "+MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = Camera");
	     }
	     catch (Exception e)
	     {
	    	    LogHelper.d("Failed to find camera folder"+e.getLocalizedMessage());
	    	    if(newest != null)
	    	    {
	    	    	arg = MediaStore.Images.ImageColumns.DATE_TAKEN+">"+newest; 
	    	    }	    	   
	    		LogHelper.d("after fail retrieved with arg "+arg);
			    if(uploadAutomaticVideo)
			     {
			     		videoCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, arg, null, MediaStore.Video.Media.DATE_TAKEN);
			     }
	    		
	     }
	 	 if(argPath == null) 
	     {
	    	 argPath = new ArrayList<String>();
		 	}
		    if(argDate == null){
		    	argDate = new ArrayList<Long>();
		    }
		    if(argType == null){
		    	argType = new ArrayList<Integer>();
		    }

	     if(videoCursor != null)
	     {
	    	 int totalCount = videoCursor.getCount();
	    	 LogHelper.d("building upload data cursor info video "+totalCount);
	    	 for(int i=0;i<totalCount; i++)
	    	 {
	    		 videoCursor.moveToPosition(i);
	    		 int indexPath = videoCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
	    		 int indexDate = videoCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);	  
	    		 videoCursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
	    		 videoCursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);	
	    		 if(videoCursor.getLong(indexDate) <= 0)
		    			continue;	    
		    		 if(videoCursor.getString(indexPath).contains("com.qualerel.android"))
		    			continue;
	    		 argPath.add(videoCursor.getString(indexPath));	   	    		 
	    		 argDate.add(videoCursor.getLong(indexDate));
	    		 argType.add(UploadAsyncTask.typeVideo);
	    	 }
	    	 videoCursor.close();
	     }
	     if(uploadAsyncTask == null)
	    	 setUpUploadAsync();
	     if(argDate.size()>0)
		 {
			reupload = true;
			this.getUploadsForCheck();
			activeUploadDate = argDate.get(argDate.size()-1);
		 }
	}	




	/**
	 * Loads stored credentials only while App.user is null and returns false if none are stored.
	 * It then makes sure a connectivity monitor and a Baxide instance exist, and returns true.
	 */
	public boolean performUploadCheck() {
		System.out.println(" Calling onChange in NewPhotoObserver "+baxide+" "+App.userName+" "+uploadAutomatic);	
		if( App.user == null)
			if(!loadCredentials()) 
				return false;
		setConnectivity();
		if(baxide== null)
			baxide = Baxide.getInstanceWithCredentials();
		System.out.println(" Calling onChange with hasCredentials "+baxide.hasCredentials());
		LogHelper.d("Should have baxide loading device store "+cacheMng);
		return true;
	}
	/**
	 * Creates the shared ConnectionStatus once; context must be non-null the first time.
	 */
	void setConnectivity() {
		if(App.conStatus == null)
		{
			App.conStatus = new ConnectionStatus();
			App.conStatus.conMng = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}			
	}
	boolean loadCredentials() {
		return loadCredentials(true);
	}
	/**
	 * Succeeds only when context is set and "loginSuccess" is true. With storeCredentials false
	 * the upload settings are still loaded, but App.userName and App.pass are left untouched.
	 */
	public boolean loadCredentials(boolean storeCredentials){

		LogHelper.d("in loadCredentials "+context);
		SharedPreferences mPrefs = null;
		if(context != null)
		{
			mPrefs = context.getSharedPreferences("user_data", 0);
		}
		if(mPrefs != null && mPrefs!= null)
		{
			String usernameKey = "username";
			String passwordKey = "password";
			boolean login = mPrefs.getBoolean("loginSuccess", false);
			
			LogHelper.d("in loadCredentials login "+mPrefs+" "+login);

			if(login)
			{
				if(storeCredentials)
				{
					App.userName = mPrefs.getString(usernameKey, "");
					App.pass = mPrefs.getString(passwordKey, "");
				}
				uploadAutomatic =  mPrefs.getBoolean("AutoUpload", false);
				uploadAutomaticVideo = mPrefs.getBoolean("AutoUploadVideo", false);
				dataPlan = mPrefs.getBoolean("dataPlan", false);
				lastUploadTime = mPrefs.getLong("lastUploadTime", Long.valueOf(0));
				System.out.println(" Calling onChange in NewPhotoObserver in loadCredentials gets mprefs  "+login+" "+App.userName+" "+uploadAutomatic+" "+uploadAutomaticVideo);
				return true;
			}
		}
		return false;
	}


	/**
	 * Resolves the camera folder by walking the server. A null result starts from the drives
	 * table, and a folder XML result is searched for an "Android Camera" child. It ends by
	 * fetching a folder, continuing the upload chain, or asking the server to create the whole
	 * path. It does nothing while both automatic flags are off.
	 */
	void getUploadFolder(byte[] result, boolean reupload) {
		LogHelper.d("argDate is null asyncres getuploadfolder? "+argDate);

		if(!uploadAutomatic && !uploadAutomaticVideo)
			return;
		LogHelper.d("getUploadFolder for camera "+result+"  "+reupload);
		Long cameraFolder = 0L;
		if (result == null)
		{
			Cursor drives = DriveHandler.getDrivesFromDB();
			if(drives != null)
			{
				
				if(drives.getCount()>0)
				{
					while(!drives.isAfterLast()){
						// The last drive row whose column 2 equals "xios" supplies the starting
						// folder id from column 4.
						if(drives.getString(2) != null)
						{
							String sysName = drives.getString(2);					
							LogHelper.d("getUploadFolder for camera sysname "+sysName+App.homeFolderId+" "+App.homeFolderId);
							if(sysName.equals("xios"))
							{
								cameraFolder = drives.getLong(4);
							}
						}
						drives.moveToNext();
					}
					FlowController.getFlowController().setDrivesExtracted();

				}
			
				drives.close();
			}
			
		}
		else
		{	
			Folder tmpFolder = extractChildFolder(result);
			if(tmpFolder != null)
			{
				cameraFolder = tmpFolder.folderId;
				// extractChildFolder matches the name case-insensitively but this check is
				// case-sensitive, so a child whose name differs only in case is fetched again
				// through getFolder instead of being accepted.
				if (tmpFolder.folderName.equals("Android Camera"))
				{
					savedFolderId = cameraFolder;
					if(reupload)
						getUploadsForCheck();
					else if(cameraFolder != null)
						uploadAllPhotos(argPath, listNavigation, argDate, true,argType);
					else
						getUploadFolder(null, false);
					// A positive id ends here; otherwise cameraFolder is reset to 0, which makes
					// the code below request path creation.
					if(savedFolderId>0)
						return;
					else 
						cameraFolder = 0L;
				}
			}
		}
		LogHelper.d("getUploadFolder for camera parent "+cameraFolder+" "+(cameraFolder == null));
		// Any non-zero id is stored and fetched; its reply returns through fetchResult to this
		// method with the folder XML.
		if (cameraFolder != null && cameraFolder.compareTo(0L)!= 0)
		{
			this.reupload = reupload;
			savedFolderId = cameraFolder;
			getFolder(cameraFolder);
		}
		else
		{
			this.reupload = reupload;
			BaxideAsyncTask task = new BaxideAsyncTask();
			task.setBaxideCaller(this);
			// The reply arrives in fetchResult under "createfolderpath" carrying the new folder
			// id.
			task.execute("createfolderpath", "Documents/Pictures/Android Camera");
		}
	}
	void getFolder(Long cameraFolder) {
		BaxideAsyncTask task = new BaxideAsyncTask();
		task.setBaxideCaller(this);
		task.execute("callServer", GET_FOLDER, "<folder id=\""+cameraFolder+"\"/>");			
	}
	/**
	 * Returns the first child named "Android Camera" in any letter case, or null for a null
	 * result, an empty list or no match.
	 */
	Folder extractChildFolder(byte[] result) {
		LogHelper.d("argDate is null asyncres extractchildfolder? "+argDate);

		Folder tmpFolder = null;
		if (result != null)
		{
			LogHelper.d("uploadHandler library contains folders "+new String(result));
			ArrayList<Folder> folderList = FolderHandler.extractFoldersFromXMLNoCache(result);
			LogHelper.d("Library's folders "+folderList.size());
			if(folderList.size() == 0)
				return null;
			for(int i=0; i<folderList.size();i++)
			{		
				if ("Android Camera".equalsIgnoreCase(folderList.get(i).folderName))
				{
					tmpFolder = folderList.get(i);
					LogHelper.d("found folder "+tmpFolder.folderName+" "+tmpFolder.folderId);
					return tmpFolder;
				}
			}
		}
		return tmpFolder;
	}
	/**
	 * Branches on the shared state: with a known folder, reupload chooses between comparing
	 * against a listing and uploading at once; with no folder, the lookup starts from the drives
	 * table.
	 */
	void getUploadsForCheck(){
		LogHelper.d("argDate is null asyncres getuploadsforch? "+argDate);

		if(savedFolderId != null)
		{
			if(reupload)
				loadFilelistingResult(savedFolderId, 0, "title", false);
			else
				uploadAllPhotos(argPath, listNavigation, argDate, true,argType);
		}
		else
		{
			getUploadFolder(null, true);
		}
	
	}
	/**
	 * Requests up to 1000 entries starting at startIndex, with checksums. The reply reaches
	 * fetchResult's last branch and then asyncResult as "extractFiles".
	 */
	void loadFilelistingResult(Long cameraFolder, int startIndex, String sortOrder, boolean newApiLoad) {
		LogHelper.d("will fetch files for cameraFolder "+startIndex+" "+cameraFolder);
		LogHelper.d("argDate is null asyncres loadfilelist? "+argDate);
		Baxide.getInstanceWithCredentials();
		BaxideAsyncTask task = new BaxideAsyncTask();
		task.setBaxideCaller(this);
		task.execute("callServer",LOAD_UPLOAD_FILE_LIST,"<folder id=\""+cameraFolder+"\"/><count>1000</count><order>"+sortOrder+"</order><locale>en_US</locale><offset>"+startIndex+"</offset> <checksum>true</checksum>");

	}
	@Override
	public void fetchResult(String methodName, byte[] result) {
		LogHelper.d("Feched files for cameraFolder");
			if(methodName.equalsIgnoreCase(GET_FOLDER)) {		
				getUploadFolder(result,reupload);
			} else if(methodName.equalsIgnoreCase("createfolderpath")) {
				// A null reply re-enters getUploadsForCheck, which with savedFolderId still null
				// starts the drive lookup again.
				if(result == null)
					this.getUploadsForCheck();
				else
				{
					// The reply must hold 8 to 64 bytes: the first 8 are read as a big-endian
					// long, and fewer or more bytes make the buffer throw.
					ByteBuffer idBuf = ByteBuffer.allocate(64);
					idBuf.put(result);
					idBuf.flip();
					Long savedFolderId = idBuf.getLong();
					LogHelper.d("created android camera folder "+savedFolderId);
					// Only a positive id replaces the field.
					if(savedFolderId != null && savedFolderId > 0)
						this.savedFolderId = savedFolderId;
	
					if(reupload)
						getUploadsForCheck(); 
					else
						uploadAllPhotos(argPath, listNavigation, argDate, true, argType);

				}
			}
			else {
				// Any other method, in practice the folder listing, is handed to LocalAsyncTask as
				// "extractFiles"; a null listing is dropped and the chain stops there.
				if(result != null) {


					LogHelper.d("argDate is null fetchresult? "+argDate);
					LocalAsyncTask task = new LocalAsyncTask();
					task.setAsyncCaller(this);
					task.execute("extractFiles", result);							
				}
			}
		
	}
	@Override
	public void fetchError(BaxideException err) {
		reupload = false;
		uploadComplete();
		LogHelper.d("error performing reupload all check" + err);
		
	}
	@Override
	public void fetchError(String taskName, BaxideException err) {
		if(taskName == "createfolderpath" && !repeatedCall )
		{
			this.getUploadFolder(null, reupload); 
			repeatedCall = true;
		}
		else
			repeatedCall  = false;
		reupload = false;
		uploadComplete();
		LogHelper.d("error performing reupload all check" + err);
		
	}
	@Override
	public void asyncResult(String taskName, Object res) {
		LogHelper.d("asyncResult "+taskName+" "+res);
		// Pages are accumulated until the reported total is reached. With totalResults 2500,
		// listings are requested at offsets 0, 1000 and 2000, and only then does compareLists run
		// on the full list.
		if("extractFiles".equalsIgnoreCase(taskName) && res != null) {

			if(cameraFileList == null)
				this.cameraFileList = ((FileListHandler)res).fileList;
			else
				cameraFileList.addAll(((FileListHandler)res).fileList);
			LogHelper.d("uploadfolder filelist results "+((FileListHandler)res).totalResults+" "+cameraFileList.size());
			if(((FileListHandler)res).totalResults > cameraFileList.size())
				loadFilelistingResult(savedFolderId, cameraFileList.size(), "title",false);
			else
			{
				LocalAsyncTask task = new LocalAsyncTask();
				task.setAsyncCaller(this);
				LogHelper.d("argDate is null asyncres? "+argDate);
				task.execute("compareLists", cameraFileList, argDate, argPath, argType);
				// Reset so that the next check starts a fresh accumulation.
				cameraFileList = null;
			}
			
		} else if ("compareLists".equalsIgnoreCase(taskName)) {
			ArrayList<String> differences = null;
			if(res != null) 
			{
				differences = (ArrayList<String>)res;	
				
			}		
			// Non-empty differences are queued with the differences list passed as per-index
			// names; an empty or null result means nothing new, so the run ends.
			if(differences != null && argPath != null && argPath.size() > 0 && differences.size() > 0) {				
				uploadAllPhotos(argPath, listNavigation, argDate, true, differences, argType);
			}
			else
			{
				uploadComplete();
			}
			// The lists are released so that later calls start from an empty set.
			argPath = null; argDate = null; argType = null;
		}
		
	}
	/**
	 * Ends a run. If automatic upload is on and a picture was taken meanwhile, it rescans at once.
	 * Otherwise it shows idle status, keeps the larger of lastUploadTime and activeUploadDate,
	 * zeroes the active date and stops the upload service with an explicit intent, using context
	 * or else App.core.
	 */
	public void uploadComplete()
	{
		uploadActive = false;
		LogHelper.d("uploadComplete called ");
		if(uploadAutomatic && picTaken)
		{
			this.uploadFiles(false);
		}
		else
		{
			if(upManager != null)
			{
				final TextView uploadView = (TextView)upManager.findViewById(R.id.upload_status);
				uploadView.post(new Runnable(){
	
					@Override
					public void run() {
						uploadView.setText("No active Uploads");
					}
					});
			}
			LogHelper.d("lastupload time being set on upload complete "+lastUploadTime+" from active "+activeUploadDate);
			if(lastUploadTime < activeUploadDate)
				lastUploadTime = activeUploadDate;
			activeUploadDate = 0L;
			Intent intent = new Intent("com.qualerel.android.services.uploadservice.action.UPLOADALL");
			Intent explIntent;
			if(context != null)
			{
				explIntent = IntentConverter.convertImplicitIntentToExplicitIntent(intent, context);
				context.stopService(explIntent);
			}
			else if(App.core != null)
			{
				explIntent = IntentConverter.convertImplicitIntentToExplicitIntent(intent, App.core);
				App.core.stopService(explIntent);
			}
		}
	}
	/**
	 * Clears both flags, then calls uploadStatusChange once for each type that was on. With both
	 * flags off, that call clears the queue and ends the run. Settings are then persisted through
	 * App.uploadHandler.
	 */
	public void turnUploadOff()
	{
		boolean image = uploadAutomatic;
		boolean video = uploadAutomaticVideo;
		if(image || video)
		{

			uploadAutomatic = false; uploadAutomaticVideo = false; 
			if(image)
				uploadStatusChange(false);
			if(video)
				uploadStatusChange(true);
			App.uploadHandler.storeUploadInfo();
		}
	}
	/**
	 * Returns 3 when both types are on, 1 for images only, 2 for videos only and 0 for neither.
	 * With images on, videos off and video true, queued videos are removed and 1 is returned. With
	 * neither on, the queue is cleared and the run ends.
	 */
	public int uploadStatusChange(boolean video) {
		LogHelper.d("Upload Status chagned "+uploadAutomatic+" "+uploadAutomaticVideo+" "+video);
		if(uploadAutomatic)
		{
			if(uploadAutomaticVideo) 
			{
				addUploadsToQue(video);
				return 3;
			}
			else if(video)
			{
				removeUploads(video);
			}
			else
			{
				addUploadsToQue(video);
			}
			return 1;
		}
		else if(uploadAutomaticVideo)
		{			
			if(video)
				addUploadsToQue(video);
			else
				removeUploads(video);
			return 2;
		}
		else if(uploadAsyncTask!= null)
		{
			uploadAsyncTask.clear();
		}
		uploadComplete();

		return 0;
	}

	void removeUploads(boolean video) {
		LogHelper.d("remove uploads called "+video);
		// with no upload task yet nothing is queued to remove
		if(uploadAsyncTask == null)
			return;
		if(video) 
			uploadAsyncTask.removeFiles(UploadAsyncTask.typeVideo);
		else
			uploadAsyncTask.removeFiles(UploadAsyncTask.typeImage);
	}

	/**
	 * Zeroes lastUploadTime, then either just clears the task's pending remove flag for that type
	 * or, when the flag is not set, scans and appends that type through addVideos or addImages.
	 */
	void addUploadsToQue(boolean video)
	{
		if(uploadAsyncTask == null)
	    	 setUpUploadAsync();
		
		lastUploadTime = 0L;
		if(video) 
		{
			if(uploadAsyncTask.removeVideos)
			{
				uploadAsyncTask.removeVideos = false;
			}
			else
				addVideos(true);
		}
		else
		{
			if(uploadAsyncTask.removeImages)
				uploadAsyncTask.removeImages = false;
			else
				addImages(true);
		}
	}
}
