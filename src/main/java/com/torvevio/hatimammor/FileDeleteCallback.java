package com.torvevio.hatimammor;

/**
 * Applies a FileDeleteTask result to the service's cache and tells clients.
 */
public class FileDeleteCallback {
    final AudioCacheService service;
    final String uri;
    final String filePath;

    public FileDeleteCallback(AudioCacheService service, String uri, String filePath) {
        this.service = service;
        this.uri = uri;
        this.filePath = filePath;
    }

    void onFileDeleted(boolean deleted) {
        if(deleted) {
            // As deleteItem does itself for a file that is already gone.
            service.setAvailable(uri, false);
            service.setStatus(uri, CacheStatus.READY);
            service.broadcastDeleted(uri, filePath);
        } else {
            service.broadcastErrorMessage(uri, "Could not delete " + filePath);
        }
    }
}
