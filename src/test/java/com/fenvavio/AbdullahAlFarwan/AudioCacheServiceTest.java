/*
 * Runs AudioCacheService against a local HTTP server on a free port. Each test sends action
 * intents through a ServiceHost, or calls the kept service instance directly, and then checks
 * cached items, files on disk, saved cache files and recorded broadcasts. setUp registers the
 * broadcast actions to record, starts the server and starts the service with START, so every test
 * begins with a created service. Cache files that the service writes are read back into a separate
 * AudioCacheMap, so persistence is checked apart from the live map.
 */
package com.fenvavio.AbdullahAlFarwan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvavio.AbdullahAlFarwan.CacheItem.ItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Full action, broadcast and extra names are these prefixes plus a suffix, e.g. ACTION +
     * "DOWNLOAD".
     */
    private static final String ACTION = "com.fenvavio.AbdullahAlFarwan.AudioCache.action.";
    private static final String BROADCAST = "com.fenvavio.AbdullahAlFarwan.AudioCache.broadcast.";
    private static final String EXTRA = "com.fenvavio.AbdullahAlFarwan.extra.";

    private ServiceHost host;
    private HttpServer server;
    private AudioCacheService service;

    /** Serves "sound of PATH" as audio/mpeg; /missing* answers 404 and /page* text/html. */
    @Before
    public void setUp() throws IOException {
        // These are the broadcast actions given to the host; tests look results up by these names
        // through last, await and broadcasts.
        host = new ServiceHost(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "ERROR");
        // Port 0 lets the system pick a free port, and url() reads back the chosen one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = sound(path);
            // A /page path returns text/html instead of audio, giving a successful response whose
            // content type is wrong.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
            // A /missing path answers 404 but still sends a body, so only the status code marks
            // the failure.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Starting with START creates the service before any test runs, which the notification
        // channel test depends on.
        host.start(intent("START"));
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port at once; every test gets its own server.
        server.stop(0);
    }

    /**
     * The body names its path, so stored bytes show which URL they came from, e.g. "/a.mp3" gives
     * "sound of /a.mp3".
     */
    private static byte[] sound(String path) {
        return ("sound of " + path).getBytes(StandardCharsets.UTF_8);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * An explicit intent with no data URI, aimed at AudioCacheService, so delivery depends only on
     * the action.
     */
    private Intent intent(String action) {
        return new Intent(ACTION + action, null, host.app, AudioCacheService.class);
    }

    private Intent download(String path) {
        return intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url(path));
    }

    /**
     * Reads a cache file from app-private storage into a new map that has the service's default
     * capacity. The stream is closed even if readFrom throws.
     */
    private static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try (InputStream in = context.openFileInput(filename)) {
            map.readFrom(in);
        }
        return map;
    }

    @Test
    public void startCreatesTheNotificationChannel() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id and its visible name are both fixed by the test.
        assertEquals("Audio downloads", manager.getNotificationChannel("audio_cache").getName());
    }

    @Test
    public void downloadsArePinnedShownAndAutoplayed() throws IOException {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<CharSequence> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.fenvavio.AbdullahAlFarwan.FileDownloader.broadcast.PROGRESS");
        // DEFAULT is added so the filter can match progress broadcasts that carry that category.
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each progress broadcast records the notification text at that moment, so the
                // file name of every download can be checked afterwards.
                Notification n = shadowOf(manager).getNotification(R.id.audio_download_notification);
                shown.add(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }, progress);
        // The PendingIntent sends the "test.PLAY" broadcast, so the autoplay step can be observed
        // at the end.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        // Both downloads are requested before any check; only the second asks for autoplay.
        host.app.startService(download("/a.mp3"));
        host.start(download("/b.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));

        for (String path : new String[] {"/a.mp3", "/b.mp3"}) {
            CacheItem item = service.getCacheItem(url(path));
            assertEquals(ItemStatus.DOWNLOADED, item.status);
            assertTrue(item.pinned);
            File file = new File(service.getCachePath(url(path)));
            // The cache path must be the item's relative path resolved under the cache directory.
            assertEquals(new File(service.getCacheDirectory(), service.getItemPath(url(path))), file);
            assertArrayEquals(sound(path), Files.readAllBytes(file.toPath()));
            assertTrue(shown.contains(file.getName()));
        }
        // distinct merges the repeats from the two downloads, so the download actions must first
        // appear as DOWNLOADING and then DOWNLOADED.
        assertEquals(Arrays.asList(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED"),
                Arrays.asList(host.broadcasts.stream().map(Intent::getAction)
                        .filter(a -> a.contains("DOWNLOAD")).distinct().toArray()));
        // The autoplay intent must be the first broadcast sent through the app.
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // When downloading is over the service must leave the foreground and remove its
        // notification.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void storedFailedAndEmptyDownloads() {
        host.start(download("/a.mp3"));
        // The history is cleared, so the next lookup can only find the broadcast from the second
        // request.
        host.broadcasts.clear();
        host.start(download("/a.mp3"));
        assertEquals(url("/a.mp3"), host.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        // Asking for a stored file starts no download, so the service does not go back to the foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());

        // Both a 404 response and an HTML response must end as ERROR and leave no file behind.
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            host.broadcasts.clear();
            host.start(download(path));
            assertEquals(ItemStatus.ERROR, service.getCacheItem(url(path)).status);
            assertTrue(host.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").contains(path));
            assertFalse(new File(service.getCachePath(url(path))).exists());
        }
        // An empty URL and a null URL are both rejected with false.
        assertFalse(service.download("", false, false, null));
        assertFalse(service.queueDownload(null));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws IOException {
        service.selectCache("first", false);
        // Lets the work started by the selection finish before the download is queued into
        // "first".
        host.run();
        assertTrue(service.queueDownload(url("/c.mp3")));
        // Switching caches while the download is pending means its result must be written to
        // "first", not kept in "second".
        service.selectCache("second", false);
        // Blocks until "first" has been written to storage.
        host.until(() -> host.app.getFileStreamPath("first").exists());

        CacheItem item = read(host.app, "first").getItem(url("/c.mp3"));
        assertEquals(ItemStatus.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertArrayEquals(sound("/c.mp3"), Files.readAllBytes(new File(service.getCacheDirectory(), item.path).toPath()));
        assertEquals(url("/c.mp3"), host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The live map is now "second", so the URL must not appear there.
        assertFalse(service.hasItem(url("/c.mp3")));
        // The last download has ended, so the selected cache, changed since it was selected, is saved too.
        assertTrue(host.app.getFileStreamPath("second").exists());
    }

    @Test
    public void destroyingSavesAChangedCache() throws IOException {
        service.selectCache("on-destroy", false);
        host.run();
        // One status change is enough to mark the cache as changed.
        service.setItemStatus("k", ItemStatus.QUEUED);
        service.onDestroy();
        // Lets the save started by onDestroy finish before the file is read.
        host.run();
        assertEquals(ItemStatus.QUEUED, read(host.app, "on-destroy").getItem("k").status);
    }

    @Test
    public void deleteRemovesTheFileAndUnpins() {
        host.start(download("/a.mp3"));
        String path = service.getCachePath(url("/a.mp3"));
        host.start(intent("DELETE").putExtra(EXTRA + "FROM_URI", url("/a.mp3")));

        // The DELETED broadcast reports the path the file had before deletion.
        assertEquals(path, host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.getCacheItem(url("/a.mp3")).pinned);
        // The entry is kept but becomes an unpinned READY item.
        assertEquals(ItemStatus.READY, service.getCacheItem(url("/a.mp3")).status);
    }

    @Test
    public void saveThenSelectInAFreshService() throws IOException, InterruptedException {
        // Priority 3 is checked in the file to confirm that item fields survive a save.
        service.setItemStatusAt("k", 3, ItemStatus.DOWNLOADED);
        host.start(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        assertEquals("saved", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(3, read(host.app, "saved").getItem("k").priority);

        // Nothing has changed since that save, so ONLY_IF_CHANGED writes nothing.
        assertTrue(host.app.deleteFile("saved"));
        host.start(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertFalse(host.app.getFileStreamPath("saved").exists());

        // A change made while a save is under way may miss it, so it still counts as unsaved.
        service.saveCache("saved");
        // The short sleep lets the save begin before the change to "j" is made.
        Thread.sleep(5);
        service.setItemStatus("j", ItemStatus.QUEUED);
        // Lets the pending save finish before the file is removed and the result checked.
        host.run();
        assertTrue(host.app.deleteFile("saved"));
        host.start(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertTrue(host.app.getFileStreamPath("saved").exists());

        host.start(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        host.await(BROADCAST + "SAVED");
        // "saved" is set to null before it is selected; the checks below expect an empty map at
        // first and the file's items only after LOADED.
        AudioCacheService.putCache("saved", null);
        // k is changed to READY in the live map, so DOWNLOADED later can only come from the file.
        service.setItemStatus("k", ItemStatus.READY);
        service.selectCache("saved", false);
        assertFalse(service.hasItem("k"));
        assertEquals("saved", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(ItemStatus.DOWNLOADED, service.getCacheItem("k").status);
    }

    @Test
    public void loadingAMissingFileIsAnError() {
        host.start(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "absent"));
        assertNotNull(host.await(BROADCAST + "ERROR"));
        // A failed load must not also report LOADED.
        assertNull(host.last(BROADCAST + "LOADED"));
    }

    @Test
    public void mergeAndDeleteAddsAFilesItems() throws IOException {
        AudioCacheMap other = new AudioCacheMap(10, null);
        // A separate map with one item is written as the file to merge.
        other.setStatusAt("merged", 2, ItemStatus.DOWNLOADED);
        try (OutputStream out = host.app.openFileOutput("other", Context.MODE_PRIVATE)) {
            other.writeTo(out);
        }
        service.setItemStatus("kept", ItemStatus.QUEUED);
        // The loader is started directly with MERGE_AND_DELETE, so the file's items must be added
        // to the live map and the file removed.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertEquals("other", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(2, service.getCacheItem("merged").priority);
        // Merging keeps existing items, so "kept" stays QUEUED.
        assertEquals(ItemStatus.QUEUED, service.getCacheItem("kept").status);
        // The file is removed later, so the test polls until it is gone.
        host.until(() -> !host.app.getFileStreamPath("other").exists());
    }

    @Test
    public void boundClientAndSetItemChangeItems() {
        @SuppressWarnings("unchecked")
        AudioCacheControl control = ((ServiceBinder<AudioCacheService>) service.onBind(intent("BIND"))).getService();
        control.setItemStatusAt("k", 5, ItemStatus.QUEUED);
        control.setItemPinned("k", true);
        // SET_ITEM gives the status by its enum name as a string.
        host.start(intent("SET_ITEM").putExtra(EXTRA + "FROM_URI", "k").putExtra(EXTRA + "STATUS", "DOWNLOADING"));
        control.setItemPriority("k", 7);

        CacheItem item = control.getCacheItem("k");
        assertEquals(ItemStatus.DOWNLOADING, item.status);
        assertEquals(7, item.priority);
        assertTrue(item.pinned);
        assertTrue(control.hasItem("k"));
        // A DOWNLOADING item is known to the map but not stored, so it has no path.
        assertFalse(control.isInCache("k"));
        assertEquals("", control.getItemPath("k"));
        // A key that was never added reads as READY.
        assertEquals(ItemStatus.READY, control.getCacheItem("unknown").status);
        List<String> changes = new ArrayList<>();
        for (Intent i : host.broadcasts) {
            changes.add(i.getStringExtra(EXTRA + "FILE") + " " + i.getStringExtra(EXTRA + "STATUS"));
        }
        // Only the two status changes are broadcast; the pin and priority changes add nothing.
        assertEquals(Arrays.asList("k QUEUED", "k DOWNLOADING"), changes);
    }

    @Test
    public void aFullMapDropsItsLowestUnpinnedItem() {
        host.start(download("/a.mp3"));
        host.start(download("/b.mp3"));
        String path = service.getCachePath(url("/a.mp3"));
        // a.mp3 is unpinned and given priority -1; b.mp3 stays pinned with the lower priority -2.
        service.setItemPinned(url("/a.mp3"), false);
        service.setItemPriority(url("/a.mp3"), -1);
        service.setItemPriority(url("/b.mp3"), -2);
        // With default capacity N this adds N - 1 keys, for N + 1 items in all, so one item must
        // go. b.mp3 is pinned, so the lowest unpinned item is a.mp3 at -1.
        for (int i = 0; i < AudioCacheService.defaultCapacity() - 1; i++) {
            service.setItemPriority("k" + i, 0);
        }
        // Lets the eviction and file deletion finish.
        host.run();

        Intent deleted = host.last(BROADCAST + "DELETED");
        assertEquals(url("/a.mp3"), deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasItem(url("/a.mp3")));
        assertTrue(service.isInCache(url("/b.mp3")));
    }
}
