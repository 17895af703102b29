/*
 * Started service that runs uploads through an upload handler. Each start command first picks the
 * app-wide handler, or a new one, and sets its context, then dispatches on the intent action:
 * upload everything, upload a file list given in the extras, apply an upload status change, or
 * react to a new picture. A watchdog thread can stop the service once no upload is active, and a
 * content observer can watch the media store for new images.
 */
package com.qualerel.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.MediaStore;

import com.qualerel.android.App;
import com.qualerel.android.handlers.UploadHandler;
import com.qualerel.android.helpers.Baxide;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.helpers.NewPhotoObserver;

import java.util.ArrayList;

public class UploadService extends Service {
    public static final String ACTION_UPLOAD = "com.qualerel.android.services.uploadservice.action.UPLOAD";
    public static final String ACTION_UPLOADALL = "com.qualerel.android.services.uploadservice.action.UPLOADALL";
    public static final String ACTION_UPLOAD_CHANGE = "com.qualerel.android.services.uploadservice.action.UPLOADCHANGE";
    public static final String ACTION_NEW = "com.qualerel.android.services.uploadservice.action.UPLOADNEW";
    /**
     * Taken from App.uploadHandler when that is set, so the service works on the same handler
     * object as the rest of the app.
     */
    private UploadHandler uploadHandler;
    private boolean serviceRunning;
    /**
     * Written by onDestroy and read by the watchdog thread to end its loop.
     */
    private boolean killed = false;

