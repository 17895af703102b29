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
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.qualerel.android.adapters.FileListAdapter;
import com.qualerel.android.adapters.SyncAdapter;
import com.qualerel.android.asynctask.CacheServiceAsync;
import com.qualerel.android.asynctask.DownloadAsyncTask;
import com.qualerel.android.handlers.DesktopHandler;
import com.qualerel.android.handlers.DriveHandler;
import com.qualerel.android.handlers.ErrorHandler;
import com.qualerel.android.handlers.FileListHandler;
import com.qualerel.android.handlers.FolderHandler;
import com.qualerel.android.handlers.PathHandler;
import com.qualerel.android.handlers.SearchHandler;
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
import com.qualerel.android.objects.ViewSpinner;
import com.qualerel.android.services.CacheService;
import com.qualerel.android.viewcontroller.SyncDeviceViewController;
import com.qualerel.android.viewcontroller.SyncViewController;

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
	private static final int MENU_DEVICES = 5;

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
		downloadFile(file);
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

	public void showProgress(boolean taskDone, String header, String description) {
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
		wireSearch(page, resolved.folder.folderId);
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
		contextPage = flipper.getCurrentView();
		if (syncMenu(menu, v, menuInfo)) {
			return;
		}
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
			if (adapter.isSearch) {
				return;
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
		case MENU_DEVICES:
			new SyncDeviceViewController().showSyncDevices(this, this, App.syncHandler.lastSelectedMenuItem);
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

	public void showMedia(boolean openVideos) {
	}

	/**
	 * True when every item has a thumbnail: search results are then shown as a grid.
	 */
	public boolean allThumbs(ArrayList<ListItem> imageList) {
		for (ListItem item : imageList) {
			if (item.thumbId <= 0 && item.thumbnail == null) {
				return false;
			}
		}
		return !imageList.isEmpty();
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
		case FlowController.SYNC_VIEW:
			pushSpinner();
			new SyncViewController().showSync(this, this);
			break;
		case FlowController.SEARCH_VIEW:
			openSearch();
			break;
		}
	}

	/**
	 * Core finds a page's adapter on the page itself (adapterOf), so there is nothing to keep.
	 */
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
	 * Set by the search tab while it opens the home drive's root folder page, whose search field
	 * then takes the focus.
	 */
	private boolean searchOnOpen = false;

	/**
	 * Pushes the loading page; the page it loads for replaces it.
	 */
	void pushSpinner() {
		flipper.addView(ViewSpinner.getSpinner().showSpinner(this));
		flipper.setDisplayedChild(flipper.getChildCount() - 1);
	}

	/**
	 * The search tab focuses the search field of the folder page shown, or else opens the home
	 * drive's root folder page for it.
	 */
	void openSearch() {
		View field = flipper.getCurrentView().findViewById(R.id.search_text);
		if (field != null && field.getVisibility() == View.VISIBLE) {
			field.requestFocus();
		} else {
			searchOnOpen = true;
			openFolder("xios://", null);
		}
	}

	/**
	 * The search key (or enter) in a folder page's search field searches the folder and its
	 * subfolders; SearchViewController replaces the loading page with the results.
	 */
	void wireSearch(ViewGroup page, final long folderId) {
		final EditText field = (EditText) page.findViewById(R.id.search_text);
		field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
				if (!enter && actionId != EditorInfo.IME_ACTION_SEARCH) {
					return false;
				}
				String query = field.getText().toString().trim();
				if ((enter && event.getAction() != KeyEvent.ACTION_DOWN) || query.length() == 0) {
					return true;
				}
				pushSpinner();
				FlowController.getFlowController().setCurrentActiveView(FlowController.NO_VIEW);
				FlowController.getFlowController().setLoadingViewId(SearchHandler.LISTNAV_SEARCH);
				App.searchHandler.search(folderId, query, Core.this, Core.this);
				return true;
			}
		});
		if (searchOnOpen) {
			searchOnOpen = false;
			field.requestFocus();
		}
	}

	/**
	 * The synced folders list: a row's menu lists the devices that sync its folder.
	 */
	boolean syncMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (!(v instanceof ListView) || !(((ListView) v).getAdapter() instanceof SyncAdapter) || !(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
			return false;
		}
		ListItem item = (ListItem) ((ListView) v).getAdapter().getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		App.syncHandler.lastSelectedMenuItem = item.path;
		menu.setHeaderTitle(item.h1);
		menu.add(0, MENU_DEVICES, 0, "Devices");
		return true;
	}
}
