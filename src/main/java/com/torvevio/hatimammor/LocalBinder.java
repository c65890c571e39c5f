package com.torvevio.hatimammor;

import android.os.Binder;

/**
 * Made in onBind; gives a bound client the service itself.
 */
public class LocalBinder extends Binder {
    final AudioCacheService service;

    public LocalBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
