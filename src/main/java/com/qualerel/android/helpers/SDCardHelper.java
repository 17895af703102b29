/*
 * Static file utilities for the app's storage. getExternalFilesDir picks a base folder by Android
 * version, and the create, remove, read and clear methods resolve their paths under it. Each
 * method that builds a path calls getExternalFilesDir again, which may also create the folder.
 */
package com.qualerel.android.helpers;

import android.os.Build;
import android.os.Environment;

import com.qualerel.android.App;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class SDCardHelper {

	public static final String DOWNLOAD_DIR = "/Downloads";
	public static final String PICTURE_DIR = "/Pictures";
	
	public static final String NEW_DATABASE_DIR = "/data/data/com.qualerel.android/cache";
	
	public static final String CACHE_DIR = "/Android/data/com.qualerel.android/cache/";
	
	
	
	/**
	 * Only MEDIA_MOUNTED counts. A read-only or absent card returns false.
	 */
	public static boolean isSDCardWriteable() {
		boolean b = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			b = true;
		}
		return b;
	}

    /**
     * Renames only when the current path is an existing directory, and ignores whether the rename
     * worked. Always returns null.
     */
    public static File renameDirectory(String pathCurrent, String pathNew){
		File externalImage = new File(Environment.getExternalStorageDirectory(), pathCurrent);

		if(externalImage.isDirectory()){
			externalImage.renameTo(new File(Environment.getExternalStorageDirectory(), pathNew));
		}
		return null;
	}
    public static File getExternalFilesDir(){
    	LogHelper.d("getExternalFiles");
        File path;
        File pathDef;
        // Before Android 10 the folder is the storage root plus CACHE_DIR plus "/files/". From
        // Android 10 on it is the app's internal cache directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            pathDef = Environment.getExternalStorageDirectory();
            path = new File(pathDef, CACHE_DIR + "/files/");
        } else {
            path = new File(App.core.getCacheDir()+"");
        }
        // Returns null when the folder cannot be made. File(File, String) then treats the child
        // path on its own.
        if (SDCardHelper.cacheDirExistsElseCreate(path)) {
        	return path;
        } else {
        	return null;
        }
    }
	
	/**
	 * Tries mkdirs when the directory is missing. The return expression checks again because
	 * mkdirs returns false for a directory that already exists.
	 */
	public static boolean cacheDirExistsElseCreate(File file) {
		if (file.isDirectory()) {
			LogHelper.d("found direcotry" + file.canWrite());
		} else if (!file.mkdirs()) {
			LogHelper.d("failed ot make directory");
		}
		return file.isDirectory() || file.mkdirs();
	}
	
	public static File forceCreateFile(String path, String fileName, byte[] data) {
		return createFile(path, fileName, data, true);
	}
	
	public static File createFile(String path, String fileName, byte[] data) {
		return createFile(path, fileName, data, false);
	}
	
	/**
	 * Writes only when the mount check passes and the file is missing or forced is true. A forced
	 * write replaces the old content. Returns the file, or null when skipped or when a write
	 * fails.
	 */
	private static File createFile(String path, String fileName, byte[] data, boolean forced) {
		
		LogHelper.d("createFile");
		
		
		File pathDir = new File(getExternalFilesDir(), path);
		File fileDir = new File(pathDir, fileName);
		
		if (isSDCardWriteable() && (!fileDir.exists() || forced)) {
			pathDir.mkdirs();
			File file = new File(pathDir, fileName);
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// write the bytes in file
			FileOutputStream fOs;
			try {
				fOs = new FileOutputStream(file);
				fOs.write(data);
				fOs.close();
				return file;
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return null;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
	public static boolean removeFile(String fileName, String folder) {
		LogHelper.d("removeExtarnalFiles");
		// The path is the files folder, then fileName, then folder, in that order. Returns true
		// only when something existed, even if delete failed.
		File file = new File(new File(getExternalFilesDir(), fileName), folder);
		if(file.exists()){
			file.delete();
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Sizes the buffer from file.length() and reads it in one readFully call. On a read error, the
	 * error is printed and the array is returned as filled so far.
	 */
	public static byte[] file2ByteArray(File file) {
	FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		DataInputStream instream = new DataInputStream(fis);

	byte[] data = new byte[(int) file.length()];
	try {
		instream.readFully(data);
	} catch (IOException e) {
		e.printStackTrace();
	}
	IOUtils.closeQuietly(fis);
	return data; 
	}
	
	/**
	 * Deletes each direct child, then the folder. Non-empty subfolders cannot be deleted this way,
	 * so they and the folder remain. Always returns true.
	 */
	public static boolean clearDownloadsCache() {
		LogHelper.d("clearing downloads cache");
		File file = new File(getExternalFilesDir(), DOWNLOAD_DIR);
	    if (file.exists()) {
	        File[] files = file.listFiles();
	        for (File children : files) {
	        	children.delete();
			}
	        file.delete();
	    }
		return true;
	}
	
	public static boolean clearDownloadsCachePics() {
		LogHelper.d("clearDownloadsCachePics");
		// Joining the strings gives a path like the files folder plus "/Downloads/Pictures",
		// cleared in the same way as above.
		File file = new File(getExternalFilesDir()+DOWNLOAD_DIR, PICTURE_DIR);
	    if (file.exists()) {
	        File[] files = file.listFiles();
	        for (File children : files) {
	        	LogHelper.d("Clearing pictures contains " + file.listFiles());
	        	children.delete();
			}
	        file.delete();
	    }
	    LogHelper.d("clearDownloadsCachePics done");
		return true;
	}
}
