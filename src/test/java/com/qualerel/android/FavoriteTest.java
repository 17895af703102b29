/*
 * Exercises favorites in Core. Each test seeds the StandinServer's Store with folders, documents
 * and web shares owned by one user, makes a second user follow some of them, logs that user in
 * through CoreLoginTest.login and drives Core's views. Host.waitFor runs the main looper until the
 * screen catches up, and the checks cover both the list shown and what the Store holds.
 * showFavorites opens the toolbar tab, favoriteRow finds a favorite among the laid-out rows, and
 * FolderTest's static helpers do the folder browsing.
 */
package com.qualerel.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.qualerel.android.adapters.FavoriteAdapter;
import com.qualerel.android.helpers.ViewWebshareActivity;
import com.qualerel.android.objects.ListItem;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandinServer;
import standin.Store;

/**
 * Favorites from Core's toolbar tab and from a web-share link, against the stand-in, where
 * another user owns the web shares.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {
	private Store store;
	private Store.User user;
	private Store.User owner;
	private long documents;
	private Core core;

	/**
	 * Host.bindCacheService clears the app's static fields and registers CacheService for binding,
	 * so it has to run here, before login builds any Core.
	 */
	@Before
	public void setUp() {
		StandinServer server = StandinServer.start();
		store = server.store();
		user = server.addUser("fay" + store.nextId(), "secret");
		owner = server.addUser("otto" + store.nextId(), "secret");
		// The owner's Documents folder: the tests put shares on it or on folders under it, and the
		// logged-in user reaches them only as favorites.
		documents = store.folder(owner, "Documents").id;
		Host.bindCacheService();
		Host.grantStorage();
	}

	/**
	 * Every helper and test step below reads core, so this has to run before them.
	 */
	private void login() {
		core = CoreLoginTest.login(user.username);
	}

	private void showFavorites(String name) {
		core.findViewById(R.id.toolbar_favorites).performClick();
		// The adapter check alone is not enough, because the favorites may still be loading, so
		// the wait also needs the named row to be laid out.
		Host.waitFor("the favorite " + name, () -> FolderTest.list(core).getAdapter() instanceof FavoriteAdapter && favoriteRow(name) != null);
	}

	/**
	 * Looks only at rows that are laid out: child i shows adapter position
	 * getFirstVisiblePosition() + i. Returns null when the name is not among them, which the waits
	 * rely on to see a favorite appear or go away.
	 */
	private View favoriteRow(String name) {
		ListView list = FolderTest.list(core);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(((ListItem) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).h1)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void theTabListsFavoritesThatOpenWithAPagePast100AndSubfoldersAndFiles() throws Exception {
		Store.Folder shared = store.addFolder(documents, "Shared");
		store.putDocument(store.addFolder(shared.id, "Sub").id, "inner.txt", "i".getBytes());
		for (int i = 0; i < 120; i++) {
			store.putDocument(shared.id, String.format("f%03d.txt", i), new byte[] { 1 });
		}
		store.follow(user, store.addWebShare(owner, "Holiday", shared.id), null, "");
		login();
		showFavorites("Holiday");

		favoriteRow("Holiday").performClick();
		FolderTest.waitForPage(core, "Holiday");
		// The first page holds 100 of Shared's 121 children (Sub plus 120 files), with the folder
		// Sub and the file f098 both among them.
		assertEquals(100, FolderTest.titles(core).size());
		assertTrue(FolderTest.titles(core).containsAll(Arrays.asList("Sub", "f098.txt")));
		ListView list = FolderTest.list(core);
		// Selecting the last loaded row asks for the next page, which brings the remaining 21, up
		// to f119.
		list.setSelection(list.getAdapter().getCount() - 1);
		Host.waitFor("the second page", () -> FolderTest.titles(core).contains("f119.txt"));
		assertEquals(121, FolderTest.titles(core).size());

		FolderTest.row(core, "Sub").performClick();
		FolderTest.waitForPage(core, "Sub");
		assertEquals(Arrays.asList("inner.txt"), FolderTest.titles(core));
		FolderTest.row(core, "inner.txt").performClick();
		// Opening a file starts a viewer activity; its data path is a local file whose bytes must
		// equal the stored document.
		Host.waitFor("the viewer", () -> shadowOf(core).peekNextStartedActivity() != null);
		assertArrayEquals("i".getBytes(), Files.readAllBytes(new File(shadowOf(core).getNextStartedActivity().getData().getPath()).toPath()));
	}

	/**
	 * The intent that ViewWebshareActivity sends Core for a web-share link of the owner's, opened
	 * through the link filter's own host.
	 */
	private Intent addFavorite(String share) {
		Application app = RuntimeEnvironment.getApplication();
		// The host comes from the first intent filter the manifest gives ViewWebshareActivity, so
		// the link matches whatever host is declared there.
		String host = shadowOf(app.getPackageManager()).getIntentFiltersForActivity(new ComponentName(app, ViewWebshareActivity.class)).get(0).getDataAuthority(0).getHost();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + host + "/" + owner.username + "/" + share));
		// Checks that the system would route this link to ViewWebshareActivity before the activity
		// is built by hand.
		assertEquals(ViewWebshareActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		ViewWebshareActivity page = Robolectric.buildActivity(ViewWebshareActivity.class, link).setup().get();
		shadowOf(page).clickMenuItem(R.id.action_add_favorite);
		return shadowOf(page).getNextStartedActivity();
	}

	@Test
	public void aShareLinkIsFollowedAndAProtectedShareAsksForItsPassword() {
		store.addWebShare(owner, "Trip", documents);
		// Locked carries a password, so following it without one must be refused.
		store.addWebShare(owner, "Locked", documents).password = "pw";
		login();
		core.onNewIntent(addFavorite("Trip"));
		Host.waitFor("the followed share", () -> FolderTest.list(core) != null && favoriteRow("Trip") != null);
		assertEquals("Trip", store.favorites(user).get(0).name);

		// The second share goes through a fresh Core that gets the intent at launch, so the
		// startup path is covered too.
		core.finish();
		Core second = Robolectric.buildActivity(Core.class, addFavorite("Locked")).setup().get();
		Host.waitFor("the message", () -> "Please provide the WebShare's password.".equals(ShadowToast.getTextOfLatestToast()));
		// Still only Trip: the refused share was not followed, and Core still shows its desktop.
		assertEquals(1, store.favorites(user).size());
		assertNotNull(second.findViewById(R.id.desktop_page));
	}

	@Test
	public void removingAFavoriteAndCreatingAndDeletingInsideOneChangeTheStoreAndTheLists() {
		Store.Folder team = store.addFolder(documents, "Team");
		store.putDocument(team.id, "keep.txt", "k".getBytes());
		store.putDocument(team.id, "gone.txt", "g".getBytes());
		Store.Folder old = store.addFolder(team.id, "Old");
		Store.WebShare share = store.addWebShare(owner, "Team", team.id);
		// Access "update" is what lets the deletes and the new folder below go through; the last
		// test leaves it unset and sees a delete refused.
		share.access = "update";
		store.follow(user, share, null, "");
		store.follow(user, store.addWebShare(owner, "Other", documents), null, "");
		login();
		showFavorites("Other");

		favoriteRow("Other").performLongClick();
		Host.idle();
		ListView items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		assertEquals("Remove favorite", items.getAdapter().getItem(0).toString());
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		Host.waitFor("the removed favorite", () -> favoriteRow("Other") == null);
		assertEquals(1, store.favorites(user).size());

		favoriteRow("Team").performClick();
		FolderTest.waitForPage(core, "Team");
		FolderTest.menu(core, "Old", "Delete");
		Host.waitFor("the deleted folder", () -> !FolderTest.titles(core).contains("Old"));
		assertNull(store.folder(old.id));
		FolderTest.menu(core, "gone.txt", "Delete");
		Host.waitFor("the deleted file", () -> !FolderTest.titles(core).contains("gone.txt"));
		assertNull(store.document(team.id, "gone.txt"));
		// Back returns to the favorites list; opening Team again reloads it, and only keep.txt is
		// left.
		core.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
		favoriteRow("Team").performClick();
		FolderTest.waitForPage(core, "Team");
		assertEquals(Arrays.asList("keep.txt"), FolderTest.titles(core));

		// New folder comes from the context menu of any row and creates the folder in the folder
		// the page shows, here Team.
		FolderTest.menu(core, "keep.txt", "New folder");
		FolderTest.answer("Fresh");
		Host.waitFor("the new folder", () -> FolderTest.titles(core).contains("Fresh"));
		assertNotNull(store.child(team.id, "Fresh"));
		FolderTest.row(core, "Fresh").performClick();
		FolderTest.waitForPage(core, "Fresh");
		// An empty folder shows one placeholder row, which is also what lets waitForPage see a
		// non-empty list.
		assertEquals(Arrays.asList("Directory is empty"), FolderTest.titles(core));
	}

	@Test
	public void aDeleteTheServerRefusesIsToldAndTheFolderStays() {
		Store.Folder team = store.addFolder(documents, "Team");
		Store.Folder old = store.addFolder(team.id, "Old");
		store.follow(user, store.addWebShare(owner, "Team", team.id), null, "");
		login();
		showFavorites("Team");
		favoriteRow("Team").performClick();
		FolderTest.waitForPage(core, "Team");

		FolderTest.menu(core, "Old", "Delete");
		Host.waitFor("the message", () -> "Couldn't delete Old".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(FolderTest.titles(core).contains("Old"));
		assertNotNull(store.folder(old.id));
	}
}
