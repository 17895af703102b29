/*
 * Tests the sync tab and search in Core against a StandinServer whose store each test fills. In
 * setUp each test gets a freshly named user, binds the cache service and grants storage; the test
 * then logs in through CoreLoginTest and taps a toolbar tab. The sync tests add device sync
 * documents and check the folder rows, the long-press Devices list and opening a folder. The
 * search tests check paging by 20, list against grid, thumbnails and Enter opening the gallery.
 * Most checks poll the flipper's current view with Host.waitFor, since pages fill in after the
 * action returns.
 */
package com.qualerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.qualerel.android.adapters.FileListAdapter;
import com.qualerel.android.objects.ListItem;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.StandinServer;
import standin.Store;

/**
 * The sync tab and search, from Core's toolbar and folder pages, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncSearchTest {
	/**
	 * Bytes decoded once from the Base64 constant and stored as the content of each .png document;
	 * the grid tests expect thumbnails built from them.
	 */
	private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
	private Store store;
	private Store.User user;
	private Core core;

	@Before
	public void setUp() {
		StandinServer server = StandinServer.start();
		store = server.store();
		// store.nextId() makes the user name unique, so each test's user starts with only the
		// files that test adds.
		user = server.addUser("finn" + store.nextId(), "secret");
		Host.bindCacheService();
		Host.grantStorage();
	}

	/**
	 * Logs in as this test's user and clicks the toolbar view with the given id on the resulting
	 * Core.
	 */
	private void loginAndTap(int tab) {
		core = CoreLoginTest.login(user.username);
		core.findViewById(tab).performClick();
	}

	/**
	 * A device's sync document: one two-way folder below Documents for each name.
	 */
	static void syncDocument(Store store, Store.User user, String device, String... folders) {
		// Each name also gets a new folder below Documents, whose id goes into folderId; path and
		// cloudPath both end in that name.
		StringBuilder xml = new StringBuilder("<sync version=\"1.0\">");
		for (String name : folders) {
			xml.append("<syncfolder path=\"C:/Users/me/").append(name).append("\" cloudPath=\"xios://Documents/").append(name)
					.append("\" folderId=\"").append(store.addFolder(store.folder(user, "Documents").id, name).id)
					.append("\" lastSync=\"2024-0-1 10:00:00\" download=\"true\" upload=\"true\"/>");
		}
		store.addSyncDocument(user, device, xml.append("</sync>").toString());
	}

	/**
	 * Reads h1 from every adapter item, so rows not drawn on screen are included, unlike syncRow.
	 */
	private List<String> rowTitles() {
		List<String> titles = new ArrayList<String>();
		ListView list = FolderTest.list(core);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((ListItem) list.getAdapter().getItem(i)).h1);
		}
		return titles;
	}

	/**
	 * Searches only the drawn children, so the row must be on screen; otherwise it fails naming
	 * the title.
	 */
	private View syncRow(String title) {
		ListView list = FolderTest.list(core);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.item_h1)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	/**
	 * Waits until the title view with this id shows the name and the list has exactly that many
	 * drawn rows.
	 */
	private void waitForList(int id, String name, int rows) {
		Host.waitFor(name, () -> {
			TextView title = (TextView) core.flipper.getCurrentView().findViewById(id);
			return title != null && name.equals(title.getText().toString()) && FolderTest.list(core).getChildCount() == rows;
		});
	}

	@Test
	public void theSyncTabListsTheDevicesFoldersAndOneOpens() {
		// Work is synced by two devices and Music by one, yet the tab must show each folder once:
		// two rows, Music then Work.
		syncDocument(store, user, "Laptop", "Work");
		syncDocument(store, user, "Office PC", "Work", "Music");
		store.putDocument(store.folder(user, "Documents/Work").id, "plan.txt", "p".getBytes());
		loginAndTap(R.id.toolbar_sync);
		waitForList(R.id.sync_listing_name, "Synced Folders", 2);
		assertEquals(List.of("Music", "Work"), rowTitles());

		// The long press opens a dialog whose first item is Devices; choosing it lists the two
		// devices that sync Work.
		syncRow("Work").performLongClick();
		Host.idle();
		ListView menu = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		assertEquals("Devices", menu.getAdapter().getItem(0).toString());
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		waitForList(R.id.sync_listing_name, "Work", 2);
		assertEquals(List.of("Laptop", "Office PC"), rowTitles());

		// Back returns to the folder list, where a plain click opens Work's folder page showing
		// the document added above.
		core.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
		syncRow("Work").performClick();
		FolderTest.waitForPage(core, "Work");
		assertEquals(List.of("plan.txt"), FolderTest.titles(core));
	}

	@Test
	public void withNoSyncDocumentsTheSyncTabTellsAboutSync() {
		loginAndTap(R.id.toolbar_sync);
		Host.waitFor("the sync page", () -> core.flipper.getCurrentView().findViewById(R.id.sync_bar_name) != null);
		// With no sync documents the flipper must hold exactly two pages, and the start text must
		// not be empty.
		assertEquals(2, core.flipper.getChildCount());
		assertFalse(((TextView) core.findViewById(R.id.sync_start_text)).getText().toString().isEmpty());
	}

	private FileListAdapter search(String query) {
		loginAndTap(R.id.toolbar_search);
		FolderTest.waitForPage(core, "");
		EditText field = (EditText) core.flipper.getCurrentView().findViewById(R.id.search_text);
		// The search field must already have focus when the page opens.
		assertTrue(field.hasFocus());
		field.setText(query);
		// The IME search action runs the query, and the page that follows is titled Search
		// results.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		FolderTest.waitForPage(core, "Search results");
		return core.adapterOf(core.flipper.getCurrentView());
	}

	@Test
	public void searchFindsTheTreesMatchesPageByPageAndSwitchesToAGridOfThumbnails() {
		TreeSet<String> matches = new TreeSet<String>();
		// 22 PNGs, beach00 to beach21, are split 11 in Documents and 11 in Documents/Pictures.
		// With Beach.txt in Public that makes 23 matches, Beach matching showing that case is
		// ignored. notes.txt does not match, and beach-elsewhere.png sits in the library root and
		// must not be found.
		for (int i = 0; i < 22; i++) {
			String name = String.format("beach%02d.png", i);
			store.putDocument(store.folder(user, i < 11 ? "Documents" : "Documents/Pictures").id, name, PNG);
			matches.add(name);
		}
		store.putDocument(store.folder(user, "Public").id, "Beach.txt", "b".getBytes());
		matches.add("Beach.txt");
		store.putDocument(store.folder(user, "Documents").id, "notes.txt", "n".getBytes());
		store.putDocument(store.library(user).rootFolderId, "beach-elsewhere.png", PNG);
		FileListAdapter results = search("beach");
		// The first page holds 20 of the 23 and opens as a list, unlike the all-picture results of
		// the other tests.
		assertEquals(20, results.getItems().size());
		assertFalse(results.isGrid);

		ListView list = FolderTest.list(core);
		// Selecting the last row asks for the next page; the wait ends once more than 20 items are
		// loaded and loading is false.
		list.setSelection(list.getAdapter().getCount() - 1);
		Host.waitFor("the second page", () -> results.getItems().size() > 20 && !results.loading);
		assertEquals(matches, new TreeSet<String>(FolderTest.titles(core)));
		assertEquals(23, results.getItems().size());

		// The upload button on the results page opens the popup menu that holds the grid toggle.
		core.flipper.getCurrentView().findViewById(R.id.file_listing_upload).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem toggle = popup.getMenu().findItem(R.id.pop_menu_search_togglegridview);
		assertEquals("View as Grid", toggle.getTitle().toString());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(toggle);
		list.setSelection(0);
		// The second result's thumbnail must be the very Bitmap drawn in the grid_item2 cell of
		// the first row.
		ListItem picture = results.getItems().get(1);
		Host.waitFor("a thumbnail in the grid", () -> {
			View row = list.getChildAt(0);
			Drawable cell = row == null || row.findViewById(R.id.grid_item2) == null ? null : ((ImageView) row.findViewById(R.id.grid_item2)).getDrawable();
			return cell instanceof BitmapDrawable && picture.thumbnail != null && ((BitmapDrawable) cell).getBitmap() == picture.thumbnail;
		});
	}

	@Test
	public void aGridsLastRowShowsOnlyItsOwnFilesAndEnterOpensARowsFirstFile() {
		// Rows hold four cells, since row 1 begins at item 4. So 26 pictures fill six rows and
		// leave two in the seventh, and its fourth cell stays empty.
		for (int i = 0; i < 26; i++) {
			store.putDocument(store.folder(user, "Documents").id, String.format("beach%02d.png", i), PNG);
		}
		FileListAdapter results = search("beach");
		assertTrue(results.isGrid);
		ListView list = FolderTest.list(core);
		// Scrolled down a little at a time: the second page comes once the last row shows, and the
		// rows scrolled off the top are used again for those coming in at the bottom.
		Host.waitFor("the last row", () -> {
			list.scrollListBy(20);
			return results.getItems().size() == 26 && list.getLastVisiblePosition() == list.getAdapter().getCount() - 1;
		});
		// The empty cell has no drawable, and clicking it does nothing, so performClick returns
		// false.
		ImageView empty = (ImageView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.grid_item4);
		assertNull(empty.getDrawable());
		assertFalse(empty.performClick());

		// Focus and a selection on row 1 let the Enter key-up open that row's first file, item 4,
		// in a Gallery.
		list.requestFocus();
		list.setSelection(1);
		Host.idle();
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Host.waitFor("the gallery", () -> core.flipper.getCurrentView() instanceof Gallery);
		assertEquals(results.getItems().get(4), ((Gallery) core.flipper.getCurrentView()).getSelectedItem());
		// The gallery's pictures, fetched one task after another, reach it before the test ends.
		CountDownLatch fetched = new CountDownLatch(1);
		// The latch's task runs only after every task queued earlier on the serial executor, so a
		// zero count means those fetches have finished.
		AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
		Host.waitFor("the gallery's pictures", () -> fetched.getCount() == 0);
		Host.idle();
	}

	@Test
	public void resultsThatAllHaveThumbnailsOpenAsAGrid() {
		// Two PNG matches in different folders, both with thumbnails, so the results must open
		// straight in a grid.
		store.putDocument(store.folder(user, "Desktop").id, "sun.png", PNG);
		store.putDocument(store.folder(user, "Public").id, "sunset.png", PNG);
		assertTrue(search("sun").isGrid);
	}
}
