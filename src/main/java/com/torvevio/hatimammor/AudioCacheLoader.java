package com.torvevio.hatimammor;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the app's private file FILENAME back into a new AudioCacheMap off the main thread, and
 * answers with LOADED and the map, or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.torvevio.hatimammor.extra.FILENAME");

        Intent broadcast = new Intent();
        try {
            // A file that does not exist yet loads as an empty map, so that a first run has a
            // loaded file name to save back to.
            AudioCacheMap cache = new AudioCacheMap();
            if(getFileStreamPath(fileName).exists()) {
                try(ObjectInputStream in = new ObjectInputStream(openFileInput(fileName))) {
                    cache = new AudioCacheMap((HashMap<String, CacheItem>)in.readObject());
                }
            }

            broadcast.setAction("com.torvevio.hatimammor.AudioCacheLoader.broadcast.LOADED");
            broadcast.putExtra("com.torvevio.hatimammor.extra.AUDIO_CACHE", cache);
        } catch(IOException | ClassNotFoundException | ClassCastException | IllegalArgumentException e) {
            broadcast.setAction("com.torvevio.hatimammor.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torvevio.hatimammor.extra.FILENAME", fileName);

        sendBroadcast(broadcast);
    }
}
