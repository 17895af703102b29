/*
 * Drives Core's web shares tab, its long-press menus, share dialogs and invite page against a
 * local server, checking results in the Store (shares, invite events, favorites) and in toasts and
 * started intents. Each test seeds shares and folders straight into the store, logs in and taps
 * through the screens. Rows and menu items are found by their visible text, and openShares waits
 * until loading is over and the list holds exactly the expected count before any row is touched.
 * For tests with a second user, the first session's preferences are cleared before that user logs
 * in.
 */
package com.qualerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualerel.android.adapters.WebshareAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandinServer;
import standin.Store;

/**
 * Web shares from Core's toolbar tab and context menus, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WebshareTest {
	/**
	 * Kept as a field so tests can add the other users that invites go to.
	 */
	private StandinServer server;
	private Store store;
	private Store.User user;
	private Core core;

	@Before
	public void setUp() {
		server = StandinServer.start();
		store = server.store();
		user = server.addUser("wes" + store.nextId(), "secret");
		Host.bindCacheService();
		Host.grantStorage();
	}

	private void login(Store.User who) {
		core = CoreLoginTest.login(who.username);
	}

	/**
	 * Waiting for no loading view, the web share adapter and an exact row count keeps rows of
	 * another page from being matched.
	 */
	private void openShares(int count) {
		core.findViewById(R.id.toolbar_webshares).performClick();
		Host.waitFor(count + " web shares", () -> FlowController.getFlowController().getLoadingViewId() == null
				&& FolderTest.list(core).getAdapter() instanceof WebshareAdapter && FolderTest.list(core).getChildCount() == count);
	}

	private List<String> files() {
		// A page with no adapter yet counts as empty, so waits can poll this before the page has
		// loaded.
		return core.adapterOf(core.flipper.getCurrentView()) == null ? new ArrayList<String>() : FolderTest.titles(core);
	}

	private View share(String name) {
		// Only rendered rows are searched; null means no row shows the name yet, which waits use
		// to poll for a rename.
		ListView list = FolderTest.list(core);
		Host.idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.item_h1)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private void shareMenu(String name, String action) {
		share(name).performLongClick();
		// The long click opens the menu dialog; idling lets it show before pick reads it.
		Host.idle();
		pick(action);
	}

	/**
	 * Picks an item of the menu shown last.
	 */
	private static void pick(String action) {
		ListView items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (action.equals(items.getAdapter().getItem(i).toString())) {
				// Clicks with the item's position as both position and id, using a view built by
				// the adapter, as a tap on that row would.
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				Host.idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + action);
	}

	@Test
	public void theTabListsTheSharesAndOneOpensToItsFoldersAndFiles() {
		long documents = store.folder(user, "Documents").id;
		store.putDocument(documents, "notes.txt", "n".getBytes());
		store.addWebShare(user, "Papers", documents);
		// Loose shares one file in the drive's root (no folder id), while Papers shares the
		// Documents folder.
		store.addWebShare(user, "Loose", null, store.putDocument(store.home(user).rootFolderId, "plan.txt", "p".getBytes()).id);
		login(user);
		openShares(2);

		share("Loose").performClick();
		Host.waitFor("the shared file", () -> files().equals(Arrays.asList("plan.txt")));
		// Back returns from the shared file to the shares list.
		core.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
		share("Papers").performClick();
		// A folder share lists the folder itself as its one row; opening that row shows the
		// folder's contents.
		Host.waitFor("the shared folder", () -> files().equals(Arrays.asList("Documents")));
		FolderTest.row(core, "Documents").performClick();
		Host.waitFor("its contents", () -> files().containsAll(Arrays.asList("Pictures", "notes.txt")));
	}

	@Test
	public void aFolderSharedFromItsMenuIsEditedAndDeleted() {
		long documents = store.folder(user, "Documents").id;
		// A share named Documents already exists, so the one made from the folder's menu gets the
		// name "Documents-1".
		store.addWebShare(user, "Documents", documents);
		login(user);
		FolderTest.open(core);
		FolderTest.menu(core, "Documents", "Create web share");
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.share_description)).setText("Mine");
		((CheckBox) form.findViewById(R.id.share_private)).setChecked(true);
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor("the new share", () -> "Created the web share Documents-1".equals(ShadowToast.getTextOfLatestToast()));
		Store.WebShare made = store.webShare(user, "Documents-1");
		assertEquals(Long.valueOf(documents), made.folderId);
		// The dialog's description and the private box end up as "Mine" and "private".
		assertEquals("Mine private", made.description + " " + made.visibility);

		// Two rows: the seeded share and the new one.
		openShares(2);
		shareMenu("Documents-1", "Edit");
		form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.share_name)).setText("Reports");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// made is the store's own object, so the rename shows up in its name field.
		Host.waitFor("the edit", () -> "Reports".equals(made.name) && share("Reports") != null);

		shareMenu("Reports", "Delete");
		// Gone from the store, and the list is back to the seeded share alone.
		Host.waitFor("the deletion", () -> store.webShare(made.id) == null && FolderTest.list(core).getChildCount() == 1);
	}

	@Test
	public void anInviteReachesTheOtherUserWhoFollowsTheShareByAcceptingIt() {
		Store.User friend = server.addUser("fay" + store.nextId(), "secret");
		Store.WebShare trip = store.addWebShare(user, "Trip", store.folder(user, "Documents").id);
		login(user);
		openShares(1);
		shareMenu("Trip", "Invite");
		((EditText) core.flipper.getCurrentView().findViewById(R.id.invite_field)).setText(friend.username);
		core.flipper.getCurrentView().findViewById(R.id.invite_button).performClick();
		// An invite reaches the friend as one "webshareInvite" event.
		Host.waitFor("the invite", () -> store.events(friend, "webshareInvite").size() == 1);

		// Clearing "user_data" and binding the cache service again lets the friend log in as if on
		// a new device.
		RuntimeEnvironment.getApplication().getSharedPreferences("user_data", 0).edit().clear().commit();
		Host.bindCacheService();
		login(friend);
		accept(null);
		// Accepting both adds the favorite and removes the invite event.
		Host.waitFor("the favorite", () -> store.favorites(friend).size() == 1 && store.events(friend, "webshareInvite").isEmpty());
		assertEquals(trip.id, store.favorites(friend).get(0).webShareId);
	}

	private EditText inviteField() {
		return (EditText) core.flipper.getCurrentView().findViewById(R.id.invite_field);
	}

	private ViewGroup invitedNames() {
		return (ViewGroup) core.flipper.getCurrentView().findViewById(R.id.invite_user_layout);
	}

	@Test
	public void aNameTakenOffWithItsXGetsNoInvite() {
		Store.User friend = server.addUser("fay" + store.nextId(), "secret");
		Store.User other = server.addUser("gus" + store.nextId(), "secret");
		store.addWebShare(user, "Trip", store.folder(user, "Documents").id);
		login(user);
		openShares(1);
		shareMenu("Trip", "Invite");
		// The trailing space turns the typed name into an entry in the invited-names row.
		inviteField().setText(other.username + " ");
		Host.waitFor("the checked name", () -> invitedNames().getChildCount() == 1);
		// Tapping the entry removes it, so only the friend typed next is invited.
		invitedNames().getChildAt(0).performClick();
		inviteField().setText(friend.username);
		core.flipper.getCurrentView().findViewById(R.id.invite_button).performClick();
		Host.waitFor("the invite", () -> store.events(friend, "webshareInvite").size() == 1);
		assertTrue(store.events(other, "webshareInvite").isEmpty());
	}

	@Test
	public void aFailedInviteIsSentAgainOnlyWhenInviteIsPressedAgain() {
		Store.User friend = server.addUser("fay" + store.nextId(), "secret");
		Store.User other = server.addUser("gus" + store.nextId(), "secret");
		Store.WebShare trip = store.addWebShare(user, "Trip", store.folder(user, "Documents").id);
		login(user);
		openShares(1);
		shareMenu("Trip", "Invite");
		// The share is made the friend's while the invite is sent, a case the test expects to end
		// in the failure toast, and is given back right after.
		trip.ownerId = friend.id;
		inviteField().setText(friend.username);
		core.flipper.getCurrentView().findViewById(R.id.invite_button).performClick();
		Host.waitFor("the failed invite", () -> "Some users may not have recieved the invite.".equals(ShadowToast.getTextOfLatestToast()));
		trip.ownerId = user.id;
		inviteField().setText(other.username + " ");
		// Two entries: the friend from the failed invite stays listed, and the other user's name
		// is added.
		Host.waitFor("the checked name", () -> invitedNames().getChildCount() == 2);
		// The app's tasks run one after another: once this one runs, those before it have ended.
		CountDownLatch before = new CountDownLatch(1);
		// Proves that typing a name alone sent nothing, since every task queued before this one
		// has run by the time it counts down.
		AsyncTask.SERIAL_EXECUTOR.execute(before::countDown);
		Host.waitFor("the tasks before", () -> before.getCount() == 0);
		assertTrue(store.events(other, "webshareInvite").isEmpty());

		// Pressing Invite again sends to the listed names, and the other user's invite now
		// arrives.
		core.flipper.getCurrentView().findViewById(R.id.invite_button).performClick();
		Host.waitFor("the invite", () -> store.events(other, "webshareInvite").size() == 1);
	}

	/**
	 * Accepts the invite its page shows, once the share is gone if one is given.
	 */
	private void accept(Store.WebShare gone) {
		Host.waitFor("the invite page", () -> core.findViewById(R.id.invite_accept_body) != null);
		// The share is deleted after the page shows, so the page still offers an invite whose
		// share is gone.
		if (gone != null) {
			store.deleteWebShare(gone.id);
		}
		// The buttons are the body's second child, with Accept first.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) core.findViewById(R.id.invite_accept_body)).getChildAt(1);
		assertEquals("Accept", ((Button) buttons.getChildAt(0)).getText().toString());
		buttons.getChildAt(0).performClick();
	}

	/**
	 * Its failure goes back to Core, the ListNavigation given to the updates.
	 */
	@Test
	public void acceptingAnInviteToAShareRemovedMeanwhileFailsQuietly() {
		Store.User owner = server.addUser("gil" + store.nextId(), "secret");
		// The invite comes from another owner's share, deleted in accept once its page is shown.
		Store.WebShare gone = store.addWebShare(owner, "Gone", store.folder(owner, "Documents").id);
		store.addInvite(owner, user, gone, "For you");
		login(user);
		accept(gone);
		Host.waitFor("the invite removed", () -> store.events(user, "webshareInvite").isEmpty());
		// Idling after the invite is removed gives any favorite being added time to arrive before
		// checking there is none.
		Host.idle();
		assertTrue(store.favorites(user).isEmpty());
	}

	@Test
	public void aShareLinkGoesToTheSystemButAShareWithAPasswordIsNotPosted() {
		long documents = store.folder(user, "Documents").id;
		store.addWebShare(user, "Open Day", documents);
		// Only Locked has a password, so only it is refused below.
		store.addWebShare(user, "Locked", documents).password = "pw";
		store.addWebShare(user, "Q&A Day", documents);
		login(user);
		openShares(3);

		shareMenu("Locked", "Share link");
		pick("Social network");
		// Posting a share with a password to a social network is refused with this toast, and no
		// activity is started.
		assertEquals("A web share with a password can't be posted there.", ShadowToast.getTextOfLatestToast());
		shareMenu("Q&A Day", "Share link");
		pick("Social network");
		// The name is encoded twice: "Q&A Day" becomes "Q%26A%20Day", and then each "%" becomes
		// "%25", giving "Q%2526A%2520Day".
		assertTrue(shadowOf(core).getNextStartedActivity().getData().toString().endsWith("/" + user.username + "/Q%2526A%2520Day"));
		shareMenu("Open Day", "Share link");
		pick("Email");
		Intent link = shadowOf(core).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The Email link is checked with contains and the social one with endsWith, since only the
		// social link ends in the name.
		assertTrue(link.getData().toString().contains("/" + user.username + "/Open%2520Day"));

		core.findViewById(R.id.toolbar_desktop).performClick();
		FolderTest.open(core);
		FolderTest.menu(core, "Documents", "Share link");
		pick("Email");
		// A folder's link by Email goes through "/Documents/", while its social link ends at
		// "/Documents".
		assertTrue(shadowOf(core).getNextStartedActivity().getData().toString().contains("/" + user.username + "/Documents/"));
		FolderTest.menu(core, "Documents", "Share link");
		pick("Social network");
		assertTrue(shadowOf(core).getNextStartedActivity().getData().toString().endsWith("/" + user.username + "/Documents"));
	}
}
