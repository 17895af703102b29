/*
 * Shows a share link in a WebView when the activity is launched with a VIEW intent, and lets the
 * user save that share as a favorite from the options menu. onCreate stores the link in
 * currentUrl, rebuilt from scheme, host and path only. The menu handler later parses that field
 * and starts Core with an ADD_FAVORITE intent.
 */
package com.qualerel.android.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.qualerel.android.Core;
import com.qualerel.android.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewWebshareActivity extends Activity {

	/**
	 * Null until a VIEW intent is handled without error; the favorite action does nothing while it
	 * stays null.
	 */
	private String currentUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_webshare);

		Intent intent = getIntent();
		String action = intent.getAction();

		if("android.intent.action.VIEW".equals(action)){
			try {
				Uri data = intent.getData();
				// Any port, query or fragment from the intent is dropped here, and an unknown
				// scheme throws MalformedURLException, which leaves the page blank.
				currentUrl = new URL(data.getScheme(), data.getHost(), data.getPath()).toString();

				final WebView webView = (WebView) findViewById(R.id.webView1);
				// The marker is appended only to the loaded URL, so currentUrl stays free of a
				// query for the parsing below.
				webView.loadUrl(currentUrl+"?inMobileApp=android");
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.view_webshare, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.action_add_favorite:
	        	LogHelper.d("Add this WebShare as a favorite!");
	    		if(currentUrl != null) {
	    			LogHelper.d("URL = "+currentUrl);
	    			// Try to parse the URL
	    			String userName = null, shareName = null, shareId = null;
					Pattern pattern = Pattern.compile("https?://my\\.cloudme\\.com/([^/]+)/ws/([^/]+)/?");
					Matcher matcher = pattern.matcher(currentUrl);
					if(matcher.find()) {
						userName = matcher.group(1);
						shareId = matcher.group(2);
					} else {
						// Name form: a path /u1/photos yields user u1 and share name photos,
						// leaving shareId null.
						pattern = Pattern.compile("https?://my\\.cloudme\\.com/([^/]+)/([^/]+)/?");
						matcher = pattern.matcher(currentUrl);
						if(matcher.find()) {
							userName = matcher.group(1);
							shareName = matcher.group(2);
							while(shareName.length() > 0 && shareName.charAt(shareName.length()-1) == '/')
								shareName = shareName.substring(0, shareName.length() - 1); 
						}
					}
					// At most one of name or id is set here, and the other extra is sent as null.
					if(userName != null && (shareName != null || shareId != null)) {
						LogHelper.d("Found user "+userName+", share "+shareName+", id "+shareId);
						final Intent clIntent = new Intent(this, Core.class);
						clIntent.setAction("com.qualerel.android.ADD_FAVORITE");
						clIntent.putExtra("com.qualerel.android.EXTRA_USERNAME", userName);
						clIntent.putExtra("com.qualerel.android.EXTRA_WEBSHARE_NAME", shareName);
						clIntent.putExtra("com.qualerel.android.EXTRA_WEBSHARE_ID", shareId);
						startActivity(clIntent);
					}
	    		}
	            break;
	    }
	    // Every item, handled or not, still goes to the superclass, and its result is returned.
	    return super.onOptionsItemSelected(item);
	}	
}
