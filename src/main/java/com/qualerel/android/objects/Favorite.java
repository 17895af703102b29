/*
 * List item adding a sharing user id, creation text, access string and folder id.
 */
package com.qualerel.android.objects;

public class Favorite extends ListItem {
    public long sharingUserId = 0;
    public String created = null;
    public String access = null;
    public Long folderId = null;
    public int totalResults = 0;
}
