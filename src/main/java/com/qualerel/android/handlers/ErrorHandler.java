/*
 * Turns failure codes or free-text details into messages and shows each one as a long Toast on a
 * ViewActivity registered through init. The activity sits in one static field that all callers
 * share, so init must run before any report is visible. Until then, or after init(null), reports
 * are dropped without any error. The message text is chosen on the calling thread, and only the
 * Toast display is posted to the activity's handler.
 */
package com.qualerel.android.handlers;

import android.widget.Toast;

import com.qualerel.android.ViewActivity;

public class ErrorHandler {

	/**
	 * Error codes accepted by report(int). The private codes can only be passed from inside this
	 * class, but the switch still gives each one a message.
	 */
	public final static int ERROR_SYNC_FOLDERS_FAILED = 1;
	private final static int ERROR_LOGIN_FAILED = 2;
	public final static int ERROR_NO_CONNECTION = 3;
	public final static int ERROR_SYNC_FILELISTING_FAILED = 4;
	public final static int ERROR_SYNC_FILE_FAILED = 5;
	public final static int ERROR_UNKNOWN_ERROR_OCCURED = 6;
	private final static int ERROR_LOGIN_FAILED_WRONG_USERNAME_PASSWORD = 7;
	private static final int ERROR_SYNC_SETTINGS_FAILED = 8;
	public static final int ERROR_UPLOAD_FAILED = 9;
	public static final int ERROR_DELETE_FAILED = 10;
	public static final int ERROR_FAVORITE_FAILED_PASSWORD = 11;
	public static final int ERROR_FAVORITE_FAILED_EXISTS = 12;
	public static final int ERROR_FAVORITE_FAILED_USER = 13;
	public static final int ERROR_FAVORITE_FAILED_WEBSHARE = 14;
	private static final int ERROR_GET_FAILED = 15;
	public static final int ERROR_NOT_FOUND = 16;
	private static final int ERROR_CANCEL_REQUEST = 17;
	
	/**
	 * Written by init and read by notifyUser on every report. Because it is static, the most
	 * recent init call applies to the whole process.
	 */
	private static ViewActivity context = null;

	private ErrorHandler() {
	}

	/**
	 * Registers the activity whose handler and context show the Toasts. A later call replaces the
	 * earlier activity.
	 */
	public static void init(final ViewActivity c) {
		context = c;
	}

	public static void report(final int error) {

		String message;

		// Codes with no case of their own, such as 0 or 99, reach the default branch and show the
		// same unknown-error text as code 6.
		switch (error) {

		case ERROR_LOGIN_FAILED:
			message = "Login failed. Please make sure you have an internet connection and try again.";
			break;

		case ERROR_LOGIN_FAILED_WRONG_USERNAME_PASSWORD:
			message = "Login failed. Please make sure you are using the correct username and password";
			break;

		case ERROR_SYNC_FOLDERS_FAILED:
			message = "We're sorry, synchronization of you folders failed. Please make sure you are connected to the internet. A offline version might be available.";
			break;

		case ERROR_NO_CONNECTION:
			message = "Missing Internet connection. Some files might be available offline to see all file/folder updates please connect to a network.";
			break;

		case ERROR_SYNC_FILELISTING_FAILED:
			message = "Couldn't download file list. Please try again.";
			break;

		case ERROR_SYNC_SETTINGS_FAILED:
			message = "Couldn't fetch your settings. Please try again.";
			break;

		case ERROR_NOT_FOUND:
			message = "A requested item was not found.";
			break;

		case ERROR_GET_FAILED:
			message = "Not found. Has this been deleted?";
			break;

		case ERROR_SYNC_FILE_FAILED:
			message = "Couldn't download file. Please try again.";
			break;
		case ERROR_UPLOAD_FAILED:
			message = "File upload failed. Please try again.";
			break;

		case ERROR_DELETE_FAILED:
			message = "Couldn't delete the file/folder";
			break;

		case ERROR_CANCEL_REQUEST:
			message = "Request Canceled.";
			break;

		case ERROR_FAVORITE_FAILED_PASSWORD:
			message = "Failed to load WebShare. Please provide the WebShare's password.";
			break;

		case ERROR_FAVORITE_FAILED_EXISTS:
			message = "Failed to follow WebShare. You are already following the WebShare.";
			break;

		case ERROR_FAVORITE_FAILED_USER:
			message = "Failed to follow WebShare. Sharing user not found.";
			break;

		case ERROR_FAVORITE_FAILED_WEBSHARE:
			message = "Failed to follow WebShare. Webshare not found.";
			break;

		case ERROR_UNKNOWN_ERROR_OCCURED: // FALLTHROUGH
		default:
			message = "We're sorry, an unknown error has occurred";
		}

		notifyUser(message);
	}

	/**
	 * Free-text variant: report("timeout") shows "An error occurred. timeout". A null message
	 * shows "An error occurred. null" through string concatenation.
	 */
	public static void report(final String message) {
		notifyUser("An error occurred. " + message);
	}

	private static void notifyUser(final String message) {

		// A null context means init has not run yet, so the message is discarded without notice.
		if (context != null) {
			// Only the Toast is deferred. The Runnable runs later on the handler's thread with the
			// captured message, and it reads the static context when it runs, not when it is
			// posted.
			context.getHandler().post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
