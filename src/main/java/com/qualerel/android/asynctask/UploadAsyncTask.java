/*
 * Keeps a queue of local files and uploads them one at a time through Baxide on an AsyncTask
 * background thread, reporting each finished item to the UI. addUploadFile enqueues an item and
 * launches the task when the queue grows to one entry. doInBackground then loops over the head of
 * the queue: it waits for a suitable network and for Baxide.pauseUpload to clear, optionally
 * copies the file under a new name, uploads it, and only then removes the head. Results pass from
 * the worker to onProgressUpdate through lastUpload and activeFolderId. Failures move to
 * failedUploadQue, and a write-locked drive switches uploading off through spaceFull. doUploads
 * runs the same loop on the caller's thread.
 */
package com.qualerel.android.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualerel.android.App;
import com.qualerel.android.R;
import com.qualerel.android.helpers.Baxide;
import com.qualerel.android.helpers.BaxideException;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.helpers.SDCardHelper;
import com.qualerel.android.interfaces.ListNavigation;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.services.CacheService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

/**
 * The ArrayList<String> launch argument is always an empty list built in addUploadFile. The String
 * result is the folder id of the last item taken from the queue, or "" when the run ends early or
 * nothing was processed.
 */
public class UploadAsyncTask extends AsyncTask<ArrayList<String>, Integer, String>
{
	/**
	 * Created on first enqueue by addUploadFile and reused for every upload after that.
	 */
	private Baxide baxide;
	private ProgressDialog dialog;
	/**
	 * Receives each uploaded file in onProgressUpdate, and supplies the Activity that hosts the
	 * popup shown by spaceFull.
	 */
	private ListNavigation navigate;
	/**
	 * Written by the worker after each item and read, then reset to null, by onProgressUpdate on
	 * the UI thread.
	 */
	private Long activeFolderId;

	/**
	 * Set from another thread by stop(). The worker clears it again when it honors it, so one stop
	 * ends one run.
	 */
	private volatile boolean stopUpload;
	/**
	 * True only while the worker sleeps waiting for a network. addUploadFile reads it to decide
	 * whether the head is actually uploading.
	 */
	private volatile boolean paused = false;

	/**
	 * Must be set through setContext or the four-argument setUploaderValues before the task runs,
	 * because doInBackground gets the PowerManager from it and spaceFull builds its views with it.
	 */
	private Context context;
	/**
	 * Upload manager panel whose status texts, buttons and checkboxes are updated by
	 * onProgressUpdate and spaceFull. It may be null, and each use checks for that.
	 */
	public RelativeLayout upManager;
    /**
     * Holds the first file parsed from the latest upload response until onProgressUpdate passes it
     * to navigate and clears it.
     */
    private CloudFile lastUpload;

    /**
     * Parent path of the last enqueued folderPath, with a trailing slash. For example, "a/b/c"
     * gives "a/b/", and "abc" gives "".
     */
    public String refreshPath;


	/**
	 * One queued upload. Its fields are final, and the queues hold items by reference.
	 */
	public class UploadItem
	{
		public final java.lang.Long folderId;
		public final java.lang.String path;
		/**
		 * Capture time in milliseconds. Null or -1 means no upload-time bookkeeping. Any other
		 * value also renames the uploaded copy and is sent to the server as a formatted date.
		 */
		public final Long date;
        /**
         * A value containing ",,/" sends the item through uploadFileFavorite instead of
         * uploadFile.
         */
        public final String folderPath;
        /**
         * Only items with this flag wait in the network-quality loop, and they are always appended
         * at the tail.
         */
        public final boolean useSettings;
        /**
         * When set, the file is copied to this name in the Downloads folder and the copy is
         * uploaded.
         */
        public final String fileName;
        /**
         * typeImage, typeVideo, or 0 from the shorter overloads. removeFiles and removeFilesCheck
         * match on it.
         */
        public final int type;

		UploadItem(Long _folderId, String _path, Long _date, String _folderPath, boolean _useSettings, String _fileName, int _type)
		{
			folderId = _folderId;
			path = _path;
			date = _date;
            folderPath = _folderPath;
            useSettings = _useSettings;
            fileName = _fileName;
            type = _type;
		}

	}

