/*
 * A mutable, serializable record of one uri's status, progress, path and availability, changed in
 * place by AudioCacheMap.
 */
package com.torvevio.hatimammor;

import java.io.Serializable;

/**
 * One uri's entry. AudioCacheSaver writes these with an ObjectOutputStream.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    CacheStatus status;
    int progress;
    String filePath;
    boolean available;

    CacheItem(CacheStatus status, int progress, String filePath, boolean available) {
        this.status = status;
        this.progress = progress;
        this.filePath = filePath;
        this.available = available;
    }

    /**
     * The value of an unset uri: NONE, no progress, an empty path, not available.
     */
    public static CacheItem empty() {
        return new CacheItem(CacheStatus.NONE, 0, "", false);
    }
}
