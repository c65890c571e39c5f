/*
 * Declares the per-uri cache operations that AudioCacheMap implements and AudioCacheService
 * forwards to: each uri's status, progress, file path and availability, plus where cached files
 * are placed.
 */
package com.torvevio.hatimammor;

/**
 * The cache model that AudioCacheService forwards to: one entry per uri.
 */
public interface AudioCache {
    void setListener(CacheListener listener);

    boolean hasItem(String id);

    boolean isDownloaded(String uri);

    CacheStatus getStatus(String uri);

    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheStatus status);

    void setStatus(String uri, CacheStatus status);

    void setAvailable(String uri, boolean available);

    String getFilePath(String uri);

    void setFilePath(String uri, String filePath);

    String getFileName(String uri);

    String generatePath(String uri);

    /**
     * AudioCacheMap answers an absent uri with a fresh empty item without storing it, while its
     * setters create one.
     */
    CacheItem getItem(String uri);

    String getCacheDirectory();
}
