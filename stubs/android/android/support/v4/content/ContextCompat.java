/*
 * Stand-in for android.support.v4.content.ContextCompat in this project. The support-v4 r7 jar
 * the build is served has no such class (it came with support-v4 23), and ViewActivity calls
 * checkSelfPermission. This class holds only that member and hands it to the platform's own
 * permission check; nothing else of the support library's ContextCompat is here.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

	protected ContextCompat() {
	}

	/**
	 * Answers whether this process holds the permission: PackageManager.PERMISSION_GRANTED or
	 * PackageManager.PERMISSION_DENIED, as the platform's Context.checkPermission answers it.
	 */
	public static int checkSelfPermission(Context context, String permission) {
		if (permission == null) {
			throw new IllegalArgumentException("permission is null");
		}
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
