/*
 * Reacts to content changes by starting or flagging automatic photo uploads through an
 * UploadHandler. onChange calls update, which creates a handler if none was given and loads upload
 * settings when baxide is null. It then either starts an upload or marks that a picture arrived
 * during an active one.
 */
package com.qualerel.android.helpers;

import android.content.Context;
import android.database.ContentObserver;

import com.qualerel.android.handlers.UploadHandler;

public class NewPhotoObserver extends ContentObserver {

	
	public Long folderId;
	private UploadHandler uploadHandler = null;
	public Context context = null;
	
	public NewPhotoObserver(UploadHandler uploadHandler) {
		// A null Handler makes onChange run on the delivering thread.
		super(null);

		this.uploadHandler = uploadHandler;
		
		LogHelper.d("NewPhotoObserver set up");
		
	}

	
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		
		System.out.println(" Calling onChange in NewPhotoObserver " +uploadHandler + " "  + selfChange);
		update();

	}
	
	void update(){
		System.out.println(" Calling onChange in NewPhotoObserver " +uploadHandler);
		
		if(uploadHandler!=null){
			System.out.println(" Calling onChange in NewPhotoObserver with up " +uploadHandler.uploadAutomatic + " "  + uploadHandler.uploadActive);
		}else{
			// A null handler from the constructor is replaced on the first change and kept for
			// later ones.
			uploadHandler = new UploadHandler();
		}
		
		// performUploadCheck fills the uploadAutomatic and uploadActive flags read below.
		if(uploadHandler.baxide == null ){
			
			 boolean upInfo = uploadHandler.performUploadCheck();

			LogHelper.d("succeeded in load upload info for new photo "  + upInfo + " "+ uploadHandler.uploadAutomatic + " "
					+ (!uploadHandler.uploadActive));
				
		}
		
		
		// When automatic upload is off, a change is ignored. When an upload is already running,
		// picTaken is set instead of starting a second one.
		if(uploadHandler.uploadAutomatic && !uploadHandler.uploadActive){
			uploadNewFiles();
		}else if(uploadHandler.uploadAutomatic && uploadHandler.uploadActive){
			uploadHandler.picTaken = true;
		}
	
	
	}
	
	void uploadNewFiles(){
			uploadHandler.activeUploadDate = uploadHandler.lastUploadTime = (long) 0;
		
		uploadHandler.uploadFiles(false);
	}

}
