/*
 * Drives AudioCacheService through AudioCacheHost, either by script lines passed to host.run,
 * which settle before returning, or by direct calls on the bound service. It then checks the
 * broadcasts and listener changes the host recorded.
 */
package com.torvevio.hatimammor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The model, the binding, loading and saving, through AudioCacheHost.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final AudioCacheHost host = new AudioCacheHost();

    // Each AudioCache broadcast as its action's last word and its FILENAME, FILE or STATUS.
    private List<String> seen() {
        List<String> seen = new ArrayList<>();
        for(Intent intent : host.broadcasts) {
            String action = intent.getAction().replace("com.torvevio.hatimammor.AudioCache.broadcast.", "");
            String name = intent.getStringExtra("com.torvevio.hatimammor.extra.FILENAME");
            String file = intent.getStringExtra("com.torvevio.hatimammor.extra.FILE");
            String status = intent.getStringExtra("com.torvevio.hatimammor.extra.STATUS");
            // FILENAME is preferred to FILE, and STATUS is added only when present, so an expected
            // "ERROR " means that broadcast carried an empty name.
            seen.add(action + " " + ((name != null)? name : file) + ((status != null)? " " + status : ""));
        }

        return seen;
    }

    @Test
    public void boundClientSetsAndReadsItems() {
        AudioCacheService service = host.bind();
        // Goes through setStatus, so the host listener hears DOWNLOADING too.
        service.setProgressStatus("u", 40, CacheStatus.DOWNLOADING);
        service.setFilePath("u", "/music/song.mp3");
        service.setAvailable("u", true);

        assertTrue(service.hasItem("u"));
        assertEquals(CacheStatus.DOWNLOADING, service.getStatus("u"));
        assertEquals(40, service.getItem("u").progress);
        assertEquals("/music/song.mp3", service.getFilePath("u"));
        assertEquals("song.mp3", service.getFileName("u"));
        assertTrue(service.isDownloaded("u"));

        assertFalse(service.hasItem("v"));
        // An uri never set reads as the empty item: NONE, an empty path and not available, and the
        // empty path also gives an empty file name.
        assertEquals(CacheStatus.NONE, service.getItem("v").status);
        assertEquals("", service.getFilePath("v"));
        assertEquals("", service.getFileName("v"));
        assertFalse(service.isDownloaded("v"));

        // generatePath puts a name-based UUID of the uri under the cache directory, so distinct
        // uris get distinct files.
        assertEquals(service.getCacheDirectory(), new File(service.generatePath("u")).getParent());
        assertNotEquals(service.generatePath("u"), service.generatePath("v"));
    }

    @Test
    public void statusChangesReachBroadcastAndListenerAfterALoadToo() throws Exception {
        host.run("call setStatus u READY");
        // With no FILENAME the default file loads; it does not exist yet, so an empty map replaces
        // the one holding u, and QUEUED must still reach broadcast and listener.
        host.run("LOAD_CACHE");
        host.run("call setStatus u QUEUED");

        assertEquals(List.of("STATUS_CHANGE u READY", "LOADED com.torvevio.hatimammor_cache.dat", "STATUS_CHANGE u QUEUED"), seen());
        assertEquals(List.of("u READY", "u QUEUED"), host.changes);
    }

    @Test
    public void mapSurvivesParcel() {
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath("u", "/music/song.mp3");
        map.setAvailable("u", true);
        map.setStatus("u", CacheStatus.DOWNLOADED);

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);

        assertEquals(CacheStatus.DOWNLOADED, copy.getStatus("u"));
        assertEquals("/music/song.mp3", copy.getFilePath("u"));
        assertTrue(copy.isDownloaded("u"));
    }

    @Test
    public void savedItemsLoadBack() throws Exception {
        host.run("call setFilePath u /music/song.mp3");
        host.run("call setAvailable u true");
        host.run("call setStatus u DOWNLOADED");
        host.run("SAVE_CACHE");
        // stop destroys the service, and the next line binds a new one, so the values read below
        // can only come from the saved file.
        host.run("stop");
        host.run("LOAD_CACHE FILENAME=com.torvevio.hatimammor_cache.dat");

        // Exactly one SAVED is expected, so the destroy after an explicit save adds no save
        // broadcast of its own.
        assertEquals(List.of("STATUS_CHANGE u DOWNLOADED", "SAVED com.torvevio.hatimammor_cache.dat", "LOADED com.torvevio.hatimammor_cache.dat"), seen());
        assertEquals(CacheStatus.DOWNLOADED, host.service.getStatus("u"));
        assertEquals("/music/song.mp3", host.service.getFilePath("u"));
        assertTrue(host.service.isDownloaded("u"));
    }

    @Test
    public void switchCacheSavesTheLoadedFileThenLoadsTheOther() throws Exception {
        host.run("LOAD_CACHE FILENAME=a");
        host.run("call setStatus u READY");
        host.run("call switchCache b");
        // Switching to the file already loaded is expected to do nothing: no second SAVED or
        // LOADED.
        host.run("call switchCache b");

        assertEquals(List.of("LOADED a", "STATUS_CHANGE u READY", "SAVED a", "LOADED b"), seen());
        assertFalse(host.service.hasItem("u"));
    }

    @Test
    public void destroyingTheServiceSavesTheLoadedCache() throws Exception {
        host.run("LOAD_CACHE FILENAME=d");
        host.run("call setStatus u READY");
        // The READY set after loading d is saved only by destroy, so reading it back after
        // reloading d shows destroy saved to d.
        host.run("stop");
        host.run("LOAD_CACHE FILENAME=d");

        assertEquals(CacheStatus.READY, host.service.getStatus("u"));
    }

    @Test
    public void unreadableCacheFileGivesErrorAndServiceStaysUsable() throws Exception {
        try(OutputStream out = host.app.openFileOutput("bad", 0)) {
            // These bytes lack an object stream header, so the loader's ObjectInputStream throws
            // and it answers ERROR.
            out.write("not a cache".getBytes());
        }
        host.run("LOAD_CACHE FILENAME=bad");
        host.run("LOAD_CACHE FILENAME=bad");
        // A missing file loads as an empty map, so success here shows the earlier failed loads
        // left the service working.
        host.run("LOAD_CACHE FILENAME=good");

        assertEquals(List.of("ERROR ", "ERROR ", "LOADED good"), seen());
    }

    @Test
    public void failedSaveStillSwitches() throws Exception {
        host.run("LOAD_CACHE FILENAME=a");
        new File(host.app.getFilesDir(), "a").delete();
        // A directory under that name makes openFileOutput throw in the saver, giving ERROR, yet
        // the switch still loads b.
        new File(host.app.getFilesDir(), "a").mkdir();
        host.run("call switchCache b");

        assertEquals(List.of("LOADED a", "ERROR ", "LOADED b"), seen());
    }
}
