/*
 * Loads a CloudFile through a CacheManager on a worker thread. If a file was obtained and its type
 * is the playlist type, it is handed to the playlist handler. params must be the CloudFile, the
 * CacheManager and a ProgressDialog, in that order.
 */
package com.qualerel.android.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.qualerel.android.App;
import com.qualerel.android.handlers.SettingsHandler;
import com.qualerel.android.interfaces.CacheManager;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.services.CacheService;

import java.io.File;

public class DownloadAsyncTask extends AsyncTask<Object, Object, Object> {
	private CloudFile cFile;
	protected File downloadedFile;

	@Override
	protected Object doInBackground(Object... params) {

		cFile = (CloudFile)params[0];
		CacheManager cache = (CacheManager)params[1]; 
		ProgressDialog dialog = (ProgressDialog)params[2];
		
		// Type id 11 selects the external-file event; every other type uses the ordinary file
		// event.
		if(cFile.typeId == 11) {
			downloadedFile = cache.loadDocumentAsFile(CacheService.EXTERNAL_FILE_EVENT, 0L,0L, cFile, -1, false, null);
		}
		else
			downloadedFile = cache.loadDocumentAsFile(CacheService.FILE_EVENT, 0L,0L, cFile, -1, false, null);
		
		// The dialog is dismissed whether or not a file came back.
		dialog.dismiss();

		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if(downloadedFile != null) {
			String type = SettingsHandler.getTypeNameFromDB(cFile.typeId);
			if(type.equals("iPlay Playlist")) {
				App.playlistHandler.loadNewPlaylist(downloadedFile, cFile);
			}
		}
	}
}
