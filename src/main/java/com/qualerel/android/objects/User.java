package com.qualerel.android.objects;

import java.util.HashMap;

/**
 * The logged-in user's details from the login reply, kept by name.
 */
public class User {
	/**
	 * Login tags stored as user details; sorted, because LoginHandler looks them up with
	 * Arrays.binarySearch.
	 */
	public static final String[] userColumns = new String[] { "firstname", "lastname" };

	/**
	 * Setting a key again replaces its value; a stored null reads the same as a detail never set.
	 */
	private final HashMap<String, String> values = new HashMap<String, String>();

	public void setValue(String key, String value) {
		values.put(key, value);
	}

	/**
	 * Returns null for a detail that was never set.
	 */
	public String getValue(String key) {
		return values.get(key);
	}
}
