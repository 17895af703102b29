/*
 * Deletes a cached document or folder through a CacheManager on a worker thread and reports the
 * outcome to a CacheAsyncCaller on the UI thread. cacheMng and the caller must be set before
 * execute. doInBackground stores the action and an extra param, which onPostExecute passes back on
 * success. A deleted item is returned as the result, and null signals failure.
 */
package com.qualerel.android.asynctask;

import android.os.AsyncTask;
import android.os.Looper;

import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.interfaces.CacheAsyncCaller;
import com.qualerel.android.interfaces.CacheManager;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.objects.ListItem;

public class CacheServiceAsync extends AsyncTask<Object, String, Object> {
	public CacheManager cacheMng;
	private CacheAsyncCaller caller;
	public static final String DELETEFOLDER = "deleteFolder";
	public static final String DELETEDOCUMENT = "deleteDocument";
	private static final String LOADDOCUMENT = "loadDocument";
	private String action;
	/**
	 * Opaque value handed back unchanged in cacheResults; it is cleared after a successful
	 * callback.
	 */
	private Object param;
	


	/**
	 * args[0] action
	 */
	
	@Override
	protected Object doInBackground(Object... args) {
		
		this.action = args[0].toString();
		LogHelper.d("doInBack cacheasync "+this.action);
			// Actions are matched ignoring case, here and in onPostExecute.
			if(this.action.equalsIgnoreCase(CacheServiceAsync.DELETEDOCUMENT)) {
				// args[1] file
				// args[2] string add as param on result. 
				CloudFile delFile = (CloudFile)args[1];
				LogHelper.d("deletefile in cacheAsync: "+delFile.h1);
				this.param = args[2];
				if(cacheMng.deleteDocument(delFile.folder, delFile.name))
					return delFile;
				else
					return null;
			}
			if(this.action.equalsIgnoreCase(DELETEFOLDER)) {
				// args[1] listitem ;
				// args[2] parentId
				// args[3] string add as param on result. 
				ListItem delFolder = (ListItem)args[1];
				LogHelper.d("deletefile in cacheAsync: "+delFolder.h1);
				this.param = args[3];
				// args[2] must be a Long parent id, or the cast fails.
				if(cacheMng.deleteFolder((Long)args[2], delFolder.id))
					return delFolder;
				else
					return null;
			}
			// This action does nothing and returns null, and onPostExecute has no branch for it,
			// so the caller hears nothing; the same holds for any unknown action.
			if(this.action.equalsIgnoreCase(LOADDOCUMENT)) {
				
			}
			
		
		return null;
	}
	
	
	@Override
	protected void onPostExecute(Object result) {
		if(this.action.equalsIgnoreCase(DELETEDOCUMENT)) {
			if(result != null) {
				caller.cacheResults(DELETEDOCUMENT, result, this.param);
				this.param=null;
			} else {
				// Failures carry no result or param.
				caller.cacheError(DELETEDOCUMENT, null, null);
			}
		} 
		else if(this.action.equalsIgnoreCase(DELETEFOLDER)) {
			if(result != null) {
				caller.cacheResults(DELETEFOLDER, result, this.param);
				this.param=null;
			} else {
				caller.cacheError(DELETEFOLDER, null, null);
			}
		} 
			
	}
	
	/**
	 * Sets the caller that receives the results in onPostExecute, and logs whether this runs on the UI thread.
	 * @param caller the receiver of results and errors
	 */
	public void setCaller(CacheAsyncCaller caller) {
		Thread uIThread = Looper.getMainLooper().getThread();
		if ( uIThread == Thread.currentThread() ) {
			LogHelper.d("CacheAsyncCaller executing on main thread");
		} else {
			LogHelper.d("CacheAsyncCaller executing off ui thread");
		}
		this.caller = caller;
		
	}
}
