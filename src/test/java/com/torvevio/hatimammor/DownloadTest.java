/*
 * Tests drive AudioCacheHost against a local HttpServer that is started before each test and
 * stopped after it, then check the broadcast intents, the service's status and the files on disk.
 * The server counts every request in requests, so a test can show that a cached file was not
 * fetched again. The seen helper turns the broadcasts about one uri into short strings, which
 * keeps the expected lists readable. Tests either queue downloads through bind() and then call
 * settle(), or pass a command line such as "DOWNLOAD FROM_URI=... OVERWRITE=true" to run.
 */
package com.torvevio.hatimammor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Download, cancel and delete, through AudioCacheHost, from a server on 127.0.0.1.
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own host and its own
     * request count.
     */
    private final AudioCacheHost host = new AudioCacheHost();
    /**
     * Incremented on the server's pool threads while the test thread reads it, so it has to be
     * atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;

    // Serves each path as its body: .html as text/html, /missing as 404, /slow a chunk at a time.
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is later built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html")? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 sends the body chunked with no declared length, and paths starting
            // with /missing get status 404.
            exchange.sendResponseHeaders(path.startsWith("/missing")? 404 : 200, 0);
            try(OutputStream out = exchange.getResponseBody()) {
                // /slow writes its path 100 times with 50 ms pauses, about 5 seconds in all, which
                // gives the cancel test time to act; every other path writes it once.
                for(int i = 0; i < (path.startsWith("/slow")? 100 : 1); i++) {
                    out.write(path.getBytes());
                    out.flush();
                    Thread.sleep(path.startsWith("/slow")? 50 : 0);
                }
            } catch(Exception e) {
                // The client went away.
            }
        });
        // A cached pool keeps a slow response from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    // Each AudioCache broadcast about the uri, as its action's last word and its STATUS or AUTOPLAY.
    private List<String> seen(String uri) {
        List<String> seen = new ArrayList<>();
        for(Intent intent : host.broadcasts) {
            // Errors name the uri in FILE, while other broadcasts use FROM_URI, so both extras are
            // matched.
            if(uri.equals(intent.getStringExtra("com.torvevio.hatimammor.extra.FROM_URI")) || uri.equals(intent.getStringExtra("com.torvevio.hatimammor.extra.FILE"))) {
                String status = intent.getStringExtra("com.torvevio.hatimammor.extra.STATUS");
                // For example, a STATUS_CHANGE action with STATUS QUEUED becomes "STATUS_CHANGE
                // QUEUED", and DOWNLOADED with AUTOPLAY true becomes "DOWNLOADED true".
                seen.add(intent.getAction().replace("com.torvevio.hatimammor.AudioCache.broadcast.", "")
                        + ((status != null)? " " + status : "")
                        + (intent.getAction().endsWith("DOWNLOADED")? " " + intent.getBooleanExtra("com.torvevio.hatimammor.extra.AUTOPLAY", false) : ""));
                if(intent.hasExtra("com.torvevio.hatimammor.extra.TO_PATH")) {
                    assertEquals(host.service.getFilePath(uri), intent.getStringExtra("com.torvevio.hatimammor.extra.TO_PATH"));
                }
            }
        }

        return seen;
    }

    @Test
    public void downloadsTwoUrisOneAtATime() throws Exception {
        String a = base + "/a.mp3";
        String b = base + "/b.mp3";
        // The last argument comes back as the AUTOPLAY extra: true for a and false for b, as the
        // expected lists check.
        host.bind().requestDownload(a, false, true);
        host.bind().requestDownload(b, false, false);
        host.settle();

        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED true"), seen(a));
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED false"), seen(b));
        // The server's body is the request path, so the cached file must hold exactly "/a.mp3".
        assertArrayEquals("/a.mp3".getBytes(), Files.readAllBytes(new File(host.service.getFilePath(a)).toPath()));
        assertArrayEquals("/b.mp3".getBytes(), Files.readAllBytes(new File(host.service.getFilePath(b)).toPath()));
        assertTrue(host.service.isDownloaded(a));
        assertTrue(host.service.isDownloaded(b));
    }

    @Test
    public void downloadedFileIsReusedUnlessOverwrite() throws Exception {
        String a = base + "/a.mp3";
        host.run("DOWNLOAD FROM_URI=" + a);
        // Clearing here leaves seen with only the broadcasts from the second request.
        host.broadcasts.clear();
        host.run("DOWNLOAD FROM_URI=" + a);

        assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), seen(a));
        // One request in total shows that the second DOWNLOAD reused the file without fetching it.
        assertEquals(1, requests.get());

        host.run("DOWNLOAD FROM_URI=" + a + " OVERWRITE=true");

        // OVERWRITE=true fetches the file again, which brings the count to 2.
        assertEquals(2, requests.get());
        assertEquals(CacheStatus.DOWNLOADED, host.service.getStatus(a));
    }

    @Test
    public void refusedResponsesGiveErrors() throws Exception {
        String page = base + "/page.html";
        String missing = base + "/missing.mp3";
        host.run("DOWNLOAD FROM_URI=" + page);
        host.run("DOWNLOAD FROM_URI=" + missing);

        List<String> errors = new ArrayList<>();
        for(Intent intent : host.broadcasts) {
            if(intent.getAction().endsWith("ERROR")) {
                errors.add(intent.getStringExtra("com.torvevio.hatimammor.extra.FILE"));
            }
        }
        // The page gets status 200, yet it is refused for its text/html type, while missing is
        // refused for its 404. The messages appear in the order the two commands ran.
        assertEquals(List.of("Unacceptable type text/html for " + page, "HTTP 404 for " + missing), errors);
        assertEquals(CacheStatus.ERROR, host.service.getStatus(page));
        assertEquals(CacheStatus.ERROR, host.service.getStatus(missing));
        assertFalse(new File(host.service.getFilePath(page)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String slow = base + "/slow.mp3";
        // A client that cancels as soon as the download runs.
        host.bind().setListener((uri, status) -> {
            if(status == CacheStatus.DOWNLOADING) {
                // The listener cancels once the status reaches DOWNLOADING, while the slow body is
                // still streaming.
                host.service.cancelDownload(uri);
            }
        });
        host.run("DOWNLOAD FROM_URI=" + slow);

        assertEquals(CacheStatus.CANCELLED, host.service.getStatus(slow));
        // After a cancel, no partial file may be left at the cache path.
        assertFalse(new File(host.service.getFilePath(slow)).exists());
    }

    @Test
    public void downloadWithoutUriIsRefused() throws Exception {
        // A null uri is refused with false, and a DOWNLOAD with no FROM_URI sends no broadcast and
        // makes no request.
        assertFalse(host.bind().requestDownload(null, false, false));
        host.run("DOWNLOAD");

        assertTrue(host.broadcasts.isEmpty());
        assertEquals(0, requests.get());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String a = base + "/a.mp3";
        host.run("DOWNLOAD FROM_URI=" + a);
        // The path is kept from before the DELETE so that the check afterwards looks at the same
        // file.
        String path = host.service.getFilePath(a);
        host.broadcasts.clear();
        host.run("DELETE FROM_URI=" + a);

        assertEquals(List.of("STATUS_CHANGE READY", "DELETED"), seen(a));
        assertFalse(new File(path).exists());
        assertFalse(host.service.isDownloaded(a));
    }

    @Test
    public void deleteOfAMissingOrStuckFile() throws Exception {
        String a = base + "/a.mp3";
        host.run("DOWNLOAD FROM_URI=" + a);
        // The file is removed outside the service, so the DELETE finds nothing on disk.
        new File(host.service.getFilePath(a)).delete();
        host.broadcasts.clear();
        host.run("DELETE FROM_URI=" + a);

        // With the file already gone, only the READY status change is sent and no DELETED follows.
        assertEquals(List.of("STATUS_CHANGE READY"), seen(a));
        assertFalse(host.service.isDownloaded(a));

        // A folder that is not empty can't be deleted.
        File folder = new File(host.service.getCacheDirectory(), "folder");
        new File(folder, "inside").mkdirs();
        // The entry is pointed at a non-empty folder and marked available, so the DELETE fails
        // because File.delete cannot remove a non-empty directory.
        host.service.setFilePath(a, folder.getPath());
        host.service.setAvailable(a, true);
        host.run("DELETE FROM_URI=" + a);

        // The last broadcast carries the failure, and the entry still counts as downloaded.
        assertEquals("Could not delete " + folder, host.broadcasts.get(host.broadcasts.size() - 1).getStringExtra("com.torvevio.hatimammor.extra.ERROR_MESSAGE"));
        assertTrue(host.service.isDownloaded(a));
    }
}
