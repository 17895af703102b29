/*
 * Singleton that supplies document thumbnails to ImageViews and gallery caches. It looks first in
 * the local SQLite cache and otherwise fetches from the server through Baxide. queueThumbnail
 * shows a cached blob at once, or records the view and file in thumbQ and starts a worker thread
 * when none is running. The worker drains thumbQ one entry at a time, stores each response through
 * CacheService and posts the bitmap to the view's handler. thumbQ and loadingImgView are shared
 * between the calling thread and the worker, so a view that was removed or requeued does not
 * receive a late image. Gallery loads either decode on their own threads into caller-owned tables,
 * or go through BaxideAsyncTask, whose results come back in fetchResult.
 */
package com.qualerel.android.handlers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.qualerel.android.App;
import com.qualerel.android.asynctask.BaxideAsyncTask;
import com.qualerel.android.helpers.Baxide;
import com.qualerel.android.helpers.BaxideException;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.helpers.SQLiteHelper;
import com.qualerel.android.interfaces.BaxideCaller;
import com.qualerel.android.interfaces.GalleryInterface;
import com.qualerel.android.objects.CloudFile;
import com.qualerel.android.services.CacheService;

import java.util.ArrayList;
import java.util.Hashtable;

public class ThumbnailHandler implements BaxideCaller
{
    /**
     * Created lazily by getThumbnailHandler, the only way to obtain an instance because the
     * constructor is private.
     */
    private static ThumbnailHandler thumbnailHandler = null;
    /**
     * Receives the bitmaps decoded in fetchResult, so it must be set before an async fetch
     * completes.
     */
    public static GalleryInterface gallery;

    /**
     * Shared client, created on first use by whichever fetch path runs first.
     */
    private static Baxide baxide;

    // Thumbnail width and height to return
    public int width, height;

    /**
     * Maps a folder id to its file queue, filled by setQueue; clearQueues replaces only this
     * table.
     */
    private Hashtable<Long, ArrayList> thumbQueue = new Hashtable<Long, ArrayList>();
    /**
     * The most recently started worker; queueThumbnail checks isAlive so that only one worker
     * drains thumbQ at a time.
     */
    private Thread loadThread;

    // Currently loading thumbnails
    private ArrayList<CloudFile> currentQueue;
    /**
     * Parallel to currentQueue: index 0 of both lists is the same job, so both are always removed
     * together.
     */
    private ArrayList<ImageView> currentImageViewQueue;
    /**
     * Zero means no folder, and neither setQueue nor the old worker acts on it. Changing this
     * value ends the old worker's loop.
     */
    private long currentFolderId;

    private final Hashtable<Long, ArrayList> imageViewQueue = new Hashtable<Long, ArrayList>();

    /**
     * Pending jobs keyed by view, so requeuing a view replaces its earlier file and each view has
     * at most one pending job. Hashtable locks each single call but not a sequence of calls.
     */
    private final Hashtable<ImageView, CloudFile> thumbQ = new Hashtable<ImageView, CloudFile>();

    /**
     * The view the worker is fetching for. It is cleared when that view gets a cached image or is
     * removed, which stops the worker from posting to it.
     */
    private ImageView loadingImgView = null;

