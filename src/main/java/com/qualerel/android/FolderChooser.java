/*
 * Activity that lets the user pick a cloud folder and upload the stream handed to it in the
 * launching intent. startup registers for resolved-path events and begins login, and after login
 * the drive chooser is placed in the flipper. openFolder asks the path handler to resolve a path
 * and keeps a FolderRunnable keyed by that path; when the resolved-path event arrives, the
 * runnable is posted through callBack and shows the folder's subfolders with upload and cancel
 * buttons, tagging the view with the resolved Path. uploadFromIntent turns the EXTRA_STREAM Uri
 * into a File and uploads it on a background thread to the folder tagged on the current flipper
 * view, then unbinds the cache service and finishes.
 */
package com.qualerel.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.qualerel.android.adapters.FileListAdapter;
import com.qualerel.android.handlers.DriveHandler;
import com.qualerel.android.handlers.FolderHandler;
import com.qualerel.android.handlers.PathHandler;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.interfaces.FlowListener;
import com.qualerel.android.interfaces.ListNavigation;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.objects.FlowEvent;
import com.qualerel.android.objects.ListItem;
import com.qualerel.android.objects.Path;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FolderChooser extends ViewActivity implements FlowListener,
		ListNavigation {
	// --------------------------------------------------------------------
	// Methods
	// --------------------------------------------------------------------

	@Override
	public void startup() {
		// Only RESOLVED_PATH is registered, the one event that resolvedPathFlowEvent acts on.
		FlowController flow = FlowController.getFlowController();
		flow.registerFlowListener(this, FlowController.RESOLVED_PATH);

		// Gives the shared ConnectionStatus its ConnectivityManager before login begins.
		App.conStatus.conMng = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		loginOrContinue();
	}
	
	@Override
	public void loginSuccess(FlowEvent evt) {
		FlowController flow = FlowController.getFlowController();

		// start extracting drives if existing and if not currently doing so
		if (DriveHandler.drivesExistsInDB() && !flow.isDrivesExtracted()) {
			App.drives.extractDrives();
		}
		
		// Any progress dialog still showing is dismissed before a new one is shown, and old
		// flipper views are removed, so a repeated login does not stack dialogs or chooser views.
		Runnable showChooser = new Runnable() {
			@Override
			public void run() {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				dialog = ProgressDialog.show(FolderChooser.this, "Please wait..",
						"Loading folders.", true, false);

				if (flipper.getChildCount() > 0) {
					flipper.removeAllViews();
				}

				showDriveChooser();
			}
		};

		this.callBack.post(showChooser);
	}
	
	
	/**
	 * Expects dialog to be set, as the runnable in loginSuccess does, and dismisses it once the
	 * drive rows have been generated.
	 */
	void showDriveChooser() {
		ViewGroup newView = (ViewGroup) inflater.inflate(
				R.layout.drive_selector, flipper, false);
		flipper.addView(newView);
		App.drives.generateChooserDrives(this);

		dialog.dismiss();
	}

	@Override
	public void openFolder(String path, Long folderId) {
		// A second request for a path that is still waiting is ignored; the folder is identified
		// by path alone.
		if (folderCallBacks.get(path) == null) {

			final FolderRunnable runObj = new FolderRunnable(path);
			// The entry is stored before resolvePath so that a resolved event delivered during
			// that call can still find it.
			folderCallBacks.put(path, runObj);

			App.pathHandler.resolvePath(path);
		}
	}

	@Override
	public void folderXmlFlowEvent(FlowEvent evt) {
	}

	@Override
	public void resolvedPathFlowEvent(FlowEvent evt) {
		switch (evt.eventType) {
		case FlowController.RESOLVED_PATH: {
			// Events for paths this activity did not request find no runnable and are dropped.
			FolderRunnable runObj = (FolderRunnable) folderCallBacks.get(evt.path.path);

			if (runObj != null) {
				LogHelper.d("recieved event in core", "RunObj:" + runObj.path);
				runObj.resolved = evt.path;
				// The resolved Path is stored on the runnable before posting so that run can read
				// it.
				callBack.post(runObj);
			}
			break;
		}
		}
	}

	@Override
	public ViewFlipper returnFlipper() {
		return null;
	}

	public void uploadFile() {
	}

	/**
	 * Runs from the upload thread; the toast is posted through callBack, and the service is
	 * unbound before the activity finishes.
	 */
	void fileUploaded() {
		callBack.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(FolderChooser.this, "Finished Uploading to CloudMe", Toast.LENGTH_SHORT).show();
			}
		});
		unbindService(cacheConn);
		finish();
	}

	void cancel() {
		unbindService(cacheConn);
		finish();
	}

	@Override
	public void getNextPage(FlowEvent evt) {
	}

	/**
	 * One pending folder open: created by openFolder, filled with the resolved Path by
	 * resolvedPathFlowEvent, then run through callBack.
	 */
	public class FolderRunnable implements Runnable {

		private final String path;
		public Path resolved;

		public FolderRunnable(String path) {
			this.path = path;
		}

		@Override
		public void run() {
			// The key is removed before anything else, so the same path can be requested again
			// even when no view is built below.
			folderCallBacks.remove(this.path);

			// Only a resolved Path of type 1 produces a folder view; any other type just clears
			// the pending entry.
			if (resolved.getType() == 1) {
				FlowController flow = FlowController.getFlowController();
				flow.setCurrentActiveView(FlowController.FOLDER_VIEW);
				ViewGroup newView = (ViewGroup) inflater.inflate(
						R.layout.file_listing_selector, flipper, false);
				ViewStub driveRow = (ViewStub) newView
						.findViewById(R.id.list_drive_stub);
				ViewGroup driveBar = (ViewGroup) driveRow.inflate();

				App.drives.setDesktopDriveRow(driveBar,
						PathHandler.getDriveName(this.path), 0);

				ListView itemList = (ListView) newView
						.findViewById(R.id.item_list);
				itemList.setAdapter(new FileListAdapter(FolderChooser.this,
						FolderHandler.getFileListingFolders(resolved),
						FolderChooser.this));

				TextView folderName = (TextView) newView
						.findViewById(R.id.file_listing_name);
				folderName.setText(resolved.folder.folderName);

				// uploadFromIntent reads this tag from the flipper's current view to learn the
				// target folder.
				newView.setTag(resolved);
				Button uploadHereButton = (Button) newView.findViewById(R.id.upload_here);
				uploadHereButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						uploadFromIntent();
					}
				});
				
				Button cancelUploadButton = (Button) newView.findViewById(R.id.cancel_upload);
				cancelUploadButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						cancel();
					}
				});
				flipper.addView(newView);
				// showNext makes the newly added view current, so the upload button targets the
				// folder shown last.
				flipper.showNext();
			}
		}
	}
	
	
	void uploadFromIntent() {
		
		Bundle extras = getIntent().getExtras();
		// No extras in the intent means no Uri.
		Uri value = extras != null ? (Uri) extras.get(Intent.EXTRA_STREAM) : null;
		
		File selectedFile = null;
		if(value != null && value.getScheme().equals("content")) {
			// get the real Path
			Cursor cursor = null;
			String path = null;

			//since honeycomb(sdk 11) managedQuery is perceived as deprecated here.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				LogHelper.d("uploading to version greater than 11");

				CursorLoader cl = new CursorLoader(this, value, null, null, null, null);
				cursor = cl.loadInBackground();

			} else {
				cursor = managedQuery(value, null, null, null, null);
			}

			// -1 means there is no cursor or no DATA column, and no path is read.
			int column_index = cursor == null ? -1 : cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			// With no path to the file (no cursor, row or data column), its bytes are copied under
			// their display name into the cache folder.
			String name = value.getLastPathSegment();
			if (cursor != null && cursor.moveToFirst()) {
				if (column_index != -1)
					path = cursor.getString(column_index);
				if (cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) != -1)
					name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
			}

			if (cursor != null)
				cursor.close();
			if (path != null) {
				selectedFile = new File(path);
			} else {
				try {
					// getName strips any directory part of the display name, so "a/b.jpg" is
					// copied as "b.jpg" directly inside the Uploads folder.
					selectedFile = new File(getCacheDir() + "/Uploads", new File(name).getName());
					// Commons IO creates the missing Uploads folder and closes the input stream
					// after copying.
					FileUtils.copyInputStreamToFile(getContentResolver().openInputStream(value), selectedFile);
				} catch (IOException e) {
					e.printStackTrace();
					// A failed copy leaves no file to upload.
					selectedFile = null;
				}
			}
		} else if (value != null) {
			selectedFile = new File(value.getPath());
		}

		// When the current view has no Path tag, nothing is uploaded and the activity stays open.
		final Path pathTag = (Path) flipper.getCurrentView().getTag();

		final File fileToUpload = selectedFile;
		
		if (pathTag != null) {
			dialog = ProgressDialog.show(this, "Uploading file", "Please wait...", true, false);
			// The upload runs off the calling thread; its result decides between fileUploaded and
			// cancel, and either way the activity unbinds and finishes.
			new Thread() {
				@Override
				public void run() {
					if (cacheMng.uploadFile(fileToUpload, pathTag.folder.folderId)) {
						dialog.dismiss();
						fileUploaded();
					} else {
						dialog.dismiss();
						callBack.post(new Runnable() {
							
							@Override
							public void run() {
								// On failure the user sees this toast, followed by the same unbind
								// and finish that cancel performs, without the success message.
								Toast.makeText(FolderChooser.this, "Sorry Upload Failed", Toast.LENGTH_LONG).show();
							}
						});
						cancel();
					}
				}
			}.start();
		}
	}

	@Override
	public void openFile(CloudFile file) {
	}

	public void listNavigationOption(int option, Object object) {
	}

	@Override
	public void refreshThisFolder(Long folderId, String path) {
		
	}

	@Override
	public void showProgress(boolean show, String title, String message) {
		
	}

	@Override
	public void deleteResult(int result, boolean isFolder, long id) {
		
	}

	@Override
	public void renameResult(String string,
			int result) {
		
	}

	@Override
	public void createFolderResult(Long folderId, String folderName) {
		
	}

	@Override
	public void downloadFile(CloudFile file) {
		
	}

	@Override
	public void createWebShareResult(ListItem item, int result) {
		
	}

	@Override
	public void addFile(CloudFile srcFile, Long dstFolderId) {
		
	}

	@Override
	public Activity getActivity() {
		// The activity itself serves as the Activity that ListNavigation callers ask for.
		return this;
	}

	@Override
	public void createFavoriteResult(String path) {
		
	}

	@Override
	public void openWebshare(long webShareId, String name) {
		
	}

	@Override
	public void openFavorite(long iconValue, String name) {
		
	}

	@Override
	public void deleteResult(int result, boolean isFolder, int index) {
		
	}

	@Override
	public void cameraFunction(int bitmapOrUri) {
		
	}

	@Override
	public void showUploadManager() {
		
	}

	@Override
	public void showSettings() {
		
	}

	@Override
	public void showFavoritesResult() {
		
	}

	@Override
	public void showWebsharesResult() {
		
	}

	@Override
	public void signUpSuccess(String userName, String pass) {
		
	}
}
