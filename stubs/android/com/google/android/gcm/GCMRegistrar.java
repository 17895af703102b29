/*
 * Stand-in for com.google.android.gcm.GCMRegistrar (the GCM client library) in this project; the
 * library is not served here and Google's push service is switched off. It holds the four members
 * UpdateHandler.register() calls. checkDevice passes. checkManifest really checks the app's
 * manifest through the PackageManager. getRegistrationId reads the id kept in the app's
 * SharedPreferences. register stands in for the Google service: it makes a registration id on
 * this machine and delivers it, as the service would, in a REGISTRATION broadcast to the app's
 * own package, where the app's GCM receiver hands it to its GCMBaseIntentService (which keeps the
 * id). Nothing is sent to any server, and unregistering, retries and backoff are not here.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";

	private static final String PREFERENCES = "gcm_standin";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	private GCMRegistrar() {
	}

	/** Every device here can take push messages: nothing to check. */
	public static void checkDevice(Context context) {
	}

	/**
	 * Throws IllegalStateException unless the manifest declares the permission
	 * <package>.permission.C2D_MESSAGE and has a receiver guarded by
	 * com.google.android.c2dm.permission.SEND that takes both the REGISTRATION and the RECEIVE
	 * broadcasts sent to this package.
	 */
	public static void checkManifest(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		String permission = packageName + ".permission.C2D_MESSAGE";
		try {
			packageManager.getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package " + packageName);
		}
		Set<String> allowedReceivers = new HashSet<String>();
		if (packageInfo.receivers != null) {
			for (ActivityInfo receiver : packageInfo.receivers) {
				if (PERMISSION_SEND.equals(receiver.permission)) {
					allowedReceivers.add(receiver.name);
				}
			}
		}
		if (allowedReceivers.isEmpty()) {
			throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_SEND);
		}
		checkReceiver(packageManager, packageName, allowedReceivers, ACTION_REGISTRATION);
		checkReceiver(packageManager, packageName, allowedReceivers, ACTION_RECEIVE);
	}

	private static void checkReceiver(PackageManager packageManager, String packageName,
			Set<String> allowedReceivers, String action) {
		Intent intent = new Intent(action);
		intent.setPackage(packageName);
		List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
		if (receivers != null) {
			for (ResolveInfo info : receivers) {
				if (info.activityInfo != null && allowedReceivers.contains(info.activityInfo.name)) {
					return;
				}
			}
		}
		throw new IllegalStateException("No receiver guarded by " + PERMISSION_SEND + " for action " + action);
	}

	/** The registration id this app holds, or "" when it has none. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(KEY_REGISTRATION_ID, "");
	}

	/**
	 * Makes a registration id here and broadcasts it to this app's package with the action
	 * com.google.android.c2dm.intent.REGISTRATION and the extra registration_id, as the push
	 * service would answer a registration. The id is kept when the app's GCMBaseIntentService
	 * hands it on to onRegistered, not here.
	 */
	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No sender id given");
		}
		String registrationId = "standin-" + UUID.randomUUID().toString();
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
		context.sendBroadcast(intent);
	}

	static void storeRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
