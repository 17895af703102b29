package com.qualerel.android.helpers;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * GCM Receiver for starting the GCMIntent Service
 * 
 * This Receiver extends the Google GCMBroadcastReceiver instead of the regular Broadcast
 * 
 *
 */
public class MyGCMBroadcastReceiver extends GCMBroadcastReceiver {

    // Gets the class name of the intent service that will handle GCM notifications
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
    	// Replaces the library default, which derives the name from the app package. This lets the
    	// service live in the services subpackage.
    	return "com.qualerel.android.services.GCMIntentService";
    }
}
