package com.qualerel.android.objects;

import android.provider.BaseColumns;

import com.qualerel.android.App;
import com.qualerel.android.FlowController;
import com.qualerel.android.handlers.FolderHandler;
import com.qualerel.android.helpers.LogHelper;
import com.qualerel.android.services.CacheService;

/**
 * Object for the folder drives
 */
public class Drive {
    /**
     * Column order matches the drive table; cursor readers depend on this order.
     */
    public static final String[] driveColumns = new String[] { BaseColumns._ID, "name", "sysname", "owner_id", "folder_id", "system", "current_size", "quota_limit", "read_locked", "write_locked" };
    public String name = "";
    public String sysname = "";
    public String system = "";
    public Long id = null;
    public boolean isHome = false;
    public Long ownerId = null;
    public Long folderId = null;
    public Long currentSize = null;
    public Long quotaLimit = null;
    public boolean readLocked = false;
    public boolean writeLocked = false;
    public FolderHandler folders = null;
    public App app = null;

    /**
     * Initialize drive by fetching the top folder for it and adding it to
     * our database
     */
    public void init() {
        // folderId must be set before init, since it is unboxed when the flow event is built.
        LogHelper.d("are we initializing the drive? " + folderId);
        // Every drive except the one named "lib" overwrites the global home folder id, so the last
        // such drive initialized wins.
        if (!sysname.equals("lib")) {
            App.homeFolderId = folderId;
        }

        // The top folder is fetched only when absent from the database; otherwise the cached tree
        // is used.
        if (!CacheService.isFolderInDB(folderId)) {
            byte[] doc = App.cacheMng.loadDocument(CacheService.FOLDERXMLFLAT_EVENT, null, folderId, null, 1, false, null, null, null);
            if (doc != null) {
                App.folderHandler.extractFoldersFromXML(doc, sysname + "://", true);
                // Paths are resolved only after the folders are extracted, so lookups can find the
                // new entries.
                App.pathHandler.resolvePath("xios://Documents/");
            } else {
                LogHelper.d("Drive.init() -> Error: homeFolderId for drive not found");
            }
        }

        // FOLDERXML_PARSED_EVENT is raised even when the fetch failed, so listeners must cope with a
        // folder not in the database.
        FlowController.getFlowController().throwFlowEvent(
                new FlowEvent(this, FlowController.FOLDERXML_PARSED_EVENT, folderId.longValue()));
    }
}
