package com.qualerel.android.objects;

/**
 * A folder path being resolved: type 0 while unresolved, 1 once folder holds the target, 2 when
 * a segment is not a child folder.
 */
public class Path {
	public String path;
	public Folder folder;
	private int type;

	public Path(String path, int type) {
		this.path = path;
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/**
	 * Takes any int; only 0, 1 and 2 have a meaning.
	 */
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// Gives the raw path, so the object can be shown or logged directly.
		return path;
	}
}
