// Tests of the app against the stand-in for the cloud file service (issue 3): login, the folder
// tree, a folder listing, and an upload downloaded back, through the app's own classes in Robolectric.
package com.qualerel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.qualerel.android.handlers.DriveHandler;
import com.qualerel.android.handlers.FileListHandler;
import com.qualerel.android.handlers.FolderHandler;
import com.qualerel.android.handlers.LoginHandler;
import com.qualerel.android.helpers.Baxide;
import com.qualerel.android.helpers.SQLiteHelper;
import com.qualerel.android.interfaces.CacheManager;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.objects.Folder;
import com.qualerel.android.services.CacheService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandinServer;
import standin.Store;

/**
 * The app's own classes against the running stand-in for the cloud file service: login, the
 * folder tree, a folder listing, and an upload downloaded back, each checked in the stand-in's
 * store.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {
	/**
	 * The one password used for every test user, by loggedIn and by the login tests.
	 */
	private static final String PASSWORD = "secret";
	/**
	 * Gives each test user a distinct name within one run; incrementAndGet starts at 1, so the
	 * names are tester1, tester2 and so on.
	 */
	private static final AtomicInteger USERS = new AtomicInteger();

	private StandinServer server;
	/**
	 * The server's store, read directly by the assertions to compare with what the app received.
	 */
	private Store store;
	private Store.User user;
	/**
	 * The bound CacheService cast to CacheManager; tests call its load and upload methods
	 * directly.
	 */
	private CacheManager cache;
	private App app;

	@Before
	public void setUp() {
		// First thing: the server writes its trust store and hosts file before anything uses SSL.
		server = StandinServer.start();
		store = server.store();
		// A user of its own for each test, so the tests do not see each other's files.
		user = server.addUser("tester" + USERS.incrementAndGet(), PASSWORD);

		app = (App) RuntimeEnvironment.getApplication();
		// App.core is set before init, and init receives this test's cache, so the app's static
		// state points at the services of this test.
		App.core = app;
		CacheService service = Robolectric.buildService(CacheService.class).create().get();
		cache = (CacheManager) service.onBind(new Intent(app, CacheService.class));
		app.init(cache);
		// Each test begins logged out through the FlowController, before any login of its own.
		FlowController.getFlowController().logout();
	}

	/** The app's state once the user is logged in (credentials in App, Baxide and the cache). */
	private void loggedIn() {
		App.userName = user.username;
		App.pass = PASSWORD;
		Baxide.getInstance().initialize(user.username, PASSWORD);
	}

	@Test
	public void loginWithGoodCredentialsCachesUserHomeLibraryAndDrives() throws Exception {
		// 1 is the result for good credentials; the wrong-password test expects 2.
		assertEquals(1, LoginHandler.login(user.username, PASSWORD));
		// The reply is parsed on a thread of its own: wait for what it leaves behind.
		waitFor(() -> App.drives.getDrive(Store.HOME_SYSNAME) != null && App.drives.getDrive(Store.LIBRARY_SYSNAME) != null
				&& CacheService.getUserIdFromDB() != null && cached(CacheService.RDC_HOME_FOLDER_XML_ID) != null
				&& cached(CacheService.RDC_LIBRARY_ID) != null && expectedSysnames().equals(drivesInDb()));

		// Once the wait has ended every value is present, so these compare the ids in the cache
		// with the root folder ids the store holds for this user.
		assertEquals(Long.valueOf(user.id), CacheService.getUserIdFromDB());
		assertEquals(Long.valueOf(store.home(user).rootFolderId), cached(CacheService.RDC_HOME_FOLDER_XML_ID));
		assertEquals(Long.valueOf(store.library(user).rootFolderId), cached(CacheService.RDC_LIBRARY_ID));

		// The drives loaded into App.drives must point at the same roots, and App.homeFolderId
		// must be the home root.
		assertEquals(store.home(user).rootFolderId, App.drives.getDrive(Store.HOME_SYSNAME).folderId.longValue());
		assertEquals(store.library(user).rootFolderId, App.drives.getDrive(Store.LIBRARY_SYSNAME).folderId.longValue());
		assertEquals(store.home(user).rootFolderId, App.homeFolderId);
		assertEquals(expectedSysnames(), drivesInDb());
	}

	@Test
	public void loginWithWrongPasswordReturnsTwo() {
		// A wrong password must give 2, not the success value 1.
		assertEquals(2, LoginHandler.login(user.username, "not-" + PASSWORD));
	}

	@Test
	public void cacheServiceLoadsTheFolderTree() {
		loggedIn();
		// Live is added below Documents/Music, so the tree must reach a third level.
		Store.Folder documents = store.folder(user, "Documents");
		store.addFolder(store.folder(user, "Documents/Music").id, "Live");
		long home = store.home(user).rootFolderId;

		// FOLDERXML_EVENT with the home root id asks for the folder tree as XML bytes; a null
		// result fails at once.
		byte[] xml = cache.loadDocument(CacheService.FOLDERXML_EVENT, home, null, null, 1, true, null, null, null);
		assertNotNull(xml);
		// Folders are compared as "id name" strings in sorted sets, so XML order does not matter
		// and any wrong id or name shows up in the diff.
		TreeSet<String> loaded = new TreeSet<String>();
		for (Folder f : FolderHandler.extractFoldersFromGetXML(xml, home)) {
			loaded.add(f.folderId + " " + f.folderName);
		}
		TreeSet<String> expected = new TreeSet<String>();
		for (Store.Folder f : store.subtree(home)) {
			// The home root itself is left out, because the extracted folders are expected to be
			// only the folders below it.
			if (f.id != home) expected.add(f.id + " " + f.name);
		}
		assertEquals(expected, loaded);
		assertTrue(loaded.contains(documents.id + " Documents"));
		assertTrue(loaded.contains(store.folder(user, "Documents/Music/Live").id + " Live"));
	}

	@Test
	public void theFolderTreeReadBackFromTheCacheLeavesItsFileClosed() throws Exception {
		loggedIn();
		// With external storage mounted, the loop below looks for an open descriptor whose path
		// ends in the home id followed by folders.xml.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		long home = store.home(user).rootFolderId;
		byte[] xml = cache.loadDocument(CacheService.FOLDERXML_EVENT, home, null, null, 1, true, null, null, null);
		// The second call, with false in place of true, must return exactly the bytes of the first
		// call.
		assertArrayEquals(xml, cache.loadDocument(CacheService.FOLDERXML_EVENT, home, null, null, 1, false, null, null, null));
		// the descriptors this process holds open, as Linux lists them
		for (File fd : new File("/proc/self/fd").listFiles()) {
			// Any descriptor still open on the tree's file fails the test, with its path as the
			// message.
			assertFalse(fd.getCanonicalPath(), fd.getCanonicalPath().endsWith("/" + home + "folders.xml"));
		}
	}

	@Test
	public void cacheServiceLoadsAFolderListingPageByPage() {
		loggedIn();
		Store.Folder pictures = store.folder(user, "Documents/Pictures");
		// Documents are added in reverse name order, so the sorted pages below show the listing is
		// sorted by title and not by insertion.
		for (int i = 24; i >= 0; i--) {
			store.putDocument(pictures.id, String.format("photo%02d.jpg", i), new byte[] { (byte) i, 1, 2 });
		}

		FileListHandler first = new FileListHandler();
		List<CloudFile> page1 = first.extractFilesFromXML(
				cache.loadDocument(CacheService.FILELISTING_EVENT, pictures.id, null, null, 1, true, null, "title", null), false);
		FileListHandler second = new FileListHandler();
		List<CloudFile> page2 = second.extractFilesFromXML(
				cache.loadDocument(CacheService.FILELISTING_EVENT, pictures.id, null, null, 2, true, null, "title", null), false);

		// 25 documents at 20 a page give 20 and then 5; totalResults counts all 25, not just the
		// page.
		assertEquals(25, first.totalResults);
		assertEquals(20, page1.size());
		assertEquals(5, page2.size());
		assertEquals("photo00.jpg", page1.get(0).name);
		assertEquals("photo19.jpg", page1.get(19).name);
		assertEquals("photo24.jpg", page2.get(4).name);
		// photo07.jpg sits at index 7 of page one because the names sort from photo00.jpg; its
		// size is the 3 bytes written above.
		Store.Doc doc = store.document(pictures.id, "photo07.jpg");
		CloudFile listed = page1.get(7);
		assertEquals(doc.id, listed.id);
		assertEquals(Long.valueOf(pictures.id), listed.folder);
		assertEquals(Long.valueOf(3), listed.size);
		assertEquals("image/jpeg", listed.stringType);
	}

	@Test
	public void cacheServiceUploadsAFileAndDownloadsItBackByteForByte() throws Exception {
		loggedIn();
		Store.Folder documents = store.folder(user, "Documents");
		byte[] bytes = new byte[200_000];
		new Random(3).nextBytes(bytes);
		File local = new File(app.getCacheDir(), "report.bin");
		Files.write(local.toPath(), bytes);

		// uploadFile must return true; the store is then checked for identical bytes under the
		// local file's name.
		assertTrue(cache.uploadFile(local, documents.id));

		Store.Doc stored = store.document(documents.id, "report.bin");
		assertNotNull("the store has the uploaded document", stored);
		assertArrayEquals(bytes, stored.bytes);

		FileListHandler handler = new FileListHandler();
		ArrayList<CloudFile> files = handler.extractFilesFromXML(
				cache.loadDocument(CacheService.FILELISTING_EVENT, documents.id, null, null, 1, true, null, "title", null), false);
		assertEquals(1, files.size());
		CloudFile listed = files.get(0);
		assertEquals(stored.id, listed.id);

		// The local file is deleted first, so the file returned must come from the download and
		// not from the upload's source.
		local.delete();
		// FILE_EVENT with the CloudFile taken from the listing must yield a file whose bytes equal
		// the uploaded ones.
		File downloaded = cache.loadDocumentAsFile(CacheService.FILE_EVENT, null, null, listed, 0, true, null);
		assertNotNull(downloaded);
		assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));
	}

	private static TreeSet<String> expectedSysnames() {
		return new TreeSet<String>(List.of(Store.HOME_SYSNAME, Store.LIBRARY_SYSNAME));
	}

	/** Sysnames of the drives in the app's drives table. */
	private static TreeSet<String> drivesInDb() {
		TreeSet<String> sysnames = new TreeSet<String>();
		// A null cursor gives an empty set. Otherwise the loop reads the sysname from column 2 of
		// each row, starting from the row the cursor is on.
		Cursor c = DriveHandler.getDrivesFromDB();
		if (c == null) {
			return sysnames;
		}
		while (!c.isAfterLast()) {
			sysnames.add(c.getString(2));
			c.moveToNext();
		}
		c.close();
		return sysnames;
	}

	private static Long cached(int type) {
		// The query runs under the SQLiteHelper class lock, and it closes both the cursor and the
		// database before it returns.
		synchronized (SQLiteHelper.class) {
			SQLiteDatabase db = SQLiteHelper.getReadableDatabase();
			// Reads int_value1 of the first random_data_cache row of the given type, or null if
			// there is none.
			Cursor c = db.query("random_data_cache", new String[] { "int_value1" }, "type = " + type, null, null, null, null);
			Long value = c.moveToFirst() ? c.getLong(0) : null;
			c.close();
			db.close();
			return value;
		}
	}

	/**
	 * Polls every 50 ms for up to 20 seconds and then throws an AssertionError; the login reply is
	 * parsed on its own thread, so a fixed sleep would not do.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(50);
		}
	}
}
