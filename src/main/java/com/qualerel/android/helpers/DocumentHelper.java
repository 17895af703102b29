package com.qualerel.android.helpers;

/**
 * Turns a received document into text for the log.
 */
public class DocumentHelper {
	public static String getSerializedDocument(byte[] doc) {
		// Decodes with the platform's default charset; a null document stays null.
		return doc == null ? null : new String(doc);
	}
}
