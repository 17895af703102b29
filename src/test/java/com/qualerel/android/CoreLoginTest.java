/*
 * Robolectric tests of Core's start against a server from StandinServer.start(): a typed login
 * that reaches the desktop, a wrong password, a second start with the saved login, and sign-up
 * with its username check and user agreement page. The static helpers here are shared with
 * BillingIntroTest. start waits for a first page in the flipper, typeLogin fills in and submits
 * the login form, and waitForDesktop waits for the drive list and an adapted icon grid. Each test
 * first registers its account on the fresh server from setUp, because that server checks the
 * login.
 */
package com.qualerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandinServer;
import standin.Store;

/**
 * Core's start against the stand-in: typed login, the saved login, and sign-up.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreLoginTest {
	private StandinServer server;

	@Before
	public void setUp() {
		server = StandinServer.start();
		Host.bindCacheService();
		Host.grantStorage();
	}

	static Core start() {
		// setup() takes the activity through create, start and resume; the first page is added to
		// the flipper later, so the test waits for it.
		Core core = Robolectric.buildActivity(Core.class).setup().get();
		Host.waitFor("a first page", () -> core.flipper.getChildCount() > 0);
		return core;
	}

	/**
	 * Starts Core, types the login (password "secret") and waits for the desktop.
	 */
	static Core login(String username) {
		Core core = start();
		typeLogin(core, username, "secret");
		waitForDesktop(core);
		return core;
	}

	static void typeLogin(Core core, String username, String password) {
		((TextView) core.findViewById(R.id.Username)).setText(username);
		((TextView) core.findViewById(R.id.Password)).setText(password);
		core.findViewById(R.id.Login).performClick();
	}

	/**
	 * Waits for the desktop; a first login's introduction over it is closed with back.
	 */
	static void waitForDesktop(Core core) {
		// The desktop counts as shown only once the drive list exists and the icon grid has an
		// adapter.
		Host.waitFor("the desktop", () -> core.findViewById(R.id.desktop_drives) != null
				&& ((GridView) core.findViewById(R.id.desktop_icon_grid)).getAdapter() != null);
		// A first login puts the introduction gallery over the desktop; back closes it, so later
		// checks see the desktop page.
		if (core.flipper.getCurrentView() instanceof Gallery) {
			core.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
	}

	static String driveSize(Core core) {
		LinearLayout drives = (LinearLayout) core.findViewById(R.id.desktop_drives);
		// Child 1 of the first drive row is a column whose child 1 is the size text, for example
		// "0.0 GB/3.0 GB" for an empty 3 GB drive.
		LinearLayout column = (LinearLayout) ((LinearLayout) drives.getChildAt(0)).getChildAt(1);
		return ((TextView) column.getChildAt(1)).getText().toString();
	}

	@Test
	public void typedLoginShowsTheDesktopWithDrivesAndIcons() {
		server.addUser("alice", "secret");
		Core core = login("alice");

		// A new account has one drive, empty out of 3.0 GB, and at least three desktop icons.
		assertEquals(1, ((LinearLayout) core.findViewById(R.id.desktop_drives)).getChildCount());
		assertEquals("0.0 GB/3.0 GB", driveSize(core));
		GridView icons = (GridView) core.findViewById(R.id.desktop_icon_grid);
		assertTrue(icons.getAdapter().getCount() >= 3);
		assertEquals(FlowController.DESKTOP_VIEW, FlowController.getFlowController().getCurrentActiveView());
	}

	@Test
	public void wrongPasswordIsToldAndCleared() {
		server.addUser("bob", "secret");
		Core core = start();
		typeLogin(core, "bob", "wrong");
		Host.waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals("Wrong username or password.", ShadowToast.getTextOfLatestToast());
		// After the rejection the password field is emptied and the login page stays, with no
		// drive list.
		assertEquals("", ((TextView) core.findViewById(R.id.Password)).getText().toString());
		assertNull(core.findViewById(R.id.desktop_drives));
	}

	@Test
	public void secondStartWithTheSavedLoginGoesToTheDesktop() {
		server.addUser("carol", "secret");
		Core first = start();
		typeLogin(first, "carol", "secret");
		waitForDesktop(first);
		first.finish();

		Core second = start();
		waitForDesktop(second);
		// The missing login button shows that the saved login skipped the login page.
		assertNull(second.findViewById(R.id.Login));
	}

	@Test
	public void signUpCreatesTheAccountAndLogsIn() {
		server.addUser("taken", "secret");
		Core core = start();
		core.findViewById(R.id.Sign_up).performClick();
		Host.idle();

		TextView name = (TextView) core.findViewById(R.id.su_user_name);
		name.requestFocus();
		name.setText("taken");
		// Moving focus off the username field starts its check against the server, which already
		// has the account "taken".
		core.findViewById(R.id.su_first_name).requestFocus();
		TextView nameError = (TextView) core.findViewById(R.id.su_un_LabelError);
		Host.waitFor("the username check", () -> nameError.getVisibility() == View.VISIBLE);
		assertEquals("The username is not available.", nameError.getText().toString());

		core.findViewById(R.id.su_user_agreement).performClick();
		Host.idle();
		assertNotNull(core.findViewById(R.id.eula_content));
		// Back from the agreement page returns to the sign-up form, which is still there.
		core.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(core.findViewById(R.id.eula_content));
		assertNotNull(core.findViewById(R.id.su_user_name));

		((TextView) core.findViewById(R.id.su_first_name)).setText("Dora");
		((TextView) core.findViewById(R.id.su_last_name)).setText("Lane");
		// This is the same username field, now holding a free name.
		name.setText("dora");
		((TextView) core.findViewById(R.id.su_password)).setText("secret12");
		((TextView) core.findViewById(R.id.su_email)).setText("dora@example.org");
		((CheckBox) core.findViewById(R.id.su_agreeToEula_checkbox)).setChecked(true);
		core.findViewById(R.id.su_SignUp).performClick();
		waitForDesktop(core);

		// The server now has the new account, and App.userName shows that the app is logged in as
		// it.
		Store.User dora = server.store().user("dora");
		assertNotNull(dora);
		assertEquals("dora", App.userName);
	}
}
