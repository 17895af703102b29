package com.qualerel.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.qualerel.android.adapters.FileListAdapter;
import com.qualerel.android.adapters.IntroductionAdapter;
import com.qualerel.android.handlers.DesktopHandler;
import com.qualerel.android.handlers.DriveHandler;
import com.qualerel.android.handlers.SettingsHandler;
import com.qualerel.android.helpers.InAppBillingCloudMe;
import com.qualerel.android.interfaces.CacheAsyncCaller;
import com.qualerel.android.interfaces.DisplayInterface;
import com.qualerel.android.interfaces.FlowListener;
import com.qualerel.android.interfaces.ListNavigation;
import com.qualerel.android.interfaces.ViewInterface;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.objects.FlowEvent;
import com.qualerel.android.objects.ListItem;
import com.qualerel.android.viewcontroller.InAppBillingViewController;

import java.util.ArrayList;
import java.util.Collections;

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
	 * Set by loginSuccess on a user's first login; the desktop then shows the introduction.
	 */
	private boolean introPending = false;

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

		if (App.uploadHandler.firstLogin()) {
			introPending = true;
		}
		callBack.post(new Runnable() {
			@Override
			public void run() {
				setupBilling();
			}
		});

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
				attachBillingClick();
				App.desktop.generateDesktopIcons(Core.this);
				FlowController.getFlowController().setCurrentActiveView(FlowController.DESKTOP_VIEW);
				if (introPending) {
					introPending = false;
					showIntroduction();
				}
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == InAppBillingCloudMe.IN_APP_BILLING_REQUEST_CODE && mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void openFolder(String path, Long folderId) {
	}

	public void openFile(CloudFile file) {
	}

	public void showFavoritesResult() {
	}

	public void showWebsharesResult() {
	}

	public void downloadFile(CloudFile file) {
	}

	public void deleteResult(int result, boolean isFolder, int what) {
	}

	public void deleteResult(int result, boolean isFolder, long what) {
	}

	public void renameResult(String newName, int result) {
	}

	public void createFolderResult(Long folderId, String name) {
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

	public void listNavigationOption(int command, Object data) {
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

	public void getNextPage(FlowEvent flowEvent) {
	}

	public void resolvedPathFlowEvent(FlowEvent flowEvent) {
	}

	public void notifyDataChange(String id, String path, String action, String oldName, String newName) {
	}

	public void uploadAllPhotos(boolean wasPaused, boolean compress) {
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
	}

	public void cacheResults(Object... results) {
	}
}
