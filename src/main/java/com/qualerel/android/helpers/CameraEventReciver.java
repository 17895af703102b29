/*
 * Turns a camera broadcast into a request for the upload service to upload new pictures. The
 * intent's data and extras are only logged.
 */
package com.qualerel.android.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CameraEventReciver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
    LogHelper.d("Should recieve pictures taken " + intent + " ");
    if (intent != null) {
        LogHelper.d("Should recieve pictures taken " + intent.getData() + " "  + intent.getStringExtra("content") + " " + intent.getStringExtra("content:")  + " " + intent.getDataString());
    }
    // The reUpload and newPic extras are passed as strings. setPackage keeps this action inside
    // the app, which startService needs on newer Android versions for intents that do not name a
    // class.
    Intent serviceIntent = new Intent("com.qualerel.android.services.uploadservice.action.UPLOADNEW");
    serviceIntent.putExtra("reUpload", "false");
    serviceIntent.putExtra("newPic", "newPic");
    serviceIntent.setPackage("com.qualerel.android");
    context.startService(serviceIntent);


    }

}
