/*
 * Feeds a Gallery with one ImageView per CloudFile. Each view shows a cached or locally stored
 * thumbnail, or a spinning placeholder while ThumbnailHandler fetches the thumbnail
 * asynchronously. Fetched bitmaps arrive in thumbnailReturn, which puts them in a small in-memory
 * cache (insertion order kept in keys), writes a PNG copy under Downloads/Pictures on a background
 * thread and redraws. When the last loaded position is drawn and totalResults shows more exist,
 * getView shows a spinner and asks flow for the next page; addImages appends that page, increments
 * currentPage and redraws. ThumbnailHandler.gallery is set to this adapter before each async
 * fetch.
 */
package com.qualerel.android.adapters;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Gallery;
import android.widget.ImageView;

import com.qualerel.android.App;
import com.qualerel.android.R;
import com.qualerel.android.ViewActivity;
import com.qualerel.android.handlers.ThumbnailHandler;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.helpers.SDCardHelper;
import com.qualerel.android.interfaces.FlowListener;
import com.qualerel.android.interfaces.GalleryInterface;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.objects.FlowEvent;
import com.qualerel.android.objects.ListItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class GalleryAdapter extends ListItemAdapter implements GalleryInterface {

	/**
	 * The position of the most recent getView call.
	 */
	private int currentPosition;
	/**
	 * Bitmaps keyed by file id; together with keys it forms a first-in, first-out cache.
	 */
	private final Hashtable<Long, Bitmap> imageCache;
	private Hashtable<Integer, ImageView> imageViews = new Hashtable<Integer, ImageView>();
	public boolean imagePageEvent;
	public int totalResults;
	public FlowListener flow;
	/**
	 * Ids in the order they entered imageCache, with the oldest at index 0.
	 */
	private final ArrayList<Long> keys = new ArrayList<Long>();
	public int currentPage;
	public long folderId;
	/**
	 * Added to the loaded count when deciding whether more pages exist; in favourite mode every
	 * getView call increments it.
	 */
	public int nonImageCount = 0;
	public boolean isFavorite = false;
	private boolean firstLoad;
	public int sortType = 0;
	/**
	 * Maps a file id to the placeholder spinning for it, so a second bind of the same id hides the
	 * old placeholder and sends no new request.
	 */
	private final HashMap<Long, ImageView> fetch;
	private View updateView;

	private static final float ROTATE_FROM = 0.0f;
	private static final float ROTATE_TO = 10.0f * 360.0f;

	/**
	 * The spinner shown while the next page loads, cleared as soon as a position that is not last
	 * gets bound.
	 */
	private ImageView pageLoader;

	public GalleryAdapter(Context context, ArrayList<ListItem> items) {
		super(context, items);
		imageCache = new Hashtable<Long, Bitmap>();
		((ViewActivity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		firstLoad = false;
		fetch = new HashMap<Long, ImageView>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new ImageView is made on every call and convertView is never reused.
		ImageView image = new ImageView(App.core);
		final CloudFile file = (CloudFile) getItem(position);
		if (isFavorite)
			nonImageCount++;
		// last loaded item reached while more results remain: show a spinner and request the next page
		if (position >= super.getCount() - 1 && totalResults > super.getCount() + nonImageCount) {
			LogHelper.d("gallery calling nextPage " + super.getCount() + " " + nonImageCount + " " + totalResults);
			Drawable spinner = App.core.getResources().getDrawable(R.drawable.spinner_large_inverted);
			image.setImageDrawable(spinner);
			Animation anim = new RotateAnimation(ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(20000);
			anim.setRepeatCount(Animation.INFINITE);
			anim.setInterpolator(new LinearInterpolator());
			image.startAnimation(anim);
			image.setScaleType(ImageView.ScaleType.CENTER);
			pageLoader = image;
			FlowEvent e = new FlowEvent(this);
			e.eventType = 7;
			e.folderId = folderId;
			// This runs each time the last position is bound, until addImages grows the list.
			flow.getNextPage(e);
			image.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			image.setBackgroundColor(0x00000000);
			image.setPadding(20, 0, 20, 0);
			image.setPadding(20, 0, 20, 0);
			return image;
		} else {
			if (pageLoader != null) {
				LogHelper.d("Trying to clear the pageLoader");
				pageLoader.clearAnimation();
				pageLoader.setVisibility(View.INVISIBLE);
				pageLoader = null;

			}
		}
		// The memory cache is checked first, then the local copy through fetchPicLocal.
		Bitmap thumb = imageCache.get(file.id);
		if (thumb == null)
			thumb = ThumbnailHandler.getThumbnailHandler().fetchPicLocal(file);

		ImageView waitingView = fetch.get(file.id);
		boolean alreadyPending = false;
		if (waitingView != null) {
			waitingView.clearAnimation();
			waitingView.setVisibility(View.INVISIBLE);
			fetch.remove(file.id);
			alreadyPending = true;
		}
		LogHelper.d("gallery get view called " + file.h1 + " " + position + " " + imageCache.get(file.id) + "  "
				+ file.id + " " + thumb);
		if (thumb == null) {
			Drawable spinner = App.core.getResources().getDrawable(R.drawable.spinner_large_inverted);
			image.setImageDrawable(spinner);
			image.setId((int) file.id);
			Animation anim = new RotateAnimation(ROTATE_FROM, ROTATE_TO, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(20000);
			anim.setRepeatCount(Animation.INFINITE);
			anim.setInterpolator(new LinearInterpolator());
			image.startAnimation(anim);
			image.setScaleType(ImageView.ScaleType.CENTER);
			fetch.put(file.id, image);
			LogHelper.d("gallery calling to get thumb 1 " + image + "  " + thumb + " " + position + " " + file.h1 + " "
					+ alreadyPending);

			// A fetch is started only when none is pending for this id. Favourite files are
			// fetched by href, and others by folder, id and thumbId + 1.
			if (!alreadyPending)
				if (file.href.contains("/favorites/")) {
					ThumbnailHandler.gallery = this;
					ThumbnailHandler.getThumbnailHandler()
							.getThumbnailImageFavoriteAsync(file.href + "?s=32771", file.id);

				} else {
					LogHelper.d("gallery calling to get thumb 2 " + image + "  " + thumb + " " + position + " "
							+ file.h1);
					ThumbnailHandler.gallery = this;
					ThumbnailHandler.getThumbnailHandler().getThumbnailImageAsync(file.folder, file.id,
							file.thumbId + 1);
				}
		} else {
			LogHelper.d("gallery calling to get thumb 3 " + image + "  " + thumb + " " + position + " " + file.h1);
			image.setBackgroundColor(0x0);
			image.setImageBitmap(thumb);
			image.clearAnimation();
			image.setVisibility(View.VISIBLE);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		image.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		image.setBackgroundColor(0x00000000);

		image.setPadding(20, 0, 20, 0);
		// keep at most a few bitmaps in memory, evicting the oldest first
		if (imageCache.size() > 4) {
			// Example: with five ids cached, the first id in keys is dropped, leaving four; each
			// call drops at most one.
			imageCache.remove(keys.get(0));
			keys.remove(0);
		}
		currentPosition = position;
		return image;
	}

	@Override
	public void thumbnailReturn(Bitmap image, long id) {
		final CloudFile file = (CloudFile) getItem(currentPosition);
		// A null bitmap is ignored; otherwise the redraw lets getView find the bitmap in
		// imageCache.
		if (image != null) {
			imageCache.put(id, image);
			writeToCache(image, id);
			keys.add(id);
			notifyDataSetChanged();
		}
	}

	/**
	 * On a new thread, finds the item with this id by a linear scan and writes the bitmap as PNG
	 * to Downloads/Pictures under the file's name. If no item matches, nothing is written, and any
	 * exception while writing is swallowed.
	 */
	void writeToCache(final Bitmap bmp, final long id) {
		new Thread() {
			@Override
			public void run() {
				CloudFile file = null;
				for (int i = 0; i < getCount(); i++) {
					CloudFile candidate = (CloudFile) getItem(i);
					if (candidate.id == id) {
						file = candidate;
						break;
					}
				}
				if (file != null) {
					LogHelper.d("write to cache");
					new File(SDCardHelper.getExternalFilesDir(), "/Downloads").mkdirs();
					new File(SDCardHelper.getExternalFilesDir() + "/Downloads", "/Pictures").mkdirs();
					String relPath = "/Pictures/" + file.name;
					File imageFile = new File(SDCardHelper.getExternalFilesDir() + "/Downloads", relPath);
					try {
						String picturesPath = new File(SDCardHelper.getExternalFilesDir() + "/Downloads", "/Pictures")
								.getCanonicalPath() + File.separator;
						// A name that resolves outside Pictures, such as "../x.png", makes the
						// method return without writing.
						if (!imageFile.getCanonicalPath().startsWith(picturesPath))
							return;
						FileOutputStream stream = new FileOutputStream(imageFile);
						bmp.compress(Bitmap.CompressFormat.PNG, 85, stream);
						stream.flush();
						stream.close();
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}

	/**
	 * While firstLoad is false, loads the thumbnail for pos + 1 straight into imageCache and keys;
	 * a next position past the end is ignored.
	 */
	public void preLoadNext(int pos) {
		if (!firstLoad) {
			int next = pos + 1;
			if (next < super.getCount()) {
				CloudFile file = (CloudFile) getItem(next);
				if (file.href.contains("/favorites/"))
					ThumbnailHandler.getThumbnailHandler().loadFavoriteToGallery(file.href + "?s=32771",
							file.id, imageCache, keys);
				else
					ThumbnailHandler.getThumbnailHandler().loadToGallery(file.folder, file.id, file.thumbId + 1,
							imageCache, keys);
			}
		} else
			firstLoad = true;
	}

	public void progressWithImage() {
	}

	/**
	 * Appends the new page to the existing items and replaces the list with them. On the redraw
	 * the old last position is no longer last, so the page spinner is cleared.
	 */
	public void addImages(ArrayList<CloudFile> items) {
		final ArrayList<ListItem> existingItems = super.getItems();

		for (int i = 0; i < items.size(); i++) {
			final CloudFile file = items.get(i);
			existingItems.add(file);
		}
		LogHelper.d("gallery get page complete 1 " + currentPage);
		super.replaceItems(existingItems);
		currentPage++;
		LogHelper.d("gallery get page complete 2 " + currentPage);

		imagePageEvent = false;
		super.notifyDataSetChanged();

	}

}
