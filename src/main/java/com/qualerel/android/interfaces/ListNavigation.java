/*
 * Navigation contract for the file list screen. It covers opening folders, files, webshares and
 * favorites, and receiving the results of delete, rename, create and favorite actions. It also
 * covers showing settings, uploads and progress, and exposing the view flipper and the host
 * activity.
 */
package com.qualerel.android.interfaces;

import android.app.Activity;
import android.view.View;
import android.widget.ViewFlipper;

import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.objects.ListItem;

public interface ListNavigation {
	/**
	 * Interface constant 0, seen by every implementer and caller as ListNavigation.HELP.
	 */
	int HELP = 0;
	void openFolder(String path, Long folderId);
	void openFile(CloudFile file);

	void showFavoritesResult();
	void showWebsharesResult();

	void downloadFile(CloudFile file);
	/**
	 * The overloads differ only in the type of what: an int argument selects this one, and a long
	 * argument selects the next.
	 */
	void deleteResult(int result, boolean isFolder, int what);
	void deleteResult(int result, boolean isFolder, long what);

	void renameResult(String newName, int result);
	void createFolderResult(Long folderId, String name);
	void createWebShareResult(ListItem selectedListItem, int resultCode);
	void createFavoriteResult(String name);
	void showSettings();
	void showUploadManager();
	void showProgress(boolean taskDone, String header, String description);
 	void listNavigationOption(int command, Object data);

	void cameraFunction(int action);

	void addFile(CloudFile cf, Long oldFolderId);
	void refreshThisFolder(Long folderId, String path);

	ViewFlipper returnFlipper();

	void openWebshare(long id, String path);
	void openFavorite(long id, String path);

	View getViewFlipper();
	Activity getActivity();
}
