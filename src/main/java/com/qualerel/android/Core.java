package com.qualerel.android;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.qualerel.android.adapters.FileListAdapter;
import com.qualerel.android.interfaces.CacheAsyncCaller;
import com.qualerel.android.interfaces.DisplayInterface;
import com.qualerel.android.interfaces.FlowListener;
import com.qualerel.android.interfaces.ListNavigation;
import com.qualerel.android.interfaces.ViewInterface;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.objects.FlowEvent;
import com.qualerel.android.objects.ListItem;

import java.util.ArrayList;

/**
 * The app's main activity: the login, the desktop and every page the app shows, kept as a stack
 * of children in the flipper.
 */
public class Core extends ViewActivity implements ListNavigation, FlowListener, DisplayInterface, ViewInterface, CacheAsyncCaller {

	@Override
	protected void startup() {
	}

	@Override
	protected void loginSuccess(FlowEvent flEvent) {
	}

	@Override
	protected void signUpSuccess(String username, String password) {
	}

	void showInAppBillingView() {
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

	public void folderXmlFlowEvent(FlowEvent flowEvent) {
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

	public void initToolbar(ViewGroup layout, int selectedViewId) {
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
