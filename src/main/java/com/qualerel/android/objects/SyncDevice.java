/*
 * List item adding an access string, a favorite id and a sharing user.
 */
package com.qualerel.android.objects;

public class SyncDevice extends ListItem {
	public String access;
	public Long favoriteId;
	public String sharingUser;
}
