/*
 * Stand-in for android.support.multidex.MultiDex in this project (the multidex library is not
 * served here). App calls install from attachBaseContext. Where this app runs, the runtime loads
 * every class of the application itself (as Android does from API 21 on), so install has nothing
 * to do and does nothing: it extracts and loads no secondary dex files.
 */
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

	private MultiDex() {
	}

	/** Nothing to install: every class of the app is already loadable. */
	public static void install(Context context) {
	}
}