    public static final int typeImage = 1;
    public static final int typeVideo = 2;

    /**
     * Request flags consumed by removeFilesCheck just before the next upload starts. If both are
     * set, images are dropped first and videos on the check after that.
     */
    public volatile boolean removeVideos = false;
    public volatile boolean removeImages = false;
	/**
	 * Items whose upload threw BaxideException. They stay here until clearErrors or
	 * removeFirstError drops them.
	 */
	private final ArrayList<UploadItem> failedUploadQue = new ArrayList<UploadItem>();

	/**
	 * The head entry is the item being uploaded. It is removed only after its upload returns, and
	 * removeFiles may swap in a new list object.
	 */
	private ArrayList<UploadItem> uploadQue = new ArrayList<UploadItem>();
    /**
     * Enqueues with useSettings false, no rename and type 0, so the item goes near the front of
     * the queue.
     */
    public void addUploadFile(String path, long folderId, String _folderPath, Long date)
    {
        addUploadFile(path, folderId, _folderPath, date, false);
    }

    void addUploadFile(String path, long folderId, String _folderPath, Long date, boolean useSettings)
    {
        addUploadFile(path, folderId, _folderPath, date, useSettings, null, 0);
    }
	/**
	 * Synchronized with head removal and the type filters. Non-settings items jump the line: with
	 * [A uploading, B, C], adding D gives [A, D, B, C]. If the worker is paused waiting for a
	 * network, D goes to index 0 instead, ahead of the waiting head. Settings items always go to
	 * the tail.
	 */
	public synchronized void addUploadFile(final String path, long folderId, String _folderPath, Long date, boolean useSettings, String fileName, int type)
	{
        LogHelper.d("added upload " + uploadQue.size() + " " + date + " " + _folderPath + " " + folderId + " " + path + " " + fileName + " " + type);


        // Split drops trailing empty parts, so "a/b/" gives parts {a, b} and refreshPath "a/".
        if(_folderPath != null)
        {
            String[] parts = _folderPath.split("/");

            refreshPath = "";
            for(int i = 0; i < parts.length - 1; ++i)
            {
                LogHelper.d("adding to refreshPath " + parts[i] + " so now " + refreshPath);
                refreshPath += parts[i] + "/";
            }
        }
        // The pause flag is reset only when the Baxide instance is first created, not on every
        // enqueue.
        if(baxide == null)
        {
            baxide = Baxide.getInstanceWithCredentials();
            Baxide.pauseUpload = false;
        }

        // An empty queue also appends, because inserting at index 1 of an empty list would throw.
        if(useSettings || uploadQue.size() == 0)
		    uploadQue.add(new UploadItem(folderId, path, date, _folderPath, useSettings, fileName, type));
        else
        {
            if(paused)
                uploadQue.add(0, new UploadItem(folderId, path, date, _folderPath, false, fileName, type));
            else
                uploadQue.add(1, new UploadItem(folderId, path, date, _folderPath, false, fileName, type));
        }

		// The task is launched only on the transition from empty to one item. Later items are
		// picked up by the worker loop that is already running.
		if (uploadQue.size() == 1)
		{
            try{
                if(Looper.getMainLooper().getThread() == Thread.currentThread())
                    LogHelper.d("UploadAsyncTask executing on main thread");
                else
                    LogHelper.d("UploadAsyncTask executing off ui thread");
                // From Honeycomb on, the thread pool executor lets this task run alongside other
                // AsyncTasks instead of queuing behind them on the serial executor. An AsyncTask
                // executes at most once, so a second launch of the same instance throws
                // IllegalStateException, which the catch below only logs.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    executeOnExecutor(THREAD_POOL_EXECUTOR, new ArrayList<String>());
                else
                    execute(new ArrayList<String>());
            }
            catch(java.lang.IllegalStateException e)
            {
                e.printStackTrace();
                LogHelper.d("Empty que before add completed.");
            }
		}

	}

