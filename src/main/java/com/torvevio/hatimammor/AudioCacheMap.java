package com.torvevio.hatimammor;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

/**
 * The cache model: a CacheItem by uri. It travels to the saver and back from the loader as a
 * Parcelable, and must not also be Serializable, or putExtra(String, AudioCacheMap) is ambiguous.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    final HashMap<String, CacheItem> items;
    private CacheListener listener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    AudioCacheMap(HashMap<String, CacheItem> items) {
        this.items = items;
    }

    // The setters make the item when the uri has none.
    private CacheItem item(String uri) {
        return items.computeIfAbsent(uri, key -> CacheItem.empty());
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean hasItem(String id) {
        return items.containsKey(id);
    }

    // The available flag, so an item set back to READY still counts as downloaded.
    @Override
    public boolean isDownloaded(String uri) {
        return getItem(uri).available;
    }

    @Override
    public CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheStatus status) {
        item(uri).progress = progress;
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheStatus status) {
        item(uri).status = status;

        if(listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setAvailable(String uri, boolean available) {
        item(uri).available = available;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public void setFilePath(String uri, String filePath) {
        item(uri).filePath = filePath;
    }

    @Override
    public String getFileName(String uri) {
        return new File(getFilePath(uri)).getName();
    }

    // Different uris give different names.
    @Override
    public String generatePath(String uri) {
        return new File(getCacheDirectory(), UUID.nameUUIDFromBytes(uri.getBytes()).toString()).getPath();
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null)? item : CacheItem.empty();
    }

    // The map is built in the service's constructor, before any Context exists, so the app's cache
    // folder comes from Environment; it needs no permission.
    @Override
    public String getCacheDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.torvevio.hatimammor/cache";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(items);
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel source) {
            return new AudioCacheMap((HashMap<String, CacheItem>)source.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
