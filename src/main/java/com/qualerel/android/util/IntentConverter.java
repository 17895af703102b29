/*
 * Turns an implicit service Intent into an explicit one by asking the PackageManager which
 * services match it and, when exactly one does, copying the Intent with that service's component
 * set.
 */
package com.qualerel.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentConverter {
	public static Intent convertImplicitIntentToExplicitIntent(Intent implicitIntent, Context context) {
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> resolveInfo = packageManager.queryIntentServices(implicitIntent, 0);
		// Zero or several matches return null, so callers must handle a null result.
		if (resolveInfo == null || resolveInfo.size() != 1) {
		    return null;
		}
		ResolveInfo serviceInfo = resolveInfo.get(0);
		ComponentName component = new ComponentName(serviceInfo.serviceInfo.packageName, serviceInfo.serviceInfo.name);
		Intent explicitIntent = new Intent(implicitIntent);
		explicitIntent.setComponent(component);
		return explicitIntent;
	}
}
