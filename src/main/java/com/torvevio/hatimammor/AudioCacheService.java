/*
 * Keeps a map from audio URIs to cached-file state and runs the downloads, deletions, saves and
 * loads that change it, each in a separate worker service started by intent. Each worker's result
 * comes back as a broadcast to one of three receivers registered in onCreate. The receivers update
 * the map and announce the outcome again under AudioCache broadcast actions. The loading and
 * saving flags and file names are shared between the service and its receivers, and stale results
 * are dropped by comparing file names. switchCache depends on a fixed order: the current file is
 * saved, and when the saver reports any outcome, pendingFileName is loaded.
 */
package com.torvevio.hatimammor;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCache by forwarding to the inner cache field, which the loader receiver can
 * replace at any time and onDestroy sets to null.
 */
public class AudioCacheService extends Service implements AudioCache {
    private final Handler handler = new Handler();

    /**
     * Replaced by the map parcelled in each LOADED result, set to null in onDestroy.
     */
    AudioCache cache;
    /**
     * Set true when a loader service is started and false when a matching loader result arrives or
     * the service is created or destroyed.
     */
    boolean loading;
    boolean saving;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name of the file whose load is in flight, empty when idle; loader results carrying any other
     * name are ignored.
     */
    String loadingFileName;
    /**
     * Last file loaded successfully. An empty value means no file has been loaded yet, so
     * switchCache loads directly instead of saving first, and onDestroy skips the final save.
     */
    String loadedFileName = "";
    /**
     * Name of the file whose save is in flight, empty when idle; saveCacheFile skips a request for
     * this same name.
     */
    String savingFileName;
    /**
     * File that switchCache wants loaded once the current save ends; the saver receiver consumes
     * it on SAVED, CANCELLED or ERROR.
     */
    String pendingFileName = "";

    /**
     * Only stored here; the inner cache keeps the listener the service itself attached to it.
     */
    CacheListener listener;

    public AudioCacheService() {
        // Created here so the forwarding methods have a map to use even before onCreate runs.
        cache = new AudioCacheMap();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder around this same service instance.
        return new LocalBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A missing cache or the shared EMPTY_CACHE instance is replaced with a fresh map before a
        // listener is attached to it.
        if((cache == null) || (cache == AudioCacheMap.EMPTY_CACHE)) {
            cache = new AudioCacheMap();
        }

        cache.setListener(new ServiceCacheListener(this));

        // Each receiver is created and registered only while its field is null; onDestroy clears
        // the fields, so a later onCreate registers them again.
        if(downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torvevio.hatimammor.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.torvevio.hatimammor.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.torvevio.hatimammor.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.torvevio.hatimammor.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver(this);
            if(downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torvevio.hatimammor.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.torvevio.hatimammor.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.torvevio.hatimammor.AudioCacheSaver.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver(this);
            if(saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);

                // The saving state is reset only when the saver receiver is freshly registered.
                saving = false;
                savingFileName = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torvevio.hatimammor.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.torvevio.hatimammor.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.torvevio.hatimammor.AudioCacheLoader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if(loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);

                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From Android 13 (TIRAMISU) on, the three-argument form with RECEIVER_NOT_EXPORTED limits
     * delivery to broadcasts sent from this app; earlier releases use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no worker result can arrive after cache is set
        // to null; their handlers use cache without a null check.
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            // Clearing savingFileName here means the save below is not skipped as a duplicate of a
            // save still in flight.
            savingFileName = "";
        }

        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFileName = "";
        }

        // Must run before cache is set to null, because saveCacheFile returns early on a null
        // cache.
        saveCacheFile(loadedFileName);

        if(cache != null) {
            cache.setListener(null);
        }

        cache = null;
    }

    /**
     * Returns true whenever the URI is recorded as downloaded, even if its path is empty. Returns
     * false for a null cache, an empty URI, no network, or an item that is not downloaded. An
     * existing file is deleted asynchronously by FileDeleteTask, with a callback that holds the
     * URI and path. A file that has already vanished is marked unavailable and READY at once.
     */
    public final boolean deleteItem(String uri) {
        if(cache == null) return false;
        if((uri == null) || (uri.length() <= 0)) return false;
        if(!NetworkChecker.isAvailable()) return false;

        if(cache.isDownloaded(uri)) {
            String filePath = cache.getFilePath(uri);
            if((filePath != null) && (filePath.length() > 0)) {
                if(new File(filePath).exists()) {
                    FileDeleteCallback callback = new FileDeleteCallback(this, uri, filePath);
                    new FileDeleteTask(callback).execute(filePath);
                } else {
                    cache.setAvailable(uri, false);
                    cache.setStatus(uri, CacheStatus.READY);
                }
            }

            return true;
        }

        return false;
    }

