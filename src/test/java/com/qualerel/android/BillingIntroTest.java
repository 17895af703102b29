/*
 * Robolectric tests of two Core flows against a server from StandinServer.start(): opening the
 * purchase page from the first drive's size figure and cancelling a purchase, and the introduction
 * gallery shown once on a first login. Before each test, setUp starts a fresh server, binds the
 * cache service and grants storage. Each test adds its own account and then drives Core through
 * CoreLoginTest's helpers. The press helper steps the main looper and the clock together, so the
 * gallery's scroll ends before the test asserts.
 */
package com.qualerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualerel.android.helpers.InAppBillingCloudMe;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import standin.StandinServer;

/**
 * The purchase page opened from a drive's space figure, and the introduction of a first login.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingIntroTest {
	private StandinServer server;

	@Before
	public void setUp() {
		server = StandinServer.start();
		Host.bindCacheService();
		Host.grantStorage();
	}

	@Test
	public void spaceFigureOpensThePurchasePageAndBuyingEndsUnpaid() {
		server.addUser("erin", "secret");
		Core core = CoreLoginTest.login("erin");
		// The page's rows are compared with the inventory below, so the inventory must be loaded
		// before the click.
		Host.waitFor("the store's items", () -> App.inAppBillingHelper != null && App.inAppBillingHelper.inventoryCM != null);

		// This is the first drive row's size text, the same view driveSize reads; clicking it
		// opens the purchase page in the flipper.
		LinearLayout row = (LinearLayout) ((LinearLayout) core.findViewById(R.id.desktop_drives)).getChildAt(0);
		((LinearLayout) row.getChildAt(1)).getChildAt(1).performClick();
		LinearLayout items = (LinearLayout) core.flipper.getCurrentView().findViewById(R.id.in_app_billing_center);
		ArrayList<String> skus = App.inAppBillingHelper.getAvailableItems();
		// There is one row for each available SKU plus one more child, so three SKUs give four
		// children.
		assertEquals(skus.size() + 1, items.getChildCount());
		for (int i = 0; i < skus.size(); i++) {
			LinearLayout item = (LinearLayout) items.getChildAt(i);
			assertEquals(App.inAppBillingHelper.getTitle(skus.get(i)), ((TextView) item.getChildAt(0)).getText().toString());
			assertEquals(App.inAppBillingHelper.getPrice(skus.get(i)), ((TextView) item.getChildAt(1)).getText().toString());
		}

		// Child 3 of the first item row is its buy button.
		Button buy = (Button) ((LinearLayout) items.getChildAt(0)).getChildAt(3);
		assertEquals("Buy Space", buy.getText().toString());
		buy.performClick();
		// The billing result is passed in directly as cancelled with no data, and the app logs an
		// "Error purchasing" line under its default tag.
		core.onActivityResult(InAppBillingCloudMe.IN_APP_BILLING_REQUEST_CODE, Activity.RESULT_CANCELED, null);
		assertTrue(ShadowLog.getLogsForTag("qualerel").stream().anyMatch(l -> l.msg.startsWith("Error purchasing")));
		Host.idle();
		// Back leaves the purchase page, and the drive figure still shows the unchanged empty 3 GB
		// quota.
		core.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("0.0 GB/3.0 GB", CoreLoginTest.driveSize(core));
	}

	static String slideTitle(Gallery gallery) {
		return ((TextView) gallery.getSelectedView().findViewById(R.id.intro_title)).getText().toString();
	}

	static void press(Gallery gallery, int button) {
		gallery.getSelectedView().findViewById(button).performClick();
		// The gallery scrolls by posting itself again until its scroller's time is up, so the
		// clock moves a frame between its steps.
		for (int frame = 0; frame < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); frame++) {
			// The loop stops after 100 tasks, about 1.6 seconds of clock, so a scroll that never
			// settles cannot hang the test.
			shadowOf(Looper.getMainLooper()).runOneTask();
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
		}
	}

	@Test
	public void firstLoginShowsTheIntroductionOnce() {
		server.addUser("fay", "secret");
		Core core = CoreLoginTest.start();
		CoreLoginTest.typeLogin(core, "fay", "secret");
		Host.waitFor("the introduction", () -> core.flipper.getCurrentView() instanceof Gallery);
		Gallery gallery = (Gallery) core.flipper.getCurrentView();
		// There are seven slides, and the first one is selected at the start.
		assertEquals(7, gallery.getCount());
		assertEquals(core.getString(R.string.intro_slide_1_title), slideTitle(gallery));

		press(gallery, R.id.intro_next_button);
		assertEquals(1, gallery.getSelectedItemPosition());
		assertEquals(core.getString(R.string.intro_slide_2_title), slideTitle(gallery));
		press(gallery, R.id.intro_previous_button);
		assertEquals(0, gallery.getSelectedItemPosition());
		// Closing drops the gallery, so the flipper holds only the desktop page.
		press(gallery, R.id.intro_close_button);
		assertEquals(1, core.flipper.getChildCount());
		assertEquals(R.id.desktop_page, core.flipper.getCurrentView().getId());
		core.finish();

		// A second start with the saved login must not show the introduction again, so the flipper
		// still has one page.
		Core second = CoreLoginTest.start();
		CoreLoginTest.waitForDesktop(second);
		Host.idle();
		assertEquals(1, second.flipper.getChildCount());
	}
}
