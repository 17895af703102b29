package com.qualerel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.qualerel.android.adapters.FileListAdapter;
import com.qualerel.android.adapters.GalleryAdapter;
import com.qualerel.android.adapters.PlayListAdapter;
import com.qualerel.android.asynctask.CacheServiceAsync;
import com.qualerel.android.asynctask.DownloadAsyncTask;
import com.qualerel.android.handlers.DesktopHandler;
import com.qualerel.android.handlers.DriveHandler;
import com.qualerel.android.handlers.ErrorHandler;
import com.qualerel.android.handlers.FileListHandler;
import com.qualerel.android.handlers.FolderHandler;
import com.qualerel.android.handlers.MediaHandler;
import com.qualerel.android.handlers.PathHandler;
import com.qualerel.android.handlers.SettingsHandler;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.interfaces.CacheAsyncCaller;
import com.qualerel.android.interfaces.DisplayInterface;
import com.qualerel.android.interfaces.FlowListener;
import com.qualerel.android.interfaces.ListNavigation;
import com.qualerel.android.interfaces.ViewInterface;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.objects.FlowEvent;
import com.qualerel.android.objects.ListItem;
import com.qualerel.android.objects.Path;
import com.qualerel.android.services.CacheService;

import java.io.File;
import java.util.ArrayList;

/**
 * The app's main activity: the login, the desktop and every page the app shows, kept as a stack
 * of children in the flipper.
 */
public class Core extends ViewActivity implements ListNavigation, FlowListener, DisplayInterface, ViewInterface, CacheAsyncCaller {

	/**
	 * Tabs of the toolbar and the page each one opens.
	 */
	private static final int[] TOOLBAR_TABS = { R.id.toolbar_desktop, R.id.toolbar_favorites, R.id.toolbar_webshares, R.id.toolbar_sync, R.id.toolbar_search };
	private static final int[] TOOLBAR_VIEWS = { FlowController.DESKTOP_VIEW, FlowController.FAVORITES_VIEW, FlowController.WEBSHARES_VIEW, FlowController.SYNC_VIEW, FlowController.SEARCH_VIEW };

	/**
	 * The flow listeners have no unregister, and startup runs on every service connection.
	 */
	private boolean listening = false;
	/**
	 * Set once the home drive's folder XML is in (FOLDERXML_PARSED_EVENT), which may come before
	 * or after loginSuccess; the desktop is shown when both have happened.
	 */
	private static boolean homeReady = false;
	private boolean desktopPending = false;

	/**
	 * Context menu items of the file and folder lists.
	 */
	private static final int MENU_DOWNLOAD = 1;
	private static final int MENU_RENAME = 2;
	private static final int MENU_DELETE = 3;
	private static final int MENU_NEW_FOLDER = 4;

	/**
	 * The list item whose context menu is open, and the page it is on.
	 */
	private ListItem contextItem;
	private View contextPage;
	/**
	 * A rename or new folder waiting for its result: the page, the item and the new name.
	 */
	private View pendingPage;
	private ListItem pendingItem;
	private String pendingName;

