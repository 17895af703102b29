/*
 * Callback that delivers a thumbnail bitmap together with the id it belongs to.
 */
package com.qualerel.android.interfaces;

import android.graphics.Bitmap;

public interface GalleryInterface {
	@SuppressWarnings("UnusedParameters") public void thumbnailReturn(Bitmap bitmap, long id);
}
