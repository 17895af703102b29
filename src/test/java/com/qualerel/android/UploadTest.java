/*
 * Drives Core and FolderChooser through Robolectric against a local server, then reads the
 * server's Store to check which bytes arrived in which folder. setUp starts the server, adds a new
 * user, binds the cache service, grants storage, registers a media provider and sets mobile data
 * on with Wi-Fi off. Each test seeds media rows with media or picture, logs in, and taps through
 * the upload screens. Requested services and manifest broadcasts are not run by the test runner
 * here, so runStartedServices and broadcast do those steps by hand, and camera tests call
 * runStartedServices after each switch tap.
 */
package com.qualerel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualerel.android.adapters.FavoriteAdapter;
import com.qualerel.android.adapters.MultiImageUploadAdapter;
import com.qualerel.android.objects.ListItem;
import com.qualerel.android.services.UploadService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandinServer;
import standin.Store;

/**
 * Uploads through Core against the stand-in: chosen files, the upload manager, the camera's
 * pictures and a picture shared to the app. The device's pictures are in the media provider
 * (Robolectric's fake of it), put there as the media scanner would.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	/**
	 * The server's data, written directly to seed users, folders and shares, and read back to
	 * check uploads.
	 */
	private Store store;
	private Store.User user;
	private Core core;

	@Before
	public void setUp() {
		StandinServer server = StandinServer.start();
		store = server.store();
		// The store's next id is appended so each test's username differs from the others.
		user = server.addUser("uma" + store.nextId(), "secret");
		Host.bindCacheService();
		Host.grantStorage();
		// Registering under MediaStore.AUTHORITY sends both the app's MediaStore queries and this
		// class's inserts to the same provider.
		Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
		// the system makes the thumbnails; the fake provider's file reads need a JVM option
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		// Wi-Fi starts disconnected; the camera-upload tests call networks(true) themselves.
		networks(false);
	}

	/**
	 * The device's mobile data and Wi-Fi, with the type names Android gives them (Robolectric's
	 * have none).
	 */
	static void networks(boolean wifi) {
		// Mobile data is always reported connected; only Wi-Fi follows the argument.
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", true));
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", wifi));
	}

	static NetworkInfo network(int type, String name, boolean connected) {
		// Arguments are detailed state (none), type, subtype 0, available, connected; the type
		// name has no parameter here, so it is set by reflection on mTypeName below.
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, connected);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	/**
	 * Every test that needs Core goes through here, so core is null until a test logs in.
	 */
	private void login() {
		core = CoreLoginTest.login(user.username);
	}

	/**
	 * Logs in first because opening a folder needs Core; the returned id is the server-side folder
	 * used to look up uploaded documents.
	 */
	private long openDocuments() {
		login();
		FolderTest.open(core, "Documents");
		return store.folder(user, "Documents").id;
	}

	/**
	 * A file on the device as the media scanner records it: in the folder dir, taken at taken.
	 */
	static Uri media(Uri table, String dir, String name, long taken, byte[] bytes) throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir + "/");
		values.put(MediaStore.MediaColumns.DATE_TAKEN, taken);
		// The provider picks the file's path and returns it in the DATA column, which write then
		// uses.
		Uri uri = resolver.insert(table, values);
		// Writing the bytes after insert matters, because choose and the uploads read the file's
		// contents from disk.
		write(uri, bytes);
		// the scanner names the bucket after the file's own folder, the fake after the top one
		values.clear();
		// Keeps only the last path part: "DCIM/Camera" becomes "Camera"; for "Download",
		// lastIndexOf returns -1, so the whole string is kept.
		values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, dir.substring(dir.lastIndexOf('/') + 1));
		resolver.update(uri, values, null, null);
		return uri;
	}

	/**
	 * Writes the file of a media entry (through its path: the provider's file descriptors need
	 * a JVM option).
	 */
	static void write(Uri uri, byte[] bytes) throws Exception {
		// The entry must already exist, because moveToFirst's result is not checked before DATA is
		// read.
		try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
			row.moveToFirst();
			File file = new File(row.getString(0));
			// The provider's path may point into a folder that does not exist yet, so it is
			// created first.
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), bytes);
		}
	}

	static Uri picture(String dir, String name, long taken, byte[] bytes) throws Exception {
		return media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dir, name, taken, bytes);
	}

	/**
	 * Taps the page's upload icon, checks the images holding these bytes and uploads them.
	 */
	private void choose(String... contents) throws Exception {
		// The upload icon belongs to the page now shown in the flipper, so a folder page must be
		// open before this is called.
		core.flipper.getCurrentView().findViewById(R.id.file_listing_upload).performClick();
		GridView grid = (GridView) core.findViewById(R.id.image_upload_grid);
		// Cells exist only once the grid has laid out rows, so checking before this wait would
		// find nothing.
		Host.waitFor("the images", () -> grid.getChildCount() > 0);
		MultiImageUploadAdapter images = (MultiImageUploadAdapter) grid.getAdapter();
		// Only the cells now on screen are visited; adapter position is firstVisible + i, which
		// indexes the adapter's arrPath to find each cell's file.
		for (int i = 0; i < grid.getChildCount(); i++) {
			byte[] bytes = Files.readAllBytes(new File(images.arrPath[grid.getFirstVisiblePosition() + i]).toPath());
			// Images are matched by their file's bytes read as a String, not by name, so each test
			// gives its pictures distinct contents.
			if (Arrays.asList(contents).contains(new String(bytes))) {
				((ViewGroup) grid.getChildAt(i)).getChildAt(1).performClick();
			}
		}
		// Uploads only the cells checked in the loop; if nothing matched, nothing is checked.
		core.findViewById(R.id.image_upload_button).performClick();
	}

	/**
	 * The document of the folder holding these bytes, once it is also in the list shown.
	 */
	private Store.Doc uploaded(long folderId, String content) {
		// Returns a document only when the server holds these bytes and Core's list also shows its
		// title, so waiting on this covers both the upload and the refresh.
		for (Store.Doc doc : store.documents(folderId)) {
			if (content.equals(new String(doc.bytes)) && FolderTest.titles(core).contains(doc.title)) {
				return doc;
			}
		}
		return null;
	}

	private void desktopIcon(String title) {
		GridView grid = (GridView) core.findViewById(R.id.desktop_icon_grid);
		Host.waitFor("the desktop icons", () -> grid.getChildCount() > 0);
		// Searches the adapter rather than the children, so icons not yet on screen can still be
		// found.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (title.equals(((ListItem) grid.getAdapter().getItem(i)).h1)) {
				// Scrolling to the icon first makes sure its view exists; the view's index among
				// the children is its position minus the first visible one.
				grid.setSelection(i);
				// Idling after the scroll lets layout run, and idling after the click lets the
				// page it opens appear before the caller goes on.
				Host.idle();
				grid.getChildAt(i - grid.getFirstVisiblePosition()).performClick();
				Host.idle();
				return;
			}
		}
		throw new AssertionError("no desktop icon " + title);
	}

	private String text(int id) {
		return ((TextView) core.findViewById(id)).getText().toString();
	}

	/**
	 * Starts the services the app asked for, as the system does: each intent must resolve to one.
	 */
	static void runStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Keeps draining the queue, so a service started by one of these services is run as well.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
			// Each intent must resolve to exactly one service in the manifest; an explicit intent
			// with no match fails here.
			assertEquals(1, found.size());
			Class<? extends Service> service = Class.forName(found.get(0).serviceInfo.name).asSubclass(Service.class);
			// Runs create and then onStartCommand with flags 0 and start id 1, synchronously on
			// this thread.
			Robolectric.buildService(service, intent).create().startCommand(0, 1);
		}
	}

	/**
	 * Delivers a broadcast to the receivers the manifest declares for it, as the system does
	 * (Robolectric registers them without their data types, so one with data would miss them).
	 */
	static void broadcast(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Each receiver is a new instance made with its no-argument constructor, and onReceive
		// runs synchronously before the next one.
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
		}
	}

	@Test
	public void anImageFromTheGridAndAPickedFileAreUploadedIntoTheFolder() throws Exception {
		// A camera picture with the bytes "one", added before login so the image grid lists it.
		picture("DCIM/Camera", "one.jpg", 1000, "one".getBytes());
		long documents = openDocuments();
		choose("one");
		Host.waitFor("the image", () -> uploaded(documents, "one") != null);

		// A non-image file in Downloads, which the image grid does not offer, so it is reached
		// through the other-file picker.
		Uri notes = media(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download", "notes.txt", 0, "two".getBytes());
		core.flipper.getCurrentView().findViewById(R.id.file_listing_upload).performClick();
		core.findViewById(R.id.image_upload_other).performClick();
		// The app must ask for a result with GET_CONTENT; the reply then carries the provider uri
		// as its data, as a file picker would.
		ShadowActivity.IntentForResult pick = shadowOf(core).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(core).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(notes));
		Host.waitFor("the picked file", () -> uploaded(documents, "two") != null);
	}

	@Test
	public void aPickedFileIsUploadedIntoAnOpenFavorite() throws Exception {
		// The owner's Shared folder, exposed as the web share Team with "update" access and
		// followed by the user, so it appears among the user's favorites.
		Store.User owner = StandinServer.start().addUser("olga" + store.nextId(), "secret");
		Store.Folder shared = store.addFolder(store.folder(owner, "Documents").id, "Shared");
		Store.WebShare team = store.addWebShare(owner, "Team", shared.id);
		team.access = "update";
		store.follow(user, team, null, "");
		Uri notes = media(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download", "team.txt", 0, "three".getBytes());
		login();
		core.findViewById(R.id.toolbar_favorites).performClick();
		// Both checks are needed: the list may still hold the previous page's adapter, or the
		// favorite rows may not be loaded yet.
		Host.waitFor("the favorite", () -> FolderTest.list(core).getAdapter() instanceof FavoriteAdapter && FolderTest.list(core).getChildCount() == 1);
		FolderTest.list(core).getChildAt(0).performClick();
		FolderTest.waitForPage(core, "Team");

		core.flipper.getCurrentView().findViewById(R.id.file_listing_upload).performClick();
		core.findViewById(R.id.image_upload_other).performClick();
		shadowOf(core).receiveResult(shadowOf(core).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(notes));
		// The document is looked up in the owner's shared folder, so the file must go to the open
		// favorite and not to the user's own Documents.
		Host.waitFor("the file in the favorite", () -> uploaded(shared.id, "three") != null);
	}

	@Test
	public void aNewCameraPictureIsUploadedOnlyWhileAlwaysUploadIsOn() throws Exception {
		networks(true);
		// Camera uploads are expected in this server folder, read before login because the path is
		// fixed.
		long camera = store.folder(user, "Documents/Pictures/Android Camera").id;
		login();
		desktopIcon("Uploads");
		core.findViewById(R.id.always_upload_check).performClick();
		// Tapping the switch asks for a service start, which only runs here.
		runStartedServices();

		// A minute in the past; the screenshot is a second older than the shot and lies outside
		// DCIM/Camera, and the count of 1 below shows it is left out.
		long taken = System.currentTimeMillis() - 60000;
		picture("Pictures/Screenshots", "screen.png", taken - 1000, "screen".getBytes());
		Uri shot = picture("DCIM/Camera", "shot.jpg", taken, "shot".getBytes());
		// The broadcast carries both data and type, the case the broadcast helper exists for.
		broadcast(new Intent("android.hardware.action.NEW_PICTURE").setDataAndType(shot, "image/jpeg"));
		runStartedServices();
		Host.waitFor("the camera upload", () -> store.documents(camera).size() == 1);
		// The uploaded name is the time taken in "yyyy-MM-dd HH mm ss" form, local time, plus
		// ".jpg", not the file's own name "shot.jpg".
		String name = DateFormat.format("yyyy-MM-dd HH mm ss", taken) + ".jpg";
		assertArrayEquals("shot".getBytes(), store.document(camera, name).bytes);

		// The second tap turns the switch off again, and its service request must also run before
		// the next picture.
		core.findViewById(R.id.always_upload_check).performClick();
		runStartedServices();
		Uri late = picture("DCIM/Camera", "late.jpg", taken + 1000, "late".getBytes());
		broadcast(new Intent("android.hardware.action.NEW_PICTURE").setDataAndType(late, "image/jpeg"));
		runStartedServices();
		// With nothing to wait for, idling lets any queued work finish before the count is
		// checked, so a late upload would still be caught.
		Host.idle();
		assertEquals(1, store.documents(camera).size());
	}

	@Test
	public void aCameraVideoIsUploadedWithOnlyAlwaysUploadVideosOn() throws Exception {
		networks(true);
		long camera = store.folder(user, "Documents/Pictures/Android Camera").id;
		// The video already exists before the switch is turned on, so turning it on must upload
		// videos already on the device.
		media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera", "clip.mp4", 1000, "clip".getBytes());
		login();
		desktopIcon("Uploads");
		core.findViewById(R.id.always_upload_videos_check).performClick();
		runStartedServices();
		Host.waitFor("the camera video", () -> store.documents(camera).size() == 1);
		assertArrayEquals("clip".getBytes(), store.documents(camera).get(0).bytes);
	}

	@Test
	public void theManagerShowsQueuedAndFailedUploadsAndRetriesAndClears() throws Exception {
		// Each picture holds 4 bytes, which matters for the quotas set below.
		picture("DCIM/Camera", "a.jpg", 1000, "aaaa".getBytes());
		picture("DCIM/Camera", "b.jpg", 2000, "bbbb".getBytes());
		long documents = openDocuments();
		Store.Drive home = store.home(user);
		// A quota of 1 byte leaves room for neither 4-byte file, so both uploads fail.
		home.quotaLimit = 1;
		// Holding the store's lock means any server work that synchronizes on the store waits
		// until the block ends, so both uploads are still pending when the count is read.
		synchronized (store) {
			choose("aaaa", "bbbb");
			core.flipper.getCurrentView().findViewById(R.id.toolbar_desktop).performClick();
			desktopIcon("Uploads");
			assertEquals("2 Uploads Remaining", text(R.id.upload_status));
		}
		Host.waitFor("the failures", () -> text(R.id.upload_error_status).equals("2 Failed Uploads"));
		assertEquals("No active Uploads", text(R.id.upload_status));

		// Room for exactly one more 4-byte file: the retry stores one and the other fails again,
		// which gives "1 Failed Uploads" and one document.
		home.quotaLimit = store.used(home) + 4;
		core.findViewById(R.id.uploads_error_retry).performClick();
		Host.waitFor("the retry", () -> text(R.id.upload_error_status).equals("1 Failed Uploads") && text(R.id.upload_status).equals("No active Uploads"));
		assertEquals(1, store.documents(documents).size());

		// Clearing takes effect at once, so the following checks do not wait, and the retry button
		// is hidden with nothing left to retry.
		core.findViewById(R.id.uploads_errror_clear).performClick();
		assertEquals("No Failed Uploads", text(R.id.upload_error_status));
		assertEquals(View.INVISIBLE, core.findViewById(R.id.uploads_error_retry).getVisibility());
	}

	@Test
	public void aPhotoFromTheDesktopCameraIsUploadedToPictures() throws Exception {
		long pictures = store.folder(user, "Documents/Pictures").id;
		login();
		desktopIcon("Camera");
		FolderTest.waitForPage(core, "Pictures");
		// Opening Camera from the desktop both shows the Pictures page and asks for a capture,
		// with EXTRA_OUTPUT naming where the photo must go.
		ShadowActivity.IntentForResult capture = shadowOf(core).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes the photo to that output file as the camera app would; the result intent below is
		// empty, so the app must read the file itself.
		write(output, "photo".getBytes());
		shadowOf(core).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
		Host.waitFor("the photo", () -> store.documents(pictures).size() == 1 && FolderTest.titles(core).contains(store.documents(pictures).get(0).title));
		assertArrayEquals("photo".getBytes(), store.documents(pictures).get(0).bytes);
	}

	@Test
	public void aPictureSharedToTheAppIsUploadedIntoTheChosenFolder() throws Exception {
		Uri shared = picture("DCIM/Camera", "shared.jpg", 1000, "shared".getBytes());
		login();
		// Core is finished so the share starts FolderChooser on its own, relying on the login kept
		// from before.
		core.finish();
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared);
		List<ResolveInfo> targets = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0);
		// The first activity resolved for an image ACTION_SEND must be FolderChooser.
		assertEquals(FolderChooser.class.getName(), targets.get(0).activityInfo.name);
		shareIntoDocuments(send);
		long documents = store.folder(user, "Documents").id;
		assertEquals("shared", new String(store.documents(documents).get(0).bytes));
	}

	/**
	 * Another app's provider that shares a file by its name and bytes, with no path to it (no
	 * data column), as most apps now share. The bytes are handed to the resolver, as the file
	 * descriptors here need a JVM option.
	 */
	public static class SharingProvider extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Returns one row whatever the projection asks for: the uri's last segment as the name and
		 * size 6, the length of "report", the bytes the test registers for it.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor row = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
			row.addRow(new Object[] { uri.getLastPathSegment(), 6 });
			return row;
		}

		public String getType(Uri uri) {
			return "text/plain";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Shares to the app (logged in before), opens Documents in the chooser and taps upload here.
	 */
	private void shareIntoDocuments(Intent send) {
		// setup runs create, start and resume, so the chooser starts loading at once.
		FolderChooser chooser = Robolectric.buildActivity(FolderChooser.class, send).setup().get();
		Host.waitFor("the drives", () -> chooser.findViewById(R.id.drive_selector) != null && ((ViewGroup) chooser.findViewById(R.id.drive_selector)).getChildCount() > 0);
		((ViewGroup) chooser.findViewById(R.id.drive_selector)).getChildAt(0).performClick();
		// The root page is ready once it has an upload_here button.
		Host.waitFor("the root", () -> chooser.flipper.getCurrentView().findViewById(R.id.upload_here) != null);
		ListView root = (ListView) chooser.flipper.getCurrentView().findViewById(R.id.item_list);
		Host.waitFor("the root's folders", () -> root.getChildCount() > 0);
		// Only rows now on screen are searched, using firstVisible + i as the item's position; if
		// no visible row is named Documents, no row is clicked.
		for (int i = 0; i < root.getChildCount(); i++) {
			if ("Documents".equals(((ListItem) root.getItemAtPosition(root.getFirstVisiblePosition() + i)).h1)) {
				root.getChildAt(i).performClick();
			}
		}
		// Waits for the page title, because the click only starts loading the folder.
		Host.waitFor("Documents", () -> "Documents".equals(((TextView) chooser.flipper.getCurrentView().findViewById(R.id.file_listing_name)).getText().toString()));
		chooser.flipper.getCurrentView().findViewById(R.id.upload_here).performClick();
		// The chooser finishes once the upload is done, so callers check the store right after
		// this returns.
		Host.waitFor("the upload and the chooser's close", () -> chooser.isFinishing());
	}

	@Test
	public void aSharedFileWithNoPathIsUploadedAndAShareWithNoFileFails() throws Exception {
		Uri report = Uri.parse("content://sharing.app/files/report.txt");
		Robolectric.setupContentProvider(SharingProvider.class, "sharing.app");
		// The content resolver returns these bytes when the report uri is opened, since the
		// provider has no file to read from.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(report, new ByteArrayInputStream("report".getBytes()));
		login();
		core.finish();
		long documents = store.folder(user, "Documents").id;
		shareIntoDocuments(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, report));
		// The document takes the provider's display name, since the share carries no file path.
		assertEquals("report", new String(store.document(documents, "report.txt").bytes));

		// A share with only text and no stream: nothing can be uploaded, so the toast shows and
		// the count stays at one.
		shareIntoDocuments(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "no file"));
		assertEquals("Sorry Upload Failed", ShadowToast.getTextOfLatestToast());
		assertEquals(1, store.documents(documents).size());
	}

	@Test
	public void turningTheVideoSwitchOffKeepsTheChosenUploads() throws Exception {
		picture("Pictures/Saved", "a.jpg", 1000, "aaaa".getBytes());
		picture("Pictures/Saved", "b.jpg", 2000, "bbbb".getBytes());
		long documents = openDocuments();
		synchronized (store) {
			choose("aaaa", "bbbb");
			core.flipper.getCurrentView().findViewById(R.id.toolbar_desktop).performClick();
			desktopIcon("Uploads");
			core.findViewById(R.id.always_upload_check).performClick();
			runStartedServices();
			core.findViewById(R.id.always_upload_videos_check).performClick();
			runStartedServices();
			core.findViewById(R.id.always_upload_videos_check).performClick();
			runStartedServices();
		}
		Host.waitFor("both uploads", () -> store.documents(documents).size() == 2);
	}

	@Test
	public void theUploadServiceInANewProcessTakesASwitchChangeAndFiles() throws Exception {
		// a new process started for the service: no screen has made App's handlers
		App.uploadHandler = null;
		Robolectric.buildService(UploadService.class, new Intent(UploadService.ACTION_UPLOAD_CHANGE).putExtra("videoChange", "false")).create().startCommand(0, 1);
		// After a switch change alone, the service must stop itself.
		assertEquals(UploadService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note.txt");
		Files.write(file.toPath(), "note".getBytes());
		// The file list is passed as "fileCount" plus one "FilePath " key per index, here
		// "FilePath 0", along with the folder's id as "Id".
		Robolectric.buildService(UploadService.class, new Intent(UploadService.ACTION_UPLOAD).putExtra("Id", store.folder(user, "Documents").id).putExtra("fileCount", 1).putExtra("FilePath 0", file.getPath())).create().startCommand(0, 1);
		// This wait only succeeds if the service created a new upload handler, since the lambda
		// reads App.uploadHandler, which was null before.
		Host.waitFor("the file's upload", () -> App.uploadHandler.uploadAsyncTask.getStatus() == AsyncTask.Status.FINISHED);
	}
}
