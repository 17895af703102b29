package com.qualerel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.qualerel.android.services.CacheService;

import org.robolectric.Robolectric;

/**
 * What the system does for the app under Robolectric, and no more: binds the real CacheService
 * when an activity asks for it, and runs the main looper.
 */
public class Host {
	public static void bindCacheService() {
		Application app = RuntimeEnvironment.getApplication();
		CacheService service = Robolectric.buildService(CacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CacheService.class), service.onBind(new Intent(app, CacheService.class)));
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
