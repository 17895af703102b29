/*
 * Android AsyncTask taking lists of strings, reporting Integer progress, and producing a String
 * result.
 */
package com.qualerel.android.asynctask;

import android.os.AsyncTask;

import java.util.ArrayList;

public class UploadAllAsyncTask extends AsyncTask<ArrayList<String>, Integer, String> {

    @Override
    protected String doInBackground(ArrayList<String>... params) {
        // The result handed to onPostExecute is always null.
        return null;
    }

}
