/*
 * Process-wide singleton that records login and loading progress flags, the code of the current
 * view and a loading marker, and passes FlowEvents to listeners grouped by event type. Listeners
 * register with an event type constant, and throwFlowEvent picks the list for evt.eventType and
 * calls the matching callback on each listener in registration order. FOLDERXML_EVENT and
 * FOLDERXML_PARSED_EVENT share one list and one callback. loginSuccess saves credentials in the
 * "user_data" preferences and copies them into App's static fields, while logout only clears the
 * progress flags.
 */
package com.qualerel.android;

import android.content.SharedPreferences;

import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.interfaces.FlowListener;
import com.qualerel.android.objects.FlowEvent;

import java.util.ArrayList;

public class FlowController {

	/**
	 * View codes held in currentActiveView through setCurrentActiveView; NO_VIEW is the starting
	 * value.
	 */
	public static final int NO_VIEW = 0;
	public static final int LOGIN_VIEW = 1;
	public static final int DESKTOP_VIEW = 2;
	public static final int FOLDER_VIEW = 3;
	public static final int SETTINGS_VIEW = 4;
	public static final int GALLERY_VIEW = 5;
	public static final int WEBSHARES_VIEW = 6;
	public static final int AUTO_LOGIN = 6;
	public static final int SIGN_UP_VIEW = 7;
	public static final int USER_AGREEMENT_VIEW = 8;
	public static final int IMAGE_PAGE = 7;
	public static final int FAVORITES_VIEW = 9;
	public static final int FAVORITES_VIEW_SUBFOLDER = 10;
	public static final int SYNC_VIEW = 11;
	public static final int WEBSHARES_VIEW_SUBFOLDER = 12;
	public static final int MEDIA_VIEW = 13;
	public static final int PLAYLIST_VIEW = 14;
	public static final int SHARE_MENU_VIEW = 15;
	public static final int SEARCH_VIEW = 16;
	public static final int UPLOADMANAGER_VIEW = 17;
	
	/**
	 * Markers intended for setLoadingViewId, naming which list is being loaded.
	 */
	public static final String LOADING_FAV = "LOADING_FAV";
	public static final String LOADING_WS = "LOADING_WS";
	public static final String LOADING_SYNC = "LOADING_SYNC";

	
	/**
	 * Created lazily by getFlowController and kept for the life of the process.
	 */
	private static FlowController flowController;

	private boolean isLoggedIn = false;
	private boolean isHomeFolderIdAvailable = false;
	private boolean isHomeFolderXMLParsed = false;
	private boolean isSettingsParsed = false;
	private boolean isDrivesExtracted = false;
	private int currentActiveView = NO_VIEW;

	/**
	 * Null when no view is marked as loading.
	 */
	private String loadingViewId = null;

	/**
	 * Event type codes compared with evt.eventType; PAGE_FETCHED_EVENT has no case in
	 * registerFlowListener or throwFlowEvent, so registering or throwing it does nothing.
	 */
	public static final int PAGINATION_EVENT = 1;
	private static final int FOLDERXML_EVENT = 2;
	public static final int FOLDERXML_PARSED_EVENT = 3;
	public static final int PAGE_FETCHED_EVENT = 4;
	public static final int RESOLVED_PATH = 5;

	/**
	 * A listener that registers for the same event type while being called would change the list
	 * under the for-each loop, and ArrayList then throws ConcurrentModificationException.
	 */
	private final ArrayList<FlowListener> paginationEvtListener = new ArrayList<FlowListener>();
	private final ArrayList<FlowListener> folderXmlEvtListener = new ArrayList<FlowListener>();
	private final ArrayList<FlowListener> resolvedEvtListener = new ArrayList<FlowListener>();
	private ArrayList<FlowListener> updateAdapterEvtListener = new ArrayList<FlowListener>();
	private ArrayList<FlowListener> resolvedWebshareEvtListener = new ArrayList<FlowListener>();

	private FlowController() {
	}

	/**
	 * Synchronized so that two threads calling this for the first time still end up sharing one
	 * instance.
	 */
	public synchronized static FlowController getFlowController() {
		if (flowController == null) {
			flowController = new FlowController();
		}
		return flowController;
	}

