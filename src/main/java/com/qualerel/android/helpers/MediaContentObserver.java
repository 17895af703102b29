/*
 * Watches a content source and, on each change, asks the display interface to upload all photos.
 */
package com.qualerel.android.helpers;

import android.database.ContentObserver;

import com.qualerel.android.interfaces.DisplayInterface;

public class MediaContentObserver extends ContentObserver{
	
	public MediaContentObserver(DisplayInterface coreDisplays){ 
		// With a null Handler, onChange runs on the thread that delivers the notification.
		super(null);
		this.coreDisplays = coreDisplays;
	}

	private DisplayInterface coreDisplays;
	
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		LogHelper.d("uploading new data called on change.");
		coreDisplays.uploadAllPhotos(true,true);
		
	}

}
