package com.torvevio.hatimammor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results for savingFileName, and starts the load that switchCache left
 * pending.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String fileName;
        if("com.torvevio.hatimammor.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            fileName = intent.getStringExtra("com.torvevio.hatimammor.extra.FILENAME");
            if(fileName != null && fileName.equals(this.service.savingFileName)) {
                this.service.broadcastSaved(fileName);

                this.service.saving = false;
                this.service.savingFileName = "";

                // The pending load starts after SAVED, CANCELLED or ERROR alike, so a switch goes
                // ahead even when the old cache was not written.
                if(this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
                    this.service.loadCache(this.service.pendingFileName);
                    // Cleared here as well, because loadCache skips the request, and so leaves the
                    // name set, when that file is already loading.
                    this.service.pendingFileName = "";
                }
            }
        } else if("com.torvevio.hatimammor.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            fileName = intent.getStringExtra("com.torvevio.hatimammor.extra.FILENAME");
            if(fileName != null && fileName.equals(this.service.savingFileName)) {
                this.service.broadcastCancelled(fileName);

                this.service.saving = false;
                this.service.savingFileName = "";

                if(this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
                    this.service.loadCache(this.service.pendingFileName);
                    this.service.pendingFileName = "";
                }
            }
        } else if("com.torvevio.hatimammor.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            fileName = intent.getStringExtra("com.torvevio.hatimammor.extra.FILENAME");
            if(fileName != null && fileName.equals(this.service.savingFileName)) {
                this.service.broadcastGenericError();

                this.service.saving = false;
                this.service.savingFileName = "";

                if(this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
                    this.service.loadCache(this.service.pendingFileName);
                    this.service.pendingFileName = "";
                }
            }
        }
    }
}
