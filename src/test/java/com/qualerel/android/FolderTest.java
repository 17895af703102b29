/*
 * Tests browsing the drives from Core's desktop and changing folders through each row's context
 * menu, checking both the shown list and the Store. Its static helpers are shared with
 * FavoriteTest and MediaTest: list, titles, row and waitForPage all read the page core.flipper
 * currently shows, so they follow whatever page the last click brought up, while menu and answer
 * act on the latest dialog. Each test makes a fresh server and user, binds CacheService and grants
 * storage before login, then opens pages and waits with Host.waitFor until the list has loaded.
 */
package com.qualerel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualerel.android.objects.ListItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandinServer;
import standin.Store;

/**
 * Browsing the drives' folders from Core's desktop, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderTest {
	private StandinServer server;
	private Store store;
	private Store.User user;
	private Core core;

	@Before
	public void setUp() {
		server = StandinServer.start();
		store = server.store();
		user = server.addUser("erin" + store.nextId(), "secret");
		Host.bindCacheService();
		Host.grantStorage();
	}

	private void login() {
		core = CoreLoginTest.login(user.username);
	}

	/**
	 * Null when the page shown has no item_list, which FavoriteTest checks for while Core changes
	 * pages.
	 */
	static ListView list(Core core) {
		return (ListView) core.flipper.getCurrentView().findViewById(R.id.item_list);
	}

	/**
	 * Read from the page's adapter, not its views, so it includes items that are loaded but not
	 * laid out.
	 */
	static List<String> titles(Core core) {
		List<String> titles = new ArrayList<String>();
		for (ListItem item : core.adapterOf(core.flipper.getCurrentView()).getItems()) {
			titles.add(item.h1);
		}
		return titles;
	}

	static View row(Core core, String title) {
		ListView list = list(core);
		// Scrolling to the title's position makes its row a laid-out child; the idle lets that
		// layout pass run before the children are searched.
		list.setSelection(titles(core).indexOf(title));
		Host.idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			ListItem item = (ListItem) list.getAdapter().getItem(list.getFirstVisiblePosition() + i);
			if (title.equals(item.h1)) {
				return list.getChildAt(i);
			}
		}
		// Fails with the loaded titles, so a missing row shows what the page does hold.
		throw new AssertionError("no row " + title + " in " + titles(core));
	}

	/**
	 * Opens the first drive's root, then the folders along the path.
	 */
	static void open(Core core, String... path) {
		((LinearLayout) core.findViewById(R.id.desktop_drives)).getChildAt(0).performClick();
		// A drive's root page has an empty title.
		waitForPage(core, "");
		for (String name : path) {
			row(core, name).performClick();
			waitForPage(core, name);
		}
	}

	/**
	 * Waits for both the title and at least one laid-out row, so the page's items have arrived and
	 * not just its header.
	 */
	static void waitForPage(Core core, String name) {
		Host.waitFor("the page " + name, () -> {
			TextView title = (TextView) core.flipper.getCurrentView().findViewById(R.id.file_listing_name);
			return title != null && name.equals(title.getText().toString()) && list(core).getChildCount() > 0;
		});
	}

	@Test
	public void aDriveOpensItsRootAndASubfolderAndBackReturns() {
		// notes.txt and ios go into the home drive's root, next to Documents, which the Store
		// already has with Pictures inside.
		store.putDocument(store.home(user).rootFolderId, "notes.txt", "hello".getBytes());
		store.addFolder(store.home(user).rootFolderId, "ios");
		login();
		LinearLayout drives = (LinearLayout) core.findViewById(R.id.desktop_drives);
		drives.getChildAt(0).performClick();
		waitForPage(core, "");
		assertTrue(titles(core).contains("Documents"));
		assertTrue(titles(core).contains("notes.txt"));

		row(core, "Documents").performClick();
		waitForPage(core, "Documents");
		assertTrue(titles(core).contains("Pictures"));

		core.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
		// Checked without waiting: going back shows the root page with its items already loaded.
		assertTrue(titles(core).contains("notes.txt"));

		// A name that is also part of the drive's prefix.
		row(core, "ios").performClick();
		waitForPage(core, "ios");
	}

	private void openDocuments() {
		login();
		open(core, "Documents");
	}

	@Test
	public void moreThanTwentyFilesLoadTheNextPageAtTheEnd() {
		long documents = store.folder(user, "Documents").id;
		for (int i = 0; i < 25; i++) {
			store.putDocument(documents, String.format("file%02d.txt", i), new byte[] { (byte) i });
		}
		openDocuments();
		// 25 files are more than the first page loads, so file24 is not listed yet.
		assertEquals(false, titles(core).contains("file24.txt"));
		ListView list = list(core);
		list.setSelection(list.getAdapter().getCount() - 1);
		Host.waitFor("the second page", () -> titles(core).contains("file24.txt"));
		// The expected total is what store.children lists for Documents plus the 25 files, and the
		// header's count must match it.
		int items = store.children(documents).size() + 25;
		assertEquals(items, core.adapterOf(core.flipper.getCurrentView()).getItems().size());
		LinearLayout page = (LinearLayout) core.flipper.getCurrentView();
		// The count is the third child of the row just above the list and reads the total followed
		// by " item(s)".
		TextView count = (TextView) ((LinearLayout) page.getChildAt(page.indexOfChild(list) - 1)).getChildAt(2);
		assertEquals(items + " item(s)", count.getText().toString());
	}

	/**
	 * Long-presses a row and picks an item of the context menu it opens.
	 */
	static void menu(Core core, String title, String action) {
		row(core, title).performLongClick();
		Host.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (action.equals(items.getAdapter().getItem(i).toString())) {
				// performItemClick runs the dialog's handling for that position; the idle lets the
				// action it starts get going.
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				Host.idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + action);
	}

	/**
	 * Types a name into the dialog that asks for one and confirms it.
	 */
	static void answer(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	@Test
	public void createRenameAndDeleteChangeTheStoreAndTheList() {
		long documents = store.folder(user, "Documents").id;
		store.putDocument(documents, "a.txt", "a".getBytes());
		store.putDocument(documents, "gone.txt", "g".getBytes());
		Store.Folder old = store.addFolder(documents, "Old");
		store.addFolder(documents, "Trash");
		openDocuments();

		menu(core, "a.txt", "New folder");
		answer("Fresh");
		Host.waitFor("the new folder", () -> titles(core).contains("Fresh"));
		assertNotNull(store.child(documents, "Fresh"));

		menu(core, "a.txt", "Rename");
		answer("b.txt");
		Host.waitFor("the renamed file", () -> titles(core).contains("b.txt"));
		assertNotNull(store.document(documents, "b.txt"));

		menu(core, "Old", "Rename");
		answer("New");
		Host.waitFor("the renamed folder", () -> titles(core).contains("New"));
		assertEquals("New", store.folder(old.id).name);

		menu(core, "gone.txt", "Delete");
		Host.waitFor("the deleted file", () -> !titles(core).contains("gone.txt"));
		assertNull(store.document(documents, "gone.txt"));

		menu(core, "Trash", "Delete");
		Host.waitFor("the deleted folder", () -> !titles(core).contains("Trash"));
		assertNull(store.child(documents, "Trash"));

		menu(core, "b.txt", "Rename");
		answer("ws");
		// Checked right after answer's idle, with no wait: the name is refused and the toast says
		// so.
		assertEquals("The name ws can't be used here.", ShadowToast.getTextOfLatestToast());
		menu(core, "b.txt", "New folder");
		answer("pictures");
		assertEquals("The name pictures can't be used here.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNewFolderAmongOnlyFoldersIsListed() {
		openDocuments();
		// Documents starts with folders only, so the menu is opened on Pictures.
		menu(core, "Pictures", "New folder");
		answer("Fresh");
		Host.waitFor("the new folder", () -> titles(core).contains("Fresh"));
		assertNotNull(store.child(store.folder(user, "Documents").id, "Fresh"));
	}

	@Test
	public void downloadWritesTheBytesAndHandsThemToAViewer() throws Exception {
		long documents = store.folder(user, "Documents").id;
		store.putDocument(documents, "report.pdf", "%PDF-1.4 report".getBytes());
		openDocuments();
		menu(core, "report.pdf", "Download");
		Host.waitFor("the viewer", () -> shadowOf(core).peekNextStartedActivity() != null);
		Intent view = shadowOf(core).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The viewer intent carries the PDF type for report.pdf and points at a local file holding
		// the downloaded bytes.
		assertEquals("application/pdf", view.getType());
		assertArrayEquals("%PDF-1.4 report".getBytes(), Files.readAllBytes(new File(view.getData().getPath()).toPath()));

		core.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
		core.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
		GridView grid = (GridView) core.findViewById(R.id.desktop_icon_grid);
		// After the two backs the desktop's icon grid is shown; its icons load later, so the wait
		// needs at least three before Help is searched for.
		Host.waitFor("the desktop icons", () -> grid.getChildCount() >= 3);
		for (int i = 0; i < grid.getChildCount(); i++) {
			if ("Help".equals(((TextView) grid.getChildAt(i)).getText().toString())) {
				grid.getChildAt(i).performClick();
			}
		}
		Host.waitFor("the help viewer", () -> shadowOf(core).peekNextStartedActivity() != null);
		Intent help = shadowOf(core).getNextStartedActivity();
		// Help opens in a viewer too, from a file holding store.helpPdf.
		assertArrayEquals(store.helpPdf, Files.readAllBytes(new File(help.getData().getPath()).toPath()));
	}
}
