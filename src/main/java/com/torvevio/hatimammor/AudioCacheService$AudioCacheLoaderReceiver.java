package com.torvevio.hatimammor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results, but only for the file named in loadingFileName.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String fileName;
        if("com.torvevio.hatimammor.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            fileName = intent.getStringExtra("com.torvevio.hatimammor.extra.FILENAME");
            // A result for any other file, such as one superseded by a later loadCache call, is
            // ignored.
            if(fileName != null && fileName.equals(this.service.loadingFileName)) {
                this.service.loadedFileName = fileName;
                // The whole map is replaced by the parcelled one. The previous map and its
                // listener are dropped.
                this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.torvevio.hatimammor.extra.AUDIO_CACHE");

                if(fileName.equals(this.service.pendingFileName)) {
                    this.service.pendingFileName = "";
                }

                // The new map needs its own listener; the one set in onCreate stays on the
                // replaced map.
                this.service.cache.setListener(new LoaderCacheListener(this));
                this.service.broadcastLoaded(fileName);

                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        } else if("com.torvevio.hatimammor.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            fileName = intent.getStringExtra("com.torvevio.hatimammor.extra.FILENAME");
            if(fileName != null && fileName.equals(this.service.loadingFileName)) {
                this.service.broadcastCancelled(fileName);

                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        } else if("com.torvevio.hatimammor.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            fileName = intent.getStringExtra("com.torvevio.hatimammor.extra.FILENAME");
            if(fileName != null && fileName.equals(this.service.loadingFileName)) {
                this.service.broadcastGenericError();

                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        }
    }
}