	@Override
	protected void startup() {
		FlowController flow = FlowController.getFlowController();
		if (!listening) {
			flow.registerFlowListener(this, FlowController.PAGINATION_EVENT);
			flow.registerFlowListener(this, FlowController.FOLDERXML_PARSED_EVENT);
			flow.registerFlowListener(this, FlowController.RESOLVED_PATH);
			listening = true;
		}

		App.conStatus.conMng = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		App.folderHandler.cacheMng = cacheMng;
		App.uploadHandler.context = this;
		App.uploadHandler.cacheMng = cacheMng;
		App.uploadHandler.listNavigation = this;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		App.thumbHandler.width = metrics.widthPixels / 4;
		App.thumbHandler.height = metrics.widthPixels / 4;
		App.mediaHandler.setNavagation(this);
		App.playlistHandler.setDisply(this);

		if (promtLogin()) {
			showLogin();
		} else {
			new Thread() {
				@Override
				public void run() {
					loginSuccess(new FlowEvent(this));
				}
			}.start();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (flipper != null && flipper.getChildCount() > 1) {
				back();
				return false;
			} else {
				unbindService(cacheConn);
				finish();
				return false;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs on a worker thread, after a typed login or with the saved one.
	 */
	@Override
	protected void loginSuccess(FlowEvent evt) {
		FlowController flow = FlowController.getFlowController();

		if (!DesktopHandler.hasIcons()) {
			Thread types = new SettingsHandler().extractDesktopData();
			if (types != null) {
				types.start();
			}
		}

		// start extracting drives if existing and if not currently doing so
		if (DriveHandler.drivesExistsInDB() && !flow.isDrivesExtracted()) {
			App.drives.extractDrives();
		}

		synchronized (Core.class) {
			desktopPending = true;
			if (homeReady) {
				showDesktop();
			}
		}
	}

	/**
	 * Posts the desktop page: the drives with their space and the desktop icons.
	 */
	void showDesktop() {
		desktopPending = false;
		callBack.post(new Runnable() {
			@Override
			public void run() {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if (flipper.getChildCount() > 0) {
					flipper.removeAllViews();
				}
				View desktop = inflater.inflate(R.layout.desktop, flipper, false);
				flipper.addView(desktop);
				initToolbar((ViewGroup) ((ViewStub) desktop.findViewById(R.id.list_toolbar_stub)).inflate(), FlowController.DESKTOP_VIEW);
				App.drives.generateDesktopDrives(Core.this);
				App.desktop.generateDesktopIcons(Core.this);
				FlowController.getFlowController().setCurrentActiveView(FlowController.DESKTOP_VIEW);
			}
		});
	}

	/**
	 * A typed login initializes the home drive again from the login reply.
	 */
	@Override
	void doLogin(String username, String password) {
		synchronized (Core.class) {
			homeReady = false;
		}
		super.doLogin(username, password);
	}

	@Override
	protected void signUpSuccess(String username, String password) {
		doLogin(username, password);
	}

	void showInAppBillingView() {
	}

	/**
	 * The folder page is built once the path resolves (resolvedPathFlowEvent); resolving may load
	 * folders from the server, so it runs on a worker thread.
	 */
	public void openFolder(final String path, Long folderId) {
		if (folderCallBacks.get(path) == null) {
			folderCallBacks.put(path, new FolderRunnable(path));
			new Thread() {
				@Override
				public void run() {
					App.pathHandler.resolvePath(path);
				}
			}.start();
		}
	}

	public void openFile(CloudFile file) {
		Integer type = typeOf(file);
		if (type == null) {
			downloadFile(file);
		} else {
			openMedia(file, type);
		}
	}

	public void showFavoritesResult() {
	}

	public void showWebsharesResult() {
	}

	/**
	 * Downloads the file and hands it to a viewer.
	 */
	public void downloadFile(final CloudFile file) {
		ProgressDialog progress = ProgressDialog.show(this, "Downloading", file.h1 != null ? file.h1 : file.name, true, false);
		new DownloadAsyncTask() {
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if (downloadedFile != null && downloadedFile.exists()) {
					viewFile(downloadedFile, file.stringType);
				} else {
					ErrorHandler.report(ErrorHandler.ERROR_SYNC_FILE_FAILED);
				}
			}
		}.execute(file, cacheMng, progress);
	}

	void viewFile(File file, String mimeType) {
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(Uri.fromFile(file), mimeType);
		view.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(view);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "No suitable application found to open that file", Toast.LENGTH_LONG).show();
		}
	}

	public void deleteResult(int result, boolean isFolder, int what) {
	}

	public void deleteResult(int result, boolean isFolder, long what) {
	}