    /**
     * Called at the start of every command so a handler is always set before dispatch.
     */
    void setDefaults() {
        if (App.uploadHandler != null)
            uploadHandler = App.uploadHandler;
        else
            uploadHandler = new UploadHandler();

        setupUploadHandler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.d("uploadservice triggered");
        setDefaults();
        if (intent != null) {
            final String action = intent.getAction();

            LogHelper.d("uploadservice triggered " + action + " " + ACTION_UPLOADALL);
            if (this.uploadHandler.context == null)
                this.uploadHandler.context = getApplicationContext();

            if (action.equals(ACTION_UPLOADALL)) {
                // Only the text "true", in any case, re-uploads; a missing or other value calls
                // uploadFiles with false.
                String reUpload = intent.getExtras().getString("reUpload");
                if (reUpload != null) {
                    this.uploadHandler.uploadFiles("true".equalsIgnoreCase(reUpload));
                } else {
                    this.uploadHandler.uploadFiles(false);
                }
            } else if (action.equals(ACTION_UPLOAD)) {
                uploadFromIntent(intent);
            } else if (action.equals(ACTION_UPLOAD_CHANGE)) {
                // Without a videoChange extra no status change is applied.
                String videoChange = intent.getExtras().getString("videoChange");
                LogHelper.d("uploadService recieved change " + videoChange);
                if (videoChange != null)
                    this.uploadHandler.uploadStatusChange("true".equalsIgnoreCase(videoChange));
            } else if (action.equals(ACTION_NEW)) {
                intent.getExtras().getString("newPic");
                LogHelper.d("newPic check 1");

                // A new picture starts an upload only when the check passes, automatic upload is
                // on and no upload is running; during a running upload only picTaken is set.
                if (this.uploadHandler.performUploadCheck()) {
                    LogHelper.d("newPic check 2 " + uploadHandler.uploadAutomatic + " "
                            + Baxide.haveNetworkConnection());

                    if (this.uploadHandler.uploadAutomatic) {
                        LogHelper.d("newPic check 3");
                        if (this.uploadHandler.uploadActive) {
                            LogHelper.d("newPic check 4");
                            this.uploadHandler.picTaken = true;
                        } else {
                            LogHelper.d("newPic check 5b " + this.uploadHandler.dataPlan);
                            // The threshold depends on dataPlan: with it true a connection value
                            // of 1 or more starts an upload, with it false at least 2 is needed.
                            if (Baxide.haveNetworkConnection() > (this.uploadHandler.dataPlan == true ? 0 : 1)) {
                                LogHelper.d("newPic check 5");
                                this.uploadHandler.uploadFiles(false);
                            }
                        }
                    }
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed and deliver a
        // null intent, which the null check above tolerates.
        return START_STICKY;
    }

    /**
     * Watches only the external images URI itself (notifyForDescendants is false) and gives the
     * observer this service's upload handler.
     */
    public void registerContentObserver() {
        NewPhotoObserver imageObserver = new NewPhotoObserver(this.uploadHandler);
        imageObserver.context = this.getApplicationContext();
        this.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false,
                imageObserver);

    }

    /**
     * Prefers the app-wide handler, points its context at the application context, and fills
     * App.core with that context when it is still null.
     */
    void setupUploadHandler() {
        if (App.uploadHandler != null)
            this.uploadHandler = App.uploadHandler;
        else
            this.uploadHandler = new UploadHandler();

        this.uploadHandler.context = this.getApplicationContext();
        if (App.core == null)
            App.core = this.getApplicationContext();
    }

    /**
     * Polls every 10 seconds until killed; the first poll that finds no handler or no active
     * upload stops this service and ends the thread. An interrupt is only logged and polling goes
     * on.
     */
    public void serviceThread() {
        serviceRunning = true;
        Thread watchdog = new Thread() {
            public void run() {
                boolean uploadInitiatedOnce = uploadHandler.uploadActive;
                while (!killed) {
                    try {
                        Thread.sleep(10000);
                        LogHelper.d(" upload already occured " + uploadInitiatedOnce
                                + uploadHandler);
                        if (uploadHandler.uploadActive || uploadInitiatedOnce) {
                            uploadInitiatedOnce = true;
                        } else {
                            uploadInitiatedOnce = false;
                        }

                        if (uploadHandler != null)
                            LogHelper.d("upload completed " + uploadHandler.uploadActive);

                        if (uploadHandler == null || !uploadHandler.uploadActive) {
                            LogHelper.d("should be killing the upload service ");
                            // stopService with an explicit intent for this class leads to
                            // onDestroy, which sets killed.
                            Intent i = new Intent(UploadService.this, UploadService.class);
                            UploadService.this.getApplicationContext().stopService(i);
                            return;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        watchdog.start();
    }

    /**
     * Extras use the keys "FolderPath", "Id", "fileCount" and "FilePath 0" up to "FilePath n-1";
     * for a fileCount of 2 the paths come from "FilePath 0" and "FilePath 1". A missing fileCount
     * reads as 0, which leaves the list empty.
     */
    void uploadFromIntent(Intent intent) {
        LogHelper.d("uploadfromIntent called " + intent);
        if (intent.getExtras() != null) {
            String folderPath = intent.getExtras().getString("FolderPath");
            Long folderID = intent.getExtras().getLong("Id");
            ArrayList<String> filePaths = new ArrayList<String>();
            int fileCount = intent.getExtras().getInt("fileCount");
            for (int i = 0; i < fileCount; i++) {
                filePaths.add(intent.getExtras().getString("FilePath " + i));
            }

            LogHelper.d("uploadfromIntent called " + folderPath + " " + folderID + " " + fileCount
                    + " " + filePaths);

            // An empty list skips the upload; the handler's current listNavigation is passed along
            // and the last argument is null.
            if (filePaths.size() > 0) {
                this.uploadHandler.uploadFilesBackground(filePaths, folderID, folderPath,
                        uploadHandler.listNavigation, null);
            }
        }
    }

    @Override
    public void onDestroy() {
        killed = true;
        super.onDestroy();
    }

    /**
     * Nothing is prepared on creation; all setup happens in onStartCommand.
     */
    @Override
    public void onCreate() {
    }

    /**
     * Returning null means clients cannot bind, so the service is driven only through start
     * commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