	/**
	 * Clears only the progress flags; the current view, loading marker, listener lists and the
	 * credentials saved by loginSuccess are left as they are.
	 */
	public void logout() {
		isLoggedIn = false;
		isHomeFolderIdAvailable = false;
		isHomeFolderXMLParsed = false;
		isSettingsParsed = false;
		isDrivesExtracted = false;
	}

	public void onSettingsAvailable() {
	}

	/**
	 * Unknown types are dropped silently, and adding the same listener twice makes it receive each
	 * event twice.
	 */
	public void registerFlowListener(FlowListener listener, int evtType) {
		switch (evtType) {
		case PAGINATION_EVENT: {
			paginationEvtListener.add(listener);
			break;
		}
		case FOLDERXML_EVENT: {
			folderXmlEvtListener.add(listener);
			break;
		}
		case FOLDERXML_PARSED_EVENT: {
			folderXmlEvtListener.add(listener);
			break;
		}
		case RESOLVED_PATH: {
			resolvedEvtListener.add(listener);
			break;
		}
		}

	}

	/**
	 * Dispatch runs on the caller's thread, and each listener returns before the next is called.
	 */
	public void throwFlowEvent(FlowEvent evt) {
		switch (evt.eventType) {
		case PAGINATION_EVENT: {
			for (FlowListener listener : paginationEvtListener) {
				LogHelper.d("Page event called on " + listener);
				listener.getNextPage(evt);
			}
			break;
		}
		case FOLDERXML_EVENT: {
			for (FlowListener listener : folderXmlEvtListener) {
				listener.folderXmlFlowEvent(evt);
			}
			break;
		}
		case FOLDERXML_PARSED_EVENT: {
			for (FlowListener listener : folderXmlEvtListener) {
				listener.folderXmlFlowEvent(evt);
			}
			break;
		}
		case RESOLVED_PATH: {
			for (FlowListener listener : resolvedEvtListener) {
				listener.resolvedPathFlowEvent(evt);
			}
			break;
		}
		}
	}

	/**
	 * Only when both arguments are null are the saved credentials used, and then just the username
	 * is read: with "u1" saved, App.userName becomes "u1" and App.pass stays null; if only one
	 * argument is null, that null is saved.
	 */
	public synchronized void loginSuccess(String username, String password) {
		// save username and password
		SharedPreferences settings = App.getApp().getSharedPreferences("user_data", 0);
		if (username == null && password == null) {
			username = settings.getString("username", "");
		} else {
			// if user just logged in, save credentials
			SharedPreferences.Editor ed = settings.edit();
			ed.putString("username", username);
			ed.putString("password", password);
			ed.putBoolean("loginSuccess", true);
			// apply writes to disk in the background, so the new values are visible to this
			// process at once but may not yet be on disk.
			ed.apply();
		}

		App.userName = username;
		App.pass = password;
		isLoggedIn = true;
	}

	public boolean isDrivesExtracted() {
		return isDrivesExtracted;
	}

	public void setDrivesExtracted() {
		isDrivesExtracted = true;
	}

	/**
	 * Reports the flag set by setFolderXMLIdAvailable, not a separate fetched state.
	 */
	public boolean isFolderXMLFetched() {
		return isHomeFolderIdAvailable;
	}

	public void setFolderXMLIdAvailable() {
		isHomeFolderIdAvailable = true;
	}

	public void setFolderXMLParsed() {
		isHomeFolderXMLParsed = true;
	}

	public int getCurrentActiveView() {
		return currentActiveView;
	}

	/**
	 * Logs the old and new view codes before replacing the stored one.
	 */
	public void setCurrentActiveView(int currentActiveView) {
		LogHelper.d("settingcurrentactiveview "+this.currentActiveView+" to " + currentActiveView);
		this.currentActiveView = currentActiveView;
	}

	public String getLoadingViewId() {
		return loadingViewId;
	}

	public void setLoadingViewId(String viewId) {
		loadingViewId = viewId;
	}
}
