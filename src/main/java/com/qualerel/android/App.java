/*
 * Holds process-wide state in static fields: the application instance, login credentials and
 * flags, the billing helper, and the handler objects that other code reaches through App. The
 * constructor records the instance so getApp can hand it out, and attachBaseContext installs
 * MultiDex before anything else runs. In this class the handler fields and cacheMng are set only
 * by init, which receives the CacheManager and builds every handler in one pass. onCreate adds
 * nothing beyond the superclass, so init must be called separately before the handlers are used.
 */
package com.qualerel.android;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.qualerel.android.asynctask.UploadAsyncTask;
import com.qualerel.android.handlers.DesktopHandler;
import com.qualerel.android.handlers.DriveHandler;
import com.qualerel.android.handlers.FavoriteHandler;
import com.qualerel.android.handlers.FileListHandler;
import com.qualerel.android.handlers.FolderHandler;
import com.qualerel.android.handlers.IconHandler;
import com.qualerel.android.handlers.MediaHandler;
import com.qualerel.android.handlers.PathHandler;
import com.qualerel.android.handlers.PlaylistHandler;
import com.qualerel.android.handlers.SearchHandler;
import com.qualerel.android.handlers.SyncHandler;
import com.qualerel.android.handlers.ThumbnailHandler;
import com.qualerel.android.handlers.UpdateHandler;
import com.qualerel.android.handlers.UploadHandler;
import com.qualerel.android.handlers.WebshareHandler;
import com.qualerel.android.helpers.ConnectionStatus;
import com.qualerel.android.helpers.InAppBillingCloudMe;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.interfaces.CacheManager;
import com.qualerel.android.objects.User;

public class App extends Application {

	public static Context core;

	public static UploadAsyncTask uploadAsyncTask;
	/**
	 * Set by the constructor and returned by getApp; it is null until the system has created the
	 * Application object.
	 */
	private static App app;

	public String versionName = "N/A";
	public boolean haveNetwork = false;

	public static User user;
	
	public static boolean inFront;
	public static String userName;
	public static String pass;
	
	public static long lastLogin;
	
	public static boolean loggedIn;
	
	public static InAppBillingCloudMe inAppBillingHelper;
	
	//runtimes
	public static MediaHandler mediaHandler;

	public static DriveHandler drives;
	public static DesktopHandler desktop;
	public static SyncHandler syncHandler;
	public static IconHandler icons;

	public static ThumbnailHandler thumbHandler;

	public static FolderHandler folderHandler;
	public static PathHandler pathHandler;

	public static WebshareHandler webshareHandler;
	
	public static SearchHandler searchHandler;

	public static ConnectionStatus conStatus;

	public static FavoriteHandler favoriteHandler;

	public static FileListHandler fileListHandler;
	
	public static PlaylistHandler playlistHandler;

	public static UploadHandler uploadHandler;
	
    public static UpdateHandler updateHandler;

	public static long homeFolderId;

	public static CacheManager cacheMng;
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
        // MultiDex.install has to run here, before classes held in secondary dex files are loaded,
        // which is why it sits in attachBaseContext rather than onCreate.
        MultiDex.install(this);
	}
	
	public App() {
		// Android creates one Application per process, so the instance stored here is the one
		// getApp returns from static code such as FlowController.
		app = this;
	}

	public static App getApp() {
		return app;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Replaces the user and all handler fields on each call, so a second call discards the objects
	 * built by the first; callers must pass the CacheManager first because cacheMng is assigned
	 * before any handler is built.
	 */
	public void init(CacheManager service) {
		LogHelper.d("init");
		cacheMng = service;

		user = new User();
		
		drives = new DriveHandler(this);
		desktop = new DesktopHandler();
		icons = new IconHandler(this);
		pathHandler = new PathHandler();
		// The thumbnail handler comes from its own static getter rather than a constructor, unlike
		// the other handlers here.
		thumbHandler = ThumbnailHandler.getThumbnailHandler();
		folderHandler = new FolderHandler();
		webshareHandler = new WebshareHandler(this);
		conStatus = new ConnectionStatus();
		favoriteHandler = new FavoriteHandler(this);
		fileListHandler = new FileListHandler();
		mediaHandler = new MediaHandler();
		playlistHandler = new PlaylistHandler();
		
		uploadHandler = new UploadHandler();
		// The upload handler gets a new UploadAsyncTask in its own field.
		uploadHandler.uploadAsyncTask = new UploadAsyncTask();
		updateHandler = new UpdateHandler();
		syncHandler = new SyncHandler();
		searchHandler = new SearchHandler();
	}

}
