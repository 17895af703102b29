/*
 * Tests update badges, push messages, the settings page and logging out by driving Core activities
 * against a StandinServer. setUp gives each test a fresh user, binds the cache service and grants
 * storage. start builds Core and waits for its first page, and login then types the credentials
 * and waits for the desktop. Push messages go out as broadcasts, and handOn runs the service
 * intent the receiver started through GCMIntentService by hand, since Robolectric only records
 * started services. Several tests finish one Core and start another to check what carries over
 * between starts.
 */
package com.qualerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.qualerel.android.adapters.WebshareAdapter;
import com.qualerel.android.services.GCMIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandinServer;
import standin.Store;

/**
 * Update badges, push messages, the settings page and log out, through Core against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
	/**
	 * Action of the broadcast that delivers a push message; push sends it to this package only.
	 */
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private StandinServer server;
	private Store store;
	private Store.User user;
	private Application app;

	@Before
	public void setUp() {
		server = StandinServer.start();
		store = server.store();
		user = server.addUser("fred" + store.nextId(), "secret");
		Host.bindCacheService();
		Host.grantStorage();
		app = RuntimeEnvironment.getApplication();
	}

	private ActivityController<Core> start() {
		ActivityController<Core> controller = Robolectric.buildActivity(Core.class).setup();
		// Waits until the flipper holds at least one page before the caller acts on it.
		Host.waitFor("a first page", () -> controller.get().flipper.getChildCount() > 0);
		return controller;
	}

	private ActivityController<Core> login() {
		ActivityController<Core> controller = start();
		CoreLoginTest.typeLogin(controller.get(), user.username, "secret");
		CoreLoginTest.waitForDesktop(controller.get());
		return controller;
	}

	private static void openSettings(Core core) {
		GridView grid = (GridView) core.findViewById(R.id.desktop_icon_grid);
		// Waits for at least three icons, then clicks the one reading Settings; if there is none,
		// the settings wait below times out.
		Host.waitFor("the desktop icons", () -> grid.getChildCount() >= 3);
		for (int i = 0; i < grid.getChildCount(); i++) {
			if ("Settings".equals(((TextView) grid.getChildAt(i)).getText().toString())) {
				grid.getChildAt(i).performClick();
			}
		}
		Host.waitFor("the settings page", () -> core.findViewById(R.id.settings_logout) != null);
	}

	/**
	 * Runs the intent the GCM receiver started for this action through the GCM service, as the
	 * system would; other services started before it are passed over.
	 */
	private void handOn(String action) {
		Intent started;
		// Takes started services in order, dropping any with another action, until one matches;
		// each pass first waits for the next one to appear.
		do {
			Host.waitFor("a started service", () -> shadowOf(app).peekNextStartedService() != null);
			started = shadowOf(app).getNextStartedService();
		} while (!action.equals(started.getAction()));
		// The service is built with that intent and given one start command; the wait then checks
		// that it stopped itself.
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1).get();
		Host.waitFor("the push service", () -> shadowOf(service).isStoppedBySelf());
	}

	/**
	 * A push message as the push service delivers it: a broadcast to the app's GCM receiver.
	 */
	private void push(String key, String json) {
		Intent message = new Intent(RECEIVE);
		// Limiting the broadcast to the app's package routes it to the app's own receiver.
		message.setPackage(app.getPackageName());
		message.putExtra(key, json);
		app.sendBroadcast(message);
		handOn(RECEIVE);
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void aFileAddedToAFollowedShareShowsOnTheFavoritesBadge() {
		// A second user owns the share and this test's user follows it. Two ADD changes are
		// recorded, so the favorites badge must read 2 while the web badge stays hidden.
		Store.User owner = server.addUser("gina" + store.nextId(), "secret");
		Store.Folder shared = store.folder(owner, "Documents");
		store.follow(user, store.addWebShare(owner, "Team", shared.id), null, null);
		for (String name : new String[] { "a.txt", "b.txt" }) {
			store.changed(owner.id, shared.id, store.putDocument(shared.id, name, name.getBytes()).id, null, "ADD");
		}
		Core core = login().get();
		TextView badge = (TextView) core.findViewById(R.id.fav_update_count);
		Host.waitFor("the favorites badge", () -> badge.getVisibility() == View.VISIBLE);
		assertEquals("2", badge.getText().toString());
		assertEquals(View.GONE, core.findViewById(R.id.web_update_count).getVisibility());
	}

	@Test
	public void aPushShowsANotificationAndItsHotUpdateReloadsTheOpenFolder() {
		long documents = store.folder(user, "Documents").id;
		ActivityController<Core> controller = login();
		Core core = controller.get();
		// Registration is handed on first, so the server records the device in the user's
		// pushDevices before any push is sent.
		handOn("com.google.android.c2dm.intent.REGISTRATION");
		Host.waitFor("the device at the stand-in", () -> !user.pushDevices.isEmpty());

		FolderTest.open(core, "Documents");
		// The push arrives while Core is paused; the document is added to the store only after
		// Documents is already open.
		controller.pause();
		long doc = store.putDocument(documents, "pushed.txt", "p".getBytes()).id;

		push("aps", "{\"alert\":\"New in Documents\",\"badge\":1}");
		Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("New in Documents", shadowOf(shown).getContentTitle().toString());
		// The badge value 1 in the message becomes the content text "1 updates".
		assertEquals("1 updates", shadowOf(shown).getContentText().toString());

		// An xc message carrying an fupd ADD with the open folder's id and the new document's id
		// must bring pushed.txt into the open folder's list.
		push("xc", "{\"fupd\":{\"a\":\"ADD\",\"fid\":" + documents + ",\"did\":" + doc + ",\"n\":\"pushed.txt\"}}");
		Host.waitFor("the pushed file", () -> FolderTest.titles(core).contains("pushed.txt"));
	}

	@Test
	public void logOutReturnsToTheLoginPageAndTheNextStartAsksAgain() {
		// Both users get a share, but only the first has a sync document. So after logout the
		// second login must show Bills and the sync start page, and none of the first user's data.
		store.addWebShare(user, "Papers", store.folder(user, "Documents").id);
		SyncSearchTest.syncDocument(store, user, "Laptop", "Work");
		Store.User next = server.addUser("hank" + store.nextId(), "secret");
		store.addWebShare(next, "Bills", store.folder(next, "Documents").id);
		Core core = login().get();
		tabs(core, "Papers", "Synced Folders");
		core.findViewById(R.id.toolbar_desktop).performClick();
		openSettings(core);
		// Logging out swaps the desktop for the login page on the same activity.
		core.findViewById(R.id.settings_logout).performClick();
		assertNotNull(core.findViewById(R.id.Login));
		assertNull(core.findViewById(R.id.desktop_drives));
		core.finish();

		// A new Core after logout must show the login page again rather than the desktop.
		Core again = start().get();
		assertNotNull(again.findViewById(R.id.Login));
		CoreLoginTest.typeLogin(again, next.username, "secret");
		CoreLoginTest.waitForDesktop(again);
		tabs(again, "Bills", null);
		assertFalse(((TextView) again.findViewById(R.id.sync_start_text)).getText().toString().isEmpty());
	}

	/**
	 * Opens the WebShares tab and waits for its one share, then the Sync tab and waits for its
	 * title: the synced folders' list, or with none the page that tells about sync.
	 */
	private static void tabs(Core core, String share, String sync) {
		core.findViewById(R.id.toolbar_webshares).performClick();
		// The wait needs the list's adapter to be a WebshareAdapter with exactly one row, titled
		// with the share's name.
		Host.waitFor("the share " + share, () -> FolderTest.list(core) != null && FolderTest.list(core).getAdapter() instanceof WebshareAdapter
				&& FolderTest.list(core).getChildCount() == 1 && share.equals(((TextView) FolderTest.list(core).getChildAt(0).findViewById(R.id.item_h1)).getText().toString()));
		core.findViewById(R.id.toolbar_sync).performClick();
		// A null sync means the page with sync_bar_name, shown when there are no synced folders;
		// otherwise the listing's title must equal sync.
		Host.waitFor("the sync page", () -> core.flipper.getCurrentView().findViewById(sync == null ? R.id.sync_bar_name : R.id.sync_listing_name) != null);
		if (sync != null) {
			assertEquals(sync, ((TextView) core.flipper.getCurrentView().findViewById(R.id.sync_listing_name)).getText().toString());
		}
	}

	@Test
	public void notificationsTurnedOffStayOffAndAPushThenShowsNone() {
		Core core = login().get();
		openSettings(core);
		CheckBox box = (CheckBox) core.findViewById(R.id.settings_notifications);
		assertTrue(box.isChecked());
		// Clicking the checked box turns notifications off. A new Core then reaches the desktop
		// without a login and must show the box unchecked.
		box.performClick();
		core.finish();

		ActivityController<Core> next = start();
		CoreLoginTest.waitForDesktop(next.get());
		openSettings(next.get());
		assertFalse(((CheckBox) next.get().findViewById(R.id.settings_notifications)).isChecked());
		next.pause();
		push("aps", "{\"alert\":\"New in Documents\",\"badge\":1}");
		// With notifications off, the push must leave the notification manager empty.
		assertEquals(0, shadowOf(notifications()).size());
	}
}
