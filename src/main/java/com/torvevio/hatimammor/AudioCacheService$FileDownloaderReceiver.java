package com.torvevio.hatimammor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns FileDownloader broadcasts into cache status changes and re-broadcasts them under the
 * AudioCache actions. onDestroy unregisters it before clearing cache, so cache is set while it is
 * registered.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String uri;
        String extraValue;
        if("com.torvevio.hatimammor.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            uri = intent.getStringExtra("com.torvevio.hatimammor.extra.FROM_URI");
            if(uri != null && uri.length() > 0) {
                // Uris the current map does not hold are ignored, for example entries missing from
                // a map installed by a later load.
                if(this.service.cache.hasItem(uri)) {
                    extraValue = intent.getStringExtra("com.torvevio.hatimammor.extra.TO_PATH");

                    this.service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
                    this.service.broadcastDownloading(uri, extraValue);
                }
            }
        }

        if("com.torvevio.hatimammor.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            uri = intent.getStringExtra("com.torvevio.hatimammor.extra.FROM_URI");
            if(uri != null && uri.length() > 0) {
                if(this.service.cache.hasItem(uri)) {
                    extraValue = intent.getStringExtra("com.torvevio.hatimammor.extra.TO_PATH");

                    // Marks the file as present; deleteItem sets this back to false when the file
                    // is gone.
                    this.service.cache.setAvailable(uri, true);
                    this.service.cache.setStatus(uri, CacheStatus.DOWNLOADED);

                    boolean autoPlay = intent.getBooleanExtra("com.torvevio.hatimammor.extra.AUTOPLAY", false);
                    this.service.broadcastDownloaded(uri, extraValue, autoPlay);
                }
            }
        } else if("com.torvevio.hatimammor.FileDownloader.broadcast.CANCELLED".equals(action)) {
            uri = intent.getStringExtra("com.torvevio.hatimammor.extra.FROM_URI");
            if(uri != null && uri.length() > 0) {
                if(this.service.cache.hasItem(uri)) {
                    // No AudioCache CANCELLED broadcast is sent; only the status changes.
                    this.service.cache.setStatus(uri, CacheStatus.CANCELLED);
                }
            }
        } else if("com.torvevio.hatimammor.FileDownloader.broadcast.ERROR".equals(action)) {
            uri = intent.getStringExtra("com.torvevio.hatimammor.extra.FROM_URI");
            if(uri != null && uri.length() > 0) {
                if(this.service.cache.hasItem(uri)) {
                    this.service.cache.setStatus(uri, CacheStatus.ERROR);

                    extraValue = intent.getStringExtra("com.torvevio.hatimammor.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on; otherwise the generic error
                    // without a file is sent.
                    if(extraValue != null && extraValue.length() > 0) {
                        this.service.broadcastFileError(extraValue);
                    } else {
                        this.service.broadcastGenericError();
                    }
                }
            }
        }
    }
}
