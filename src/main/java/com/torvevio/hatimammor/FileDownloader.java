package com.torvevio.hatimammor;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one uri at a time to its TO_PATH off the main thread, and reports each step by
 * broadcasts to FileDownloaderReceiver.
 */
public class FileDownloader extends IntentService {
    // Uris whose CANCEL has come; the worker thread reads it while it downloads.
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is taken at once, so that it reaches the running download or one still queued.
        // It is queued as well, so that its startId lets the service stop.
        if("com.torvevio.hatimammor.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.torvevio.hatimammor.extra.FROM_URI"));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra("com.torvevio.hatimammor.extra.FROM_URI");
        if("com.torvevio.hatimammor.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Every download queued before this cancel has seen it by now.
            cancelled.remove(uri);
            return;
        }

        String toPath = intent.getStringExtra("com.torvevio.hatimammor.extra.TO_PATH");

        Intent broadcast = new Intent();
        broadcast.setAction("com.torvevio.hatimammor.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torvevio.hatimammor.extra.FROM_URI", uri);
        broadcast.putExtra("com.torvevio.hatimammor.extra.TO_PATH", toPath);

        sendBroadcast(broadcast);

        // A download cancelled while it was queued makes no request.
        String errorMessage = cancelled.contains(uri)? null : download(intent, uri, toPath);

        broadcast = new Intent();
        if(cancelled.contains(uri)) {
            // A partial file is removed on a cancel.
            new File(toPath).delete();
            broadcast.setAction("com.torvevio.hatimammor.FileDownloader.broadcast.CANCELLED");
        } else if(errorMessage != null) {
            broadcast.setAction("com.torvevio.hatimammor.FileDownloader.broadcast.ERROR");
            broadcast.putExtra("com.torvevio.hatimammor.extra.ERROR_MESSAGE", errorMessage);
        } else {
            broadcast.setAction("com.torvevio.hatimammor.FileDownloader.broadcast.DOWNLOADED");
            broadcast.putExtra("com.torvevio.hatimammor.extra.TO_PATH", toPath);
            broadcast.putExtra("com.torvevio.hatimammor.extra.AUTOPLAY", intent.getBooleanExtra("com.torvevio.hatimammor.extra.AUTOPLAY", false));
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torvevio.hatimammor.extra.FROM_URI", uri);

        sendBroadcast(broadcast);
    }

    /**
     * Returns what went wrong, or null when the body is in toPath or the download was cancelled.
     * TO_PATH is written whether or not a file is there: the service has already decided whether
     * an existing file is reused.
     */
    private String download(Intent intent, String uri, String toPath) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.torvevio.hatimammor.extra.ACCEPT_HEADER"));

            int responseCode = connection.getResponseCode();
            if((responseCode < 200) || (responseCode >= 300)) {
                return "HTTP " + responseCode + " for " + uri;
            }

            // The type is compared without its parameters, such as a charset.
            String contentType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.torvevio.hatimammor.extra.UNACCEPTABLE_MIME_TYPES");
            if((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(contentType)) {
                return "Unacceptable type " + contentType + " for " + uri;
            }

            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
                byte[] buffer = new byte[8192];
                for(int count; !cancelled.contains(uri) && ((count = in.read(buffer)) != -1); ) {
                    out.write(buffer, 0, count);
                }
            } catch(IOException e) {
                // A partial file is removed on an error.
                new File(toPath).delete();
                throw e;
            }

            return null;
        } catch(IOException e) {
            // The exception's name and message; the message alone may be null.
            return e.toString();
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }
}
