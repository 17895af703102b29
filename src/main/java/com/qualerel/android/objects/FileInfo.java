package com.qualerel.android.objects;

import java.io.File;

/**
 * Object for file metadata and caching status
 */
public class FileInfo {
    /**
     * Cache state for one file: whether a copy exists and whether that copy is still current.
     */
    public boolean isInCache = false;
    public boolean isCacheValid = false;
    public File file = null;
}
