package com.qualerel.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ViewAnimator;

import com.qualerel.android.services.CacheService;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * What the system does for the app under Robolectric, and no more: binds the real CacheService
 * when an activity asks for it, grants the storage permission as a user allowing it, and runs the
 * main looper while the app's threads work.
 */
public class Host {
	/**
	 * Android's own ViewAnimator (ViewFlipper), set for every test in robolectric.properties:
	 * Robolectric's stand-in for it keeps the index of the child shown when a view is removed, so
	 * the page that replaces another is not shown.
	 */
	@Implements(ViewAnimator.class)
	public static class PlatformViewAnimator extends ShadowViewGroup {
	}

	/**
	 * A device with its storage mounted, whose system binds the real CacheService, in a fresh
	 * process: the app's static state from an earlier test in this JVM is cleared first.
	 */
	public static void bindCacheService() {
		// Clearing has to come before the service is created and bound, or it would wipe what they
		// set.
		newProcess();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		CacheService service = Robolectric.buildService(CacheService.class).create().get();
		// From now on, any bindService call for CacheService receives this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CacheService.class), service.onBind(new Intent(app, CacheService.class)));
	}

	/**
	 * Sets the static fields of the app's classes back to what a new process starts with (null,
	 * false, 0); upper-case names are constants and stay, and so do this run's Application and
	 * App's handlers.
	 */
	static void newProcess() {
		try {
			java.nio.file.Path classes = Paths.get("target/classes");
			try (Stream<java.nio.file.Path> files = Files.walk(classes)) {
				for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
					String name = classes.relativize(file).toString();
					if (!name.startsWith("com/qualerel/android/") || !name.endsWith(".class")) {
						continue;
					}
					// Strips ".class" (6 characters) and loads the class without initializing it,
					// so no static initializer runs here.
					Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, Host.class.getClassLoader());
					for (Field field : type.getDeclaredFields()) {
						int mod = field.getModifiers();
						// Final fields, synthetic fields, fields whose names start with "__" and
						// all-upper-case names are left alone.
						if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.isSynthetic() && !field.getName().startsWith("__")
								&& !field.getName().equals(field.getName().toUpperCase())) {
							field.setAccessible(true);
							// App's handlers are replaced by App.init, which binding runs once cacheMng is
							// cleared; an earlier test's views that still lay out keep finding them.
							if (field.get(null) == RuntimeEnvironment.getApplication() || type == App.class && !field.getName().equals("cacheMng")) {
								continue;
							}
							// A new one-element array of a primitive type holds that type's
							// default, giving 0 or false. Reference fields get null.
							field.set(null, field.getType().isPrimitive() ? Array.get(Array.newInstance(field.getType(), 1), 0) : null);
						}
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/**
	 * Runs the main looper, with its clock moved on a little so that layout passes run.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/**
	 * Runs the main looper until the condition holds, for at most a minute.
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws, which ends the loop.
				fail("timed out waiting for " + what);
			}
			try {
				// Pausing between looper runs gives the app's own threads time to work.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
