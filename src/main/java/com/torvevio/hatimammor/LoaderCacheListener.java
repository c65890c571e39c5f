package com.torvevio.hatimammor;

/**
 * The listener of a map that a load installed; it reaches the service through the loader receiver.
 */
public class LoaderCacheListener extends ServiceCacheListener {
    public LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