    public final void cancelDownload(String uri) {
        if(cache == null) return;
        if((uri == null) || (uri.length() <= 0)) return;

        // Only a DOWNLOADING item is cancelled, by sending CANCEL with the URI to FileDownloader.
        // Its CANCELLED broadcast then sets the status through FileDownloaderReceiver, and any
        // other status is left alone.
        CacheStatus status = cache.getStatus(uri);
        if(status == CacheStatus.QUEUED) {
            // queued items are not cancelled
        } else if(status == CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.torvevio.hatimammor.FileDownloader.action.CANCEL");
            intent.setClass(AudioCacheService.this, FileDownloader.class);
            intent.putExtra("com.torvevio.hatimammor.extra.FROM_URI", uri);

            startService(intent);
        }
    }

    /**
     * Example: a URI that is recorded as downloaded but whose file was removed from disk fails the
     * exists check. It falls through to a fresh download, and returns false only when the network
     * is unavailable.
     */
    public final boolean requestDownload(String uri, boolean overwrite, boolean autoPlay) {
        if(cache == null) return false;
        if((uri == null) || (uri.length() <= 0)) return false;

        if(!overwrite && cache.isDownloaded(uri)) {
            String filePath = cache.getFilePath(uri);

            if(new File(filePath).exists()) {
                // A cache hit sets the status to READY and answers with ALREADY_IN_CACHE, carrying
                // the stored path and the autoPlay flag, without starting the downloader.
                cache.setStatus(uri, CacheStatus.READY);

                Intent intent = new Intent();
                intent.setAction("com.torvevio.hatimammor.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.torvevio.hatimammor.extra.FROM_URI", uri);
                intent.putExtra("com.torvevio.hatimammor.extra.TO_PATH", filePath);
                intent.putExtra("com.torvevio.hatimammor.extra.AUTOPLAY", autoPlay);

                sendBroadcast(intent);

                return true;
            }
        }

        if(NetworkChecker.isAvailable()) {
            // QUEUED is set before the downloader starts. FileDownloaderReceiver later moves the
            // item to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR, but only while hasItem is true
            // for its URI.
            cache.setStatus(uri, CacheStatus.QUEUED);

            File cacheDir = new File(cache.getCacheDirectory());
            // Creates the cache directory tree so the generated path has a parent; the mkdirs
            // result is not checked.
            cacheDir.mkdirs();

            // A new path is generated for every download, and it is stored before the intent reads
            // it back as TO_PATH.
            cache.setFilePath(uri, cache.generatePath(uri));

            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra("com.torvevio.hatimammor.extra.FROM_URI", uri);
            intent.putExtra("com.torvevio.hatimammor.extra.TO_PATH", cache.getFilePath(uri));
            intent.putExtra("com.torvevio.hatimammor.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.torvevio.hatimammor.extra.AUTOPLAY", autoPlay);
            intent.putExtra("com.torvevio.hatimammor.extra.OVERWRITE", false);

            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");

            intent.putStringArrayListExtra("com.torvevio.hatimammor.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            startService(intent);

            return true;
        }

        return false;
    }

    @Override
    public final void setListener(CacheListener listener) {
        // Stored on the service only; it is not passed to the inner cache.
        this.listener = listener;
    }

    @Override
    public final boolean hasItem(String id) {
        // This and the following forwarding methods fall back to false, CacheStatus.NONE, an empty
        // string or CacheItem.empty() once onDestroy has cleared cache; the setters then do
        // nothing.
        return (cache != null)? cache.hasItem(id) : false;
    }

    @Override
    public final boolean isDownloaded(String uri) {
        return (cache != null)? cache.isDownloaded(uri) : false;
    }

    @Override
    public final CacheStatus getStatus(String uri) {
        return (cache != null)? cache.getStatus(uri) : CacheStatus.NONE;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if(cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressStatus(String uri, int progress, CacheStatus status) {
        if(cache != null) {
            cache.setProgressStatus(uri, progress, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheStatus status) {
        if(cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setAvailable(String uri, boolean available) {
        if(cache != null) {
            cache.setAvailable(uri, available);
        }
    }

    @Override
    public final String getFilePath(String uri) {
        return (cache != null)? cache.getFilePath(uri) : "";
    }

    @Override
    public final void setFilePath(String uri, String filePath) {
        if(cache != null) {
            cache.setFilePath(uri, filePath);
        }
    }

    @Override
    public final String getFileName(String uri) {
        return (cache != null)? cache.getFileName(uri) : "";
    }

    @Override
    public final String generatePath(String uri) {
        return (cache != null)? cache.generatePath(uri) : "";
    }

    @Override
    public final CacheItem getItem(String uri) {
        return (cache != null)? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return (cache != null)? cache.getCacheDirectory() : "";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do no work beyond starting the service,
        // which runs onCreate and registers the receivers.
        String action = intent.getAction();
        if(action.equals("com.torvevio.hatimammor.AudioCache.action.START")) {

        } else if(action.equals("com.torvevio.hatimammor.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.torvevio.hatimammor.extra.FILENAME");
            if((fileName == null) || (fileName.length() == 0)) {
                // An absent or empty FILENAME extra falls back to the default cache file name;
                // LOAD_CACHE uses the same default.
                fileName = "com.torvevio.hatimammor_cache.dat";
            }

            saveCacheFile(fileName);
        } else if(action.equals("com.torvevio.hatimammor.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.torvevio.hatimammor.extra.FILENAME");
            if((fileName == null) || (fileName.length() == 0)) {
                fileName = "com.torvevio.hatimammor_cache.dat";
            }

            // Loads directly, without saving the current cache first as switchCache does.
            loadCache(fileName);
        } else if(action.equals("com.torvevio.hatimammor.AudioCache.action.SET_ITEM")) {

        } else if(action.equals("com.torvevio.hatimammor.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.torvevio.hatimammor.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torvevio.hatimammor.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.torvevio.hatimammor.extra.AUTOPLAY", false);

            requestDownload(uri, overwrite, autoPlay);
        } else if(action.equals("com.torvevio.hatimammor.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.torvevio.hatimammor.extra.FROM_URI");

            deleteItem(uri);
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated until another
        // start intent arrives.
        return START_NOT_STICKY;
    }

    final void loadCache(String fileName) {
        // Ignores an empty name, a null cache, or a name already being loaded. Another name
        // replaces loadingFileName, so the earlier loader's result no longer matches and is
        // dropped by the receiver.
        if((fileName == null) || (fileName.length() <= 0)) return;
        if(cache == null) return;

        if(!fileName.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.torvevio.hatimammor.extra.FILENAME", fileName);

            // The name is recorded before the loader starts so that its broadcast can be matched
            // against it.
            loading = true;
            loadingFileName = fileName;

            startService(intent);

            // Example: switchCache("b") sets pending to "b", then LOAD_CACHE "b" arrives first.
            // Pending is cleared here, so the later save result does not request "b" again.
            if(fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    private void saveCacheFile(String fileName) {
        // Same guards and duplicate check as loadCache, keyed on savingFileName.
        if((fileName == null) || (fileName.length() <=0)) return;
        if(cache == null) return;

        if(!fileName.equals(savingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map travels inside the intent, so the cast requires cache to be an
            // AudioCacheMap, which is the only type this service installs.
            intent.putExtra("com.torvevio.hatimammor.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.torvevio.hatimammor.extra.FILENAME", fileName);

            saving = true;
            savingFileName = fileName;

            startService(intent);
        }
    }

    // The current cache is saved first; the saver receiver then loads the pending file.
    public final void switchCache(String fileName) {
        // With nothing loaded yet, the file is loaded directly. Asking for the file already loaded
        // just clears any pending switch. Example: with "a" loaded, switchCache("b") sets pending
        // to "b" and saves "a". The saver's SAVED, CANCELLED or ERROR for "a" then calls
        // loadCache("b"). If a save of "a" is already in flight, no second save starts, and
        // pending is consumed when that save ends.
        if((fileName != null) && (fileName.length() > 0)) {
            if(loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
            } else {
                if(!fileName.equals(loadedFileName)) {
                    pendingFileName = fileName;
                    saveCacheFile(loadedFileName);
                } else {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Forwards the worker's source URI and target path under this service's own DOWNLOADING
     * action.
     */
    final void broadcastDownloading(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.hatimammor.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.hatimammor.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvevio.hatimammor.extra.TO_PATH", toFile);

        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toFile, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.hatimammor.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.hatimammor.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvevio.hatimammor.extra.TO_PATH", toFile);
        intent.putExtra("com.torvevio.hatimammor.extra.AUTOPLAY", autoPlay);

        sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.hatimammor.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.hatimammor.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvevio.hatimammor.extra.TO_PATH", toFile);

        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name under STATUS and the URI under FILE, so status must not
     * be null.
     */
    final void broadcastStatusChange(String uri, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.hatimammor.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.hatimammor.extra.STATUS", status.name());
        intent.putExtra("com.torvevio.hatimammor.extra.FILE", uri);

        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.hatimammor.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.hatimammor.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.torvevio.hatimammor.extra.FILE", uri);

        sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, for failures with no URI or message to
     * report.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.hatimammor.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.hatimammor.extra.FILE", "");

        sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.hatimammor.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.hatimammor.extra.FILENAME", fileName);

        sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.hatimammor.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.hatimammor.extra.FILENAME", fileName);

        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.hatimammor.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.hatimammor.extra.FILENAME", fileName);

        sendBroadcast(intent);
    }

    /**
     * The message is sent in the FILE extra, not ERROR_MESSAGE, so receivers must read it there.
     */
    final void broadcastFileError(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.hatimammor.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.hatimammor.extra.FILE", errorMessage);

        sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheLoader results. Any result whose FILENAME differs from loadingFileName is
     * stale or superseded and is ignored. CANCELLED and ERROR leave the current cache and
     * loadedFileName unchanged.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if("com.torvevio.hatimammor.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.torvevio.hatimammor.extra.FILENAME");
                if(fileName != null && fileName.equals(this.service.loadingFileName)) {
                    this.service.loadedFileName = fileName;
                    // The service's whole map is replaced by the one parcelled by the loader; the
                    // previous map keeps its own listener.
                    this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.torvevio.hatimammor.extra.AUDIO_CACHE");

                    if(fileName.equals(this.service.pendingFileName)) {
                        this.service.pendingFileName = "";
                    }

                    // The new map gets a listener built from this receiver, in place of the one
                    // attached in onCreate.
                    this.service.cache.setListener(new LoaderCacheListener(this));
                    this.service.broadcastLoaded(fileName);

                    // Loading state is cleared only after the LOADED broadcast has been sent.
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

    /**
     * Handles AudioCacheSaver results. SAVED, CANCELLED and ERROR all clear the saving state and
     * then continue any pending switch, so a save that fails or is cancelled still leads to the
     * next file being loaded.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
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

                    if(this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
                        this.service.loadCache(this.service.pendingFileName);
                        // loadCache clears pending only when it actually starts a load. Resetting
                        // it here also drops it when loadCache returned early, for example because
                        // that name was already loading.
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

    /**
     * Turns FileDownloader broadcasts into status changes for URIs that are present in the cache,
     * and announces downloading, downloaded and error under AudioCache actions. Broadcasts for
     * unknown or empty URIs are ignored.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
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
                    // cache is used without a null check. This relies on onDestroy unregistering
                    // this receiver before it clears cache.
                    if(this.service.cache.hasItem(uri)) {
                        extraValue = intent.getStringExtra("com.torvevio.hatimammor.extra.TO_PATH");

                        this.service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
                        this.service.broadcastDownloading(uri, extraValue);
                    }
                }
            }

            // A separate if, not an else-if, but each action string differs, so at most one branch
            // runs per broadcast.
            if("com.torvevio.hatimammor.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra("com.torvevio.hatimammor.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if(this.service.cache.hasItem(uri)) {
                        extraValue = intent.getStringExtra("com.torvevio.hatimammor.extra.TO_PATH");

                        // The item is marked available before its status becomes DOWNLOADED, so
                        // the new status never appears on an item still marked unavailable.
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
                        // A cancelled download changes only the status; this branch sends no
                        // broadcast.
                        this.service.cache.setStatus(uri, CacheStatus.CANCELLED);
                    }
                }
            } else if("com.torvevio.hatimammor.FileDownloader.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.torvevio.hatimammor.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if(this.service.cache.hasItem(uri)) {
                        this.service.cache.setStatus(uri, CacheStatus.ERROR);

                        extraValue = intent.getStringExtra("com.torvevio.hatimammor.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is passed on through broadcastFileError;
                        // otherwise the generic error with an empty FILE is sent.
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
}
