/*
 * Stand-in for com.google.android.gcm.GCMBroadcastReceiver (the GCM client library) in this
 * project, extended by helpers/MyGCMBroadcastReceiver. On each broadcast it receives (the
 * REGISTRATION and RECEIVE intents) it starts the service whose class name
 * getGCMIntentServiceClassName returns, with an explicit intent carrying the same action and
 * extras. It holds no wake lock.
 */
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context, getGCMIntentServiceClassName(context));
		context.startService(service);
		if (isOrderedBroadcast()) {
			setResultCode(Activity.RESULT_OK);
		}
	}

	/** The service that handles the intents: <package>.GCMIntentService unless overridden. */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
