/*
 * UI callbacks for changed items, bulk photo upload and opening media.
 */
package com.qualerel.android.interfaces;

public interface DisplayInterface {
    void notifyDataChange(String id, String path, String action, String oldName, String newName);
    
    /**
     * The suppression lets implementations leave a parameter unread without a warning.
     */
    @SuppressWarnings("UnusedParameters") void uploadAllPhotos(boolean wasPaused, boolean compress);
    
    void showMedia(boolean openVideos);
}
