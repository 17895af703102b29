package com.qualerel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.qualerel.android.adapters.FavoriteAdapter;
import com.qualerel.android.adapters.FileListAdapter;
import com.qualerel.android.adapters.IntroductionAdapter;
import com.qualerel.android.asynctask.BaxideAsyncTask;
import com.qualerel.android.adapters.GalleryAdapter;
import com.qualerel.android.adapters.PlayListAdapter;
import com.qualerel.android.adapters.WebshareAdapter;
import com.qualerel.android.adapters.SyncAdapter;
import com.qualerel.android.adapters.MultiImageUploadAdapter;
import com.qualerel.android.asynctask.CacheServiceAsync;
import com.qualerel.android.asynctask.DownloadAsyncTask;
import com.qualerel.android.asynctask.UploadAsyncTask;
import com.qualerel.android.handlers.DesktopHandler;
import com.qualerel.android.handlers.DriveHandler;
import com.qualerel.android.handlers.ErrorHandler;
import com.qualerel.android.handlers.FileListHandler;
import com.qualerel.android.handlers.FolderHandler;
import com.qualerel.android.handlers.MediaHandler;
import com.qualerel.android.handlers.PathHandler;
import com.qualerel.android.handlers.SearchHandler;
import com.qualerel.android.handlers.SettingsHandler;
import com.qualerel.android.helpers.InAppBillingCloudMe;
import com.qualerel.android.helpers.Baxide;
import com.qualerel.android.handlers.SharePathHandler;
import com.qualerel.android.handlers.SyncHandler;
import com.qualerel.android.handlers.UpdateHandler;
import com.qualerel.android.handlers.WebshareHandler;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.helpers.SDCardHelper;
import com.qualerel.android.helpers.SQLiteHelper;
import com.qualerel.android.interfaces.CacheAsyncCaller;
import com.qualerel.android.interfaces.DisplayInterface;
import com.qualerel.android.interfaces.FlowListener;
import com.qualerel.android.interfaces.ListNavigation;
import com.qualerel.android.interfaces.ViewInterface;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.objects.Favorite;
import com.qualerel.android.objects.FlowEvent;
import com.qualerel.android.objects.Folder;
import com.qualerel.android.objects.ListItem;
import com.qualerel.android.objects.Path;
import com.qualerel.android.objects.ViewSpinner;
import com.qualerel.android.services.CacheService;
import com.qualerel.android.viewcontroller.InAppBillingViewController;
import com.qualerel.android.objects.WebShare;
import com.qualerel.android.viewcontroller.InviteViewController;
import com.qualerel.android.services.GCMIntentService;
import com.qualerel.android.viewcontroller.SyncDeviceViewController;
import com.qualerel.android.viewcontroller.SyncViewController;
import com.qualerel.android.services.UploadService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's main activity: the login, the desktop and every page the app shows, kept as a stack
 * of children in the flipper.
 */
public class Core extends ViewActivity implements ListNavigation, FlowListener, DisplayInterface, ViewInterface, CacheAsyncCaller {

	/**
	 * Tabs of the toolbar and the page each one opens.
	 */
	private static final int[] TOOLBAR_TABS = { R.id.toolbar_desktop, R.id.toolbar_favorites, R.id.toolbar_webshares, R.id.toolbar_sync, R.id.toolbar_search };
	/**
	 * This is indexed in step with TOOLBAR_TABS, so the two arrays must keep the same length and
	 * order.
	 */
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
	 * Set by loginSuccess on a user's first login; the desktop then shows the introduction.
	 */
	private boolean introPending = false;

