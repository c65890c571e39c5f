/*
 * Called by AudioCacheMap.setStatus after every status write.
 */
package com.torvevio.hatimammor;

public interface CacheListener {
    void onStatusChanged(String uri, CacheStatus status);
}
