/*
 * Runs once per queued intent on the IntentService worker thread. It takes the parcelled
 * AudioCacheMap and serializes only its HashMap of items. It then replies by broadcast, echoing
 * FILENAME so the receiver knows which file the result concerns.
 */
package com.torvevio.hatimammor;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes a map's items to the app's private file FILENAME off the main thread, and answers with
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheMap cache = intent.getParcelableExtra("com.torvevio.hatimammor.extra.AUDIO_CACHE");
        String fileName = intent.getStringExtra("com.torvevio.hatimammor.extra.FILENAME");

        Intent broadcast = new Intent();
        try(ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
            // Only the HashMap is written, matching the loader, which reads a HashMap back and
            // wraps it in a new AudioCacheMap.
            out.writeObject(cache.items);
            broadcast.setAction("com.torvevio.hatimammor.AudioCacheSaver.broadcast.SAVED");
        } catch(IOException | IllegalArgumentException e) {
            broadcast.setAction("com.torvevio.hatimammor.AudioCacheSaver.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torvevio.hatimammor.extra.FILENAME", fileName);

        sendBroadcast(broadcast);
    }
}
