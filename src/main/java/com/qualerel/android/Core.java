package com.qualerel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.qualerel.android.adapters.FileListAdapter;
import com.qualerel.android.adapters.MultiImageUploadAdapter;
import com.qualerel.android.asynctask.CacheServiceAsync;
import com.qualerel.android.asynctask.DownloadAsyncTask;
import com.qualerel.android.asynctask.UploadAsyncTask;
import com.qualerel.android.handlers.DesktopHandler;
import com.qualerel.android.handlers.DriveHandler;
import com.qualerel.android.handlers.ErrorHandler;
import com.qualerel.android.handlers.FileListHandler;
import com.qualerel.android.handlers.FolderHandler;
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
import com.qualerel.android.services.UploadService;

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
		App.uploadHandler.loadCredentials(false);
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
		page.findViewById(R.id.file_listing_upload).setOnClickListener(uploadClick(page));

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

	public void showMedia(boolean openVideos) {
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
	 * Request codes of the camera and the file picker, answered in onActivityResult.
	 */
	static final int REQUEST_CAMERA = 1;
	static final int REQUEST_PICK_FILE = 2;
	/**
	 * The folder page that chosen files go to, and the image entry the camera writes into.
	 */
	private View uploadPage;
	private Uri cameraPhoto;

	View.OnClickListener uploadClick(final View page) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				showImageUpload(page);
			}
		};
	}

	/**
	 * Pushes the image page over a folder page: the device's images with check boxes, a button
	 * that uploads the checked ones into the folder and one that picks any other file.
	 */
	void showImageUpload(View page) {
		uploadPage = page;
		View images = inflater.inflate(R.layout.image_upload, flipper, false);
		final MultiImageUploadAdapter adapter = new MultiImageUploadAdapter(inflater);
		adapter.imagecursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID }, null, null, MediaStore.Images.Media._ID);
		adapter.count = adapter.imagecursor == null ? 0 : adapter.imagecursor.getCount();
		adapter.thumbnails = new Bitmap[adapter.count];
		adapter.thumbnailsselection = new boolean[adapter.count];
		adapter.arrPath = new String[adapter.count];
		adapter.setContext(this);
		adapter.setButton((Button) images.findViewById(R.id.image_upload_button));
		((GridView) images.findViewById(R.id.image_upload_grid)).setAdapter(adapter);
		images.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			public void onViewAttachedToWindow(View v) {
			}

			public void onViewDetachedFromWindow(View v) {
				if (adapter.imagecursor != null) {
					adapter.imagecursor.close();
				}
			}
		});
		images.findViewById(R.id.image_upload_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<String> paths = new ArrayList<String>();
				for (int i = 0; i < adapter.count; i++) {
					if (adapter.thumbnailsselection[i]) {
						paths.add(adapter.arrPath[i]);
					}
				}
				back();
				if (paths.size() > 0) {
					Path path = (Path) uploadPage.getTag();
					App.uploadHandler.uploadFilesBackground(paths, path.folder.folderId, path.path, Core.this, null);
				}
			}
		});
		images.findViewById(R.id.image_upload_other).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.setType("*/*");
				pick.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(pick, REQUEST_PICK_FILE);
			}
		});
		flipper.addView(images);
		flipper.setDisplayedChild(flipper.getChildCount() - 1);
		FlowController.getFlowController().setCurrentActiveView(FlowController.IMAGE_PAGE);
	}

	/**
	 * The camera's photo goes to the folder page showing; a picked file to the folder the image
	 * page was opened on.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CAMERA) {
			View page = flipper.getCurrentView();
			if (resultCode == RESULT_OK && page.getTag() instanceof Path) {
				Path path = (Path) page.getTag();
				App.uploadHandler.uploadFileBackground(pathOf(cameraPhoto), path.folder.folderId, path.path, this, System.currentTimeMillis());
			} else if (resultCode != RESULT_OK) {
				getContentResolver().delete(cameraPhoto, null, null);
			}
		} else if (requestCode == REQUEST_PICK_FILE) {
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				back();
				String file = pathOf(data.getData());
				if (file == null) {
					Toast.makeText(this, "That file can't be uploaded", Toast.LENGTH_LONG).show();
					return;
				}
				Path path = (Path) uploadPage.getTag();
				App.uploadHandler.uploadFileBackground(file, path.folder.folderId, path.path, this, null);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The file behind a picked uri: a content uri is looked up in its provider's data column.
	 */
	String pathOf(Uri uri) {
		if (!"content".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * Writes the queued and failed counts into the upload manager, as the upload task does.
	 */
	void showUploadStatus() {
		UploadAsyncTask task = App.uploadHandler.uploadAsyncTask;
		RelativeLayout manager = App.uploadHandler.upManager;
		((TextView) manager.findViewById(R.id.upload_status)).setText(task.uploadCount() > 0 ? task.uploadCount() + " Uploads Remaining" : "No active Uploads");
		((TextView) manager.findViewById(R.id.upload_error_status)).setText(task.isEmptyErrors() ? "No Failed Uploads" : task.uploadErrorCount() + " Failed Uploads");
		int errors = task.isEmptyErrors() ? View.INVISIBLE : View.VISIBLE;
		manager.findViewById(R.id.uploads_error_retry).setVisibility(errors);
		manager.findViewById(R.id.uploads_errror_clear).setVisibility(errors);
	}

	/**
	 * Queues the failed uploads again; a finished task can't run again, so the upload handler
	 * gives them a new one.
	 */
	void retryUploads() {
		UploadAsyncTask failed = App.uploadHandler.uploadAsyncTask;
		while (!failed.isEmptyErrors()) {
			UploadAsyncTask.UploadItem item = failed.uploadErrors().get(0);
			failed.removeFirstError();
			App.uploadHandler.uploadFileBackground(item.path, item.folderId, item.folderPath, this, item.date);
		}
		showUploadStatus();
	}

	/**
	 * An always-upload switch: stores the setting and has the upload service add or drop the
	 * camera's pictures (or videos) in the queue.
	 */
	CompoundButton.OnCheckedChangeListener uploadSwitch(final boolean video) {
		return new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				if (video) {
					App.uploadHandler.uploadAutomaticVideo = checked;
				} else {
					App.uploadHandler.uploadAutomatic = checked;
				}
				App.uploadHandler.storeUploadInfo();
				Intent change = new Intent(Core.this, UploadService.class).setAction(UploadService.ACTION_UPLOAD_CHANGE);
				change.putExtra("videoChange", Boolean.toString(video));
				startService(change);
			}
		};
	}

	/**
	 * The upload manager page: the queued and failed counts, retry and clear for the failed ones
	 * and the always-upload switches. The upload handler and its task write the counts into it.
	 */
	public void showUploadManager() {
		RelativeLayout manager = (RelativeLayout) inflater.inflate(R.layout.upload_manager, flipper, false);
		initToolbar((ViewGroup) ((ViewStub) manager.findViewById(R.id.list_toolbar_stub)).inflate(), FlowController.UPLOADMANAGER_VIEW);
		App.uploadHandler.upManager = manager;
		App.uploadHandler.uploadAsyncTask.upManager = manager;
		showUploadStatus();
		CheckBox photos = (CheckBox) manager.findViewById(R.id.always_upload_check);
		photos.setChecked(App.uploadHandler.uploadAutomatic);
		photos.setOnCheckedChangeListener(uploadSwitch(false));
		CheckBox videos = (CheckBox) manager.findViewById(R.id.always_upload_videos_check);
		videos.setChecked(App.uploadHandler.uploadAutomaticVideo);
		videos.setOnCheckedChangeListener(uploadSwitch(true));
		manager.findViewById(R.id.uploads_error_retry).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				retryUploads();
			}
		});
		manager.findViewById(R.id.uploads_errror_clear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				App.uploadHandler.uploadAsyncTask.clearErrors();
				showUploadStatus();
			}
		});
		flipper.addView(manager);
		flipper.setDisplayedChild(flipper.getChildCount() - 1);
		FlowController.getFlowController().setCurrentActiveView(FlowController.UPLOADMANAGER_VIEW);
	}

	/**
	 * The desktop's camera icon opens the pictures folder and calls this: the camera writes a
	 * photo into a new entry of the device's images, and onActivityResult uploads it to the
	 * folder then showing.
	 */
	public void cameraFunction(int action) {
		cameraPhoto = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhoto);
		try {
			startActivityForResult(capture, REQUEST_CAMERA);
		} catch (ActivityNotFoundException e) {
			getContentResolver().delete(cameraPhoto, null, null);
			Toast.makeText(this, "No camera application found", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A finished upload: the file joins the list of every page showing its folder.
	 */
	public void addFile(CloudFile cf, Long oldFolderId) {
		for (int i = 0; i < flipper.getChildCount(); i++) {
			FileListAdapter adapter = adapterOf(flipper.getChildAt(i));
			if (adapter != null && adapter.folderId == oldFolderId) {
				adapter.addFile(cf);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Uploads the camera's pictures and videos that are not yet in the camera folder.
	 */
	public void uploadAllPhotos(boolean wasPaused, boolean compress) {
		Intent all = new Intent(this, UploadService.class).setAction(UploadService.ACTION_UPLOADALL);
		all.putExtra("reUpload", "false");
		startService(all);
	}
}
