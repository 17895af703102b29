/*
 * Runs the app's first start end to end under Robolectric with native graphics, saving PNG
 * screenshots of the login page, the introduction after the first login, and the desktop after
 * Back. A user is added to a new StandinServer, and the cache service is bound and storage granted
 * before Core is built. Each step then waits for a view that the previous action should produce.
 * The user name and password come from the system properties start.user and start.password, with
 * defaults.
 */
package com.qualerel.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandinServer;

/**
 * The README's start: the stand-in server with a user, Core launched in Robolectric as the host,
 * the storage permission allowed, the login typed, and the screens saved under target/: the
 * first login's introduction, then the desktop once it is closed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// Both values can be overridden with -D options to log in as another user.
		String user = System.getProperty("start.user", "alice");
		String password = System.getProperty("start.password", "secret");
		StandinServer.start().addUser(user, password);
		Host.bindCacheService();
		Host.grantStorage();
		Core core = Robolectric.buildActivity(Core.class).setup().get();
		Host.waitFor("the login page", () -> core.findViewById(R.id.Login) != null);
		save(core, "target/core-login.png");
		((TextView) core.findViewById(R.id.Username)).setText(user);
		((TextView) core.findViewById(R.id.Password)).setText(password);
		core.findViewById(R.id.Login).performClick();
		Host.waitFor("the desktop", () -> core.findViewById(R.id.desktop_drives) != null
				&& ((GridView) core.findViewById(R.id.desktop_icon_grid)).getAdapter() != null);
		// A second of main-looper time lets queued UI work finish, so the screenshot shows the
		// settled introduction.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		save(core, "target/core-intro.png");
		// Back closes the introduction and leaves the desktop for the last screenshot.
		core.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		save(core, "target/core-desktop.png");
	}

	/**
	 * Draws the decor view into an ARGB_8888 bitmap of its current size and writes it as a PNG at
	 * quality 100. The path is relative to the working directory, so target/ must already exist.
	 */
	static void save(Core core, String file) throws Exception {
		View view = core.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File(file));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("saved " + file);
	}
}