	/**
	 * Result code 2 is a file rename, 3 a folder rename; a null name means it failed.
	 */
	public void renameResult(String newName, int result) {
		if (newName == null) {
			Toast.makeText(this, "Couldn't rename " + pendingItem.h1, Toast.LENGTH_LONG).show();
		} else {
			FileListAdapter adapter = adapterOf(pendingPage);
			adapter.renameItem(pendingItem.id, pendingName, pendingItem.type);
			if (pendingItem instanceof CloudFile) {
				((CloudFile) pendingItem).name = pendingName;
			}
			adapter.notifyDataSetChanged();
		}
		pendingItem = null;
	}

	/**
	 * A folder id of 0 means the folder was not created.
	 */
	public void createFolderResult(Long folderId, String name) {
		if (folderId == 0) {
			Toast.makeText(this, "Couldn't create the folder " + name, Toast.LENGTH_LONG).show();
			return;
		}
		Path path = (Path) pendingPage.getTag();
		App.folderHandler.addFolderDB(name, folderId, path.folder, path.path);
		FileListAdapter adapter = adapterOf(pendingPage);
		adapter.addFolder(folderId, name, path.path);
		adapter.notifyDataSetChanged();
	}

	public void createWebShareResult(ListItem selectedListItem, int resultCode) {
	}

	public void createFavoriteResult(String name) {
	}

	public void showSettings() {
	}

	public void showUploadManager() {
	}

	/**
	 * MediaHandler's fetch of a track: (true, title, message) shows a dialog; (false,
	 * "MusicService", action) closes it and sends the action to the music service; (false, null,
	 * null) only closes it. Called from worker threads too.
	 */
	public void showProgress(final boolean taskDone, final String header, final String description) {
		callBack.post(new Runnable() {
			public void run() {
				if (taskDone) {
					mediaProgress = ProgressDialog.show(Core.this, header, description, true, false);
					return;
				}
				if (mediaProgress != null) {
					mediaProgress.dismiss();
					mediaProgress = null;
				}
				if ("MusicService".equals(header)) {
					musicAction(description);
				}
			}
		});
	}

	/**
	 * HELP comes with the desktop cell clicked: the Help document is downloaded and opened.
	 */
	public void listNavigationOption(int command, Object data) {
		if (command == HELP) {
			GridView grid = (GridView) flipper.findViewById(R.id.desktop_icon_grid);
			ListItem help = (ListItem) grid.getAdapter().getItem(grid.getPositionForView((View) data));
			downloadFile(App.fileListHandler.createFileFromExternal(help, App.homeFolderId));
		}
	}

	public void cameraFunction(int action) {
	}

	public void addFile(CloudFile cf, Long oldFolderId) {
	}

	public void refreshThisFolder(Long folderId, String path) {
	}

	public ViewFlipper returnFlipper() {
		return flipper;
	}

	public void openWebshare(long id, String path) {
	}

	public void openFavorite(long id, String path) {
	}

	public Activity getActivity() {
		return this;
	}

	/**
	 * Drive.init throws this once the home drive's folder XML is cached.
	 */
	public void folderXmlFlowEvent(FlowEvent flowEvent) {
		synchronized (Core.class) {
			homeReady = true;
			if (desktopPending) {
				showDesktop();
			}
		}
	}

	/**
	 * The next page of a file list: FileListAdapter has already counted its currentPage up.
	 */
	public void getNextPage(FlowEvent flowEvent) {
		if (flowEvent != null && flowEvent.getSource() instanceof FileListAdapter) {
			final FileListAdapter adapter = (FileListAdapter) flowEvent.getSource();
			new Thread() {
				@Override
				public void run() {
					final FileListHandler page = loadFilePage(adapter.folderId, adapter.currentPage);
					callBack.post(new Runnable() {
						public void run() {
							adapter.addFiles(page.fileList);
							adapter.setTotalResults(page.totalResults, adapter.getCloudFiles().size());
							adapter.notifyDataSetChanged();
						}
					});
				}
			}.start();
		} else if (flowEvent != null && flowEvent.eventType == 7) {
			nextImages((GalleryAdapter) flowEvent.getSource());
		} else if (flowEvent == null) {
			nextSongs();
		}
	}