	/**
	 * Context menu items: of the file and folder lists; of the favorites list; of a synced
	 * folder; of the song lists (the media page and the new playlist's page); for web shares (a
	 * new one from a file or folder, and a share row's own; the share-link items are the
	 * R.id.share_* ids).
	 */
	private static final int MENU_DOWNLOAD = 1;
	/**
	 * These small ids cannot meet the R.id share-link ids, because app resource ids are far
	 * larger. The share links therefore fall through the switch in onContextItemSelected.
	 */
	private static final int MENU_RENAME = 2;
	private static final int MENU_DELETE = 3;
	private static final int MENU_NEW_FOLDER = 4;
	private static final int MENU_REMOVE_FAVORITE = 5;
	private static final int MENU_DEVICES = 6;
	private static final int MENU_REMOVE_SONG = 7;
	private static final int MENU_NEW_PLAYLIST = 8;
	private static final int MENU_CREATE_SHARE = 9;
	private static final int MENU_EDIT_SHARE = 10;
	private static final int MENU_DELETE_SHARE = 11;
	private static final int MENU_INVITE = 12;
	private static final int MENU_SHARE_LINK = 13;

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
		// Every service connection runs startup again. Without this guard each listener and the
		// push receiver would be added once more, and each event would reach this activity several
		// times.
		if (!listening) {
			flow.registerFlowListener(this, FlowController.PAGINATION_EVENT);
			flow.registerFlowListener(this, FlowController.FOLDERXML_PARSED_EVENT);
			flow.registerFlowListener(this, FlowController.RESOLVED_PATH);
			LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(GCMIntentService.ACTION_PUSH_EVENT));
			listening = true;
		}

		App.conStatus.conMng = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		App.folderHandler.cacheMng = cacheMng;
		App.uploadHandler.context = this;
		App.uploadHandler.cacheMng = cacheMng;
		App.uploadHandler.listNavigation = this;
		App.webshareHandler.setContext(this);
		App.uploadHandler.loadCredentials(false);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Thumbnails are square and a quarter of the screen width: 720 pixels give 180 by 180.
		App.thumbHandler.width = metrics.widthPixels / 4;
		App.thumbHandler.height = metrics.widthPixels / 4;
		App.mediaHandler.setNavagation(this);
		App.playlistHandler.setDisply(this);

		loginOrContinue();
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

		if (App.uploadHandler.firstLogin()) {
			introPending = true;
		}
		// The billing helper is set up on the UI thread, while this method runs on a worker.
		callBack.post(new Runnable() {
			@Override
			public void run() {
				setupBilling();
			}
		});

		// loginSuccess runs on a worker thread and folderXmlFlowEvent may come on another, in
		// either order. Both take the lock on Core.class, since homeReady is static, and whichever
		// of the two comes second shows the desktop. So the desktop is posted once, and only when
		// the login and the home drive are both in.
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
		// This is cleared under the callers' lock before the page is posted, so a later
		// FOLDERXML_PARSED_EVENT for the same login finds nothing pending and posts no second
		// desktop.
		desktopPending = false;
		callBack.post(new Runnable() {
			@Override
			public void run() {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// This leaves the desktop as the flipper's only child, which openTab relies on.
				if (flipper.getChildCount() > 0) {
					flipper.removeAllViews();
				}
				View desktop = inflater.inflate(R.layout.desktop, flipper, false);
				flipper.addView(desktop);
				// A ViewStub can be inflated once, so each page inflates the toolbar of its own
				// layout.
				initToolbar((ViewGroup) ((ViewStub) desktop.findViewById(R.id.list_toolbar_stub)).inflate(), FlowController.DESKTOP_VIEW);
				App.drives.generateDesktopDrives(Core.this);
				// This must come after the drives are generated, because it walks their rows.
				attachBillingClick();
				App.desktop.generateDesktopIcons(Core.this);
				FlowController.getFlowController().setCurrentActiveView(FlowController.DESKTOP_VIEW);
				// The introduction is pushed over the desktop, so closing it shows the desktop.
				if (introPending) {
					introPending = false;
					showIntroduction();
				}
				// A share link received before login is followed only once the desktop is up.
				followShare();
				startUpdates();
			}
		});
	}

	/**
	 * A typed login initializes the home drive again from the login reply.
	 */
	@Override
	void doLogin(String username, String password) {
		synchronized (Core.class) {
			// This makes the desktop wait for the home drive of this login, not the one read
			// before it. logout clears the flag the same way.
			homeReady = false;
		}
		super.doLogin(username, password);
	}

	@Override
	protected void signUpSuccess(String username, String password) {
		doLogin(username, password);
	}

	void showInAppBillingView() {
		new InAppBillingViewController().showBillingView(this, this, this);
	}

	/**
	 * A new helper for each login, set up against the billing service; its IabHelper is kept in
	 * mHelper for onActivityResult.
	 */
	void setupBilling() {
		if (App.inAppBillingHelper != null) {
			App.inAppBillingHelper.removeHelper();
		}
		App.inAppBillingHelper = new InAppBillingCloudMe();
		App.inAppBillingHelper.setupHelper(this);
		mHelper = App.inAppBillingHelper.mHelper;
	}

	/**
	 * A tap on a desktop drive's space figure (the size text of its row) opens the purchase page;
	 * the rest of the row still opens the drive.
	 */
	void attachBillingClick() {
		BillingClickListener billing = new BillingClickListener(this);
		LinearLayout desktopDrives = (LinearLayout) flipper.findViewById(R.id.desktop_drives);
		for (int i = 0; i < desktopDrives.getChildCount(); i++) {
			// Each drive row's second child must be a column whose second child is the size text.
			// A row built any other way throws here.
			LinearLayout column = (LinearLayout) ((LinearLayout) desktopDrives.getChildAt(i)).getChildAt(1);
			column.getChildAt(1).setOnClickListener(billing);
		}
	}

	/**
	 * Pushes the introduction slides as a Gallery page; its close button removes the page.
	 */
	void showIntroduction() {
		// The adapter picks each slide by position, so the list only gives the count of seven.
		IntroductionAdapter intro = new IntroductionAdapter(this, new ArrayList<String>(Collections.nCopies(7, "")));
		Gallery gallery = new Gallery(this);
		intro.inflater = inflater;
		intro.flipper = flipper;
		intro.gallery = gallery;
		gallery.setAdapter(intro);
		flipper.addView(gallery);
		flipper.showNext();
	}

	/**
	 * The folder page is built once the path resolves (resolvedPathFlowEvent); resolving may load
	 * folders from the server, so it runs on a worker thread. A favorite's folders (",,/" links)
	 * go their own way.
	 */
	public void openFolder(final String path, Long folderId) {
		if (path.startsWith(",,/")) {
			openFavoriteFolder(path, folderId);
			return;
		}
		if (path.startsWith("../")) {
			openWebshareFolder(path, folderId);
			return;
		}
		// One resolve per path at a time: opening the same path again while it resolves starts no
		// second thread and pushes no second page.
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

	/**
	 * The favorites list is in: it replaces the loading page if that is still the one shown.
	 */
	public void showFavoritesResult() {
		FlowController flow = FlowController.getFlowController();
		View page = flipper.getCurrentView();
		// Both the flow and the page shown must still say LOADING_FAV. If the user has left the
		// loading page, the list does not replace whatever is shown now.
		if (FlowController.LOADING_FAV.equals(flow.getLoadingViewId()) && FlowController.LOADING_FAV.equals(page.getTag())) {
			flow.setLoadingViewId(null);
			flow.setCurrentActiveView(FlowController.FAVORITES_VIEW);
			ListView list = (ListView) page.findViewById(R.id.item_list);
			list.setAdapter(new FavoriteAdapter(this, new ArrayList<ListItem>(App.favoriteHandler.listing), this));
			registerForContextMenu(list);
		}
	}

	/**
	 * The listing is in: if the web-shares loading page is still showing, it becomes the list.
	 */
	public void showWebsharesResult() {
		FlowController flow = FlowController.getFlowController();
		if (flow.getCurrentActiveView() != FlowController.NO_VIEW || !FlowController.LOADING_WS.equals(flow.getLoadingViewId())) {
			return;
		}
		flow.setLoadingViewId(null);
		flow.setCurrentActiveView(FlowController.WEBSHARES_VIEW);
		websharePage = flipper.getCurrentView();
		ListView list = (ListView) websharePage.findViewById(R.id.item_list);
		list.setAdapter(new WebshareAdapter(this, new ArrayList<ListItem>(App.webshareHandler.loadWebshareListing()), this));
		registerForContextMenu(list);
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

	/**
	 * Result codes as BaxideAsyncTask names them; the boolean tells success. A removed favorite
	 * comes with its row in the favorites list, a folder deleted inside one with its row, a
	 * removed web share with its row in the web shares list.
	 */
	public void deleteResult(int result, boolean isFolder, int what) {
		if (result == BaxideAsyncTask.REMOVEWEBSHARE) {
			webshareDeleted(isFolder, what);
			return;
		}
		if (result != BaxideAsyncTask.REMOVEFAVORITE && result != BaxideAsyncTask.REMOVEFAVORITEFOLDER) {
			return;
		}
		// For favorites the boolean is the success flag: false means the remove failed, whatever
		// kind of item it was.
		if (!isFolder) {
			Toast.makeText(this, "Couldn't delete " + pendingItem.h1, Toast.LENGTH_LONG).show();
		} else if (result == BaxideAsyncTask.REMOVEFAVORITE) {
			((FavoriteAdapter) ((ListView) pendingPage.findViewById(R.id.item_list)).getAdapter()).removeItem(what);
		} else {
			// The row is looked up before favoriteItemDeleted removes it from the adapter.
			favoriteItemDeleted(adapterOf(pendingPage).getItems().get(what), favoriteId((Path) pendingPage.getTag()));
		}
	}

	/**
	 * A file deleted inside a favorite comes with the favorite's id.
	 */
	public void deleteResult(int result, boolean isFolder, long what) {
		if (result == BaxideAsyncTask.REMOVEFAVORITEFILE) {
			favoriteItemDeleted(pendingItem, what);
		}
	}

	/**
	 * Result code 2 is a file rename, 3 a folder rename; a null name means it failed.
	 */
	public void renameResult(String newName, int result) {
		if (newName == null) {
			Toast.makeText(this, "Couldn't rename " + pendingItem.h1, Toast.LENGTH_LONG).show();
		} else {
			FileListAdapter adapter = adapterOf(pendingPage);
			// The item is found by id and type. The file object takes the new name too, so later
			// downloads and media lists use it.
			adapter.renameItem(pendingItem.id, pendingName, pendingItem.type);
			if (pendingItem instanceof CloudFile) {
				((CloudFile) pendingItem).name = pendingName;
			}
			adapter.notifyDataSetChanged();
		}
		// This is cleared on success and on failure alike.
		pendingItem = null;
	}

	/**
	 * A folder id of 0 means the folder was not created.
	 */
	public void createFolderResult(Long folderId, String name) {
		// folderId must not be null, because the comparison with 0 unboxes it.
		if (folderId == 0) {
			Toast.makeText(this, "Couldn't create the folder " + name, Toast.LENGTH_LONG).show();
			return;
		}
		if (adapterOf(pendingPage).isFavorite) {
			favoriteFolderCreated(folderId, name);
			return;
		}
		Path path = (Path) pendingPage.getTag();
		App.folderHandler.addFolderDB(name, folderId, path.folder, path.path);
		FileListAdapter adapter = adapterOf(pendingPage);
		adapter.addFolder(folderId, name, path.path);
		adapter.notifyDataSetChanged();
		countItems(pendingPage);
	}

	/**
	 * The new share, or null when it was not created.
	 */
	public void createWebShareResult(ListItem selectedListItem, int resultCode) {
		if (selectedListItem == null) {
			Toast.makeText(this, "Couldn't create the web share", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "Created the web share " + selectedListItem.h1, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A null name means the web share is followed: the favorites are loaded again and shown.
	 * Otherwise it is the error's message.
	 */
	public void createFavoriteResult(String name) {
		if (name != null) {
			Toast.makeText(this, name, Toast.LENGTH_LONG).show();
			return;
		}
		App.favoriteHandler.clearFavorites();
		openTab(FlowController.FAVORITES_VIEW);
	}

	/**
	 * The settings page: update notifications on or off, and log out.
	 */
	public void showSettings() {
		View page = inflater.inflate(R.layout.settings, flipper, false);
		initToolbar((ViewGroup) ((ViewStub) page.findViewById(R.id.list_toolbar_stub)).inflate(), FlowController.SETTINGS_VIEW);
		CheckBox notifications = (CheckBox) page.findViewById(R.id.settings_notifications);
		notifications.setChecked(App.updateHandler.allowNotifications);
		notifications.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				App.updateHandler.notificationChange();
			}
		});
		page.findViewById(R.id.settings_logout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logout();
			}
		});
		pushPage(page, FlowController.SETTINGS_VIEW);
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

	/**
	 * Reads the first page of files of the open folder page again, if it shows this folder; its
	 * subfolders stay.
	 */
	public void refreshThisFolder(final Long folderId, String path) {
		final FileListAdapter adapter = adapterOf(flipper.getCurrentView());
		if (adapter == null || adapter.folderId != folderId) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				final FileListHandler page = loadFilePage(folderId, 1);
				callBack.post(new Runnable() {
					public void run() {
						ArrayList<ListItem> items = new ArrayList<ListItem>();
						// The folders shown stay, and the files are replaced by a fresh page 1.
						for (ListItem item : adapter.getItems()) {
							if (item.type == 1) {
								items.add(item);
							}
						}
						items.addAll(page.fileList);
						FileListHandler.checkEmptyFilelisting(items);
						// The total is paired with the count of files loaded, not with the
						// folders.
						adapter.setTotalResults(page.totalResults, page.fileList.size());
						adapter.replaceItems(items);
					}
				});
			}
		}.start();
	}

	public ViewFlipper returnFlipper() {
		return flipper;
	}

	/**
	 * Loads a share's folders and documents on a worker thread, then pushes its page.
	 */
	public void openWebshare(final long id, String path) {
		new Thread() {
			@Override
			public void run() {
				final ArrayList<ListItem> items = new ArrayList<ListItem>(App.webshareHandler.loadWebshare(id));
				callBack.post(new Runnable() {
					public void run() {
						showWebsharePage(items, null);
					}
				});
			}
		}.start();
	}

	/**
	 * Loads the favorite's folders and first files on a worker thread, then pushes its page; the
	 * page's path is the favorite's own link, of the form its subfolders' links have.
	 */
	public void openFavorite(final long id, final String path) {
		new Thread() {
			@Override
			public void run() {
				final ArrayList<ListItem> items = App.favoriteHandler.loadFavorite(id);
				// Every link of a favorite's subfolders starts with this prefix, so favoriteId
				// reads the id from any of them.
				final String link = ",,/http://" + Baxide.host + ":80/v1/users/" + CacheService.getUserIdFromDB() + "/favorites/" + id + "/webshare";
				callBack.post(new Runnable() {
					public void run() {
						if (items == null) {
							ErrorHandler.report(ErrorHandler.ERROR_SYNC_FILELISTING_FAILED);
							return;
						}
						Favorite favorite = App.favoriteHandler.getFavoriteById(id);
						// A missing favorite, or one with no folder id, gives 0.
						Long folderId = favorite == null || favorite.folderId == null ? 0L : favorite.folderId;
						showFavoritePage(App.pathHandler.getFavoritePath(folderId, link, path), new ArrayList<ListItem>(items), favorite == null ? 0 : favorite.totalResults);
					}
				});
			}
		}.start();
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
		// The events come from three sources: a FileListAdapter, an event of type 7 whose source
		// is a GalleryAdapter, or a null event for the song list.
		if (flowEvent != null && flowEvent.getSource() instanceof FileListAdapter) {
			final FileListAdapter adapter = (FileListAdapter) flowEvent.getSource();
			// The page and its tag are read on the UI thread before the worker starts. The page
			// shown may change meanwhile, and the counts still go to the page that asked.
			final View shown = flipper.getCurrentView();
			final Object tag = shown.getTag();
			new Thread() {
				@Override
				public void run() {
					// A favorite's list is fetched by offset, and any other list by page number.
					final FileListHandler page = adapter.isFavorite ? loadFavoritePage((Path) tag, adapter) : loadFilePage(adapter.folderId, adapter.currentPage);
					callBack.post(new Runnable() {
						public void run() {
							adapter.addFiles(page.fileList);
							adapter.setTotalResults(page.totalResults, adapter.getCloudFiles().size());
							adapter.notifyDataSetChanged();
							countItems(shown);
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
		// The key is the resolved path's string, so it must equal the string openFolder was called
		// with, or no page opens. With no entry the resolve was not started here, and the event is
		// ignored.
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
			// Removing the entry first lets the same path be opened again, even when it turns out
			// not to be a folder.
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
		// Rename, delete, create folder, upload, refresh and favoriteId all read the page's Path
		// from this tag.
		page.setTag(resolved);
		initToolbar((ViewGroup) ((ViewStub) page.findViewById(R.id.list_toolbar_stub)).inflate(), viewId);
		((TextView) page.findViewById(R.id.file_listing_name)).setText(resolved.folder.folderName);
		page.findViewById(R.id.file_listing_upload).setOnClickListener(uploadClick(page));

		// Only plain folder pages list subfolders here. A favorite's page starts empty and gets
		// its items afterwards.
		ArrayList<ListItem> items = viewId == FlowController.FOLDER_VIEW ? FolderHandler.getFileListingFolders(resolved) : new ArrayList<ListItem>();
		items.addAll(files.fileList);
		FileListHandler.checkEmptyFilelisting(items);

		pushPage(page, viewId);

		ViewGroup driveBar = (ViewGroup) ((ViewStub) page.findViewById(R.id.list_drive_stub)).inflate();
		// The drive bar counts folders and files together, as countItems does.
		App.drives.setDesktopDriveRow(driveBar, PathHandler.getDriveName(resolved.path), items.size());

		ListView itemList = (ListView) page.findViewById(R.id.item_list);
		FileListAdapter adapter = new FileListAdapter(this, items, this);
		adapter.setFolderId(resolved.folder.folderId);
		adapter.setTotalResults(files.totalResults, files.fileList.size());
		itemList.setAdapter(adapter);
		registerForContextMenu(itemList);
		// Thumbnails are queued for the folder now shown.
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
		// Song lists are handled before contextPage is set, so contextPage still names the page of
		// the last file or share item.
		if (v instanceof ListView && ((ListView) v).getAdapter() instanceof PlayListAdapter) {
			songMenu(menu, v, menuInfo);
			return;
		}
		// The menu's actions run on this page, even if the page shown changes before one is
		// picked.
		contextPage = flipper.getCurrentView();
		if (v instanceof ListView && ((ListView) v).getAdapter() instanceof WebshareAdapter) {
			webshareMenu(menu, (ListView) v, (AdapterView.AdapterContextMenuInfo) menuInfo);
			return;
		}
		if (favoritesMenu(menu, menuInfo)) {
			return;
		}
		if (syncMenu(menu, v, menuInfo)) {
			return;
		}
		FileListAdapter adapter = adapterOf(contextPage);
		if (adapter == null || !(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
			return;
		}
		contextItem = (ListItem) adapter.getSelectedOnLongClickItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		// This clears the adapter's long-click selection.
		adapter.selectedOnLongClick = null;
		menu.setHeaderTitle(contextItem.h1);
		// An empty folder's placeholder row only offers New folder.
		if (!contextItem.dirEmpty) {
			if (contextItem.type == 2) {
				menu.add(0, MENU_DOWNLOAD, 0, "Download");
			}
			// Search results offer only Download, and no New folder either.
			if (adapter.isSearch) {
				return;
			}
			menu.add(0, MENU_RENAME, 0, "Rename");
			menu.add(0, MENU_DELETE, 0, "Delete");
			menu.add(0, MENU_CREATE_SHARE, 0, "Create web share");
			if (adapter.isFavorite) {
				addShareLinks(menu, R.id.reshare_email, R.id.reshare_sms, R.id.reshare_facebook, R.id.reshare_twitter, R.id.reshare_googleplus);
			} else {
				addShareLinks(menu, R.id.subshare_email, R.id.subshare_sms, R.id.subshare_facebook, R.id.subshare_twitter, R.id.subshare_googleplus);
			}
		}
		menu.add(0, MENU_NEW_FOLDER, 0, "New folder");
		// A favorite's page keeps Delete, New folder and the share links, but not Rename or Create
		// web share.
		if (adapter.isFavorite) {
			menu.removeItem(MENU_RENAME);
			menu.removeItem(MENU_CREATE_SHARE);
		}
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
		case MENU_REMOVE_FAVORITE:
			removeFavorite(contextPage, contextItem);
			return true;
		case MENU_REMOVE_SONG:
			App.mediaHandler.removeItem(contextSong);
			return true;
		case MENU_NEW_PLAYLIST:
			showPlaylistPage();
			return true;
		case MENU_CREATE_SHARE:
		case MENU_EDIT_SHARE:
			askShare(contextItem, item.getItemId() == MENU_EDIT_SHARE);
			return true;
		case MENU_DELETE_SHARE:
			// The row index in the web shares list is what deleteResult later removes.
			App.webshareHandler.deleteShareAsync(contextItem.id, this, webshareAdapter().getItems().indexOf(contextItem));
			return true;
		case MENU_INVITE:
			new InviteViewController().showNewInviteView(this, this, this, contextItem.id, sharePassword(contextItem), contextItem.h1, null);
			return true;
		case MENU_DEVICES:
			new SyncDeviceViewController().showSyncDevices(this, this, App.syncHandler.lastSelectedMenuItem);
			return true;
		}
		// The share-link ids reach this point. A null intent means the id was not one of them, so
		// the activity's own handling gets it.
		Intent link = new SharePathHandler().shareItem(contextItem, item.getItemId());
		if (link != null) {
			shareLink(link);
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
		// Names are checked in lower case, so a name that differs from one already on the page
		// only in case is refused. Folders are checked against the page's items, files against its
		// files.
		boolean valid = name.length() > 0 && (item.type == 1 ? App.folderHandler.testFolderName(name.toLowerCase(), adapter.getItems())
				: App.fileListHandler.testFileName(name.toLowerCase(), adapter.getCloudFiles()));
		if (!valid) {
			Toast.makeText(this, "The name " + name + " can't be used here.", Toast.LENGTH_LONG).show();
			return;
		}
		// These hold one request at a time. Starting another rename or new folder before the
		// result comes in replaces them.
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
		if (adapter.isFavorite) {
			App.favoriteHandler.createFolderAsync(((Path) page.getTag()).folder.folderId, name, favoriteId((Path) page.getTag()), this);
			return;
		}
		App.folderHandler.createFolderAsync(((Path) page.getTag()).folder.folderId, name, this);
	}

	/**
	 * Deletes through CacheServiceAsync; cacheResults gets the page back as the task's param. On
	 * a favorite's page FavoriteHandler deletes, and deleteResult has the outcome.
	 */
	void delete(View page, ListItem item) {
		if (adapterOf(page).isFavorite) {
			deleteInFavorite(page, item);
			return;
		}
		CacheServiceAsync task = new CacheServiceAsync();
		task.cacheMng = cacheMng;
		task.setCaller(this);
		if (item.type == 1) {
			task.execute(CacheServiceAsync.DELETEFOLDER, item, ((Path) page.getTag()).folder.folderId, page);
		} else {
			task.execute(CacheServiceAsync.DELETEDOCUMENT, item, page);
		}
	}

	/**
	 * From UpdateHandler.handleUpdates, which hands on its own arguments in their order: the update
	 * type, the id of the folder that changed (here path), the changed subfolder, the document and
	 * its name.
	 */
	public void notifyDataChange(String id, String path, String action, String oldName, String newName) {
		// The folder id comes as text. A null or non-numeric value throws NumberFormatException.
		refreshThisFolder(Long.valueOf(path), null);
	}

	/**
	 * Shows the media page for App.mediaHandler's list, or refreshes it when it is the page shown.
	 * The page serves songs and videos alike, so openVideos changes nothing here.
	 */
	public void showMedia(boolean openVideos) {
		View page = flipper.getCurrentView();
		// The media page is found by its root id. When it is already shown it is refreshed, not
		// pushed again.
		if (page == null || page.getId() != R.id.media_page) {
			page = inflater.inflate(R.layout.media_player, flipper, false);
			// Actions and buttons pair by index, so actions must be at least as long as buttons.
			// For example, the skip button sends MUSIC_ACTION + "SKIP".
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
			// Each new media page gets a new adapter, which replaces MediaHandler's.
			App.mediaHandler.playAdapter = new PlayListAdapter(this);
			songs.setAdapter(App.mediaHandler.playAdapter);
			registerForContextMenu(songs);
			pushPage(page, FlowController.MEDIA_VIEW);
		}
		App.mediaHandler.setDisplayObjects((RelativeLayout) page);
		App.mediaHandler.playAdapter.notifyDataSetChanged();
	}

	/**
	 * True when every item has a thumbnail: search results are then shown as a grid.
	 */
	public boolean allThumbs(ArrayList<ListItem> imageList) {
		for (ListItem item : imageList) {
			// An item has no thumbnail when its thumbId is not positive and no bitmap is held.
			if (item.thumbId <= 0 && item.thumbnail == null) {
				return false;
			}
		}
		// An empty result list is not shown as a grid.
		return !imageList.isEmpty();
	}

	/**
	 * Wires the toolbar's tabs, marks the one of the page shown and fills its update badges.
	 */
	public void initToolbar(ViewGroup layout, int selectedViewId) {
		// Subpages mark the tab of the page they belong to.
		if (selectedViewId == FlowController.FOLDER_VIEW) {
			selectedViewId = FlowController.DESKTOP_VIEW;
		} else if (selectedViewId == FlowController.FAVORITES_VIEW_SUBFOLDER) {
			selectedViewId = FlowController.FAVORITES_VIEW;
		} else if (selectedViewId == FlowController.WEBSHARES_VIEW_SUBFOLDER) {
			selectedViewId = FlowController.WEBSHARES_VIEW;
		}
		for (int i = 0; i < TOOLBAR_TABS.length; i++) {
			// Each listener keeps its own copy of the view id.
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
			// The desktop is the flipper's first child, so popping down to one child shows it.
			while (flipper.getChildCount() > 1) {
				back();
			}
			break;
		case FlowController.FAVORITES_VIEW:
			showFavorites();
			break;
		case FlowController.WEBSHARES_VIEW:
			// Web shares open over the desktop, like favorites do.
			openTab(FlowController.DESKTOP_VIEW);
			showWebshares();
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
		// An emptied list gets the same empty-list handling as a freshly loaded one.
		FileListHandler.checkEmptyFilelisting(adapter.getItems());
		adapter.notifyDataSetChanged();
		countItems(page);
	}

	/**
	 * The drive bar follows the list of the folder page shown, counted as showFolderPage counts it.
	 */
	void countItems(View page) {
		FileListAdapter adapter = adapterOf(page);
		// The page must carry a FileListAdapter. The drive bar belongs to the page shown, and
		// favorite pages are not counted.
		if (page == flipper.getCurrentView() && !adapter.isFavorite) {
			App.drives.updateItemCount(adapter.getItems().size());
		}
	}

	/**
	 * The Favorites tab: the loading page, until showFavoritesResult has the list.
	 */
	void showFavorites() {
		openTab(FlowController.DESKTOP_VIEW);
		// This tag is what showFavoritesResult looks for on the page shown.
		pushSpinner().setTag(FlowController.LOADING_FAV);
		FlowController.getFlowController().setCurrentActiveView(FlowController.NO_VIEW);
		FlowController.getFlowController().setLoadingViewId(FlowController.LOADING_FAV);
		App.favoriteHandler.loadFavoriteListingAsync(this);
		// A listing already loaded is shown at once, without waiting for the async call.
		if (App.favoriteHandler.favoritesLoaded()) {
			showFavoritesResult();
		}
	}

	/**
	 * A favorite's page is a folder page in favorite mode; its folders are named for the
	 * subfolder pages they open.
	 */
	void showFavoritePage(Path resolved, ArrayList<ListItem> items, int totalResults) {
		FileListHandler files = new FileListHandler();
		files.fileList = new ArrayList<CloudFile>();
		FileListAdapter adapter = (FileListAdapter) showFolderPage(resolved, files, FlowController.FAVORITES_VIEW_SUBFOLDER).getAdapter();
		// Favorite mode is set after the page is built, because showFolderPage builds it as a
		// plain page.
		adapter.isFavorite = true;
		FileListHandler.checkEmptyFilelisting(items);
		adapter.replaceItems(items);
		adapter.setTotalResults(totalResults, items.size());
		// These names are what openFavoriteFolder gets back for the subfolder pages.
		nameFolders(items);
	}

	void nameFolders(ArrayList<ListItem> items) {
		for (ListItem item : items) {
			if (item.type == 1) {
				App.favoriteHandler.addFolderName(item.path, item);
			}
		}
	}

	/**
	 * A folder inside a favorite: its ",,/" link is fetched and parsed on a worker thread.
	 */
	void openFavoriteFolder(final String path, final Long folderId) {
		new Thread() {
			@Override
			public void run() {
				final byte[] doc = App.favoriteHandler.getFavorite(path);
				final FileListHandler files = new FileListHandler();
				// With no document nothing is parsed, and the null list reports the error on the
				// UI thread.
				final ArrayList<ListItem> items = doc == null ? null : App.favoriteHandler.extractFoldersFromXMLFavorite(doc);
				if (doc != null) {
					items.addAll(files.extractFilesFromXMLFavorite(doc, false));
				}
				callBack.post(new Runnable() {
					public void run() {
						if (items == null) {
							ErrorHandler.report(ErrorHandler.ERROR_SYNC_FILELISTING_FAILED);
							return;
						}
						showFavoritePage(App.pathHandler.getFavoritePath(folderId, path, App.favoriteHandler.getFolderName(path)), items, files.totalResults);
					}
				});
			}
		}.start();
	}

	/**
	 * The favorite's id is the path's ninth part, as the favorite upload reads it.
	 */
	static Long favoriteId(Path path) {
		return Long.valueOf(path.path.split("/")[8]);
	}

	/**
	 * The next page of a favorite's own listing, from the files and folders loaded so far; the
	 * total counts files only, as the adapter's pages do. Its subfolders have no further pages.
	 */
	FileListHandler loadFavoritePage(Path path, FileListAdapter adapter) {
		FileListHandler handler = new FileListHandler();
		handler.fileList = new ArrayList<CloudFile>();
		int offset = adapter.getCountAbsolute();
		// Only the favorite's own page, whose link ends in "/webshare", is paged. A subfolder gets
		// an empty page.
		byte[] doc = path.path.endsWith("/webshare") ? App.favoriteHandler.getFavoritePage(favoriteId(path), offset) : null;
		if (doc != null) {
			handler.fileList = handler.extractFilesFromXMLFavorite(doc, false);
			// The offset counts the folders and the files loaded, so offset minus files is the
			// folder count. For example, 5 folders and 20 files give an offset of 25, and 5 is
			// taken off the total.
			handler.totalResults -= offset - adapter.getCloudFiles().size();
		}
		return handler;
	}

	/**
	 * The favorites list's menu; false on other pages.
	 */
	boolean favoritesMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
		View list = contextPage.findViewById(R.id.item_list);
		if (!(list instanceof ListView) || !(((ListView) list).getAdapter() instanceof FavoriteAdapter)) {
			return false;
		}
		contextItem = (ListItem) ((ListView) list).getAdapter().getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		menu.setHeaderTitle(contextItem.h1);
		menu.add(0, MENU_REMOVE_FAVORITE, 0, "Remove favorite");
		addShareLinks(menu, R.id.favshare_email, R.id.favshare_sms, R.id.favshare_facebook, R.id.favshare_twitter, R.id.favshare_googleplus);
		return true;
	}

	void removeFavorite(View page, ListItem item) {
		pendingPage = page;
		pendingItem = item;
		FavoriteAdapter adapter = (FavoriteAdapter) ((ListView) page.findViewById(R.id.item_list)).getAdapter();
		App.favoriteHandler.removeFavoriteAsync(item.id, adapter.getItems().indexOf(item), this);
	}

	/**
	 * Deletes a folder or a file of a favorite's page; deleteResult gets the outcome.
	 */
	void deleteInFavorite(View page, ListItem item) {
		pendingPage = page;
		pendingItem = item;
		Path path = (Path) page.getTag();
		if (item.type == 1) {
			App.favoriteHandler.deleteFavoriteSubFolderAsync(favoriteId(path), path.folder.folderId, item.id, adapterOf(page).getItems().indexOf(item), this);
		} else {
			App.favoriteHandler.deleteFavoriteFileAsync(favoriteId(path), ((CloudFile) item).folder, item.id, this);
		}
	}

	/**
	 * Takes a deleted folder or file off the favorite's page; the favorite's cached listing is
	 * dropped.
	 */
	void favoriteItemDeleted(ListItem item, long favoriteId) {
		FileListAdapter adapter = adapterOf(pendingPage);
		adapter.removeItem(item.id, item.type);
		FileListHandler.checkEmptyFilelisting(adapter.getItems());
		adapter.notifyDataSetChanged();
		App.favoriteHandler.removeFavoriteCache(favoriteId);
	}

	void favoriteFolderCreated(Long folderId, String name) {
		FileListAdapter adapter = adapterOf(pendingPage);
		Path path = (Path) pendingPage.getTag();
		adapter.addFolder(folderId, name, path.path + "/");
		adapter.notifyDataSetChanged();
		// Every folder is named again, the new one included.
		nameFolders(adapter.getItems());
		// The cached listing is dropped, so the favorite is fetched again the next time it opens.
		App.favoriteHandler.removeFavoriteCache(favoriteId(path));
	}

	/**
	 * A web-share link's ADD_FAVORITE intent, once the desktop is up: follows the share.
	 */
	void followShare() {
		Intent intent = currentIntent;
		if (intent != null && "com.qualerel.android.ADD_FAVORITE".equals(intent.getAction())) {
			// The intent is cleared before the call, so a share link is followed once.
			currentIntent = null;
			App.favoriteHandler.createFavoriteAsync(intent.getStringExtra("com.qualerel.android.EXTRA_USERNAME"), intent.getStringExtra("com.qualerel.android.EXTRA_WEBSHARE_NAME"),
					intent.getStringExtra("com.qualerel.android.EXTRA_WEBSHARE_ID"), null, this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		currentIntent = intent;
		// Before the desktop exists, the intent waits for showDesktop.
		if (flipper.findViewById(R.id.desktop_page) != null) {
			followShare();
		}
	}

	/**
	 * Music-service actions (MediaHandler, MusicIntentReceiver and the media page's buttons).
	 */
	private static final String MUSIC_ACTION = "com.qualerel.android.services.musicplayer.action.";
	/**
	 * The song whose context menu is open, and MediaHandler's track dialog.
	 */
	private int contextSong;
	/**
	 * The dialog is only opened and closed inside posted runnables, on the UI thread.
	 */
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
			// typeOf may return null, and equals then returns false instead of throwing.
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
		// This rounds up: 0 files give 0 pages, 20 give 1, 21 give 2 and 45 give 3. A partly
		// filled last page counts as loaded, so the next page asked for is the one after it.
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
			// After showMedia the media page is the page shown.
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
			// These are the meta keys of the two types. Without the key, the file is downloaded
			// instead.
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
		// The gallery asks for currentPage + 1 next. With 45 files loaded that is page 4, since
		// page 3 already came in part-filled.
		adapter.currentPage = pagesOf(files);
		adapter.nonImageCount = files.size() - images.size();
		Gallery gallery = new Gallery(this);
		gallery.setAdapter(adapter);
		// If the file is not among the images, indexOf gives -1.
		gallery.setSelection(images.indexOf(file));
		pushPage(gallery, FlowController.GALLERY_VIEW);
	}

	/**
	 * The gallery's next page of its folder: the images of the files of that page.
	 */
	void nextImages(final GalleryAdapter gallery) {
		// A page already being fetched is not asked for again.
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
						// The non-images of the page are counted before its images are added.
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
		// The path is null on pages not tagged with a Path, and the songs' cloudPath then stays as
		// it was.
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
		// The play start is the file's index among the songs, or -1 if it is not one of them.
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
						// An empty page tells MediaHandler there are no more pages, while a page
						// with no songs gives it an empty list.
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
		// setPackage keeps the action inside this app.
		startService(new Intent(action).setPackage(getPackageName()));
	}

	void songMenu(ContextMenu menu, View list, ContextMenu.ContextMenuInfo menuInfo) {
		contextSong = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		menu.setHeaderTitle(App.mediaHandler.getItem(contextSong).name);
		menu.add(0, MENU_REMOVE_SONG, 0, "Remove");
		// Only the media page's list offers New playlist. The playlist page shares that list's
		// adapter.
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
		// Both pages share one adapter, so a song removed on one page is gone from the other as
		// well.
		songs.setAdapter(App.mediaHandler.playAdapter);
		registerForContextMenu(songs);
		page.findViewById(R.id.playlist_create_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				App.playlistHandler.createPlaylist(((EditText) page.findViewById(R.id.playlist_name_field)).getText().toString().trim(), Core.this);
			}
		});
		pushPage(page, FlowController.PLAYLIST_VIEW);
	}

	/**
	 * The web-shares list page, once its listing is in.
	 */
	private View websharePage;

	/**
	 * The web-shares tab: the loading page, which showWebsharesResult turns into the list.
	 */
	void showWebshares() {
		pushSpinner();
		FlowController.getFlowController().setCurrentActiveView(0);
		FlowController.getFlowController().setLoadingViewId(FlowController.LOADING_WS);
		// A non-null listing is already loaded and is shown at once.
		if (App.webshareHandler.loadWebshareListingAsync(this) != null) {
			showWebsharesResult();
		}
	}

	WebshareAdapter webshareAdapter() {
		return (WebshareAdapter) ((ListView) websharePage.findViewById(R.id.item_list)).getAdapter();
	}

	/**
	 * A folder of a web share ("../share/folder/"): its subfolders and its first page of files.
	 */
	void openWebshareFolder(final String path, final long folderId) {
		new Thread() {
			@Override
			public void run() {
				final ArrayList<ListItem> items = new ArrayList<ListItem>();
				byte[] xml = cacheMng.loadDocument(CacheService.FOLDERXMLFLAT_EVENT, null, folderId, null, 1, false, null, null, null);
				// With no folder document the page still lists the files.
				for (Folder folder : xml == null ? new ArrayList<Folder>() : FolderHandler.extractFoldersFromXMLNoCache(xml)) {
					ListItem item = new ListItem();
					item.id = folder.folderId;
					item.h1 = folder.folderName;
					item.h2 = "Folder";
					item.type = 1;
					// The "../" prefix is kept, so openFolder sends a subfolder back here.
					item.path = path + folder.folderName + "/";
					item.icon = getResources().getDrawable(R.drawable.folder);
					items.add(item);
				}
				final FileListHandler files = loadFilePage(folderId, 1);
				items.addAll(files.fileList);
				callBack.post(new Runnable() {
					public void run() {
						// The folder id lets getNextPage load this folder's further pages.
						showWebsharePage(items, files).setFolderId(folderId);
					}
				});
			}
		}.start();
	}

	/**
	 * Pushes the page of a share or of a folder in it; with the files' first page, the next pages
	 * come through getNextPage.
	 */
	FileListAdapter showWebsharePage(ArrayList<ListItem> items, FileListHandler files) {
		View page = inflater.inflate(R.layout.webshare_listing, flipper, false);
		pushPage(page, FlowController.WEBSHARES_VIEW_SUBFOLDER);
		FileListAdapter adapter = new FileListAdapter(this, items, this);
		if (files != null) {
			adapter.setTotalResults(files.totalResults, files.fileList.size());
		}
		((ListView) page.findViewById(R.id.item_list)).setAdapter(adapter);
		return adapter;
	}

	void webshareMenu(ContextMenu menu, ListView list, AdapterView.AdapterContextMenuInfo info) {
		contextItem = (ListItem) list.getAdapter().getItem(info.position);
		menu.setHeaderTitle(contextItem.h1);
		menu.add(0, MENU_EDIT_SHARE, 0, "Edit");
		menu.add(0, MENU_DELETE_SHARE, 0, "Delete");
		menu.add(0, MENU_INVITE, 0, "Invite");
		addShareLinks(menu, R.id.share_email, R.id.share_sms, R.id.share_facebook, R.id.share_twitter, R.id.share_googleplus);
	}

	/**
	 * The "Share link" submenu, with the ids SharePathHandler.shareItem maps for the kind of item:
	 * share_ for a web share, subshare_ for a file or folder, reshare_ for one in a favorite and
	 * favshare_ for a favorite.
	 */
	void addShareLinks(ContextMenu menu, int email, int sms, int facebook, int twitter, int googleplus) {
		SubMenu links = menu.addSubMenu(0, MENU_SHARE_LINK, 0, "Share link");
		links.add(0, email, 0, "Email");
		links.add(0, sms, 0, "Text message");
		links.add(0, facebook, 0, "Social network");
		links.add(0, twitter, 0, "Microblog");
		links.add(0, googleplus, 0, "Social circles");
	}

	/**
	 * A share's password as typed, without the "Password: " its row shows.
	 */
	String sharePassword(ListItem share) {
		// Only a leading "Password: " is removed, and a missing h4 gives "".
		return share.h4 == null ? "" : share.h4.replaceFirst("^Password: ", "");
	}

	/**
	 * Asks for a share's name, description, visibility, password and access: for a new share of
	 * the item, or for the item's own changes when it is a share.
	 */
	void askShare(final ListItem item, final boolean edit) {
		View form = inflater.inflate(R.layout.webshare_form, null);
		final EditText name = (EditText) form.findViewById(R.id.share_name);
		final EditText description = (EditText) form.findViewById(R.id.share_description);
		final EditText password = (EditText) form.findViewById(R.id.share_password);
		final CheckBox privat = (CheckBox) form.findViewById(R.id.share_private);
		final CheckBox update = (CheckBox) form.findViewById(R.id.share_update);
		name.setText(item.h1);
		if (edit) {
			description.setText(item.h3);
			password.setText(sharePassword(item));
			privat.setChecked("private".equals(item.h2));
			// Only web shares are edited, so the item is a WebShare here.
			update.setChecked("update".equals(((WebShare) item).access));
		}
		new AlertDialog.Builder(this).setTitle(edit ? "Edit web share" : "Create web share").setView(form)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						saveShare(item, edit, name.getText().toString().trim(), description.getText().toString(), privat.isChecked(),
								password.getText().toString(), update.isChecked() ? "update" : "read");
					}
				}).setNegativeButton("Cancel", null).show();
	}

	/**
	 * Both need the listing, which may still have to be fetched, so they start on a worker thread:
	 * a new share takes a free name, an edit is sent at once and its row shows the change.
	 */
	void saveShare(final ListItem item, final boolean edit, final String name, final String description, final boolean privat,
			final String password, final String access) {
		new Thread() {
			@Override
			public void run() {
				// The free name and the edit both may need the listing, so they run on this worker
				// thread.
				final String free = edit ? name : App.webshareHandler.testShareName(name);
				// A null reply from editShare means the change failed.
				final boolean edited = edit && App.webshareHandler.editShare(item, name, description, privat, password, item.id, access) != null;
				callBack.post(new Runnable() {
					public void run() {
						if (!edit) {
							// A new share is created asynchronously, and createWebShareResult
							// reports how it went.
							App.webshareHandler.createShareAsync(item, free, description, privat, password, access, MENU_CREATE_SHARE, Core.this);
						} else if (edited) {
							webshareAdapter().notifyDataSetChanged();
						} else {
							Toast.makeText(Core.this, "Couldn't change the web share", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}.start();
	}

	void webshareDeleted(boolean success, int row) {
		if (success) {
			webshareAdapter().removeItem(row);
		} else {
			Toast.makeText(this, "Couldn't delete the web share", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Hands a share link to the app that sends it; the intent that only names a failure is a
	 * share with a password, which can't be posted to that site.
	 */
	void shareLink(Intent link) {
		// A share that can't be posted comes as an intent whose action is "facebookFail".
		if ("facebookFail".equals(link.getAction())) {
			Toast.makeText(this, "A web share with a password can't be posted there.", Toast.LENGTH_LONG).show();
			return;
		}
		try {
			startActivity(link);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "No suitable application found to share the link", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A hot update pushed for a folder: GCMIntentService hands its "xc" payload on with a local
	 * broadcast. What is cached of the folder is dropped as GCMIntentService does when the app is
	 * not running, then UpdateHandler.handleUpdates refreshes it through notifyDataChange.
	 */
	private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				JSONObject update = new JSONObject(intent.getStringExtra("xc")).getJSONObject("fupd");
				String folder = update.optString("fid", null);
				String updateFolder = update.optString("cfid", null);
				String updateFile = update.optString("did", null);
				// optString with a null default gives null for a missing key, so each cache drop
				// runs only when its id came. A "did" needs an "fid": Long.valueOf throws
				// NumberFormatException on null, and only JSONException is caught here.
				if (updateFolder != null) {
					FolderHandler.removeFolderFromDB(Long.valueOf(updateFolder).longValue());
				}
				if (updateFile != null) {
					FileListHandler.removeFilesFromFolder(Long.valueOf(folder));
				}
				App.updateHandler.handleUpdates(update.optString("a", null), folder, updateFolder, updateFile, update.optString("n", null));
			} catch (JSONException e) {
				LogHelper.d("push update not read " + e);
			}
		}
	};

	@Override
	protected void onDestroy() {
		// This pairs with the one registration in startup. The flow listeners have no such undo.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
		super.onDestroy();
	}

	/**
	 * After a login, once the home drive is in (the login's user id is cached by then): the
	 * notification setting, the push registration and the updates with their badges.
	 */
	void startUpdates() {
		new Thread() {
			@Override
			public void run() {
				App.updateHandler.setNotificationCached();
				App.updateHandler.register();
				App.updateHandler.loadUpdates(Core.this, Core.this, Core.this);
			}
		}.start();
	}

	/**
	 * Forgets the user: the flow's state, the cache service's credentials, the cached icons,
	 * files, folders, favorites and downloads, the updates read for the user and the saved login;
	 * then the login page.
	 */
	void logout() {
		FlowController.getFlowController().logout();
		DesktopHandler.removeIcons();
		FileListHandler.removeFilesFromDB();
		App.favoriteHandler.clearFavorites();
		App.pathHandler.resetFolderTree();
		SDCardHelper.clearDownloadsCache();
		// The database is cleared under the lock on SQLiteHelper.class.
		synchronized (SQLiteHelper.class) {
			SQLiteDatabase db = SQLiteHelper.getWriteableDatabase();
			SQLiteHelper.cleanDatabaseCache(db);
			db.close();
		}
		cacheMng.logout();
		// New handlers start the next user with nothing left of this one.
		App.updateHandler = new UpdateHandler();
		App.webshareHandler = new WebshareHandler(getApplication());
		App.webshareHandler.setContext(this);
		App.syncHandler = new SyncHandler();
		// With the saved login gone, the next start shows the login page.
		mPrefs.edit().remove("loginSuccess").remove("password").apply();
		synchronized (Core.class) {
			homeReady = false;
		}
		showLogin();
	}

	/**
	 * Set by the search tab while it opens the home drive's root folder page, whose search field
	 * then takes the focus.
	 */
	private boolean searchOnOpen = false;

	/**
	 * Pushes the loading page; the page it loads for replaces it.
	 */
	View pushSpinner() {
		View page = ViewSpinner.getSpinner().showSpinner(this);
		flipper.addView(page);
		flipper.setDisplayedChild(flipper.getChildCount() - 1);
		return page;
	}

	/**
	 * The search tab focuses the search field of the folder page shown, or else opens the home
	 * drive's root folder page for it.
	 */
	void openSearch() {
		// A visible search field means a folder page is shown.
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
				// A hardware enter comes as a key down and a key up. Only the down searches; the
				// up and an empty query are consumed without a search.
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
		// The flag is used by the first folder page wired after the search tab set it.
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
		// The Devices item reads this when it is picked.
		App.syncHandler.lastSelectedMenuItem = item.path;
		menu.setHeaderTitle(item.h1);
		menu.add(0, MENU_DEVICES, 0, "Devices");
		return true;
	}

	/**
	 * Request codes of the camera and the file picker, answered in onActivityResult.
	 */
	static final int REQUEST_CAMERA = 1;
	/**
	 * These request codes must differ from the billing helper's request code, which
	 * onActivityResult also checks.
	 */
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
		// With no cursor the count is 0, and the arrays below are empty.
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

			// The cursor is closed when the page leaves the window, as when back pops it.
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
				// The image page is popped first, but uploadPage still names the folder page
				// beneath it.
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
		pushPage(images, FlowController.IMAGE_PAGE);
	}

	/**
	 * The camera's photo goes to the folder page showing; a picked file to the folder the image
	 * page was opened on; a purchase's result to the billing helper.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CAMERA) {
			View page = flipper.getCurrentView();
			// The photo is uploaded only if a folder page is shown. A cancelled or failed capture
			// deletes the empty entry made for it.
			if (resultCode == RESULT_OK && page.getTag() instanceof Path) {
				Path path = (Path) page.getTag();
				App.uploadHandler.uploadFileBackground(pathOf(cameraPhoto), path.folder.folderId, path.path, this, System.currentTimeMillis());
			} else if (resultCode != RESULT_OK) {
				getContentResolver().delete(cameraPhoto, null, null);
			}
		} else if (requestCode == REQUEST_PICK_FILE) {
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				// The image page is popped before the upload starts.
				back();
				String file = pathOf(data.getData());
				if (file == null) {
					Toast.makeText(this, "That file can't be uploaded", Toast.LENGTH_LONG).show();
					return;
				}
				Path path = (Path) uploadPage.getTag();
				App.uploadHandler.uploadFileBackground(file, path.folder.folderId, path.path, this, null);
			}
		} else if (requestCode != InAppBillingCloudMe.IN_APP_BILLING_REQUEST_CODE || mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The file behind a picked uri: a content uri is looked up in its provider's data column.
	 */
	String pathOf(Uri uri) {
		// Any uri that is not a content uri is read as a file path.
		if (!"content".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// The data column may be null, and the caller then refuses the file.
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
		// Retry and clear show only while there are failed uploads.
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
		// The first error is read, then removed, until none are left. Each upload is queued again
		// with its own date.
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
				// The flag is sent as the text "true" or "false".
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
		// The handler and its task both hold the page, so each can write the counts into it.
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
		pushPage(manager, FlowController.UPLOADMANAGER_VIEW);
	}

	/**
	 * The desktop's camera icon opens the pictures folder and calls this: the camera writes a
	 * photo into a new entry of the device's images, and onActivityResult uploads it to the
	 * folder then showing.
	 */
	public void cameraFunction(int action) {
		// The camera writes into this new, empty entry. If no camera app runs, the entry is
		// deleted again.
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
			// Every page showing the folder gets the file, not only the page shown.
			if (adapter != null && adapter.folderId == oldFolderId) {
				adapter.addFile(cf);
				adapter.notifyDataSetChanged();
				countItems(flipper.getChildAt(i));
			}
		}
	}

	/**
	 * Uploads the camera's pictures and videos that are not yet in the camera folder.
	 */
	public void uploadAllPhotos(boolean wasPaused, boolean compress) {
		Intent all = new Intent(this, UploadService.class).setAction(UploadService.ACTION_UPLOADALL);
		// The flag is sent as the text "false".
		all.putExtra("reUpload", "false");
		startService(all);
	}
}
