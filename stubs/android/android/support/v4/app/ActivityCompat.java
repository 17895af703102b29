/*
 * Stand-in for android.support.v4.app.ActivityCompat in this project. It replaces the class of
 * the same name in the support-v4 r7 jar (classes here come first on the classpath), which lacks
 * requestPermissions. Only the member the project calls (ViewActivity) is here, handed to the
 * platform's Activity.requestPermissions; the answer comes back, as on Android, through the
 * activity's onRequestPermissionsResult. r7's invalidateOptionsMenu and startActivities are not
 * kept: nothing in the project calls them.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

	protected ActivityCompat() {
	}

	/** Asks the user (through the platform) for the permissions; the result goes to the activity. */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