	/**
	 * Runs on the thread that resolved the path: loads the first page of files there, then posts
	 * the page waiting for this path.
	 */
	public void resolvedPathFlowEvent(FlowEvent flowEvent) {
		FolderRunnable runObj = (FolderRunnable) folderCallBacks.get(flowEvent.path.path);
		if (runObj != null) {
			LogHelper.d("recieved event in core", "RunObj:" + runObj.path);
			runObj.resolved = flowEvent.path;
			if (flowEvent.path.getType() == 1) {
				runObj.files = loadFilePage(flowEvent.path.folder.folderId, 1);
			}
			callBack.post(runObj);
		}
	}

	/**
	 * One page of 20 files of a folder, with the total count; offline, the cached files.
	 */
	FileListHandler loadFilePage(long folderId, int page) {
		FileListHandler handler = new FileListHandler();
		byte[] doc = cacheMng.loadDocument(CacheService.FILELISTING_EVENT, folderId, null, null, page, false, null, "title", null);
		if (doc != null) {
			handler.extractFilesFromXMLStore(doc, true);
		} else {
			handler.fileList = page == 1 ? FileListHandler.loadFilesFromDB(folderId) : new ArrayList<CloudFile>();
			handler.totalResults = handler.fileList.size();
		}
		return handler;
	}

	public class FolderRunnable implements Runnable {

		private final String path;
		public Path resolved;
		FileListHandler files;

		public FolderRunnable(String path) {
			this.path = path;
		}

		@Override
		public void run() {
			folderCallBacks.remove(this.path);

			if (resolved.getType() == 1) {
				showFolderPage(resolved, files, FlowController.FOLDER_VIEW);
			} else {
				ErrorHandler.report(ErrorHandler.ERROR_NOT_FOUND);
			}
		}
	}

	/**
	 * Pushes a folder page: its subfolders, then the first page of its files. The page's tag is
	 * its Path.
	 */
	ListView showFolderPage(Path resolved, FileListHandler files, int viewId) {
		ViewGroup page = (ViewGroup) inflater.inflate(R.layout.file_listing, flipper, false);
		page.setTag(resolved);
		initToolbar((ViewGroup) ((ViewStub) page.findViewById(R.id.list_toolbar_stub)).inflate(), viewId);
		((TextView) page.findViewById(R.id.file_listing_name)).setText(resolved.folder.folderName);

		ArrayList<ListItem> items = viewId == FlowController.FOLDER_VIEW ? FolderHandler.getFileListingFolders(resolved) : new ArrayList<ListItem>();
		items.addAll(files.fileList);
		FileListHandler.checkEmptyFilelisting(items);

		flipper.addView(page);
		flipper.setDisplayedChild(flipper.getChildCount() - 1);
		FlowController.getFlowController().setCurrentActiveView(viewId);

		ViewGroup driveBar = (ViewGroup) ((ViewStub) page.findViewById(R.id.list_drive_stub)).inflate();
		App.drives.setDesktopDriveRow(driveBar, PathHandler.getDriveName(resolved.path), items.size());

		ListView itemList = (ListView) page.findViewById(R.id.item_list);
		FileListAdapter adapter = new FileListAdapter(this, items, this);
		adapter.setFolderId(resolved.folder.folderId);
		adapter.setTotalResults(files.totalResults, files.fileList.size());
		itemList.setAdapter(adapter);
		registerForContextMenu(itemList);
		App.thumbHandler.setQueue(resolved.folder.folderId);
		return itemList;
	}