    private ThumbnailHandler()
    {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized ThumbnailHandler getThumbnailHandler()
    {
        if (thumbnailHandler == null)
            thumbnailHandler = new ThumbnailHandler();
        return thumbnailHandler;
    }

    /**
     * Returns the cached thumb blob for this id and the current App.userName, or null when there
     * is no row. Locking on SQLiteHelper.class serializes this query with any other code that
     * locks the same class.
     */
    private static byte[] getThumbFromDB(long id)
    {
        synchronized (SQLiteHelper.class)
        {
            SQLiteDatabase db = SQLiteHelper.getReadableDatabase();
            Cursor c = db.query("files", new String[]
            { "thumb" }, "owner = ? AND _id = ?", new String[]
            { String.valueOf(App.userName), String.valueOf(id) }, null, null, null);

            byte[] thumb = null;

            if (c != null)
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    thumb = c.getBlob(0);
                }
            }
            // The cursor and database are opened and closed on every lookup.
            c.close();
            db.close();
            return thumb;
        }
    }

    /**
     * Example: a 400x300 raw image with a requested 100x100 gives heightRatio round(3.0)=3 and
     * widthRatio round(4.0)=4, so the result is 3. BitmapFactory rounds a sample size down to a
     * power of two, so the decode actually uses 2.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Two decode passes: the first reads only the bounds without allocating pixels, then the
     * second decodes at the computed sample size.
     */
    private static Bitmap decodeSampledBitmapFrom(byte[] bytes, int reqWidth, int reqHeight)
    {
        LogHelper.d("building image " + reqWidth + " " + reqHeight);

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        LogHelper.d("building image options " + options.inSampleSize);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    // Works through the current folder's queue until it is empty or the folder changes
    public void loadNextThumbnailOld()
    {
        // The client is created here rather than inside the thread, before any fetch starts.
        if (baxide == null)
            baxide = Baxide.getInstanceWithCredentials();

        loadThread = new Thread()
        {
            public void run()
            {
                // The folder id is captured once, so the loop stops as soon as setQueue switches
                // folders or sets 0.
                long fid = currentFolderId;

                // Loop through queued thumbnails
                while (currentQueue.size() > 0 && fid == currentFolderId && currentFolderId != 0)
                    doNextThumbnailOld();
            }

            public void doNextThumbnailOld()
            {
                try
                {
                    // Check current queue
                    final CloudFile obj = currentQueue.get(0);
                    final ImageView imgView = currentImageViewQueue.get(0);

                    // Get thumbnail from Baxide
                    String url = "";
                    // Favorite hrefs are fetched as given, with a size query appended. Other files
                    // build a document path from folder, id and thumbId.
                    if (obj.href.contains("/favorites/"))
                        url = obj.href + "?s=32769";
                    else
                        url = "v1/documents/" + obj.folder + "/" + obj.id + "/" + obj.thumbId;

                    byte[] response = null;
                    try
                    {
                        response = baxide.fetch(url, null);
                    } catch (BaxideException e)
                    {
                        e.printStackTrace();
                    }

                    if (response != null)
                    {
                        // The raw response is stored in the cache for this file's id, so the next
                        // queueThumbnail finds it in the database.
                        CacheService.cacheThumbnail(response, "_id = '" + obj.id + "'");
                        obj.thumbnailLoaded = true;
                        // Decoded at full size, without the sampling used by the gallery paths.
                        final Bitmap thumbImage = BitmapFactory.decodeByteArray(response, 0, response.length);
                        obj.thumbnail = thumbImage;
                        Runnable r = new Runnable()
                        {
                            public void run()
                            {
                                imgView.setImageBitmap(thumbImage);
                            }
                        };
                        // Views may only be changed on the UI thread, so the update is posted to
                        // the view's handler. A view with no handler throws into the catch below.
                        imgView.getHandler().post(r);
                    } else
                        LogHelper.d("NO", "Thumbnail on url: " + url);

                    // The head is removed only after processing, which keeps index 0 of both lists
                    // pointing at the same job.
                    currentImageViewQueue.remove(0);
                    currentQueue.remove(0);

                } catch (Exception e)
                {
                    LogHelper.d("Crash", "Probably just changed view though in the middle of loading a thumbnail");
                    // Dropping the head on failure lets the loop move on instead of retrying the
                    // same entry forever.
                    if (currentImageViewQueue.size() > 0)
                        currentImageViewQueue.remove(0);

                    if (currentQueue.size() > 0)
                        currentQueue.remove(0);
                }
            }
        };

        loadThread.start();
    }

    /**
     * Started from queueThumbnail when no worker is alive. It keeps running until thumbQ is empty
     * and then ends.
     */
    void loadNextThumbnail()
    {
        if (baxide == null)
            baxide = Baxide.getInstanceWithCredentials();

        loadThread = new Thread()
        {
            public void run()
            {
                LogHelper.d("thumbQ info " + thumbQ);
                while (thumbQ.size() > 0)
                    doNextThumbnail();
            }

            public void doNextThumbnail()
            {
                try
                {
                    // Check current queue
                    final ImageView imgView = thumbQ.keys().nextElement();
                    loadingImgView = imgView;
                    final CloudFile obj = thumbQ.get(imgView);
                    LogHelper.d("thumbQ in obj " + obj + " " + imgView);
                    // The entry is removed before the fetch, so requeuing the same view during the
                    // fetch adds a fresh pending entry.
                    thumbQ.remove(imgView);

                    // Get thumbnail from Baxide
                    String url = "";
                    if (obj.href.contains("/favorites/"))
                        url = obj.href + "?s=32769";
                    else
                        url = "v1/documents/" + obj.folder + "/" + obj.id + "/" + obj.thumbId;

                    byte[] response = null;
                    try
                    {
                        response = baxide.fetch(url, null);
                    } catch (BaxideException e)
                    {
                        e.printStackTrace();
                    }

                    if (response != null)
                    {
                        CacheService.cacheThumbnail(response, "_id = '" + obj.id + "'");
                        obj.thumbnailLoaded = true;
                        final Bitmap thumbImage = BitmapFactory.decodeByteArray(response, 0, response.length);
                        obj.thumbnail = thumbImage;
                        // The bitmap is posted only if loadingImgView was not cleared by
                        // checkRemoveActiveThumb or a cache hit, and the view has no newer pending
                        // job. Otherwise the bitmap stays only on obj.
                        if (loadingImgView != null && thumbQ.get(imgView) == null)
                        {
                            Runnable r = new Runnable()
                            {
                                public void run()
                                {
                                    imgView.setImageBitmap(thumbImage);
                                }
                            };
                            imgView.getHandler().post(r);
                        }
                    } else
                        LogHelper.d("NO", "Thumbnail on url: " + url);

                } catch (Exception e)
                {
                    // Failures are only logged; the loop continues with the next entry.
                    LogHelper.d("Crash", "Probably just changed view though in the middle of loading a thumbnail");
                }
            }
        };

        loadThread.start();
    }

    /**
     * Does a database query and, on a hit, sets the image directly, so it must run on the UI
     * thread.
     */
    public void queueThumbnail(CloudFile obj, ImageView imgView)
    {
        byte[] thumbnailData = getThumbFromDB(obj.id);
        if (thumbnailData != null)
        {
            LogHelper.d("Found thumbnail image in cache", "YAY");
            Bitmap thumbnailImage = BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.length);
            obj.thumbnail = thumbnailImage;
            LogHelper.d("img already loaded check?" + obj.h1 + " " + imgView + " " + loadingImgView);
            imgView.setImageBitmap(thumbnailImage);
            // On a cache hit the pending job is dropped and loadingImgView is cleared, so an
            // in-flight network result will not overwrite this image.
            thumbQ.remove(imgView);
            if (loadingImgView != null && loadingImgView.equals(imgView))
                loadingImgView = null;
        } else
        {
            // Files already fetched over the network are not queued again, even when the cache
            // lookup missed.
            if (!obj.thumbnailLoaded)
            {
                LogHelper.d("thumbnail needs to load " + loadThread);
                if (loadThread != null)
                    LogHelper.d("thumbnail needs to load " + loadThread.isAlive());
                thumbQ.put(imgView, obj);

                // A new worker starts only when none is alive. A running worker will pick up the
                // new entry on its next pass.
                if (loadThread == null || !loadThread.isAlive())
                {
                    loadNextThumbnail();
                }
            }
        }
    }

    /**
     * Cancels any pending job for the view and stops an in-flight result from being posted to it.
     */
    public void checkRemoveActiveThumb(ImageView imgView)
    {
        thumbQ.remove(imgView);
        if (loadingImgView != null && loadingImgView.equals(imgView))
            loadingImgView = null;
    }

    // Starts fresh queues for the given folder
    public void setQueue(long folderId)
    {
        // Switching the id also ends a running old-style worker that was started for another
        // folder.
        currentFolderId = folderId;

        // Set new queue as current
        if (currentFolderId != 0)
        {
            currentQueue = new ArrayList<CloudFile>();
            currentImageViewQueue = new ArrayList<ImageView>();

            // Add to queue hashtable
            thumbQueue.put(currentFolderId, currentQueue);
            imageViewQueue.put(currentFolderId, currentImageViewQueue);
        }
    }

    public void clearQueues()
    {
        thumbQueue = new Hashtable<Long, ArrayList>();
    }

    /**
     * Blocking network fetch, so it must run off the UI thread. It decodes with sampling to the
     * width and height fields, which should be set first, and returns null when the fetch fails.
     */
    Bitmap getThumbnailImage(long folderId, long docId, long thumbId)
    {
        LogHelper.d("called get thumbnail image " + docId);

        String url = "v1/documents/" + folderId + "/" + docId + "/" + thumbId;
        byte[] response = null;
        try
        {
            if (baxide == null)
                baxide = Baxide.getInstanceWithCredentials();
            response = baxide.fetch(url, null);
        } catch (BaxideException e)
        {
            e.printStackTrace();
        }
        if (response != null)
        {
            Bitmap thumbImage = decodeSampledBitmapFrom(response, width, height);
            LogHelper.d("building image done? " + thumbImage);
            return thumbImage;
        } else
        {
            LogHelper.d("NO", "Thumbnail on url: " + url);
        }
        return null;
    }

    public void getThumbnailImageAsync(long folderId, long docId, long thumbId)
    {
        String url = "v1/documents/" + folderId + "/" + docId + "/" + thumbId;
        BaxideAsyncTask baxideAsyncTask = new BaxideAsyncTask();
        baxideAsyncTask.setBaxideCaller(this);
        // The result arrives in fetchResult or fetchError, with docId as the key.
        baxideAsyncTask.execute("fetch", url, docId);
    }

    /**
     * Starts one thread per call and writes into the caller's collections, so keys grow in
     * completion order, not call order. Nothing is added on failure.
     */
    public void loadToGallery(final long folderId, final long docId, final long thumbId,
                              final Hashtable<Long, Bitmap> imageCache, final ArrayList<Long> keys)
    {
        new Thread()
        {
            public void run()
            {
                Bitmap thumb = getThumbnailImage(folderId, docId, thumbId);

                if (thumb != null)
                {
                    imageCache.put(docId, thumb);
                    keys.add(docId);
                }
            }
        }.start();
    }

    public void loadFavoriteToGallery(final String href, final long docId, final Hashtable<Long, Bitmap> imageCache,
                                      final ArrayList<Long> keys)
    {
        new Thread()
        {
            public void run()
            {
                // Uses a different size query from the list thumbnails, and decodes at full size
                // through getThumbnailImageFavorite.
                Bitmap thumb = getThumbnailHandler().getThumbnailImageFavorite(href + "?s=32771");

                if (thumb != null)
                {
                    imageCache.put(docId, thumb);
                    keys.add(docId);
                } else
                    LogHelper.d("failed to get image at " + href);
            }
        }.start();
    }

    Bitmap getThumbnailImageFavorite(String url)
    {
        byte[] response = null;
        try
        {
            if (baxide == null)
                baxide = Baxide.getInstanceWithCredentials();
            response = baxide.fetch(url, null);
        } catch (BaxideException e)
        {
            e.printStackTrace();
        }
        if (response != null)
        {
            Bitmap thumbImage = BitmapFactory.decodeByteArray(response, 0, response.length);
            return thumbImage;
        } else
        {
            LogHelper.d("NO", "Thumbnail on url: " + url);
        }
        return null;
    }

    public void getThumbnailImageFavoriteAsync(String url, long docId)
    {
        BaxideAsyncTask baxideAsyncTask = new BaxideAsyncTask();
        baxideAsyncTask.setBaxideCaller(this);
        baxideAsyncTask.execute("fetch", url, docId);
    }

    @Override
    public void fetchResult(String docId, byte[] data)
    {
        LogHelper.d("fetchResult in thumb for " + docId);
        if (data != null)
        {
            Bitmap thumbImage = decodeSampledBitmapFrom(data, width, height);

            // The key is parsed as the document id, empty falls back to 0
            String id = docId;
            if (id.length() < 1)
                id = "0";

            // Return bitmap to the gallery
            gallery.thumbnailReturn(thumbImage, Long.parseLong(id));

        } else
        {
            LogHelper.d("NO", "Thumbnail on url: ");
        }
    }

    public Bitmap fetchPicLocal(CloudFile obj)
    {
        // Reads the locally cached picture and returns null when there is no copy.
        byte[] imageData = CacheService.loadFileLocalPicCache(obj);
        if (imageData == null)
        {
            return null;
        }
        final Bitmap thumbImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        LogHelper.d("pic to cache recovered " + thumbImage);
        return thumbImage;
    }

    @Override
    public void fetchError(BaxideException error)
    {
        LogHelper.d("fetchError in thumb for ");
        error.printStackTrace();
    }

    public void setGallery(GalleryInterface gallery)
    {
        // Writes the static field through the instance, so every user of the class sees the same
        // gallery.
        this.gallery = gallery;
    }

    @Override
    public void fetchError(String docId, BaxideException error)
    {
        LogHelper.d("fetchError in thumb for ");
        error.printStackTrace();
    }
}
