package com.torvevio.hatimammor;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback, on the main thread, whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... filePaths) {
        return new File(filePaths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFileDeleted(deleted);
    }
}
