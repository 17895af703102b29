/*
 * Stand-in for android.support.v4.app.TaskStackBuilder in this project. It replaces the class of
 * the same name in the support-v4 r7 jar (classes here come first on the classpath), which has
 * from(Context) but not create(Context). Only the members GCMIntentService calls are here, each
 * handed to the platform's own android.app.TaskStackBuilder; the flags given to getPendingIntent
 * pass through unchanged (none are added).
 */
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class TaskStackBuilder {

	private final android.app.TaskStackBuilder stack;

	private TaskStackBuilder(android.app.TaskStackBuilder stack) {
		this.stack = stack;
	}

	public static TaskStackBuilder create(Context context) {
		return new TaskStackBuilder(android.app.TaskStackBuilder.create(context));
	}

	public TaskStackBuilder addNextIntent(Intent nextIntent) {
		stack.addNextIntent(nextIntent);
		return this;
	}

	public PendingIntent getPendingIntent(int requestCode, int flags) {
		return stack.getPendingIntent(requestCode, flags);
	}
}