	/**
	 * Loops until the queue is empty, a stop is seen, or the queue is cleared while waiting. Each
	 * pass: wait for network if the head needs it, sleep briefly, wait out Baxide.pauseUpload,
	 * take the head, upload it, then publish progress. Every return path releases the wake lock.
	 */
	@Override
	protected String doInBackground(ArrayList<String>... paths)
	{
		// take CPU lock to prevent CPU from going off if the user presses the power button during uploading
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running if the screen turns off during a long upload.
        // It is released on each exit from this method.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cmUploadWakeLock");
        wl.acquire();

        UploadItem item = null;


		while (!uploadQue.isEmpty())
		{
            LogHelper.d("uploading an item from the que " + uploadQue.size());
            LogHelper.d("Checking if sleeping" + (haveNetworkConnection() <= (App.uploadHandler.dataPlan ? 0 : 1)) + " check uploads exist " + (uploadQue.size() > 0) + " check something with useSettings"  + uploadQue.get(0).useSettings + " baxide pause set " + Baxide.pauseUpload);
			// haveNetworkConnection scores Wi-Fi 2 and mobile 1. With dataPlan the threshold is 0,
			// so the worker waits only when offline. Without it the threshold is 1, so mobile
			// alone (score 1) keeps waiting and any Wi-Fi (2 or 3) proceeds. Only a head with
			// useSettings waits at all.
			while (haveNetworkConnection() <= (App.uploadHandler.dataPlan ? 0 : 1) && uploadQue.size() > 0 && uploadQue.get(0).useSettings)
			{
				LogHelper.d("uploading an item from the que " + uploadQue.size());

				try
				{
                    // Marks the head as not uploading, so addUploadFile can insert urgent items in
                    // front of it.
                    paused = true;
				    Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
                //If the que empties skip this.
                if(uploadQue.size() == 0)
                {
                    // The queue was emptied while waiting, for example by clear(), so the run ends
                    // with an empty result.
                    paused = false;
                    wl.release();
                    return "";
                }
			}
            paused = false;

			try
			{
                LogHelper.d("pausingUpload " + uploadQue.size());
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
            // While the global pause flag is set, the worker polls every second. Checking stop
            // inside the loop lets stop() end a paused run.
            while(Baxide.pauseUpload){
                try
                {
                    LogHelper.d("pausingUpload" + uploadQue.size() + " " + stopUpload);
                    if(stopUpload){
                        stopUpload = false;
                        wl.release();
                        return "";
                    }

                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            LogHelper.d("StopUpload " + stopUpload + " isempty " + uploadQue.isEmpty());
			if (stopUpload)
			{
				stopUpload = false;
				wl.release();
				return "";
			}
			if (!uploadQue.isEmpty())
			{

				// removeFilesCheck never touches index 0, so item still refers to the head after
				// the filter runs.
				item = uploadQue.get(0);
                // Pending type removals are applied before each upload. The head that was just
                // read into item stays.
                removeFilesCheck();
				try
				{
					File file = new File(item.path);

					byte[] temp;
                    LogHelper.d("Choosing to upload to favorite? " + item.folderPath + "  " + item.folderId + item.date);
					// Favorite uploads send the original file with no rename and no date.
					if( item.folderPath != null && item.folderPath.contains(",,/"))
					{
                        temp = baxide.uploadFileFavorite(file, item.folderPath, item.folderId);
					}
					else
					{
						File tempfile = null;
                        // If the copy fails, tempfile is reset to null and the original file is
                        // uploaded under its own name.
                        if(item.fileName != null)
                        {
                            try
                            {
                                tempfile = new File(SDCardHelper.getExternalFilesDir() + "/Downloads", item.fileName);
                                FileUtils.copyFile(file, tempfile);
                                LogHelper.d("Uploading tempfile with paths " + file + " " + tempfile + " " + item.fileName);
                            }
                            catch(IOException ioe)
                            {
                                LogHelper.d("Failed to create tempfile for upload");
                                ioe.printStackTrace();
                                tempfile = null;
                            }
                            if(tempfile != null)
                                file = tempfile;
                        }
                        else if(item.date != null)
                        {

                            // The rename uses spaces instead of colons in the time, keeps the
                            // original extension, and builds a file in the Downloads folder.
                            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                            calendar.setTimeInMillis(item.date);
                            String date = DateFormat.format("yyyy-MM-dd HH mm ss", calendar).toString();

                            LogHelper.d("Perfoming date upload with" + date);

                            try
                            {
                                int pos = file.getAbsolutePath().lastIndexOf('.');
                                // lastIndexOf returns -1 when the path has no dot. In that case no
                                // copy is made and the original file is uploaded.
                                if(pos >= 0 && pos < file.getAbsolutePath().length())
                                {
                                    File tempfile2 = new File(SDCardHelper.getExternalFilesDir() + "/Downloads", date + file.getAbsolutePath().substring(pos));
                                    LogHelper.d("Uploading tempfile with paths " + file + " " + tempfile2);
                                    LogHelper.d("tempfile info " + tempfile2 + " " + date + " " + file.getAbsolutePath().substring(pos));

                                    LogHelper.d("tempfile info " + tempfile2.exists() + " " + tempfile2.length());
                                    // Any earlier non-empty copy with the same name is deleted
                                    // before the new copy is written.
                                    if(tempfile2.exists() && tempfile2.length() > 0)
                                    {
                                        tempfile2.delete();
                                    }
                                    tempfile = new File(SDCardHelper.getExternalFilesDir() + "/Downloads", date + file.getAbsolutePath().substring(pos));
                                    FileUtils.copyFile(file, tempfile);
                                    LogHelper.d("SHould be uploading with tempfile for upload " + date + " " + tempfile.exists() + " " + file.getAbsolutePath().substring(pos));
                                    LogHelper.d("SHould be uploading with tempfile name " + date + " " + tempfile.exists() + " " + file.getAbsolutePath());
                                }
                            }
                            catch(IOException ioe)
                            {
                                LogHelper.d("Failed to create tempfile for upload");
                                ioe.printStackTrace();
                                tempfile = null;
                            }
                            if(tempfile != null)
                                file = tempfile;
                        }
						LogHelper.d("Uploading file asynchronously " + file.getAbsolutePath());
                        LogHelper.d("upload has date " + item.date + " name " + item.fileName);

                        String date = null;
                        if(item.date != null)
                        {

                            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                            calendar.setTimeInMillis(item.date);
                            // This second format, with colons, is the date string passed to the
                            // server. It is null when the item has no date.
                            date = DateFormat.format("yyyy-MM-dd HH:mm:ss", calendar).toString();
                        }
						temp = baxide.uploadFile(file, item.folderId, date);
                        LogHelper.d("Uploading file asynchronously complete " + file.getAbsolutePath() + " remaining " + uploadQue.size());

						// The renamed copy is deleted once uploadFile returns normally.
						if(tempfile != null)
							tempfile.delete();
					}

					// Parses the response into lastUpload before the head is removed, so
					// onProgressUpdate can show the new file.
					handleUploadResults(temp);


					// -1 counts as "no date". Otherwise the item's time becomes the last upload
					// time, and it is also stored in the cache row of type RDC_UPLOAD_DATE.
					if (item.date != null && item.date != -1)
					{
						LogHelper.d("Going to update the DB with date: " + item.date + " replacing " + App.uploadHandler.lastUploadTime);

						App.uploadHandler.setLastUploadTime(item.date);
						long now = System.currentTimeMillis();
						CacheService.cacheRandomData(CacheService.RDC_UPLOAD_DATE, App.uploadHandler.lastUploadTime, 0, 0, now, "type = ?", new String[] { Integer.toString(CacheService.RDC_UPLOAD_DATE) });

					}

					synchronized (this)
					{
						// The size check keeps this from throwing if clear() emptied the queue
						// while the upload was running.
						if ( uploadQue.size() > 0)
						{
							uploadQue.remove(0);
						}
					}
				}
				catch (BaxideException e)
				{
					// On failure, handleUploadErrors removes this exact item from the queue and
					// moves it to failedUploadQue, so the loop moves on to the next head.
					LogHelper.d("exception in uploading" + e);
					handleUploadErrors(e, item);
				}

				// Set even after a failure. onProgressUpdate then calls addFile only when
				// lastUpload is also non-null.
				activeFolderId = item.folderId;
				publishProgress(new Integer[]
				{ 0 });

			}
			else
			{
				break;
			}
		}
        wl.release();
		// Reports the folder of the last item taken from the queue, whether it succeeded or
		// failed.
		return (item != null ? item.folderId.toString() : "");
	}

	/**
	 * Runs on the UI thread after each item. It hands the uploaded file to navigate only when the
	 * worker supplied both a file and a folder id, then resets both fields.
	 */
	@Override
	protected void onProgressUpdate(Integer... fraction)
	{
		super.onProgressUpdate(fraction);
		// Without a navigation callback, nothing here runs, including the panel refresh.
		if(navigate != null)
		{
            LogHelper.d("upmanager? " + this.upManager + " and count " + uploadCount() + " " + this.lastUpload + " " + this.activeFolderId);
            if(activeFolderId != null && lastUpload != null)
    			navigate.addFile(lastUpload, activeFolderId);

            this.lastUpload = null;
            this.activeFolderId = null;

            if (upManager != null)
			{
				if (uploadCount() > 0)
				{
					((TextView) upManager.findViewById(R.id.upload_status)).setText(uploadCount() + " Uploads Remaining");
				}
				else
				{
					((TextView) upManager.findViewById(R.id.upload_status)).setText("No active Uploads");
				}
				// Retry and clear buttons are visible only while failed uploads exist.
				if (isEmptyErrors())
				{
					((TextView) upManager.findViewById(R.id.upload_error_status)).setText("No Failed Uploads");
					upManager.findViewById(R.id.uploads_error_retry).setVisibility(View.INVISIBLE);
					upManager.findViewById(R.id.uploads_errror_clear).setVisibility(View.INVISIBLE);
				}
				else
				{
					((TextView) upManager.findViewById(R.id.upload_error_status)).setText(uploadErrorCount() + " Failed Uploads");
					upManager.findViewById(R.id.uploads_error_retry).setVisibility(View.VISIBLE);
					upManager.findViewById(R.id.uploads_errror_clear).setVisibility(View.VISIBLE);

				}
			}



		}
	}

	@Override
	protected void onPostExecute(String folderId)
	{
		super.onPostExecute(folderId);
		// Lets the upload handler know the run has ended. This runs only when the task itself
		// finishes, not after doUploads.
		App.uploadHandler.completeUpload();
		if(navigate != null)
        {
            if(folderId.equals(""))
                return;
        }
	}

	/**
	 * The context stored here is the one doInBackground uses for the wake lock and spaceFull uses
	 * for its views.
	 */
	public void setUploaderValues(Long folderId, ProgressDialog progressDialog, Context _context, ListNavigation callback)
	{
		this.context = _context;
		this.dialog = progressDialog;
		this.navigate = callback;
	}

	public void setUploaderValues(Long folderId, ListNavigation callback)
	{
		this.navigate = callback;
	}

	/**
	 * Synchronized against the enqueue and filter methods while it moves the item between queues.
	 * List removal uses object equality, and UploadItem does not override equals, so the exact
	 * item instance is taken out.
	 */
	synchronized void handleUploadErrors(BaxideException e, UploadItem item)
	{
        LogHelper.d("handle upload error in " + e.getMessage());

        // This exact server message, in any letter case, means the account has no space left.
        // Uploading is switched off, and the user is told through spaceFull.
        if(e.getMessage().equalsIgnoreCase("Drive is write-locked"))
        {
            spaceFull();
        }
		e.printStackTrace();
		uploadQue.remove(item);
		failedUploadQue.add(item);
		// Refreshes the panel so the failed count updates.
		publishProgress(new Integer[] {0});
	}
	private void extractUpload(byte[] results)
	{
	}

	private void extractUploadFavorite(byte[] results)
	{
	}
    public boolean isEmpty()
    {
        return uploadQue.isEmpty();
    }
    public void setContext(Context ctx)
    {
        this.context = ctx;
        LogHelper.d("setting context" + context);

    }
	/**
	 * Only sets the flag. A running upload finishes first, and the loop ends at its next stop
	 * check, within about a second if it is paused.
	 */
	public void stop()
	{
		LogHelper.d(" stop called in uploadasync " + this);
		stopUpload = true;
	}
	/**
	 * Drops every item, including the head. The worker then ends at its next empty-queue check.
	 */
	public synchronized void clear()
	{
        LogHelper.d("clear uploads called in async");
		if (uploadQue != null)
			uploadQue.clear();
	}
	public int uploadCount()
	{
		return uploadQue.size();
	}
	public boolean isEmptyErrors()
	{
		return failedUploadQue.isEmpty();
	}
	public void clearErrors()
	{
		failedUploadQue.clear();
	}
	public int uploadErrorCount()
	{
		return failedUploadQue.size();
	}
    /**
     * Returns the failed list itself, so changes made by the caller affect failedUploadQue
     * directly.
     */
    public ArrayList<UploadItem> uploadErrors()
    {
        return failedUploadQue;
    }

    public void retryErrors() {
    }

    /**
     * The error list must not be empty, because ArrayList.remove(0) throws on an empty list.
     */
    public void removeFirstError()
    {
        failedUploadQue.remove(0);
    }

	/**
	 * Returns 2 for connected Wi-Fi plus 1 for connected mobile, giving 0 to 3. Wi-Fi and mobile
	 * together give 3. It uses App.core instead of the context field, so it works before
	 * setContext is called.
	 */
	private int haveNetworkConnection()
	{
        LogHelper.d("context information " + context);
        ConnectivityManager cm = (ConnectivityManager) App.core.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfos = cm.getAllNetworkInfo();

		int haveConnectedWifi = 0;
		int haveConnectedMobile = 0;

		for (NetworkInfo ni : netInfos)
		{
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = 2;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = 1;
		}
        LogHelper.d(" wifi and mobile " + haveConnectedWifi + " " + haveConnectedMobile + " " + (App.uploadHandler.dataPlan ? 0 : 1));
		return haveConnectedWifi + haveConnectedMobile;
	}
    /**
     * Works only when App.fileListHandler exists. The response must contain at least one file,
     * because get(0) on an empty result throws, and that exception is not a BaxideException.
     */
    private void handleUploadResults(byte[] results)
    {
        if(App.fileListHandler != null)
        {
            ArrayList<CloudFile> fileList = App.fileListHandler.extractFilesFromXML(results, false);
            LogHelper.d("upload extracted " + fileList.size());
            lastUpload = fileList.get(0);
            lastUpload.thumbId = 32769;
        }
    }
    /**
     * Synchronous version of doInBackground's loop, run on the caller's thread. It takes no wake
     * lock, polls with longer sleeps (5 s and 2 s), skips removeFilesCheck, and uploads without a
     * date string.
     */
    public String doUploads()
    {
        UploadItem item = null;
        while (!uploadQue.isEmpty())
        {
            LogHelper.d("uploading an item from the que " + uploadQue.size());
            // Same network rule as the background loop: the threshold is 0 with dataPlan and 1
            // without it.
            while (haveNetworkConnection() <= (App.uploadHandler.dataPlan ? 0 : 1) && uploadQue.size() > 0 && uploadQue.get(0).useSettings)
            {
                try
                {
                    Thread.sleep(5000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                if(uploadQue.size() == 0)
                    return "";
            }

            try
            {
                LogHelper.d("pausingUpload " + uploadQue.size());
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            while(Baxide.pauseUpload){
                try
                {
                    LogHelper.d("pausingUpload" + uploadQue.size());
                    if(stopUpload){
                        stopUpload = false;
                        return "";
                    }

                    Thread.sleep(5000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            LogHelper.d("StopUpload " + stopUpload + " isempty " + uploadQue.isEmpty());
            // A stop request is consumed and ends this loop, just as in doInBackground.
            if (stopUpload)
            {
                stopUpload = false;
                return "";
            }
            if (!uploadQue.isEmpty())
            {
                // This loop never applies pending type removals before taking the head.
                item = uploadQue.get(0);
                try
                {
                    File file = new File(item.path);

                    byte[] temp;
                    LogHelper.d("Choosing to upload to favorite? " + item.folderPath + "  " + item.folderId + item.date);
                    if( item.folderPath != null && item.folderPath.contains(",,/"))
                    {
                        temp = baxide.uploadFileFavorite(file, item.folderPath, item.folderId);
                    }
                    else
                    {
                        File tempfile = null;
                        if(item.fileName != null)
                        {
                            try
                            {
                                tempfile = new File(SDCardHelper.getExternalFilesDir() + "/Downloads", item.fileName);
                                FileUtils.copyFile(file, tempfile);
                                LogHelper.d("Uploading tempfile with paths " + file + " " + tempfile + " " + item.fileName);
                                // The copy is written a second time to the same target file. This
                                // matches the first write and gives the same result.
                                FileUtils.copyFile(file, tempfile);
                                LogHelper.d("SHould be uploading with tempfile for upload  " + tempfile.exists() + " ");
                            }
                            catch(IOException ioe)
                            {
                                LogHelper.d("Failed to create tempfile for upload");
                                ioe.printStackTrace();
                                tempfile = null;
                            }
                            if(tempfile != null)
                                file = tempfile;
                        }
                        else if(item.date != null)
                        {

                            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                            calendar.setTimeInMillis(item.date);
                            String date = DateFormat.format("yyyy-MM-dd HH mm ss", calendar).toString();

                            LogHelper.d("Perfoming date upload with" + date);

                            try
                            {
                                int pos = file.getAbsolutePath().lastIndexOf('.');
                                if(pos >= 0 && pos < file.getAbsolutePath().length())
                                {
                                    File tempfile2 = new File(SDCardHelper.getExternalFilesDir() + "/Downloads", date + file.getAbsolutePath().substring(pos));
                                    LogHelper.d("Uploading tempfile with paths " + file + " " + tempfile2);
                                    LogHelper.d("tempfile info " + tempfile2 + " " + date + " " + file.getAbsolutePath().substring(pos));

                                    LogHelper.d("tempfile info " + tempfile2.exists() + " " + tempfile2.length());
                                    if(tempfile2.exists() && tempfile2.length() > 0)
                                    {
                                        tempfile2.delete();
                                    }
                                    tempfile = new File(SDCardHelper.getExternalFilesDir() + "/Downloads", date + file.getAbsolutePath().substring(pos));
                                    FileUtils.copyFile(file, tempfile);
                                    LogHelper.d("SHould be uploading with tempfile for upload " + date + " " + tempfile.exists() + " " + file.getAbsolutePath().substring(pos));
                                    LogHelper.d("SHould be uploading with tempfile name " + date + " " + tempfile.exists() + " " + file.getAbsolutePath());
                                }
                            }
                            catch(IOException ioe)
                            {
                                LogHelper.d("Failed to create tempfile for upload");
                                ioe.printStackTrace();
                                tempfile = null;
                            }
                            if(tempfile != null)
                                file = tempfile;
                        }
                        LogHelper.d("Uploading file asynchronously " + file.getAbsolutePath());

                        // This overload takes no date, so the server receives none even for dated
                        // items.
                        temp = baxide.uploadFile(file, item.folderId);
                        if(tempfile != null)
                            tempfile.delete();
                    }




                    handleUploadResults(temp);


                    if (item.date != null && item.date != -1)
                    {
                        LogHelper.d("Going to update the DB with date: " + item.date + " replacing " + App.uploadHandler.lastUploadTime);

                        App.uploadHandler.setLastUploadTime(item.date);
                        long now = System.currentTimeMillis();
                        CacheService.cacheRandomData(CacheService.RDC_UPLOAD_DATE, App.uploadHandler.lastUploadTime, 0, 0, now, "type = ?", new String[] { Integer.toString(CacheService.RDC_UPLOAD_DATE) });

                    }

                    // Locked with addUploadFile, so an item inserted at index 1 is never the one
                    // removed here.
                    synchronized (this)
                    {
                        if ( uploadQue.size() > 0)
                        {
                            uploadQue.remove(0);
                        }
                    }
                }
                catch (BaxideException e)
                {
                    LogHelper.d("exception in uploading " + e + e.getMessage());
                    handleUploadErrors(e, item);
                }

                activeFolderId = item.folderId;
                publishProgress(new Integer[]
                { 0 });

            }
            else
            {
                break;
            }
        }
        // Same result as doInBackground: the folder id of the last item processed, or "".
        return (item != null ? item.folderId.toString() : "");
    }
    /**
     * Keeps the head, which may be uploading, and rebuilds the queue from index 1 on, keeping
     * items whose type differs from removeType.
     */
    public synchronized void removeFiles(int removeType)
    {
        ArrayList<Integer> removals = new ArrayList<Integer>();
        ArrayList<UploadItem> newQue = new ArrayList<UploadItem>();
        // The head is always kept, because it may be uploading and the worker removes index 0
        // after the upload.
        if(!uploadQue.isEmpty())
            newQue.add(uploadQue.get(0));

        for(int i = 1; i < uploadQue.size(); ++i){
            LogHelper.d("Removing files " + removeType + " " + uploadQue.get(i).type);
            if(uploadQue.get(i).type != removeType)
                newQue.add(uploadQue.get(i));

        }
        LogHelper.d("Removing files did " + removals.size());
        // The worker's next get(0) or remove(0) uses the new list. With [A img, B video, C img],
        // removeFiles(typeImage) leaves [A, B].
        uploadQue = newQue;
        LogHelper.d("Removing files done " + uploadQue.size());

    }
    synchronized void removeFilesCheck()
    {
        LogHelper.d("Removing files doing " + uploadQue.size());
        LogHelper.d("Removing files " + removeImages + " " + removeVideos);
        // At most one type is removed per call. Images win if both flags are set, and the video
        // flag stays set for the next check.
        int removeType = -1;
        if(removeImages){
            removeType = typeImage;
            removeImages = false;
        }
        else if(removeVideos){
            removeType = typeVideo;
            removeVideos = false;
        }
        if(removeType == -1)
            return;

        ArrayList<Integer> removals = new ArrayList<Integer>();
        // Starts at 1 so the head the worker already read is never dropped.
        for(int i = 1; i < uploadQue.size(); ++i){
            LogHelper.d("Removing files " + removeType + " " + uploadQue.get(i).type);
            if(uploadQue.get(i).type == removeType)
                removals.add(i);

        }
        LogHelper.d("Removing files did " + removals.size());
        for(int i = 0; i < removals.size(); ++i){
            LogHelper.d("Removing files n " + removals.get(i) + " " + uploadQue.size());
            // Each earlier removal shifts later indices down by one. With [A, B, C, D, E] and
            // matches at 2 and 4, it removes index 2 (C), then index 4 − 1 = 3 (E).
            uploadQue.remove(removals.get(i) - i);
        }

        LogHelper.d("Removing files done " + uploadQue.size());
    }
    /**
     * Called on the worker thread from handleUploadErrors. It switches uploading off right away
     * and posts all view work to the main looper.
     */
    public void spaceFull()
    {
        LogHelper.d("Space full");
        if(App.uploadHandler != null)
            App.uploadHandler.turnUploadOff();
        Handler uiThread = new Handler(Looper.getMainLooper());
        uiThread.post(new Runnable()
        {
            public void run()
            {
                // Unchecks both automatic upload options on the panel to match the switched-off
                // state.
                if(upManager != null)
                {
                    CheckBox conditions = (CheckBox) upManager.findViewById(R.id.always_upload_check);
                    CheckBox videos = (CheckBox) upManager.findViewById(R.id.always_upload_videos_check);
                    conditions.setChecked(false);
                    videos.setChecked(false);

                }
                LogHelper.d("UI thread I am the UI thread");
                // navigate must be non-null here, because the popup is anchored to its Activity.
                final PopupWindow popUp = new PopupWindow(navigate.getActivity());

                LinearLayout linearLayout = new LinearLayout(context);
                TextView tv = new TextView(context);
                Button okButton = new Button(context);
                okButton.setPadding(3,3,3,3);
                tv.setPadding(3,3,3,20);
                tv.setTextSize(17);
                okButton.setText("OK");
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        popUp.dismiss();
                    }
                });
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);

                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setGravity(Gravity.CENTER);
                tv.setText("Your account is full.  Automatic uploading has been turned off.  Please consider getting more space.");
                linearLayout.addView(tv, params);
                linearLayout.addView(okButton, params);


                popUp.setContentView(linearLayout);
                popUp.showAtLocation(linearLayout, Gravity.CENTER, 10, 10);
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                int width = 0;
                int height = 0;
                if (android.os.Build.VERSION.SDK_INT >= 13)
                {
                    display.getSize(size);
                    width = size.x;
                    height = size.y;
                }
                // After showing the popup, this resizes it to a fixed 360 by 560 at offset 10, 15.
                popUp.update(10, 15, 360, 560);
            }});




    }
}
