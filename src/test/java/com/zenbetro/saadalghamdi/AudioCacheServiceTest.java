/*
 * Exercises AudioCacheService under Robolectric against a local HttpServer that plays the part of
 * the audio source. setUp starts the server, a ServiceHost and the service, then gets the
 * service's own API by binding to it. Each test drives the service through that API, through
 * onStartCommand intents or through selectCache, then waits on the host for the named broadcasts
 * before checking cache items, stored files and saved cache files. The requests list records every
 * path the server was asked for, so a test can show that no request was made. tearDown undoes
 * setUp in reverse.
 */
package com.zenbetro.saadalghamdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Extra keys are this prefix plus a name, e.g. EXTRA + "FILE" for the item key.
     */
    private static final String EXTRA = "com.zenbetro.saadalghamdi.extra.";
    /**
     * Start commands are this prefix plus a verb such as "DOWNLOAD", "DELETE", "SAVE_CACHE" or
     * "LOAD_CACHE".
     */
    private static final String ACTION = "com.zenbetro.saadalghamdi.AudioCache.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server's handler adds from its own thread while the test thread reads the size, so the
     * list must be safe for concurrent use.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ServiceHost host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioCacheApi api;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        // /missing.mp3 is not found, /page.mp3 is a web page, any other path is audio of its name.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = ("audio of " + path).getBytes(StandardCharsets.UTF_8);
            // page.mp3 answers 200 with an HTML content type, so it fails only on content type,
            // while missing.mp3 fails on status.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The body, "audio of " plus the path, is sent even with a 404, and its length is
            // given so the response has a fixed length.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        host = new ServiceHost();
        // create() runs onCreate only; no start command is given here.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // onBind is called directly rather than through a bound connection, so the raw binder cast
        // is unchecked and needs the suppression above.
        api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    @After
    public void tearDown() {
        // controller.destroy() runs the service's onDestroy; server.stop(0) does not wait for open
        // exchanges.
        controller.destroy();
        host.close();
        server.stop(0);
    }

    private String uri(String name) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * All downloads are queued before any wait, so they may finish in any order; one DOWNLOADED
     * broadcast is awaited per URI.
     */
    private void downloadAll(String... uris) {
        for (String uri : uris) {
            assertTrue(api.download(uri));
        }
        for (String uri : uris) {
            host.await("AudioCache.broadcast.DOWNLOADED");
        }
    }

    /**
     * Reads the whole stored file as UTF-8 so it can be compared with the "audio of /name" body
     * the server sent.
     */
    private static String contentOf(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void boundClientSetsAndReadsItems() {
        api.setItemStatus("u1", CacheItem.Status.QUEUED);
        Intent change = host.await("AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("u1", change.getStringExtra(EXTRA + "FILE"));

        api.setItemSizeAndStatus("u2", 2048, CacheItem.Status.ERROR);
        api.setItemKeep("u2", true);
        CacheItem item = api.getItem("u2");
        assertEquals(2048, item.size);
        assertEquals(CacheItem.Status.ERROR, item.status);
        assertTrue(item.keep);
        assertTrue(api.hasItem("u1"));
        // Kept, but no file was stored:
        assertFalse(api.isItemSaved("u2"));

        // An unknown key is reported as absent, yet getItem still returns an item in READY state,
        // and its path and file name are empty.
        assertFalse(api.hasItem("u3"));
        assertEquals(CacheItem.Status.READY, api.getItem("u3").status);
        assertEquals("", api.getItemPath("u3"));
        assertEquals("", api.getItemFileName("u3"));
        assertFalse(api.isItemSaved("u3"));
        assertTrue(new File(api.getCacheDirectory()).isAbsolute());
    }

    @Test
    public void fullCacheDropsLeastRecentlyUsedUnkeptItemWithItsFile() {
        String a = uri("a.mp3");
        String b = uri("b.mp3");
        downloadAll(a, b);
        String pathA = api.getItemPath(a);
        // Only a is marked as not kept here; b is left as the download made it.
        api.setItemKeep(a, false);

        // Adding default size minus one new items to the two downloaded ones makes one more than
        // the default size, e.g. 2 + 99 = 101 for a size of 100, so one item must be dropped; the
        // test expects that to be a, with its file.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 1; i++) {
            api.setItemSize("u" + i, i);
        }

        Intent deleted = host.await("AudioCache.broadcast.DELETED");
        assertEquals(a, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(pathA, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(pathA).exists());
        assertFalse(api.hasItem(a));
        assertTrue(api.isItemSaved(b));
        assertTrue(new File(api.getItemPath(b)).exists());
    }

    @Test
    public void downloadsLandInCacheFolderAndAutoplay() throws IOException {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shownNames = new ArrayList<>();
        // Registered after the service's receiver, so it sees the notification that one posted.
        host.listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On each progress broadcast, the text of the download notification is read, so
                // shownNames collects every file name the notification showed.
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                shownNames.add(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            }
        }, new IntentFilter("com.zenbetro.saadalghamdi.FileDownloader.broadcast.PROGRESS"));
        String a = uri("a.mp3");
        String b = uri("b.mp3");
        // This immutable broadcast intent is what the service should send once, when b, the item
        // started with AUTOPLAY, finishes.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        assertTrue(api.download(a));
        // b goes through a DOWNLOAD start intent rather than the API, which covers the intent path
        // and its autoplay extras.
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", b)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        host.await("AudioCache.broadcast.DOWNLOADING");
        host.await("AudioCache.broadcast.DOWNLOADED");
        host.await("AudioCache.broadcast.DOWNLOADED");

        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            String uri = uri(name);
            // The stored file sits in the cache directory under the last segment of the URI, e.g.
            // a.mp3.
            assertEquals(new File(api.getCacheDirectory(), name).getPath(), api.getItemPath(uri));
            assertEquals(name, api.getItemFileName(uri));
            assertEquals("audio of /" + name, contentOf(api.getItemPath(uri)));
            assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(uri).status);
            assertTrue(api.isItemSaved(uri));
        }
        assertTrue(shownNames.contains("b.mp3"));
        // Exactly one autoplay broadcast is expected: none for a, which had no autoplay, and one
        // for b.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.AUTOPLAY".equals(i.getAction())).count());
        // Once both downloads end, the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void sameUriAgainIsAlreadyInCacheWithoutAskingServer() {
        String a = uri("a.mp3");
        downloadAll(a);
        // The request count is taken after the first download so the second call can be shown to
        // ask the server nothing.
        int asked = requests.size();

        assertTrue(api.download(a));

        assertEquals(api.getItemPath(a), host.await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(asked, requests.size());
        // No download started, so the service stays out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsAreErrorsAndLeaveNoFile() {
        // A 404 and a non-audio content type must both end as ERROR with a message and no file at
        // the item's path.
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            String uri = uri(name);
            assertTrue(api.download(uri));

            Intent error = host.await("AudioCache.broadcast.ERROR");
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
            assertEquals(CacheItem.Status.ERROR, api.getItem(uri).status);
            assertFalse(new File(api.getItemPath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesFileOrReportsFailure() {
        String a = uri("a.mp3");
        String b = uri("b.mp3");
        downloadAll(a, b);
        String pathA = api.getItemPath(a);

        // Deleting through a DELETE intent resets the item to READY and not kept; a second
        // deleteFile on it then returns false.
        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", a), 0, 1);
        assertEquals(a, host.await("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(pathA).exists());
        assertEquals(CacheItem.Status.READY, api.getItem(a).status);
        assertFalse(api.getItem(a).keep);
        assertFalse(api.deleteFile(a));

        // A folder that holds a file can't be deleted.
        File fileB = new File(api.getItemPath(b));
        // b's file is replaced by a folder holding a file, so deleting that path fails; deleteFile
        // still returns true, and the failure comes back as an ERROR broadcast with the
        // unable_to_delete_file message.
        assertTrue(fileB.delete() && new File(fileB, "inside").mkdirs());
        assertTrue(api.deleteFile(b));
        assertEquals(app.getString(R.string.unable_to_delete_file, fileB.getPath()),
                host.await("AudioCache.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void saveCacheWritesActiveCacheOnlyIfChangedWhenAsked() throws IOException {
        api.setItemStatus("u1", CacheItem.Status.QUEUED);
        api.setItemStatus("u2", CacheItem.Status.ERROR);

        // SAVE_CACHE writes the active cache's items into the named app file, which
        // AudioCacheMap.read can load again.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save1"), 0, 1);
        assertEquals("save1", host.await("AudioCache.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = AudioCacheMap.read(app, "save1", 10);
        assertEquals(CacheItem.Status.QUEUED, saved.getItem("u1").status);
        assertEquals(CacheItem.Status.ERROR, saved.getItem("u2").status);

        // After the file is removed, nothing changes before the next save, so ONLY_IF_CHANGED must
        // leave the file unwritten.
        assertTrue(app.getFileStreamPath("save1").delete());
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save1")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        host.waitFor(() -> true);
        assertFalse(app.getFileStreamPath("save1").exists());
    }

    @Test
    public void selectCacheLoadsFileWithItemsSetMeanwhile() throws IOException {
        // The file is built with the same 10 that is later passed to AudioCacheMap.read.
        AudioCacheMap file = new AudioCacheMap(10, null);
        file.setStatus("u1", CacheItem.Status.DOWNLOADED);
        file.write(app, "list1");

        // u2 is set right after the load is requested, and both it and the loaded u1 must be in
        // the active cache once LOADED arrives.
        service.selectCache("list1", true);
        api.setItemStatus("u2", CacheItem.Status.QUEUED);
        assertEquals("list1", host.await("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem("u1").status);
        assertEquals(CacheItem.Status.QUEUED, api.getItem("u2").status);

        // LOAD_CACHE with no file name reloads the selected cache, list1.
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 1);
        assertEquals("list1", host.await("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));

        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"), 0, 2);
        host.await("AudioCache.broadcast.ERROR");

        Files.write(app.getFileStreamPath("corrupt").toPath(), "not a cache".getBytes(StandardCharsets.UTF_8));
        // A file that is not a cache gives ERROR, and no cache is registered under its name.
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "corrupt"), 0, 3);
        host.await("AudioCache.broadcast.ERROR");
        assertNull(AudioCacheService.getCache("corrupt"));
    }

    @Test
    public void mergeAndDeleteFoldsOldFileIntoActiveCache() throws IOException {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("u1", CacheItem.Status.DOWNLOADED);
        old.write(app, "old1");
        api.setItemStatus("u2", CacheItem.Status.QUEUED);

        // With MERGE_AND_DELETE, the loader folds old1's items into the active cache alongside u2,
        // then deletes old1.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old1")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("old1", host.await("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(api.hasItem("u1") && api.hasItem("u2"));
        host.waitFor(() -> !app.getFileStreamPath("old1").exists());

        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "gone")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        // A missing file in merge mode is not an error; it is recorded as a "notfound_" preference
        // named after the file.
        host.waitFor(() -> app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_gone", false));
        assertNull(host.poll("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void downloadForInactiveCacheUpdatesItsFile() throws IOException {
        String a = uri("a.mp3");
        // The download starts while "first" is selected, then "second" is selected before it
        // finishes; the result must go into first's saved file, not into the active cache.
        service.selectCache("first", false);
        assertTrue(api.download(a));
        service.selectCache("second", false);

        assertEquals(a, host.await("AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap first = AudioCacheMap.read(app, "first", 10);
        assertTrue(first.isSaved(a));
        assertEquals("audio of /a.mp3", contentOf(first.getPath(a)));
        assertFalse(api.hasItem(a));
    }

    @Test
    public void destroyWithUnsavedChangesSavesCurrentFile() throws IOException {
        service.selectCache("last", false);
        api.setItemStatus("u1", CacheItem.Status.QUEUED);

        // Destroying the service with an unsaved change to the selected cache must save it to that
        // cache's file, signalled by AudioCacheSaver's SAVED broadcast.
        controller.destroy();

        host.await("AudioCacheSaver.broadcast.SAVED");
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.read(app, "last", 10).getItem("u1").status);
    }
}
