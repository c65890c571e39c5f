package com.torvevio.hatimammor;

/**
 * Broadcasts each status change of the service's map and passes it on to the client's listener.
 */
public class ServiceCacheListener implements CacheListener {
    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, CacheStatus status) {
        service.broadcastStatusChange(uri, status);

        if(service.listener != null) {
            service.listener.onStatusChanged(uri, status);
        }
    }
}