	/**
	 * The FileListAdapter of a page, or null on pages without one.
	 */
	FileListAdapter adapterOf(View page) {
		View list = page == null ? null : page.findViewById(R.id.item_list);
		if (list instanceof ListView && ((ListView) list).getAdapter() instanceof FileListAdapter) {
			return (FileListAdapter) ((ListView) list).getAdapter();
		}
		return null;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v instanceof ListView && ((ListView) v).getAdapter() instanceof PlayListAdapter) {
			songMenu(menu, v, menuInfo);
			return;
		}
		contextPage = flipper.getCurrentView();
		FileListAdapter adapter = adapterOf(contextPage);
		if (adapter == null || !(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
			return;
		}
		contextItem = (ListItem) adapter.getSelectedOnLongClickItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		adapter.selectedOnLongClick = null;
		menu.setHeaderTitle(contextItem.h1);
		if (!contextItem.dirEmpty) {
			if (contextItem.type == 2) {
				menu.add(0, MENU_DOWNLOAD, 0, "Download");
			}
			menu.add(0, MENU_RENAME, 0, "Rename");
			menu.add(0, MENU_DELETE, 0, "Delete");
		}
		menu.add(0, MENU_NEW_FOLDER, 0, "New folder");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DOWNLOAD:
			downloadFile((CloudFile) contextItem);
			return true;
		case MENU_RENAME:
			askName("Rename", contextItem.h1, MENU_RENAME);
			return true;
		case MENU_DELETE:
			delete(contextPage, contextItem);
			return true;
		case MENU_NEW_FOLDER:
			askName("New folder", "", MENU_NEW_FOLDER);
			return true;
		case MENU_REMOVE_SONG:
			App.mediaHandler.removeItem(contextSong);
			return true;
		case MENU_NEW_PLAYLIST:
			showPlaylistPage();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Asks for a name, then renames the context item or creates a folder on the context page.
	 */
	void askName(String title, String name, final int action) {
		final EditText field = new EditText(this);
		field.setSingleLine(true);
		field.setText(name);
		new AlertDialog.Builder(this).setTitle(title).setView(field)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						String newName = field.getText().toString().trim();
						if (action == MENU_RENAME) {
							rename(contextPage, contextItem, newName);
						} else {
							createFolder(contextPage, newName);
						}
					}
				}).setNegativeButton("Cancel", null).show();
	}

	void rename(View page, ListItem item, String name) {
		FileListAdapter adapter = adapterOf(page);
		Path path = (Path) page.getTag();
		boolean valid = name.length() > 0 && (item.type == 1 ? App.folderHandler.testFolderName(name.toLowerCase(), adapter.getItems())
				: App.fileListHandler.testFileName(name.toLowerCase(), adapter.getCloudFiles()));
		if (!valid) {
			Toast.makeText(this, "The name " + name + " can't be used here.", Toast.LENGTH_LONG).show();
			return;
		}
		pendingPage = page;
		pendingItem = item;
		pendingName = name;
		if (item.type == 1) {
			App.folderHandler.renameFolderAsync(path.folder, item.id, name, this);
		} else {
			App.fileListHandler.renameFile(path.folder.folderId, item.id, name, this);
		}
	}

	void createFolder(View page, String name) {
		FileListAdapter adapter = adapterOf(page);
		if (name.length() == 0 || !App.folderHandler.testFolderName(name.toLowerCase(), adapter.getItems())) {
			Toast.makeText(this, "The name " + name + " can't be used here.", Toast.LENGTH_LONG).show();
			return;
		}
		pendingPage = page;
		App.folderHandler.createFolderAsync(((Path) page.getTag()).folder.folderId, name, this);
	}

	/**
	 * Deletes through CacheServiceAsync; cacheResults gets the page back as the task's param.
	 */
	void delete(View page, ListItem item) {
		CacheServiceAsync task = new CacheServiceAsync();
		task.cacheMng = cacheMng;
		task.setCaller(this);
		if (item.type == 1) {
			task.execute(CacheServiceAsync.DELETEFOLDER, item, ((Path) page.getTag()).folder.folderId, page);
		} else {
			task.execute(CacheServiceAsync.DELETEDOCUMENT, item, page);
		}
	}

	public void notifyDataChange(String id, String path, String action, String oldName, String newName) {
	}

	public void uploadAllPhotos(boolean wasPaused, boolean compress) {
	}

	/**
	 * Shows the media page for App.mediaHandler's list, or refreshes it when it is the page shown.
	 * The page serves songs and videos alike, so openVideos changes nothing here.
	 */
	public void showMedia(boolean openVideos) {
		View page = flipper.getCurrentView();
		if (page == null || page.getId() != R.id.media_page) {
			page = inflater.inflate(R.layout.media_player, flipper, false);
			String[] actions = { "TOGGLE_PLAYBACK", "SKIP", "REWIND", "STOP" };
			int[] buttons = { R.id.resumebutton, R.id.media_skip, R.id.media_rewind, R.id.media_stop };
			for (int i = 0; i < buttons.length; i++) {
				final String action = MUSIC_ACTION + actions[i];
				page.findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						musicAction(action);
					}
				});
			}
			ListView songs = (ListView) page.findViewById(R.id.media_list);
			App.mediaHandler.playAdapter = new PlayListAdapter(this);
			songs.setAdapter(App.mediaHandler.playAdapter);
			registerForContextMenu(songs);
			pushPage(page, FlowController.MEDIA_VIEW);
		}
		App.mediaHandler.setDisplayObjects((RelativeLayout) page);
		App.mediaHandler.playAdapter.notifyDataSetChanged();
	}

	public boolean allThumbs(ArrayList<ListItem> imageList) {
		return false;
	}

	/**
	 * Wires the toolbar's tabs, marks the one of the page shown and fills its update badges.
	 */
	public void initToolbar(ViewGroup layout, int selectedViewId) {
		if (selectedViewId == FlowController.FOLDER_VIEW) {
			selectedViewId = FlowController.DESKTOP_VIEW;
		} else if (selectedViewId == FlowController.FAVORITES_VIEW_SUBFOLDER) {
			selectedViewId = FlowController.FAVORITES_VIEW;
		} else if (selectedViewId == FlowController.WEBSHARES_VIEW_SUBFOLDER) {
			selectedViewId = FlowController.WEBSHARES_VIEW;
		}
		for (int i = 0; i < TOOLBAR_TABS.length; i++) {
			final int viewId = TOOLBAR_VIEWS[i];
			View tab = layout.findViewById(TOOLBAR_TABS[i]);
			tab.setSelected(viewId == selectedViewId);
			tab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openTab(viewId);
				}
			});
		}
		App.updateHandler.reloadBadges((TextView) layout.findViewById(R.id.fav_update_count), (TextView) layout.findViewById(R.id.web_update_count));
	}

	/**
	 * Opens the page of a toolbar tab; the desktop is the flipper's first child.
	 */
	void openTab(int viewId) {
		switch (viewId) {
		case FlowController.DESKTOP_VIEW:
			while (flipper.getChildCount() > 1) {
				back();
			}
			break;
		}
	}

	public void setAdapter(FileListAdapter adapter) {
	}

	public ViewFlipper getFlipper() {
		return flipper;
	}

	public LayoutInflater getInflater() {
		return inflater;
	}

	public void cacheError(String error, Exception exception, String xml) {
		ErrorHandler.report(ErrorHandler.ERROR_DELETE_FAILED);
	}

	/**
	 * A deleted document or folder: the action, the item and the page it was on.
	 */
	public void cacheResults(Object... results) {
		ListItem item = (ListItem) results[1];
		View page = (View) results[2];
		FileListAdapter adapter = adapterOf(page);
		adapter.removeItem(item.id, item.type);
		if (CacheServiceAsync.DELETEDOCUMENT.equals(results[0])) {
			FileListHandler.removeFileFromCache(item.id);
		} else {
			App.folderHandler.removeSubFolder(((Path) page.getTag()).folder, item.id);
		}
		FileListHandler.checkEmptyFilelisting(adapter.getItems());
		adapter.notifyDataSetChanged();
	}

	/**
	 * Music-service actions (MediaHandler, MusicIntentReceiver and the media page's buttons).
	 */
	private static final String MUSIC_ACTION = "com.qualerel.android.services.musicplayer.action.";
	/**
	 * Context menu items of the song lists (the media page and the new playlist's page).
	 */
	private static final int MENU_REMOVE_SONG = 5;
	private static final int MENU_NEW_PLAYLIST = 6;
	/**
	 * The song whose context menu is open, and MediaHandler's track dialog.
	 */
	private int contextSong;
	private ProgressDialog mediaProgress;

	/**
	 * The TYPE_ constant of the file's type name, or null when no viewer of ours handles it.
	 */
	Integer typeOf(CloudFile file) {
		return handledSystemTypes.get(SettingsHandler.getTypeNameFromDB(file.typeId));
	}

	ArrayList<CloudFile> filesOfType(ArrayList<CloudFile> files, int type) {
		ArrayList<CloudFile> found = new ArrayList<CloudFile>();
		for (CloudFile file : files) {
			if (Integer.valueOf(type).equals(typeOf(file))) {
				found.add(file);
			}
		}
		return found;
	}

	/**
	 * The pages of 20 that the files loaded on a list came in; the list's own currentPage counts a
	 * page it has asked for before it arrives.
	 */
	static int pagesOf(ArrayList<CloudFile> files) {
		return (files.size() + 19) / 20;
	}

	void openMedia(CloudFile file, int type) {
		switch (type) {
		case TYPE_IMAGE:
			showGallery(file);
			break;
		case TYPE_AUDIO:
			playSongs(file);
			break;
		case TYPE_VIDEO:
			showMedia(true);
			VideoView video = (VideoView) flipper.getCurrentView().findViewById(R.id.media_video);
			video.setVisibility(View.VISIBLE);
			App.mediaHandler.getSessionAndPlayAsync(file, video);
			break;
		case TYPE_PLAYLIST:
			// DownloadAsyncTask hands a playlist to PlaylistHandler.loadNewPlaylist, which calls showMedia.
			new DownloadAsyncTask().execute(file, cacheMng, ProgressDialog.show(this, "Downloading", file.name, true, false));
			break;
		case TYPE_YOUTUBE:
		case TYPE_BOOKMARK:
			String url = file.meta.get(type == TYPE_YOUTUBE ? "dc:videourl" : "dc:href");
			if (url != null) {
				sendOpenURLIntent(url);
			} else {
				downloadFile(file);
			}
			break;
		default:
			downloadFile(file);
		}
	}

	void pushPage(View page, int viewId) {
		flipper.addView(page);
		flipper.setDisplayedChild(flipper.getChildCount() - 1);
		FlowController.getFlowController().setCurrentActiveView(viewId);
	}

	/**
	 * The images loaded on the file list shown, in a gallery opened at the file; the gallery asks
	 * getNextPage for the folder's further pages.
	 */
	void showGallery(CloudFile file) {
		FileListAdapter list = adapterOf(flipper.getCurrentView());
		ArrayList<CloudFile> files = list.getCloudFiles();
		ArrayList<CloudFile> images = filesOfType(files, TYPE_IMAGE);
		GalleryAdapter adapter = new GalleryAdapter(this, new ArrayList<ListItem>(images));
		adapter.flow = this;
		adapter.folderId = list.folderId;
		adapter.totalResults = list.totalResults;
		adapter.currentPage = pagesOf(files);
		adapter.nonImageCount = files.size() - images.size();
		Gallery gallery = new Gallery(this);
		gallery.setAdapter(adapter);
		gallery.setSelection(images.indexOf(file));
		pushPage(gallery, FlowController.GALLERY_VIEW);
	}

	/**
	 * The gallery's next page of its folder: the images of the files of that page.
	 */
	void nextImages(final GalleryAdapter gallery) {
		if (gallery.imagePageEvent) {
			return;
		}
		gallery.imagePageEvent = true;
		new Thread() {
			@Override
			public void run() {
				final FileListHandler page = loadFilePage(gallery.folderId, gallery.currentPage + 1);
				final ArrayList<CloudFile> images = filesOfType(page.fileList, TYPE_IMAGE);
				callBack.post(new Runnable() {
					public void run() {
						gallery.nonImageCount += page.fileList.size() - images.size();
						gallery.addImages(images);
					}
				});
			}
		}.start();
	}

	/**
	 * Plays the songs loaded on the file list shown, from the file opened on, and shows the media
	 * page; further songs of the folder come page by page through getNextPage.
	 */
	void playSongs(CloudFile file) {
		View page = flipper.getCurrentView();
		FileListAdapter list = adapterOf(page);
		String path = page.getTag() instanceof Path ? ((Path) page.getTag()).path : null;
		ArrayList<CloudFile> files = list.getCloudFiles();
		ArrayList<CloudFile> songs = filesOfType(files, TYPE_AUDIO);
		// PlaylistHandler.createPlaylist writes each song's path relative to the playlist's folder.
		for (CloudFile song : songs) {
			if (path != null) {
				song.cloudPath = path + song.name;
			}
		}
		MediaHandler media = App.mediaHandler;
		media.setMedia(songs, songs.indexOf(file), null, path, list.folderId, FlowController.getFlowController().getCurrentActiveView());
		media.setFlow(this, pagesOf(files), list.folderId);
		media.totalResults = list.totalResults;
		media.nonMediaCount = files.size() - songs.size();
		showMedia(false);
		media.downloadFile(2);
	}

	/**
	 * MediaHandler's next page of its folder: the songs of that page, or null past the last one.
	 */
	void nextSongs() {
		final MediaHandler media = App.mediaHandler;
		new Thread() {
			@Override
			public void run() {
				final FileListHandler page = loadFilePage(media.folderId, media.currentPage + 1);
				final ArrayList<CloudFile> songs = filesOfType(page.fileList, TYPE_AUDIO);
				callBack.post(new Runnable() {
					public void run() {
						media.nonMediaCount += page.fileList.size() - songs.size();
						media.pageRecieved(page.fileList.isEmpty() ? null : songs);
						if (media.playAdapter != null) {
							media.playAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}.start();
	}

	void musicAction(String action) {
		startService(new Intent(action).setPackage(getPackageName()));
	}

	void songMenu(ContextMenu menu, View list, ContextMenu.ContextMenuInfo menuInfo) {
		contextSong = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		menu.setHeaderTitle(App.mediaHandler.getItem(contextSong).name);
		menu.add(0, MENU_REMOVE_SONG, 0, "Remove");
		if (list.getId() == R.id.media_list) {
			menu.add(0, MENU_NEW_PLAYLIST, 0, "New playlist");
		}
	}

	/**
	 * The name of a new playlist of the media page's songs; PlaylistHandler closes the page once the
	 * playlist is stored.
	 */
	void showPlaylistPage() {
		final View page = inflater.inflate(R.layout.playlist_name, flipper, false);
		ListView songs = (ListView) page.findViewById(R.id.item_list);
		songs.setAdapter(App.mediaHandler.playAdapter);
		registerForContextMenu(songs);
		page.findViewById(R.id.playlist_create_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				App.playlistHandler.createPlaylist(((EditText) page.findViewById(R.id.playlist_name_field)).getText().toString().trim(), Core.this);
			}
		});
		pushPage(page, FlowController.PLAYLIST_VIEW);
	}
}
