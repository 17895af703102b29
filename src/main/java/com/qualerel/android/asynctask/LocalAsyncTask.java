/*
 * Runs one of three background jobs, chosen by a command string passed as the first parameter, and
 * hands the command and its result back to an AsyncInterface on the UI thread. The caller must
 * register that interface with setAsyncCaller before the task finishes, because onPostExecute
 * calls it. The list-comparison job walks parallel lists of local dates, paths and types. It
 * removes entries already in the cloud by MD5, or lying under the app's package path, and gives
 * every remaining file a unique timestamp name. fileNameCheck instead pairs local dates with cloud
 * file names that are parsed as timestamps.
 */
package com.qualerel.android.asynctask;

import android.os.AsyncTask;
import android.os.Looper;
import android.text.format.DateFormat;

import com.qualerel.android.App;
import com.qualerel.android.handlers.FileListHandler;
import com.qualerel.android.handlers.FolderHandler;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.interfaces.AsyncInterface;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.util.MD5;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class LocalAsyncTask extends AsyncTask<Object, Object, Object>  {
	
	/**
	 * Command strings expected in data[0]. They are matched case-insensitively and passed back
	 * unchanged to the caller with the result.
	 */
	public static final String EXTRACT_FILES = "extractFiles";
	public static final String COMPARE_LISTS = "compareLists";
	public static final String EXTRACT_FOLDERS = "extractFolders";
	/**
	 * Set by setAsyncCaller and used only in onPostExecute.
	 */
	private AsyncInterface caller;
	/**
	 * Kept so onPostExecute can tell the caller which command produced the result.
	 */
	private String call;
	
	@Override
	protected Object doInBackground(Object...data) {
		// Every later element of data is cast according to this command, so an argument of the
		// wrong type throws ClassCastException on the worker thread.
		call = (String) data[0];

		if (call.equalsIgnoreCase(LocalAsyncTask.EXTRACT_FILES)) {
			FileListHandler fileListHandler = new FileListHandler();
			fileListHandler.extractFilesFromXMLStore((byte[]) data[1], false);

			// The handler itself is the result, so the caller reads the parsed files from it.
			return fileListHandler;
		}
		else if (call.equalsIgnoreCase(LocalAsyncTask.COMPARE_LISTS)) {
			// data[1] to data[4] are the cloud files, local dates, local paths and local types.
			// The last three are pruned in place.
			return removeIfInFileList((ArrayList<CloudFile>) data[1], (ArrayList<Long>) data[2], (ArrayList<String>) data[3], (ArrayList<Integer>) data[4]);
		}
		else if (call.equalsIgnoreCase(LocalAsyncTask.EXTRACT_FOLDERS)) {
			byte[] xml = (byte[]) data[1];
			boolean cache = true;
			Long folderId = null;

			// Only the exact string "true" keeps caching on. A Boolean object never equals a
			// String, so passing Boolean.TRUE turns caching off.
			if (data.length > 2)
				cache = data[2].equals("true");
			
			if (data.length > 3)
				folderId = (Long) data[3];

			// A folder id, when given, wins over the cache flag.
			if (folderId != null)
				return FolderHandler.extractFoldersFromGetXML(xml, folderId);
			else {
				if (cache)
					return App.folderHandler.extractFoldersFromXML(xml);
				else
					return FolderHandler.extractFoldersFromXMLNoCache(xml);
			}
		}

		// An unknown command still reaches the caller, with a null result.
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		caller.asyncResult(call, result);
	}

	/**
	 * Walks both sequences in a merge style: a later local date advances the cloud index, and an
	 * earlier one queues an upload and advances the local index. Pairs line up only when both
	 * sequences are in ascending time order. Returns null for an empty or null cloudList.
	 */
	public ArrayList<String> fileNameCheck(ArrayList<CloudFile> cloudList, ArrayList<Long> fileDates, ArrayList<String> localFile) {
		int iter = 0;
		int cf = 0;
		int letters = 0;
		int backCount = 0;
		CloudFile cloudFile = null;
		Long fl = (long) 0;
		SimpleDateFormat dt = null;
		SimpleDateFormat dl = null;
		Calendar cal = null;
		boolean dateParsed = false;
		String md5 = null;
		Date cd = null;
		Date ld = null;
		String cloudName = null;
		String localName = null;
		ArrayList<String> uploadList = new ArrayList<String>();

		Iterator<Long> i = fileDates.iterator();
		LogHelper.d("comparing files for cameraFolder " + fileDates.size() + " " + cloudList.size());			

		if (cloudList != null && cloudList.size() != 0) {
			cloudFile = cloudList.get(cf);

			if (i.hasNext())
				fl = i.next();
			
			LogHelper.d("Starting upload compare with "+fl + " " + (fileDates.isEmpty() ? null : fileDates.get(iter)) + " " + cf);
			
			while (i.hasNext() && cf < cloudList.size() && iter < fileDates.size()) {
				try {
					// only a failure to parse the cloud file name leaves this false
					dateParsed = false;
					// Drops the last four characters, so "yyyy-MM-dd HH mm ss.jpg" becomes a
					// string the parser below can read.
					cloudName = cloudFile.h1.substring(0, cloudFile.h1.length()-4);
					dt = new SimpleDateFormat("yyyy-MM-dd HH mm ss", Locale.ENGLISH);
					cd = dt.parse(cloudName);
					dateParsed = true;
		           	cal = Calendar.getInstance(Locale.ENGLISH);
		           	cal.setTimeInMillis(fl);
					// The local millis are formatted into the same pattern and parsed back, which
					// truncates ld to whole seconds.
					localName = DateFormat.format("yyyy-MM-dd HH mm ss", cal).toString();
					dl = new SimpleDateFormat("yyyy-MM-dd HH mm ss", Locale.ENGLISH);
					ld = dl.parse(localName);
					
					LogHelper.d("comparing files for cameraFolder b " + fl + " " + cd.getTime() + " " + (fl < cd.getTime()));			

					// Files under the app's own package path are dropped from both parallel lists
					// without advancing iter, and fl takes the next date, which keeps the indexes aligned.
					if (localFile.get(iter).contains("com.qualerel.android")) {
						LogHelper.d("Found in qualerel removing for lat compare " + localFile.get(iter));
						i.remove();
						fl = i.next();
						localFile.remove(iter);
						letters = 0;
					}
					else if (fl/1000 < cd.getTime()/1000) {
						File file = new File(localFile.get(iter));
						int lastDotPos = file.getAbsolutePath().lastIndexOf('.');

						if (lastDotPos >= 0 && lastDotPos < file.getAbsolutePath().length()) {
							// letters > 0 means the cloud entries tried so far at this second had
							// different MD5s. The upload name gets a suffix, for example letters 2
							// and ".jpg" give localName + "_2.jpg", and the cloud cursor returns
							// to cf.
							if (letters > 0) {
								LogHelper.d("incrementing iter a Md5s not equal uploading " + localName + " and going back to cf " + cloudList.get(cf).h1 + " " + backCount++);
								
								uploadList.add(localName + "_" + letters + file.getAbsolutePath().substring(lastDotPos));
								cloudFile = cloudList.get(cf);
							}
							else {
								uploadList.add(localName + file.getAbsolutePath().substring(lastDotPos));
								LogHelper.d("incrementing iter adds upload " + localName + " " + cloudName + " " + ld.getTime() + " " + cd.getTime() + " " + fl + " " + (ld.getTime() < cd.getTime()));

							}
						}
						
						fl = i.next();
						iter ++;
						letters = 0;

						LogHelper.d("incrementing iter gave " + fl + " " + fileDates.get(iter));			
					}
					else if (fl/1000 > cd.getTime()/1000) {
						LogHelper.d("incrementing cameraFolder clouddate " + localName + " > " + cloudName);
						cf ++;

						cloudFile = cloudList.get(cf);
					}
					else {
						// Same second on both sides, so the MD5 of the local file decides whether
						// it is a duplicate.
						LogHelper.d("incrementing iter ad Checking MD5 " + cloudFile.h1 + " " + ld + " == " + cd + " " + cloudFile.MD5 + " == " + (md5 = MD5(localFile.get(iter))));
						
						if (md5 == null || md5.equalsIgnoreCase(cloudFile.MD5))
							LogHelper.d("incrementing iter ad removing " + (md5 != null && md5.equalsIgnoreCase(cloudFile.MD5)));

						File file = new File(localFile.get(iter));
						int lastDotPos = file.getAbsolutePath().lastIndexOf('.');
						
						if (md5 == null || md5.equalsIgnoreCase(cloudFile.MD5)) { // if we cant get a md5 match then just assume its the same
							i.remove();
							fl = i.next();
							localFile.remove(iter);
							if (letters > 0)
								cloudFile = cloudList.get(cf);
							letters = 0;
						}
						else {
							LogHelper.d("incrementing iter add check next " + cloudFile.h1 + " " + cloudList.get(cf + letters).h1);
							letters ++;
							cloudFile = cloudList.get(cf + letters);
						}
					}
				}
				catch (Exception e) {
					LogHelper.d("failed to parse date " + dateParsed);
					LogHelper.d("an error occured in localAsync compare lists " + e);			

					if (dateParsed != true) {
						cloudFile = cloudList.get(cf);
						cf ++;
					}
					else {
						LogHelper.d("an error occured in localAsync compare lists " + i.hasNext());
						fl = i.next();
						iter ++;
					}
				}
			}

			LogHelper.d("New uploads "+localFile.size());

			return uploadList;
		}

		return null;
	}
	
	/**
	 * Result uses a name of the form "yyyy-MM-dd HH mm ss" plus the extension for every local file
	 * whose MD5 is not already in the cloud; fileDates, localFile and fileTypes are pruned in place
	 * and must stay parallel.
	 */
	ArrayList<String> removeIfInFileList(ArrayList<CloudFile> cloudList, ArrayList<Long> fileDates, ArrayList<String> localFile, ArrayList<Integer> fileTypes) {
		int iter = 0;
		int lastDotPos = 0;
		Iterator<Long> i = fileDates.iterator();
		ArrayList<String> uploadList = new ArrayList<String>();
		String md5 = null;
		// Maps from cloud MD5 and from cloud title to list index. Only key presence is used, so
		// duplicate keys do no harm.
		HashMap<String, Integer> md5Map = new HashMap<String, Integer>(cloudList.size());
		HashMap<String, Integer> titleMap = new HashMap<String, Integer>(cloudList.size());
		HashMap<String, Integer> uploadMap = new HashMap<String, Integer>();
		Long fl = (long) 0;
		Calendar cal = null;
		String localName = null;
		
		for (int cf = 0; cloudList != null && cf < cloudList.size(); cf++) {
			md5Map.put(cloudList.get(cf).MD5, cf);
			titleMap.put(cloudList.get(cf).h1, cf);
		}
		
		// iter advances only when an entry is kept, because each removal shifts the next entry
		// into the same index. Removing through the iterator keeps fileDates aligned with
		// localFile and fileTypes.
		while (i.hasNext() && iter < fileDates.size()) {
			fl = i.next();
			// A null hash, meaning the file could not be read, is treated as not in the cloud, so
			// that file is queued for upload.
			md5 = MD5(localFile.get(iter));

			if (localFile.get(iter).contains("com.qualerel.android")) {
				i.remove();
				localFile.remove(iter);
				fileTypes.remove(iter);
			}
			else if (md5 == null || md5Map.get(md5) == null) {
	           	cal = Calendar.getInstance(Locale.ENGLISH);
	           	cal.setTimeInMillis(fl);
				localName = DateFormat.format("yyyy-MM-dd HH mm ss", cal).toString();
	
				lastDotPos = localFile.get(iter).lastIndexOf('.');
				String ext = "";

				// Requiring lastDotPos > 0 means a path that starts with its only dot gets no
				// extension.
				if (lastDotPos > 0 && lastDotPos < localFile.get(iter).length())
					ext = localFile.get(iter).substring(lastDotPos, localFile.get(iter).length());
				
				String uploadName = localName + ext;
				
				// The counter carries over between both loops. If "X.jpg" and "X_1.jpg" already
				// exist in the cloud the name becomes "X_2.jpg", and if that name was already
				// queued in this call it becomes "X_3.jpg".
				int i2 = 1;

				while (uploadName != null && titleMap.get(uploadName) != null)
					uploadName = localName + "_" + i2++ + ext;

				while (uploadName != null && uploadMap.get(uploadName) != null)
					uploadName = localName + "_" + i2++ + ext;

				// Records the names produced in this call, so two local files from the same second
				// get different names.
				uploadMap.put(uploadName, uploadList.size());
				uploadList.add(uploadName);
				// Each kept entry adds exactly one name, so uploadList stays parallel to the
				// pruned localFile.
				iter++;
			}
			else {
				i.remove(); // remove from list to upload so not further compared in future ops

				localFile.remove(iter); // remove from list for future MD5ng in local op
				fileTypes.remove(iter);
			}
		}

		return uploadList;
	}
	
	
	/**
	 * Returns the hex MD5 of the file contents. On an IOException it returns null, which callers
	 * treat as unknown.
	 */
	String MD5(String file) {
		byte[] hash = null;

		try {
			hash = MD5.getHash(new File(file));
			
			return MD5.asHex(hash);
		} catch (IOException e) {
			LogHelper.d("Error reading file " + file);
			
			return null;
		}
	}

	public void setAsyncCaller(AsyncInterface caller) {
		 this.caller = caller;

		 // The thread check only writes a log entry and changes nothing.
		 if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			 LogHelper.d("LocalAsyncTask executing on main thread");
		 }
		 else {
			 LogHelper.d("LocalAsyncTask executing off ui thread");
		 }
	}
}
